package com.zenrivio.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.activity.storage.BlurryPhotoGroupListActivity;
import com.zenrivio.batteryadvisor.activity.storage.SimilarPhotoGroupListActivity;
import com.zenrivio.batteryadvisor.activity.storage.SimilarPhotoOneGroupActivity;
import com.zenrivio.batteryadvisor.activity.storage.SocialAppPhotoActivity;
import com.zenrivio.batteryadvisor.application.BOGlideModule;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.ImageUtils;
import com.zenrivio.cleaner.image.PHashValue;
import com.zenrivio.cleaner.image.PerceptualHasher;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.cleaner.image.blur.BlurryImagesFinder;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.sc.activity.PhotoZoomingActivity;
import com.zenrivio.sc.activity.TrashCanActivity;
import com.zenrivio.sc.fragments.SCImageCleanerFragment;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.storageclean.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

/** The images tab of the storage screen: similar, blurry and chat-app photos, and the trash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoCleanTest.ScannerReports.class)
public class PhotoCleanTest {
    private static final IntBinaryOperator SCENE = (x, y) -> x < 32 ? 40 + y : 220 - 2 * y;
    private static final IntBinaryOperator SCENE_DOT = (x, y) -> x == 10 && y == 10 ? 255 : SCENE.applyAsInt(x, y);
    private static final IntBinaryOperator SOFT = (x, y) -> (x + y) * 2;
    private static final IntBinaryOperator BOARD = (x, y) -> (x / 8 + y / 8) % 2 * 255;

    private final File ext = Environment.getExternalStorageDirectory();
    private final Context app = RuntimeEnvironment.getApplication();
    private Screens screens;
    private MediaRows media;

    /** Robolectric has no media provider: the rows of the images the test adds, as MediaStore keeps them. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images(_id integer primary key, _data text, _size integer, mime_type text, date_modified integer)");
            return true;
        }

        private static boolean images(Uri uri) {
            return uri.getPath().startsWith("/external/images/media");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return images(uri) ? db.query("images", projection, selection, args, null, null, order) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return images(uri) ? db.delete("images", selection, args) : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Robolectric's media scanner never calls back; this one reports each path as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerReports {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
        String[][] singletons = {
                {"com.zenrivio.cleaner.image.ImageHashDatabase", "instance"},
                {"com.zenrivio.cleaner.image.ImageManager", "instance"},
                {"com.zenrivio.cleaner.image.ImageScanner", "instance"},
                {"com.zenrivio.cleaner.image.ScanImageServer", "instance"},
                {"com.zenrivio.cleaner.image.appscan.PathExclusionRules", "instance"},
                {"com.zenrivio.utils.CallbackDispatcher", "instance"},
                {"com.zenrivio.batteryadvisor.reports.ReportNotifier", "instance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // The junk and user-data tabs open their reports when empty.
        file("Android/data/com.example.game/cache/tiles.bin", 4096);
        file("Movies/holiday.mp4", 12L << 20);
    }

    private File file(String path, long length) throws Exception {
        File file = new File(ext, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /** A 64x64 grey PNG drawn from the pattern, listed in MediaStore when asked. */
    private File png(String path, IntBinaryOperator pattern, boolean listed) throws Exception {
        File file = new File(ext, path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                int grey = pattern.applyAsInt(x, y);
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (listed) {
            ContentValues row = new ContentValues();
            row.put("_data", file.getPath());
            row.put("_size", file.length());
            row.put("mime_type", "image/png");
            row.put("date_modified", file.lastModified() / 1000);
            media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        return file;
    }

    private int mediaRows() {
        try (Cursor cursor = media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            screens.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the storage screen at its images tab, as the home page does, and taps the row. */
    private Activity openRow(String label) throws Exception {
        if (screens == null) {
            screens = Screens.acceptEula();
        }
        Activity activity = screens.start(new Intent(app, StorageCleanActivity.class).putExtra("STORAGE_PAGE", 1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.storage_view_pager)).getCurrentItem());
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.sc_main_fragment);
        View tab = null;
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SCImageCleanerFragment) {
                tab = fragment.getView();
            }
        }
        View shown = tab;
        waitFor(() -> find(shown, label) != null);
        View row = find(tab, label);
        while (row.getId() != R.id.content) {
            row = (View) row.getParent();
        }
        ExpandableListView list = (ExpandableListView) tab.findViewById(android.R.id.list);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return screens.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the confirm button of the dialog the screen shows. */
    private void confirm() throws Exception {
        screens.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        screens.settle();
    }

    private int reportType() {
        return screens.lastStarted == null ? 0 : screens.lastStarted.getIntExtra("report_type", 0);
    }

    @Test
    public void similarPhotosFormOneGroupAndDeletingOneMovesItToTheTrash() throws Exception {
        File a = png("DCIM/Camera/a.png", SCENE, true);
        File b = png("DCIM/Camera/b.png", SCENE_DOT, true);
        png("DCIM/Camera/board.png", BOARD, true);

        // Back from Similar photos' scan, the images tab's row counts the photos of its one group.
        ListView scanned = (ListView) openRow("Similar photos").findViewById(R.id.similar_photo_group_list_lv);
        waitFor(() -> scanned.getChildCount() == 1);
        screens.front().finish();
        View tab = screens.settle().getWindow().getDecorView();
        Supplier<TextView> count = () -> ((View) find(tab, "Similar photos").getParent().getParent()).findViewById(R.id.summary1);
        waitFor(() -> count.get().isShown());
        assertEquals("2 photos", count.get().getText().toString());

        Activity groups = openRow("Similar photos");
        assertTrue(groups instanceof SimilarPhotoGroupListActivity);
        ListView groupList = (ListView) groups.findViewById(R.id.similar_photo_group_list_lv);
        waitFor(() -> groupList.getChildCount() == 1
                && ((RecyclerView) groupList.getChildAt(0).findViewById(R.id.photo_list_layout)).getChildCount() == 2);
        assertEquals(1, groupList.getAdapter().getCount());

        groupList.performItemClick(groupList.getChildAt(0), 0, 0);
        Activity group = screens.settle();
        assertTrue(group instanceof SimilarPhotoOneGroupActivity);
        ListView photos = (ListView) group.findViewById(R.id.photo_list_lv);
        waitFor(() -> photos.getChildCount() == 2);
        photos.getChildAt(1).findViewById(R.id.photo_cb).performClick();
        group.findViewById(R.id.del_btn).performClick();
        confirm();

        waitFor(() -> reportType() == 9);
        List<ImageInfo> trash = new ImageHashDao(app).getDeletedImages();
        assertEquals(1, trash.size());
        assertEquals(1, trash.get(0).getDeleteFlag());
        assertTrue(trash.get(0).getTimeStamp() > 0);
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void blurryPhotosListOnlyTheSoftOneAndDeletingItReportsItsSize() throws Exception {
        File soft = png("DCIM/Camera/soft.png", SOFT, true);
        png("DCIM/Camera/board.png", BOARD, true);

        Activity blurry = openRow("Blurry photos");
        assertTrue(blurry instanceof BlurryPhotoGroupListActivity);
        ViewGroup grid = (ViewGroup) blurry.findViewById(R.id.grid);
        waitFor(() -> blurry.findViewById(R.id.selectedAll).getVisibility() == View.VISIBLE);
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.photo_cb).performClick();
        blurry.findViewById(R.id.del_btn).performClick();
        confirm();

        waitFor(() -> reportType() == 16);
        assertEquals(soft.length(), screens.lastStarted.getLongExtra("extra_report_type_storage_value", 0));
        assertEquals(2, new ImageHashDao(app).getImagesByState(2).get(0).getDeleteFlag());
    }

    private void installWhatsApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the chat app's photos from the images tab, ticks them all and deletes them. */
    private void deleteWhatsAppPhotos(int count) throws Exception {
        Activity photos = openRow("WhatsApp photos");
        assertTrue(photos instanceof SocialAppPhotoActivity);
        ViewGroup grid = (ViewGroup) photos.findViewById(R.id.app_photo_list_gv);
        waitFor(() -> grid.getChildCount() == count);
        photos.findViewById(R.id.select_all_cb).performClick();
        photos.findViewById(R.id.del_btn).performClick();
        confirm();
    }

    @Test
    public void chatAppPhotosAreListedAndDeletingThemReportsTheirSize() throws Exception {
        installWhatsApp();
        File one = png("WhatsApp/Media/WhatsApp Images/IMG-1.jpg", SCENE, false);
        File two = png("WhatsApp/Media/WhatsApp Images/IMG-2.png", SOFT, false);

        deleteWhatsAppPhotos(2);

        waitFor(() -> reportType() == 18);
        assertEquals(one.length() + two.length(), screens.lastStarted.getLongExtra("extra_report_type_storage_value", 0));
        assertEquals(2, new ImageHashDao(app).getImagesByState(4).size());
    }

    @Test
    public void trashRestoresOneZoomsAndDeletesTheOtherForGood() throws Exception {
        installWhatsApp();
        File kept = png("WhatsApp/Media/WhatsApp Images/IMG-1.png", SCENE, true);
        File gone = png("WhatsApp/Media/WhatsApp Images/IMG-2.png", SOFT, true);
        deleteWhatsAppPhotos(2);
        waitFor(() -> reportType() == 18);

        Activity trash = openRow("Trash");
        assertTrue(trash instanceof TrashCanActivity);
        RecyclerView list = (RecyclerView) trash.findViewById(R.id.photo_list);
        waitFor(() -> list.getChildCount() == 2);
        int keptAt = kept.getPath().equals(((ImageInfo) list.getChildAt(0).findViewById(R.id.checkbox).getTag()).getPath()) ? 0 : 1;

        list.getChildAt(keptAt).findViewById(R.id.photo).performClick();
        Activity zoom = screens.settle();
        assertTrue(zoom instanceof PhotoZoomingActivity);
        ViewPager pager = (ViewPager) zoom.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(keptAt, pager.getCurrentItem());
        zoom.finish();
        screens.settle();

        list.getChildAt(keptAt).findViewById(R.id.checkbox).performClick();
        trash.findViewById(R.id.btnRecover).performClick();
        confirm();
        waitFor(() -> new ImageHashDao(app).getImagesByState(3).size() == 1);
        assertTrue(kept.exists());
        assertEquals(2, mediaRows());

        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        trash.findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> !gone.exists() && reportType() == 17);
        assertEquals(0, new ImageHashDao(app).getImagesByState(3).size());
        assertEquals(1, new ImageHashDao(app).getAllImages().size());
        assertEquals(1, mediaRows());
        assertFalse(screens.lastStarted.getBooleanExtra("extra_report_type_empty", true));
    }

    @Test
    public void deletingAZoomedTrashPhotoKeepsTheMediaRowOfOneNamedAlikeButForAnUnderscore() throws Exception {
        screens = Screens.acceptEula();
        File gone = png("DCIM/Camera/IMG_1.png", SOFT, true);
        png("DCIM/Camera/IMG-1.png", SCENE, true);
        trashed(gone, System.currentTimeMillis());

        RecyclerView list = (RecyclerView) openRow("Trash").findViewById(R.id.photo_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.photo).performClick();
        screens.settle().findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> mediaRows() < 2);
        assertEquals(1, mediaRows());
    }

    /** Presses Back on the report in front, as a user does, or taps its home button. */
    private void leaveReport(boolean back) {
        Activity report = screens.front();
        assertTrue(report instanceof ReportsActivity);
        if (back) {
            report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            report.findViewById(R.id.actionbar_home).performClick();
        }
        assertTrue(screens.settle() instanceof StorageCleanActivity);
    }

    @Test
    public void backAndHomeOnPhotoReportsBringBackTheStorageScreenAndEachReportOpensOnce() throws Exception {
        List<Integer> reports = new ArrayList<>();
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof ReportsActivity) {
                    reports.add(activity.getIntent().getIntExtra("report_type", 0));
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        installWhatsApp();
        png("DCIM/Camera/a.png", SCENE, true);
        png("DCIM/Camera/b.png", SCENE_DOT, true);
        png("DCIM/Camera/board.png", BOARD, true);
        png("WhatsApp/Media/WhatsApp Images/IMG-1.png", SOFT, false);
        png("WhatsApp/Media/WhatsApp Images/IMG-2.png", BOARD, false);

        Activity groups = openRow("Similar photos");
        ListView groupList = (ListView) groups.findViewById(R.id.similar_photo_group_list_lv);
        waitFor(() -> groupList.getChildCount() == 1);
        groups.findViewById(R.id.select_all_cb).performClick();
        groups.findViewById(R.id.del_btn).performClick();
        confirm();
        waitFor(() -> reportType() == 9);
        leaveReport(true);

        deleteWhatsAppPhotos(2);
        waitFor(() -> reportType() == 18);
        leaveReport(false);

        Activity trash = openRow("Trash");
        RecyclerView list = (RecyclerView) trash.findViewById(R.id.photo_list);
        waitFor(() -> list.getChildCount() == 4);
        trash.findViewById(R.id.cbSelectAll).performClick();
        trash.findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> reportType() == 17);
        leaveReport(true);

        png("DCIM/Camera/soft.png", SOFT, true);
        Activity blurry = openRow("Blurry photos");
        ViewGroup grid = (ViewGroup) blurry.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 1);
        blurry.findViewById(R.id.selectedAll).performClick();
        blurry.findViewById(R.id.del_btn).performClick();
        confirm();
        waitFor(() -> reportType() == 16);
        leaveReport(true);
        Thread.sleep(1000); // a blur scan started as the blurry screen closes would report by then
        screens.settle();
        assertEquals(List.of(9, 18, 17, 16), reports);
    }

    @Test
    public void hashesWithinTwelveBitsAreSimilar() {
        PerceptualHasher hasher = new PerceptualHasher(16, 9);
        String hash = "0000000000000000000000000000000000000000000000000000000000000000";
        String eleven = "1111111111100000000000000000000000000000000000000000000000000000";
        String twelve = "1111111111110000000000000000000000000000000000000000000000000000";
        assertTrue(hasher.isWithinDistance(hash, eleven, 12));
        assertFalse(hasher.isWithinDistance(hash, twelve, 12));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDecodedBitmapAlreadyAtTheHashSizeIsHashed() {
        Bitmap decoded = Bitmap.createBitmap(new int[16 * 16], 16, 16, Bitmap.Config.ARGB_8888); // immutable, as decoded ones are
        PHashValue hash = new PerceptualHasher(16, 9).hashBitmap(decoded);
        assertEquals(64, hash.getHash().length());
    }

    @Test
    public void blurScoresAtMost1440AreBlurry() throws Exception {
        BlurryImagesFinder finder = new BlurryImagesFinder(app);
        int soft = finder.calculateBlurScore(png("DCIM/soft.png", SOFT, false).getPath());
        int board = finder.calculateBlurScore(png("DCIM/board.png", BOARD, false).getPath());
        assertTrue(ImageUtils.isWithinLimit(soft));
        assertFalse(ImageUtils.isWithinLimit(board));
        assertTrue(ImageUtils.isWithinLimit(1440));
        assertFalse(ImageUtils.isWithinLimit(1441));
    }

    /** Puts the file in the trash as deleted at the given time. */
    private void trashed(File file, long time) {
        ImageInfo info = new ImageInfo();
        info.setPath(file.getPath());
        info.setSize(file.length());
        info.setDeleteFlag(2);
        info.setTimeStamp(time);
        new ImageHashDao(app).insert(info);
        new ImageHashDao(app).updateDeleteState(Collections.singletonList(info));
    }

    @Test
    public void trashIsCleanedAtTheEarliestDeleteTimePlusTheDelay() throws Exception {
        screens = new Screens();
        waitFor(() -> FrameworkManager.getInstance(app).isInitialized()); // the schedule manager starts with the app
        long now = System.currentTimeMillis();
        File due = png("DCIM/due.png", SOFT, false);
        trashed(due, now - 3 * 3600_000L);
        PhotoCleanManager.getInstance().scheduleCleanup(app);
        waitFor(() -> !due.exists() && new ImageHashDao(app).getDeletedImages().isEmpty());

        File older = png("DCIM/older.png", SOFT, false);
        File recent = png("DCIM/recent.png", SCENE, false);
        trashed(older, now - 90 * 60_000L);
        trashed(recent, now - 60 * 60_000L);
        PhotoCleanManager.getInstance().scheduleCleanup(app);
        ScheduleManager.ScheduleEntry entry = new ScheduleManagerDelegate(app).get("com.zenrivio.ba.storage.photoclean");
        assertEquals(now + 30 * 60_000L, entry.nextTriggerTime, 1000);
        screens.settle();
        assertTrue(older.exists() && recent.exists());
    }

    @Test
    public void glideReadsTheAppModuleFromTheManifest() {
        boolean found = false;
        for (GlideModule module : new ManifestParser(app).parse()) {
            found |= module instanceof BOGlideModule;
        }
        assertTrue(found);
    }
}
