package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class FeedbackTest {

    /**
     * The request's credentials come from CipherHelper, which refuses (its hidden strings stay
     * undecoded): Send thanks and closes, the sending thread ends as after a failed request, the
     * process runs on and nothing reaches the feedback server.
     */
    @Test
    public void sendThanksAndTheAppRunsOnWithNothingPosted() throws Exception {
        Screens screens = new Screens();
        Activity feedback = screens.start(new Intent(RuntimeEnvironment.getApplication(), UserFeedbackActivity.class));
        feedback.findViewById(R.id.ll_reason2).performClick();
        ((EditText) feedback.findViewById(R.id.ws_user_feedback)).setText("drains fast");
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

        feedback.findViewById(R.id.ws_user_feedback_send_btn).performClick();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_test);
        assertEquals(feedback.getString(R.string.user_feedback_thanks_msg), toast.getText().toString());
        assertTrue(feedback.isFinishing());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(StandInServer.calls("feedback.example", "/").isEmpty());
    }
}
