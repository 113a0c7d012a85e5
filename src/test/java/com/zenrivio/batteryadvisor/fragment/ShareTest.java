package com.zenrivio.batteryadvisor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerImpl;

import com.zenrivio.batteryadvisor.activity.HomeMenu;
import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.remaintimelib.BatteryInfoReceiver;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.SharePrefs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Sharing the app from the home menu and after a long Extend. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The share singleton keeps the trigger database of the Application it was made with. */
    @Before
    public void freshShareManager() throws Exception {
        Field f = ShareManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void forgetTheRecords() {
        BatteryDbHelper.getInstance(app).getWritableDatabase().delete("BatteryRecord", null, null);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** The share popup among the windows this test's app added, or null. */
    private View sharePopup(Activity activity) {
        WindowManagerImpl wm = (WindowManagerImpl) activity.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getContext() == app && view.findViewById(R.id.share_title) != null) {
                return view;
            }
        }
        return null;
    }

    private void battery(int level) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(changed);
        new BatteryInfoReceiver().onReceive(app, changed);
        settle();
    }

    @Test
    public void theMenuItemSendsTheShareTextToTheChosenApp() throws Exception {
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        Activity home = Screens.acceptEula().front();

        HomeMenu.choose(home, R.string.menu_share);
        settle();
        View popup = sharePopup(home);
        assertNotNull("the share popup shows", popup);
        popup.findViewById(R.id.shareitem1).performClick();
        Intent sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            settle();
            sent = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(messenger, sent.getComponent());
        assertEquals(app.getString(R.string.share_dialog_content, app.getString(R.string.app_name)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull("the popup closes", sharePopup(home));
    }

    @Test
    public void thePopupOffersLaterAndDontAskAgainWhichTurnsTheOfferOff() throws Exception {
        Activity home = Screens.acceptEula().front();

        HomeMenu.choose(home, R.string.menu_share);
        settle();
        View popup = sharePopup(home);
        assertNotNull("the share popup shows", popup);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.share_later).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.share_disable).getVisibility());
        popup.findViewById(R.id.share_disable).performClick();
        settle();

        assertNull("the popup closes", sharePopup(home));
        assertFalse("no more offers", SharePrefs.getBoolean(app, "user_enabled", true));
    }

    /** Opens the battery screen, taps Extend, and gives the dialog's answer: a gain as long as the time left. */
    private MainActivity extend(Screens screens) throws InterruptedException {
        MainActivity main = (MainActivity) screens.start(new Intent(app, MainActivity.class));
        settle();
        main.findViewById(R.id.btn_battery_extend).performClick();
        shadowOf(app).getNextStartedActivity();
        int request = shadowOf(main).getNextStartedActivityForResult().requestCode;
        Intent result = new Intent().putExtra("extended_items", new HashMap<String, Object>())
                .putExtra("extended_times_ms", RemainTimeManager.getInstance(app).getRemainingTime());
        shadowOf(main).callOnActivityResult(request, Activity.RESULT_OK, result);
        settle();
        return main;
    }

    // Its own sandbox (instrumentedPackages), so the framework sets the share threshold and keeps the
    // cool-down for this test's Application, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.share")
    public void theFifthLongExtendOffersTheShareAndNoneDuringTheCoolDown() throws Exception {
        battery(91);
        Screens screens = Screens.acceptEula();
        for (int level = 90; level > 82; level--) {
            battery(level);
        }

        for (int extend = 1; extend <= 4; extend++) {
            assertNull("no popup after Extend " + extend, sharePopup(extend(screens)));
        }
        View popup = sharePopup(extend(screens));
        assertNotNull("the fifth Extend offers the share", popup);

        popup.findViewById(R.id.share_close).performClick();
        MainActivity main = null;
        for (int extend = 1; extend <= 5; extend++) {
            main = extend(screens);
        }
        assertNull("none during the cool-down", sharePopup(main));
    }
}
