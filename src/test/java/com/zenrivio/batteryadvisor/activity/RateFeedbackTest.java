package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.zenrivio.batteryadvisor.battery.FeedbackUploader;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.utils.UserFeedbackKeys.UserReasons;
import com.zenrivio.batteryoptimizer.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rate the app from the home menu, or tell what is wrong. */
@RunWith(RobolectricTestRunner.class)
public class RateFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity openRate(Screens screens) {
        HomeMenu.choose(screens.front(), R.string.rate_title);
        Activity rate = screens.settle();
        assertTrue(rate instanceof RateActivity);
        return rate;
    }

    @Test
    public void yesOpensTheAppsStorePage() {
        Screens screens = Screens.acceptEula();
        openRate(screens).findViewById(R.id.tv_rate_yes).performClick();
        screens.settle();

        assertEquals(Intent.ACTION_VIEW, screens.lastStarted.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), screens.lastStarted.getDataString());
    }

    @Test
    public void noOpensTheFeedbackWhichOfflineIsKeptForLater() throws Exception {
        Screens screens = Screens.acceptEula();
        openRate(screens).findViewById(R.id.tv_rate_no).performClick();
        Activity feedback = screens.settle();
        assertTrue(feedback instanceof UserFeedbackActivity);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        feedback.findViewById(R.id.ll_reason2).performClick();
        ((EditText) feedback.findViewById(R.id.ws_user_feedback)).setText("Drains too fast");
        feedback.findViewById(R.id.ws_user_feedback_send_btn).performClick();
        String json = null;
        for (int i = 0; i < 100 && json == null; i++) {
            Thread.sleep(20);
            json = ActionRecorder.getValue(app, FeedbackUploader.feedbackJsonKey);
        }

        assertTrue(feedback.isFinishing());
        assertEquals("https://feedback.example/feedbackportal/api/v1/user/feedback",
                ActionRecorder.getValue(app, FeedbackUploader.feedbackUrlKey));
        JSONObject sent = new JSONObject(json).getJSONArray("fb").getJSONObject(0);
        assertEquals("Drains too fast", sent.getString("m"));
        assertEquals(UserReasons.USER_FEEDBACK_REASON_2.getFlag(), sent.getInt("o"));
        assertEquals(app.getString(R.string.app_name), new JSONObject(json).getString("an"));
    }

    @Test
    public void theEmailGoesWithTheFeedbackOnlyWhenItsBoxIsTicked() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (boolean ticked : new boolean[] {false, true}) {
            Activity feedback = new Screens().start(new Intent(app, UserFeedbackActivity.class));
            ((EditText) feedback.findViewById(R.id.et_email)).setText("user@example.com");
            if (ticked) {
                feedback.findViewById(R.id.ll_show_email).performClick();
            }
            ((EditText) feedback.findViewById(R.id.ws_user_feedback)).setText("Drains too fast");
            ActionRecorder.setValue(app, FeedbackUploader.feedbackJsonKey, null);
            feedback.findViewById(R.id.ws_user_feedback_send_btn).performClick();
            String json = null;
            for (int i = 0; i < 100 && json == null; i++) {
                Thread.sleep(20);
                json = ActionRecorder.getValue(app, FeedbackUploader.feedbackJsonKey);
            }

            assertEquals(ticked ? "user@example.com" : "", new JSONObject(json).getString("email"));
        }
    }

    @Test
    public void feedbackKeptForLaterStaysWhenItsUploadFails() throws Exception {
        Field instance = FeedbackUploader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String url = "http://feedback.example/feedbackportal/api/v1/user/feedback";
        String json = "{\"fb\":[{\"m\":\"Drains too fast\",\"r\":1}]}";
        ActionRecorder.setValue(app, FeedbackUploader.feedbackUrlKey, url);
        ActionRecorder.setValue(app, FeedbackUploader.feedbackJsonKey, json);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

        // A charging-time update with the network up tries the upload; it fails, as the
        // request's credentials are refused (CipherHelper's hidden strings stay undecoded).
        FeedbackUploader.getInstance(app).onChargingTimeChanged(3600000, 50);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }

        assertEquals(url, ActionRecorder.getValue(app, FeedbackUploader.feedbackUrlKey));
        assertEquals(json, ActionRecorder.getValue(app, FeedbackUploader.feedbackJsonKey));
    }
}
