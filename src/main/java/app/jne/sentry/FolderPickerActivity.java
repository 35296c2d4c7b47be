/*
 * Chooses where recordings go: the default folder, or a folder of the user's own on the head unit's
 * shared storage. It browses the folders below external storage, offers only those that
 * MediaStorage.allowedCustom accepts, and stores the choice through MediaStorage.
 */
package app.jne.sentry;

import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.Arrays;

/**
 * Each navigation rebuilds the whole screen through show, so the only state kept between taps is
 * the shared UI helper, the column being refilled and the runtime's MediaStorage.
 */
public final class FolderPickerActivity extends SentryActivity {
    private SentryUi ui;
    private LinearLayout root;
    private MediaStorage storage;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new SentryUi(this);
        storage = ((SentryApp) getApplication()).runtime().storage;
        ScrollView scroll = new ScrollView(this);
        root = ui.column(24);
        root.setBackgroundColor(BG);
        scroll.addView(root);
        setContentView(scroll);
        // The first folder shown is the saved custom folder if there is one, otherwise the root of
        // external storage.
        File current = storage.customFolder();
        show(current != null ? current : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        // Each call clears the column first, so the new folder's buttons replace the previous
        // listing instead of being appended to it.
        root.removeAllViews();
        File external = Environment.getExternalStorageDirectory();
        root.addView(ui.button("Voltar", false, this::finish));
        ui.gap(root, 12);
        root.addView(ui.text("Onde salvar", 24, true));
        root.addView(ui.text("Atual: " + storage.destinationLabel(), 16, false));
        ui.gap(root, 8);
        root.addView(ui.button("Usar pasta padrão (JNE/Sentry)", false, () -> { storage.useDefaultFolder(); finish(); }));
        ui.gap(root, 16);
        // The heading drops the external root prefix and the slash after it; with a root of
        // "/sdcard", "/sdcard/DCIM/Car" becomes "DCIM/Car". Math.min keeps substring in range when
        // the path is shorter than the root.
        String path = folder.getAbsolutePath();
        root.addView(ui.text(path.equals(external.getAbsolutePath()) ? "Memória da central"
                : path.substring(Math.min(path.length(), external.getAbsolutePath().length())).replaceFirst("^/", ""), 18, true));
        // A folder that allowedCustom refuses offers neither saving nor going up. Going up from an
        // accepted folder can land on a refused one, which then only lists its accepted
        // subfolders.
        if (MediaStorage.allowedCustom(folder)) {
            root.addView(ui.button("Salvar nesta pasta", true, () -> { storage.useCustomFolder(folder); finish(); }));
            root.addView(ui.button("↑ Pasta acima", false, () -> show(folder.getParentFile())));
        }
        // listFiles returns null when the folder cannot be read. The filter keeps only subfolders
        // the picker could save to.
        File[] children = folder.listFiles(file -> file.isDirectory() && MediaStorage.allowedCustom(file));
        if (children == null || children.length == 0) {
            root.addView(ui.text("Nenhuma pasta aqui.", 15, false));
            return;
        }
        // File sorts by pathname, and these siblings share a parent, so the buttons come out in
        // name order.
        Arrays.sort(children);
        for (File child : children) {
            ui.gap(root, 6);
            // Opening a subfolder rebuilds this same screen; there is no back stack inside the
            // picker, and Voltar closes it.
            root.addView(ui.button(child.getName(), false, () -> show(child)));
        }
    }
}
