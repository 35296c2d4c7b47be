package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Trips and charges: the journal fed as the agent's ticks feed it, then read through its screens. */
@RunWith(RobolectricTestRunner.class)
public class TripJobTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();

    @Test
    public void tripAndChargeShowDetailsExportAndMap() throws Exception {
        Activity screen = Robolectric.buildActivity(TripActivity.class).setup().get();
        MainScreenTest.click(screen.getWindow().getDecorView(), "Capacidade da bateria · opcional");
        AlertDialog capacity = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(capacity.getWindow().getDecorView(), EditText.class, "");
        input.setText("0,5");
        capacity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getError());
        input.setText("60,5");
        capacity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Double kwh = Double.valueOf(app.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString("battery_capacity_kwh", ""));

        TripJournal journal = app.runtime().journal;
        long t = 1_800_000_000_000L;
        for (int i = 0; i <= 6; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(-23.55 + i * 0.0006);
            fix.setLongitude(-46.63);
            fix.setAccuracy(5);
            journal.update(t + i * 5_000, i < 6, i < 6 ? 50.0 : 0.0, i < 6 ? "D" : "P", fix, 0, 80.0 - i,
                    1000.0 + i * 0.07, false, kwh);
        }
        journal.update(t + 60_000, false, 0.0, "P", null, 0, 50.0, 1000.42, true, kwh);
        journal.update(t + 120_000, false, 0.0, "P", null, 0, 60.0, 1000.42, false, kwh);

        MainScreenTest.click(screen.getWindow().getDecorView(), "Atualizar");
        View trip = await(screen, "Viagem · ");
        trip.performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = find(details.getWindow().getDecorView(), TextView.class, "Estado:").getText().toString();
        assertTrue(text, text.contains("Distância: 0.42 km\nFonte da distância: Odômetro") && text.contains("Pontos GPS: 7")
                && text.contains("Energia estimada pelo SOC: 3.63 kWh"));
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowActivity.IntentForResult create = null;
        for (int i = 0; i < 100 && create == null; i++, Thread.sleep(20)) { idle(); create = shadowOf(screen).getNextStartedActivityForResult(); }
        File out = new File(app.getCacheDir(), "viagem.json");
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        for (int i = 0; i < 100 && out.length() == 0; i++) Thread.sleep(20);
        JSONObject export = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(7, export.getJSONArray("points").length());
        assertEquals("COMPLETED", export.getJSONObject("trip").getString("state"));

        details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent route = shadowOf(screen).getNextStartedActivity();
        Activity map = Robolectric.buildActivity(TripMapActivity.class, route).setup().get();
        await(map, "7 pontos · 0 lacunas");
        MainScreenTest.click(map.getWindow().getDecorView(), "Abrir chegada no app de mapas");
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals("geo:-23.546400,-46.630000?q=-23.546400,-46.630000",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        MainScreenTest.click(screen.getWindow().getDecorView(), "Recargas");
        await(screen, "Recarga · ").performClick();
        text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Estado:").getText().toString();
        assertTrue(text, text.contains("SOC: 50.00% → 60.00%") && text.contains("Energia estimada pelo SOC: 6.05 kWh"));
    }

    @Test
    public void odometerResetsGpsJumpsRisingSocAndAnUnclosedTripAfterRestart() throws Exception {
        long t = 1_800_000_000_000L;
        double[] lat = {-23, -22.999, -22.8, -22.998}, odo = {5000, 5000.1, 3, 3.2}, soc = {70, 69, 71, 71};
        for (int i = 0; i < 4; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(lat[i]);
            fix.setLongitude(-46);
            fix.setAccuracy(5);
            app.runtime().journal.update(t + i * 10_000, true, 40.0, "D", fix, 0, soc[i], odo[i], null, 60.0);
        }
        JSONObject trip = new TripJournal(app.runtime().store).trips(1).getJSONObject(0);
        assertEquals("INTERRUPTED", trip.getString("state"));
        assertEquals(t + 30_000, trip.getLong("end_ms"));
        assertEquals("ODOMETER", trip.getString("distance_source"));
        assertEquals(0.3, trip.getDouble("distance_km"), 1e-9);
        assertEquals(3, trip.getInt("point_count"));
        assertEquals(0.222, trip.getDouble("gps_km"), 0.001);
        assertEquals("SOC_DIRECTION_CHANGED", trip.getString("energy_reason"));
        // Across the antimeridian the drive stays joined; after a 2-minute void it breaks.
        RouteProjection.Trace trace = RouteProjection.project(java.util.List.of(new RouteProjection.Point(1000, 0, 179.9995),
                new RouteProjection.Point(6000, 0, -179.9995), new RouteProjection.Point(6000, 0, -179.999),
                new RouteProjection.Point(300_000, 0, -179.999)));
        assertEquals(3, trace.vertices().size());
        assertTrue(trace.vertices().get(1).connect());
        assertEquals(1, trace.breaks());
        assertTrue(trace.width() < 200);
    }

    private static View await(Activity screen, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            View found = find(screen.getWindow().getDecorView(), TextView.class, prefix);
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError(prefix);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static <T extends TextView> T find(View view, Class<T> type, String prefix) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(prefix)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        return null;
    }
}
