/*
 * Covers the secondary screens under Robolectric, using MainScreenTest's click, find and await.
 * These are camera settings, storage, the media library, the setup checklist with the floating
 * overlay, and the app lock. A last test runs the FloatingPolicy rules directly. Each screen test
 * checks its effect in the same "sentry" preferences the app uses, and for live state in
 * app.runtime(). The helpers do the typing and setup: pin types entries on LockActivity's keypad,
 * clip writes and registers a closed recording, answer hands a result to the activity a screen
 * started, overlay looks through windows added to the WindowManager, touch sends a down and up
 * pair, and all collects views of a type.
 */
package app.jne.sentry;

import static app.jne.sentry.MainScreenTest.await;
import static app.jne.sentry.MainScreenTest.click;
import static app.jne.sentry.MainScreenTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sentry", Context.MODE_PRIVATE);

    @Test
    public void cameraSettingsAreStoredAndTheMotionOnesApplied() throws Exception {
        View root = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get().getWindow().getDecorView();
        // Spinners are found by position in depth-first view order, so adding or moving a spinner
        // on the screen shifts these indexes.
        List<Spinner> spinners = all(root, Spinner.class);
        spinners.get(1).setSelection(2);
        spinners.get(2).setSelection(1);
        spinners.get(3).setSelection(2);
        spinners.get(5).setSelection(2);
        click(root, "Áudio na Dashcam");
        click(root, "Data e indicadores no vídeo");
        click(root, "Eventos de impacto pelo acelerômetro");
        // This label marks the cell at row 1, column 2 of camera 2. It shows up as the second
        // character of motion_mask_1, a string of 48 characters.
        click(root, "Câmera 2, linha 1, coluna 2, ignorar movimento");
        SeekBar bar = all(root, SeekBar.class).get(0);
        // Both callbacks are invoked, the way a real drag ends with the stop call.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Both stored values are awaited, because the writes may land after the clicks return.
        await(() -> prefs.getInt("impact_sensitivity", 0) == 3 && prefs.getInt("dashcam_fps", 0) == 30);
        assertEquals(new CaptureSettings("AVC", "FHD", 30, 4, "GRID", false), CapturePreferences.read(prefs));
        assertFalse(prefs.getBoolean("dashcam_audio", true) || prefs.getBoolean("impact_events", true));
        assertEquals("01" + "0".repeat(46), prefs.getString("motion_mask_1", ""));
        // A seek bar progress of 7 shows up as sensitivity 8 in the sentinel status.
        await(() -> app.runtime().status().optJSONObject("sentinel").optInt("sensitivity") == 8);
        // One value outside the accepted sets drops the whole profile to the defaults.
        prefs.edit().putInt("dashcam_fps", 25).apply();
        // 25 fps is not an accepted rate, so the whole profile reads back as the defaults.
        assertEquals(CaptureSettings.defaults(), CapturePreferences.read(prefs));
    }

    @Test
    public void storageVolumeQuotaDeletionArchiveAndRecordings() throws Exception {
        // This folder is what spinner option 1 selects. It is created first so the storage root
        // can be compared to it.
        File privateRoot = new File(app.getFilesDir(), "JNE/Sentry/media");
        privateRoot.mkdirs();
        ActivityController<StorageActivity> screen = Robolectric.buildActivity(StorageActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        all(root, Spinner.class).get(0).setSelection(1);
        await(() -> privateRoot.equals(app.runtime().storage.root()));
        EditText quota = all(root, EditText.class).get(0);
        // A comma decimal is accepted: 1,5 GB is stored as 1.5 × 1024 = 1536 MB.
        quota.setText("1,5");
        click(root, "Salvar limite");
        // 65 is over the 64 GB limit, so it is refused with a toast and 1536 stays stored.
        quota.setText("65");
        click(root, "Salvar limite");
        assertEquals("Informe de 0,25 a 64 GB", ShadowToast.getTextOfLatestToast());
        assertEquals(1536, prefs.getInt("storage_quota_mb", 0));

        // A clip dated now is the only recording, so the confirmed deletion reports 1.
        File clip = clip(privateRoot, "Dashcam", System.currentTimeMillis());
        click(root, "Apagar gravações do DVR");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "1 gravações apagadas".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(clip.exists());

        click(root, "Escolher pasta de cópia externa (SD/USB)");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACopias");
        // A folder granted for reading only is refused, and nothing is stored.
        answer(screen.get(), new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals("Não foi possível manter acesso à pasta", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("storage_archive_tree", null));
        click(root, "Escolher pasta de cópia externa (SD/USB)");
        // With write access added, the tree URI is stored as the copy target.
        answer(screen.get(), new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), prefs.getString("storage_archive_tree", ""));
        click(root, "Desativar cópia externa");
        assertNull(prefs.getString("storage_archive_tree", null));
        click(root, "Abrir gravações");
        // "Abrir gravações" has to start MediaLibraryActivity.
        assertEquals(MediaLibraryActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void libraryFiltersPagesPlaysExportsAndDeletes() throws Exception {
        File storage = app.runtime().storage.root();
        long now = System.currentTimeMillis();
        // There are 25 Dashcam clips one minute apart, starting ten minutes back, plus one
        // Sentinela clip five minutes back, 26 in all. The first page shows 24 and the next page
        // shows 2.
        for (int i = 0; i < 25; i++) clip(storage, "Dashcam", now - 600_000 - i * 60_000L);
        File event = clip(storage, "Sentinela", now - 300_000);
        ActivityController<MediaLibraryActivity> screen = Robolectric.buildActivity(MediaLibraryActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        await(() -> find(root, "Todas · Últimas gravações · 24 nesta página") != null);
        click(root, "Próximos  ›");
        await(() -> find(root, "Todas · Últimas gravações · 2 nesta página") != null);
        click(root, "Sentinela");
        await(() -> find(root, "Sentinela · Últimas gravações · 1 nesta página") != null);
        // The label uses the event's start as HH:mm in the default time zone, so the test builds
        // it the same way.
        String at = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(now - 300_000));
        click(root, "Assistir Sentinela às " + at);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // "Exportar" starts a file picker for a result. The dialog is closed before the screen is
        // rebuilt.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Exportar");
        ShadowDialog.getLatestDialog().dismiss();
        // The screen is made again (a rotation) while the file picker is open.
        int request = shadowOf(screen.get()).getNextStartedActivityForResult().requestCode;
        View shown = screen.recreate().get().getWindow().getDecorView();
        File copy = new File(app.getCacheDir(), "copia.mp4");
        screen.get().onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        await(() -> "Vídeo exportado".equals(ShadowToast.getTextOfLatestToast()));
        // The exported copy has to match the recording byte for byte, and each clip's text carries
        // its own id.
        assertEquals(Files.readString(event.toPath()), Files.readString(copy.toPath()));

        await(() -> find(shown, "Sentinela · Últimas gravações · 1 nesta página") != null);
        click(shown, "Opções do vídeo às " + at);
        // Item 2 of the options list is the delete entry, and it is confirmed with the positive
        // button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> find(shown, "Nenhuma gravação por aqui") != null);
        assertEquals("Vídeo excluído", ShadowToast.getTextOfLatestToast());
        // After deletion the list shows its empty state and the file is gone from disk.
        assertFalse(event.exists());
    }

    @Test
    public void setupChecklistAndFloatingSwitchOffConfirmedWithThePin() {
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        View list = setup.get().getWindow().getDecorView();
        click(list, "Conceder permissões");
        // The permission request has to include CAMERA.
        assertTrue(List.of(shadowOf(setup.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming makes the checklist re-read the permissions granted just above.
        setup.pause().resume();
        assertTrue(find(list, "Permissões principais concedidas.") != null && find(list, "Conceder permissões") == null);
        click(list, "Abrir Meu Carro e QR");
        // The button opens the main screen on tab 4 and finishes the setup screen.
        assertEquals(4, shadowOf(setup.get()).getNextStartedActivity().getIntExtra("tab", 0));
        assertTrue(setup.get().isFinishing());

        // Overlay permission, a PIN and the floating_button flag are all set before the service is
        // created, so the overlay appears with the lock on.
        ShadowSettings.setCanDrawOverlays(true);
        AppLock.set(app, "2580");
        prefs.edit().putBoolean("floating_button", true).apply();
        ServiceController<VehicleService> service = Robolectric.buildService(VehicleService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        touch(overlay("JNE Sentry: abrir controles"));
        // With a PIN set, switching the Dashcam off from the overlay only opens LockActivity with
        // the dashcam.stop command. dashcam_auto stays true until the PIN is confirmed.
        touch(overlay("Dashcam: Ligada"));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("dashcam.stop", confirm.getStringExtra(LockActivity.COMMAND));
        assertTrue(prefs.getBoolean("dashcam_auto", true));
        // The PIN screen confirms only switch-offs.
        assertTrue(Robolectric.buildActivity(LockActivity.class, LockActivity.floatAction(app, "dashcam.start")).create().get().isFinishing());
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, confirm).setup();
        // The PIN 2580 is typed key by key and then confirmed with OK.
        for (String key : new String[]{"2", "5", "8", "0", "OK"}) click(lock.get().getWindow().getDecorView(), key);
        await(() -> !prefs.getBoolean("dashcam_auto", true) && lock.get().isFinishing());
        // The service, the lock and the overlay permission are reset for other tests.
        service.destroy();
        AppLock.clear(app);
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void lockIsCreatedChangedAskedOnOpeningAndDisabled() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View home = main.get().getWindow().getDecorView();
        click(home, "Avançar");
        // This onboarding choice lands on the account tab.
        click(home, "Vincular conta e ver o plano JNE Sentry");
        assertTrue(find(home, "Conta e assinatura") != null);
        click(home, "Configurações");
        click(home, "Criar senha");
        // "123" is too short, which brings up the 4-to-8-digit message.
        Activity create = pin(shadowOf(main.get()).getNextStartedActivity(), "123");
        assertTrue(find(create.getWindow().getDecorView(), "A senha tem de 4 a 8 números.") != null);
        // A confirmation that does not match restarts creation with its own message.
        assertTrue(find(pin(create, "4", "1235").getWindow().getDecorView(), "As senhas não conferem. Comece de novo.") != null);
        pin(create, "1234", "1234");
        await(() -> AppLock.enabled(app) && create.isFinishing());
        // Resuming refreshes the settings tab, so "Trocar senha" appears now that a PIN exists.
        main.pause().resume();
        click(home, "Trocar senha");
        // 9999 is not the current PIN, so "Senha errada." is awaited.
        Activity change = pin(shadowOf(main.get()).getNextStartedActivity(), "9999");
        await(() -> find(change.getWindow().getDecorView(), "Senha errada.") != null);
        // The current PIN 1234 is followed by the new PIN 5678 twice.
        pin(change, "1234", "5678", "5678");
        await(change::isFinishing);
        main.pause().stop().destroy();

        // Away past the relock time, the app opens on the PIN prompt.
        for (int i = 0; i < 50; i++) AppLock.markStopped();
        // The main looper's clock moves one second past RELOCK_MS, so the screen opened next asks
        // for the PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLockPolicy.RELOCK_MS + 1000));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = shadowOf(opened.get()).getNextStartedActivity();
        assertEquals("unlock", prompt.getStringExtra(LockActivity.MODE));
        Activity unlock = pin(prompt, "5678");
        await(() -> unlock.isFinishing() && !AppLock.needsUnlock(app));
        // Disabling the lock also takes the current PIN, and once it is accepted the lock is off.
        Activity disable = pin(new Intent(app, LockActivity.class).putExtra(LockActivity.MODE, "disable"), "5678");
        await(() -> !AppLock.enabled(app) && disable.isFinishing());
    }

    @Test
    public void floatingRulesSnapToTheNearerEdgeAndHoldOnlyToSwitchOffSentinelOrAll() {
        // In the first case 838 = 1080 − 176 − 66, on the right edge, and y = −40 is raised to 66.
        // In the second case x goes to 66 on the left, and y = 5000 is cut to 1920 − 176 − 66 =
        // 1678.
        assertArrayEquals(new int[]{838, 66}, FloatingPolicy.clamp(600, -40, 176, 1080, 1920, 66));
        assertArrayEquals(new int[]{66, 1678}, FloatingPolicy.clamp(300, 5000, 176, 1080, 1920, 66));
        // A width of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> FloatingPolicy.clamp(0, 0, 176, 0, 1920, 66));
        // A hold is needed only to switch off Sentinela or All. A Dashcam switch-off and a
        // Sentinela switch-on need none.
        assertTrue(FloatingPolicy.needsHold(FloatingPolicy.Control.SENTINEL, true) && FloatingPolicy.needsHold(FloatingPolicy.Control.ALL, true));
        assertFalse(FloatingPolicy.needsHold(FloatingPolicy.Control.DASHCAM, true) || FloatingPolicy.needsHold(FloatingPolicy.Control.SENTINEL, false));
        assertEquals(FloatingPolicy.Badge.PAUSED, FloatingPolicy.badge(true, true));
        // (11, −11) is about 15.6 away in a straight line yet counts as a tap, while (5, 12) at 13
        // does not. So the limit is per axis, not on straight-line distance.
        assertTrue(FloatingPolicy.isTap(11, -11) && !FloatingPolicy.isTap(5, 12));
    }

    /** Opens the PIN screen of the intent and types each entry followed by OK. */
    private static Activity pin(Intent intent, String... entries) {
        return pin(Robolectric.buildActivity(LockActivity.class, intent).setup().get(), entries);
    }

    private static Activity pin(Activity lock, String... entries) {
        for (String entry : entries) {
            // The marker K is added to each entry so it ends with an OK click. The wait for
            // "Conferindo…" to go lets each check finish before the next entry.
            for (char digit : (entry + "K").toCharArray()) click(lock.getWindow().getDecorView(), digit == 'K' ? "OK" : String.valueOf(digit));
            await(() -> find(lock.getWindow().getDecorView(), "Conferindo…") == null);
        }
        return lock;
    }

    /** A closed clip of the folder, written under the root and registered in the app's store. */
    private File clip(File root, String folder, long start) throws Exception {
        String id = UUID.randomUUID().toString();
        // The file name and content both carry the id, so any copy can be matched back to its
        // source.
        File file = new File(root, folder + "/" + id + ".mp4");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "clip " + id);
        // Each clip is registered and then closed 60 s after its start, with the real file size.
        app.runtime().store.mediaStart(id, file, start, "0");
        app.runtime().store.mediaClose(id, start + 60_000, file.length(), true);
        return file;
    }

    /** The picker the screen opened answers with the data. */
    private static void answer(Activity screen, Intent data) {
        // receiveResult pairs the result with the intent the screen started, which is how the
        // screen's result handler gets it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private View overlay(String label) {
        // Each view added to the shadow WindowManager is searched in turn, and the first window
        // with the label supplies the view.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (find(window, label) != null) return find(window, label);
        throw new AssertionError(label);
    }

    private static void touch(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included and children follow in depth-first order, which is the order
        // the spinner indexes rely on.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
