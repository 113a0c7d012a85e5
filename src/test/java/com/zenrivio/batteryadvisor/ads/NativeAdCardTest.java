package com.zenrivio.batteryadvisor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.admediation.RemoteValues;
import com.zenrivio.admediation.content.OfferSyncTask;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.mc.MemoryStatusManager;
import com.zenrivio.batteryadvisor.reports.ReportRules;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.status.StorageChangeNotifier;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.standin.StandInRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The report after Boost shows a native ad card in slot 274 (placement quick_boost). */
@RunWith(StandInRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class NativeAdCardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serverValues() throws Exception {
        freshProcess();
        RemoteValues.clear();
        RemoteValues.show_ads = "true";
        RemoteValues.storage_url = "https://adstorage.example/";
    }

    /** The singletons that Boost and its report use are dropped, as a new process starts without them. */
    public static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {DeviceStatusManager.class, StorageChangeNotifier.class,
                MemoryStatusManager.class, MemoryCacheManager.class, ProcessKiller.class, RunningAppProcesses.class,
                ReportRules.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void serverSendsNothing() throws Exception {
        RemoteValues.clear();
    }

    @Test
    public void theDirectOfferFromTheServerShowsAfterBoostAndATapCountsAClickAndOpensItsUrl() throws Exception {
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"photo_vault\",\"impression_cap\":10,"
                + "\"layout_selection\":1,\"layout_impression_cap\":\"0,0\"}");
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers("{\"id\":\"photo_vault\",\"weight\":100}");

        Activity report = boost(app);
        ViewGroup card = awaitAd(report);

        assertTrue(new File(app.getFilesDir(), "photo_vault/icon.png").isFile());
        assertEquals("Back up your photos", text(card, R.id.title));
        assertEquals("Free cloud space for your first 1,000 photos", text(card, R.id.subtitle));
        assertEquals("Try it free", text(card, R.id.direct_offer_button));
        OfferConfigStore store = new OfferConfigStore(app);
        assertEquals(1, store.getImpressionCount("photo_vault").intValue());

        card.findViewById(R.id.mme_direct_ad).performClick();
        assertEquals(1, store.getClickCount("photo_vault").intValue());
        Intent opened = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://offers.example/photo-vault", opened.getDataString());
    }

    @Test
    public void theAudienceNetworkOfferRendersItsNativeAd() throws Exception {
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"facebook\",\"impression_cap\":-1,"
                + "\"layout_selection\":0,\"layout_impression_cap\":\"0,0\"}");
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers(
                "{\"id\":\"facebook\",\"weight\":100,\"mapped_id\":\"123_456\"}");

        ViewGroup card = awaitAd(boost(app));

        assertEquals("Sample ad", text(card, R.id.native_ad_title));
        assertEquals("Learn more", text(card, R.id.native_ad_call_to_action));
        assertEquals(1, new OfferConfigStore(app).getImpressionCount("facebook").intValue());
    }

    @Test
    public void anOfferWhoseDownloadFailsEndsInNoOfferAndTheCardIsHidden() throws Exception {
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"withdrawn\",\"impression_cap\":10,"
                + "\"layout_selection\":2,\"layout_impression_cap\":\"0,0\"}");
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers("{\"id\":\"withdrawn\",\"weight\":100}");

        ViewGroup card = (ViewGroup) boost(app).findViewById(R.id.card_ad);
        for (int i = 0; i < 100 && card.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(View.GONE, card.getVisibility());
        assertFalse(new File(app.getFilesDir(), "withdrawn").exists());
        assertEquals(0, card.getChildCount());
        assertEquals(0, new OfferConfigStore(app).getImpressionCount("withdrawn").intValue());
    }

    /** An offer kept on the device whose JSON cannot be read is reported failed at once, so the card hides. */
    @Test
    public void aStoredOfferWithoutReadableJsonEndsInAFailureAndTheCardIsHidden() throws Exception {
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"broken\",\"impression_cap\":10,"
                + "\"layout_selection\":2,\"layout_impression_cap\":\"0,0\"}");
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers("{\"id\":\"broken\",\"weight\":100}");
        new OfferConfigStore(app).setIndexFileModifiedTime(System.currentTimeMillis());
        File folder = new File(app.getFilesDir(), "broken");
        folder.mkdirs();
        Files.write(new File(folder, "broken.json").toPath(), "{\"title\":".getBytes());

        ViewGroup card = (ViewGroup) boost(app).findViewById(R.id.card_ad);
        for (int i = 0; i < 100 && card.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(View.GONE, card.getVisibility());
    }

    /** The index shows a changed offer while the device is offline; the next sync online still fetches it. */
    @Test
    public void anOfferChangedWhileOfflineIsFetchedByTheNextSync() throws Exception {
        ConfigurationHolder.getPreferences().putString("photo_vaulthashId", "older");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sync(app);
        assertEquals("older", ConfigurationHolder.getPreferences().getString("photo_vaulthashId", ""));

        shadowOf(cm).setActiveNetworkInfo(online);
        sync(app);
        File json = new File(app.getFilesDir(), "photo_vault/photo_vault.json");
        for (int i = 0; i < 100 && !json.isFile(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(json.isFile());
    }

    private static void sync(Application app) throws InterruptedException {
        OfferSyncTask task = new OfferSyncTask(app);
        task.execute("https://adstorage.example/offer_index.json");
        for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A game holds memory in the background; Boost on the home page frees it and opens the report. */
    public static Activity boost(Application app) {
        ApplicationInfo game = new ApplicationInfo();
        game.packageName = "com.example.game";
        game.processName = game.packageName;
        game.uid = 10100;
        game.enabled = true;
        game.flags = ApplicationInfo.FLAG_HAS_CODE;
        PackageInfo info = new PackageInfo();
        info.packageName = game.packageName;
        info.applicationInfo = game;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(game.packageName, game.packageName + ".Work");
        service.pid = 501;
        service.uid = game.uid;
        service.started = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Screens screens = Screens.acceptEula();
        screens.front().findViewById(R.id.rpb_main_boost).performClick();
        Activity report = screens.settle();
        assertTrue(report instanceof ReportsActivity);
        return report;
    }

    /** The ad card once its ad is in, the offer's download and reading done. */
    public static ViewGroup awaitAd(Activity screen) throws InterruptedException {
        ViewGroup card = (ViewGroup) screen.findViewById(R.id.card_ad);
        for (int i = 0; i < 100 && (card.getVisibility() != View.VISIBLE || card.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, card.getVisibility());
        assertNotNull(card.getChildAt(0));
        return card;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
