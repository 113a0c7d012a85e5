package com.zenrivio.admediation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.admediation.RemoteValues;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.ads.NativeAdCardTest;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.standin.StandInRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The discover icon offer in a report card opens the discovery page with the synced articles. */
@RunWith(StandInRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class DiscoveryPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the configuration server sends, there before the app starts and syncs. */
    @BeforeClass
    public static void serverValues() throws Exception {
        RemoteValues.clear();
        RemoteValues.show_ads = "true";
        RemoteValues.show_two_click_ads = "true";
        RemoteValues.storage_url = "https://adstorage.example/";
        RemoteValues.news_api_key = "key";
        RemoteValues.newsAPI_sources = "{\"sources\":[{\"id\":\"tech-daily\",\"weight\":\"1\"}]}";
        RemoteValues.techNews_sources = "{\"sources\":[{\"id\":\"aa_feeds\",\"weight\":\"1\"}]}";
        RemoteValues.aa_feeds = "{\"AA_NEWS\":\"https://adstorage.example/feeds/aa_news.json?count=%#%\"}";
        RemoteValues.AA_FEED_DOWNLOAD_LIMIT = "10";
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"discover\",\"impression_cap\":-1,"
                + "\"layout_selection\":1,\"layout_impression_cap\":\"0,0\"}");
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers(
                "{\"id\":\"discover\",\"weight\":100,\"supported_view_type\":\"icon_view\"}");
        RemoteValues.discover_category = "[{\"id\":\"news\",\"weight\":1,\"title\":[{\"id\":\"news_title\",\"weight\":1}]}]";
        RemoteValues.news_header = "{\"categories\":[\"news\",\"FB Ad\",\"Tech Review\"]}";
        RemoteValues.news_looper = "{\"categories\":[]}";
        RemoteValues.numberof_items_in_listview = "3";
        RemoteValues.discover_page_layout_selection = "Layout B";
    }

    @AfterClass
    public static void serverSendsNothing() throws Exception {
        RemoteValues.clear();
    }

    @Test
    public void theDiscoverIconOpensThePageWithTheSyncedArticlesAndAnAdAndAnArticleOpens() throws Exception {
        NativeAdCardTest.freshProcess();
        // The start's sync (AdManager.initialize) runs as the system runs the service it starts.
        for (int i = 0; i < 100 && ConfigurationHolder.getPreferences()
                .getBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true); i++) {
            Thread.sleep(50);
        }
        Intent sync = shadowOf(app).getNextStartedService();
        while (sync != null && !sync.getComponent().getClassName().equals(DiscoverDataSynchService.class.getName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(DiscoverDataSynchService.class, sync).create().startCommand(0, 1);
        OfferConfigStore store = new OfferConfigStore(app);
        for (int i = 0; i < 100 && (store.getNewsSuccessSources() == null || store.getTechSuccessSources() == null); i++) {
            Thread.sleep(50);
        }

        ViewGroup card = NativeAdCardTest.awaitAd(NativeAdCardTest.boost(app));
        assertEquals("Today's battery news", ((TextView) card.findViewById(R.id.discover_title_text)).getText().toString());
        // The icon shows the offer's image (news_icon.png, 24 x 24) from the unpacked offer.
        ImageView icon = (ImageView) card.findViewWithTag("icon");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(icon.isShown());
        assertEquals(24, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth());

        card.findViewById(R.id.discover_icon_parent_container).performClick();
        Activity page = new Screens().settle();
        assertTrue(page instanceof DiscoveryPageActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> shown = texts(list, new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Phones that last two days on a charge")
                || shown.contains("What background apps cost you"));
        assertTrue(shown.toString(), shown.contains("Charging habits that keep a battery healthy"));
        assertTrue(shown.toString(), shown.contains("Sample ad"));

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("https://news.example/tech-daily/"));
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
