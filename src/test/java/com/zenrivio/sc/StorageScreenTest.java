package com.zenrivio.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.cleaner.storage.ScannerRulesTest;
import com.zenrivio.sc.fragments.SCJunkFilesFragment;
import com.zenrivio.sc.fragments.SCUninstallAppFragment;
import com.zenrivio.sc.fragments.SCUserDataFragment;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.storageclean.FreshProcess;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.storageclean.StorageCleanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The storage screen: the junk, apps and user-data tabs. */
@RunWith(RobolectricTestRunner.class)
public class StorageScreenTest {
    private final File ext = Environment.getExternalStorageDirectory();
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private Screens screens;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    private static File file(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (length > 1L << 20) {
                out.setLength(length);
            } else {
                out.write(new byte[(int) length]);
            }
        }
        return file;
    }

    /** Opens the storage screen at the page, as the home page and the reports do, and waits for its scan. */
    private View open(int page, Class<? extends Fragment> tabClass) throws Exception {
        screens = screens == null ? Screens.acceptEula() : screens;
        Activity activity = screens.start(new Intent(RuntimeEnvironment.getApplication(), StorageCleanActivity.class)
                .putExtra("STORAGE_PAGE", page));
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.storage_view_pager)).getCurrentItem());
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.sc_main_fragment);
        View tab = null;
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            if (tabClass.isInstance(fragment)) {
                tab = fragment.getView();
            }
        }
        View shown = tab;
        waitFor(() -> shown.findViewById(R.id.sc_scan_layer).getVisibility() != View.VISIBLE);
        return tab;
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            screens.settle();
        }
    }

    /** The shown view whose text is one of the texts. */
    private static View find(View view, String... texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            for (String text : texts) {
                if (text.contentEquals(((TextView) view).getText())) {
                    return view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), texts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row (R.id.content) that shows the text. */
    private static View row(View tab, String text) {
        View view = find(tab, text);
        while (view != null && view.getId() != R.id.content) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static double kb(View row) {
        String shown = text(row, R.id.summary1);
        assertTrue(shown, shown.endsWith(" KB"));
        return Double.parseDouble(shown.substring(0, shown.length() - 3));
    }

    @Test
    public void junkTabShowsCategoriesWithSizesAndCleansTheSelectedOnes() throws Exception {
        File cacheDir = new File(ext, "Android/data/com.example.game/cache");
        File cache = file(cacheDir, "tiles.bin", 8192);
        file(cacheDir, "index.bin", 8192);
        File apk = file(downloads, "setup.apk", 4096);
        file(new File(ext, "Movies"), "holiday.mp4", 12L << 20);

        View tab = open(0, SCJunkFilesFragment.class);
        // Folders are measured with du -s, which counts the disk blocks of the files and the folder
        // itself: at least what the files hold.
        assertTrue(kb(row(tab, "App cache")) >= 16);
        assertEquals("4.0 KB", text(row(tab, "Old installers"), R.id.summary1));

        find(tab, "Delete").performClick();
        waitFor(() -> screens.lastStarted.getIntExtra("report_type", 0) == 3);
        assertFalse(cache.exists());
        assertTrue(apk.exists());
        assertEquals("com.zenrivio.batteryadvisor.reports.ReportsActivity", screens.lastStarted.getComponent().getClassName());
        assertEquals(3, screens.lastStarted.getIntExtra("report_type", 0));
        assertTrue(screens.lastStarted.getLongExtra("extra_report_type_storage_value", 0) >= 16384);
    }

    /** A listener on the storage's scans hears the scan start and finish. */
    @Test
    public void aScanListenerHearsTheScanStartAndFinish() throws Exception {
        file(downloads, "setup.apk", 4096);
        screens = Screens.acceptEula();
        StorageCleanManager storage = SCManager.getInstance(RuntimeEnvironment.getApplication()).getStorage();
        List<Object> heard = new CopyOnWriteArrayList<>();
        StorageCleanManager.ScanListener listener = new StorageCleanManager.ScanListener() {
            public void onScanStart(ScanTask task) {
                heard.addAll(Arrays.asList("start", task));
            }

            public void onScanProgress(ScanTask task, StorageStats.ScanState state) {
            }

            public void onScanFinish(ScanTask task) {
                heard.addAll(Arrays.asList("finish", task));
            }
        };
        storage.addScanListener(listener);
        try {
            ScanTask scan = storage.getScanSession().scanTask;
            waitFor(() -> heard.contains("finish"));
            assertEquals(Arrays.asList("start", scan, "finish", scan), heard);
        } finally {
            storage.removeScanListener(listener);
        }
    }

    /** A removed app's leftover folder with one file, listed in the junk tab's expanded group. */
    private View junkTabWithALeftoverOfARemovedApp(File save) throws Exception {
        screens = Screens.acceptEula();
        ScannerRulesTest.recordLeftover(RuntimeEnvironment.getApplication(), "com.example.gone", 0, "/GoneApp");
        file(save.getParentFile(), save.getName(), 4096);
        file(new File(ext, "Movies"), "holiday.mp4", 12L << 20);

        View tab = open(0, SCJunkFilesFragment.class);
        ExpandableListView list = (ExpandableListView) tab.findViewById(android.R.id.list);
        list.expandGroup(list.getPositionForView(row(tab, "Leftovers of removed apps")));
        screens.settle();
        return tab;
    }

    @Test
    public void junkTabDeletesALongPressedLeftoverOfARemovedApp() throws Exception {
        File save = new File(ext, "GoneApp/save.dat");
        View tab = junkTabWithALeftoverOfARemovedApp(save);
        ExpandableListView list = (ExpandableListView) tab.findViewById(android.R.id.list);
        View app = row(tab, "com.example.gone");
        int position = list.getPositionForView(app);
        list.getOnItemLongClickListener().onItemLongClick(list, app, position, list.getItemIdAtPosition(position));
        ShadowDialog.getLatestDialog().findViewById(R.id.flat_btn_delete).performClick();
        waitFor(() -> !save.exists());
        assertFalse(save.exists());
    }

    @Test
    public void junkTabDeletesACheckedLeftoverOfARemovedApp() throws Exception {
        File save = new File(ext, "GoneApp/save.dat");
        View tab = junkTabWithALeftoverOfARemovedApp(save);
        row(tab, "com.example.gone").findViewById(R.id.checkbox).performClick();
        find(tab, "Delete").performClick();
        waitFor(() -> !save.exists());
        assertFalse(save.exists());
    }

    @Test
    public void userDataTabDeletesTheSelectedBigFile() throws Exception {
        file(new File(ext, "Android/data/com.example.game/cache"), "tiles.bin", 4096);
        File big = file(new File(ext, "Movies"), "holiday.mp4", 12L << 20);
        File download = file(downloads, "manual.pdf", 2048);

        View tab = open(3, SCUserDataFragment.class);
        View bigFiles = row(tab, "Files over 10 MB");
        assertEquals("12.0 MB", text(bigFiles, R.id.summary1));
        assertEquals("2.0 KB", text(row(tab, "Downloads"), R.id.summary1));
        bigFiles.findViewById(R.id.checkbox).performClick();
        find(tab, "Delete").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.flat_btn_delete).performClick();
        waitFor(() -> !big.exists());
        assertFalse(big.exists());
        assertTrue(download.exists());
    }

    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void appsTabListsUserAppsAndUninstallAsksTheSystem() throws Exception {
        install("com.example.unused", "Unused Game");
        file(new File(ext, "Android/data/com.example.game/cache"), "tiles.bin", 4096);
        file(new File(ext, "Movies"), "holiday.mp4", 12L << 20);

        View tab = open(2, SCUninstallAppFragment.class);
        waitFor(() -> row(tab, "Unused Game") != null);
        View app = row(tab, "Unused Game");
        assertNotNull(app);
        ExpandableListView list = (ExpandableListView) tab.findViewById(android.R.id.list);
        int position = list.getPositionForView(app);
        list.performItemClick(app, position, list.getItemIdAtPosition(position));
        find(tab, "Uninstall").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.flat_btn_uninstall).performClick();
        screens.settle();
        assertEquals(Intent.ACTION_DELETE, screens.lastStarted.getAction());
        assertEquals("package:com.example.unused", screens.lastStarted.getDataString());
    }

    /** Accept reaches the storage part too, after the battery part's cloud call: three days on, the tab sorts by last use. */
    @Test
    @Config(instrumentedPackages = {"com.zenrivio.storageclean", "com.zenrivio.sc.fragments"}) // the enable time and the sort read Robolectric's clock
    public void threeDaysAfterAcceptTheAppsTabShowsWhenALaunchedAppWasLastUsed() throws Exception {
        install("com.example.game", "Game");
        file(new File(ext, "Android/data/com.example.game/cache"), "tiles.bin", 4096);
        file(new File(ext, "Movies"), "holiday.mp4", 12L << 20);
        screens = Screens.acceptEula();
        StorageSettings settings = new StorageSettings(RuntimeEnvironment.getApplication());
        waitFor(() -> settings.getLong("sc_app_manager_enable_time", -1) != -1);
        assertNotEquals(-1, settings.getLong("sc_app_manager_enable_time", -1));

        // The game comes to the front, then three days pass.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.example.game", 2, new String[] {"com.example.game"});
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(List.of(game));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3).plusMinutes(1));
        View tab = open(2, SCUninstallAppFragment.class);
        waitFor(() -> row(tab, "Game") != null);
        assertNotNull(find(tab, "Last used")); // the sort
        assertTrue(text(row(tab, "Game"), R.id.summary2).startsWith("Last used "));
    }
}
