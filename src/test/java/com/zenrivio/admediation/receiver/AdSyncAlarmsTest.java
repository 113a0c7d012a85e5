package com.zenrivio.admediation.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenrivio.admediation.RemoteValues;
import com.zenrivio.admediation.analytics.revenue.FbAdRevenueCache;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.service.FbAdRevenueSyncService;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.standin.StandInRunner;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The background sync that the start arms (AdManager.initialize): the two alarms store the
 * articles and the revenue from the stand-in server, and arm themselves again.
 */
@RunWith(StandInRunner.class)
public class AdSyncAlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** What the configuration server sends, there before the app starts. */
    @BeforeClass
    public static void serverValues() throws Exception {
        RemoteValues.clear();
        RemoteValues.show_two_click_ads = "true";
        RemoteValues.storage_url = "https://adstorage.example/";
        RemoteValues.news_api_key = "key";
        RemoteValues.newsAPI_sources = "{\"sources\":[{\"id\":\"tech-daily\",\"weight\":\"1\"}]}";
        RemoteValues.techNews_sources = "{\"sources\":[{\"id\":\"aa_feeds\",\"weight\":\"1\"}]}";
        RemoteValues.aa_feeds = "{\"AA_NEWS\":\"https://adstorage.example/feeds/aa_news.json?count=%#%\"}";
        RemoteValues.AA_FEED_DOWNLOAD_LIMIT = "10";
    }

    @AfterClass
    public static void serverSendsNothing() throws Exception {
        RemoteValues.clear();
    }

    @Test
    public void theDiscoverAlarmStoresTheArticlesAndTheRevenueAlarmTheRevenueAndBothRearm() throws Exception {
        ScheduledAlarm discover = awaitAlarm(4455);
        ScheduledAlarm revenue = awaitAlarm(3344);
        OfferConfigStore store = new OfferConfigStore(app);

        runStartedService(discover, DiscoverDataSynchService.class);
        for (int i = 0; i < 100 && (store.getNewsSuccessSources() == null || store.getTechSuccessSources() == null); i++) {
            Thread.sleep(50);
        }
        assertEquals("[tech-daily]", String.valueOf(store.getNewsSuccessSources()));
        assertEquals("[AA_NEWS]", String.valueOf(store.getTechSuccessSources()));
        List<DiscoverypageData> news = (List<DiscoverypageData>) AdUtils.loadObject(app, "tech-daily");
        assertEquals("Phones that last two days on a charge", news.get(0).title);
        assertEquals("https://news.example/tech-daily/background-apps", news.get(1).url);
        List<RssItem> feed = (List<RssItem>) AdUtils.loadObject(app, "AA_NEWS");
        assertEquals("Charging habits that keep a battery healthy", feed.get(0).getTitle());
        assertNotNull(awaitAlarm(4455));

        runStartedService(revenue, FbAdRevenueSyncService.class);
        FbAdRevenueCache cache = new FbAdRevenueCache(app);
        for (int i = 0; i < 100 && cache.lookupRevenue("fb_1234567890", "US") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("2.50", cache.lookupRevenue("fb_1234567890", "US"));
        assertEquals("1.75", cache.lookupRevenue("fb_1234567890", "GB"));
        assertTrue(ConfigurationHolder.getPreferences().getBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", false));
        assertNotNull(awaitAlarm(3344));
    }

    /** Offline, EventReceiver owes the sync where the next start (AdManager.initialize) reads it. */
    @Test
    public void anEventWithoutANetworkLeavesTheSyncOwed() throws Exception {
        assertNotNull(awaitAlarm(3344));
        assertEquals(false, ConfigurationHolder.getPreferences().getBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(app, EventReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ConfigurationHolder.getPreferences().getBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** The alarm goes off; the service its receiver starts runs as the system runs it. */
    private void runStartedService(ScheduledAlarm alarm, Class<? extends Service> service) {
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /** The alarm armed with the request code, once the start (a background thread) armed it. */
    private ScheduledAlarm awaitAlarm(int requestCode) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation != null
                        && shadowOf(alarm.operation).getSavedIntent().getIntExtra("request_code", 0) == requestCode) {
                    return alarm;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return null;
    }
}
