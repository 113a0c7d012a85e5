package com.elmetor.accessibility.utilities;

import static com.elmetor.accessibility.SettingsPages.DIALOG_WINDOW;
import static com.elmetor.accessibility.SettingsPages.PAGE_WINDOW;
import static com.elmetor.accessibility.SettingsPages.clicked;
import static com.elmetor.accessibility.SettingsPages.detailsPage;
import static com.elmetor.accessibility.SettingsPages.forceStopButton;
import static com.elmetor.accessibility.SettingsPages.node;
import static com.elmetor.accessibility.SettingsPages.okButton;
import static com.elmetor.accessibility.SettingsPages.show;
import static com.elmetor.accessibility.SettingsPages.waitFor;
import static com.elmetor.accessibility.SettingsPages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmetor.accessibility.SettingsPages;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The force-stop script (res/raw/execution.json) run by the accessibility service over the
 * Settings app's pages: the app's details page, its Force stop button, the dialog's OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPages.class)
public class ForceStopScriptTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ElmeTorAccessibilityService service;

    @Before
    public void serviceOn() throws Exception {
        SettingsPages.freshProcess();
        SettingsPages.install("com.example.game", "Space Game", "2.1");
        service = SettingsPages.turnOn();
        ArrayList<String> packages = new ArrayList<>();
        packages.add("com.example.game");
        ForceStopManager.forceStopPackages(RuntimeEnvironment.getApplication(), packages, new ScriptCallback<String>() {
            public void onStart() {
            }

            public void onResult(String packageName) {
                heard.add("result " + packageName);
            }

            public void onDone(boolean timedOut) {
                heard.add("done " + timedOut);
            }
        });
        assertTrue(waitFor(() -> "com.example.game".equals(SettingsPages.openedDetailsOf())));
    }

    @Test
    public void theScriptClicksForceStopAndOkAndReportsTheApp() {
        AccessibilityNodeInfo forceStop = forceStopButton();
        show(service, detailsPage("Space Game", "2.1", forceStop));
        assertTrue(waitFor(() -> clicked(forceStop)));
        AccessibilityNodeInfo ok = okButton(DIALOG_WINDOW);
        show(service, window(DIALOG_WINDOW, node(DIALOG_WINDOW, "android.widget.TextView", "Force stop?", null), ok));
        assertTrue(waitFor(() -> heard.contains("done false")));
        assertTrue(clicked(ok));
        assertEquals(List.of("result com.example.game", "done false"), heard);
    }

    @Test
    public void onlyTheStepsTextClassAndWindowAreClicked() {
        // Same words in another class, and longer words in the right class, are not the step's node.
        AccessibilityNodeInfo label = node(PAGE_WINDOW, "android.widget.TextView", "Force stop", null);
        AccessibilityNodeInfo longer = node(PAGE_WINDOW, "android.widget.Button", "Force stop all", null);
        AccessibilityNodeInfo forceStop = forceStopButton();
        show(service, window(PAGE_WINDOW, node(PAGE_WINDOW, "android.widget.TextView", "Space Game", null),
                node(PAGE_WINDOW, "android.widget.TextView", "2.1", null), label, longer, forceStop));
        assertTrue(waitFor(() -> clicked(forceStop)));
        assertFalse(clicked(label) || clicked(longer));
        // The dialog's step belongs to the second window: an OK on the page (window 1) is left alone.
        AccessibilityNodeInfo pageOk = okButton(PAGE_WINDOW);
        show(service, window(PAGE_WINDOW, pageOk));
        AccessibilityNodeInfo dialogOk = okButton(DIALOG_WINDOW);
        show(service, window(DIALOG_WINDOW, dialogOk));
        assertTrue(waitFor(() -> heard.contains("done false")));
        assertFalse(clicked(pageOk));
        assertTrue(clicked(dialogOk));
    }

    @Test
    public void aPageWithoutTheStepEndsIn15sAsATimeout() {
        // Another app's page: nothing of the script matches, nothing is clicked.
        AccessibilityNodeInfo forceStop = forceStopButton();
        show(service, detailsPage("Notes", "7.0", forceStop));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> heard.contains("done true")));
        assertFalse(clicked(forceStop));
        assertEquals(List.of("done true"), heard);
    }

    @Test
    public void aPhoneOnVibrateIsOnVibrateAgainAfterTheRun() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The run begun above ends; then the user, on vibrate, starts another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> heard.contains("done true") && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ArrayList<String> packages = new ArrayList<>();
        packages.add("com.example.game");
        ForceStopManager.forceStopPackages(RuntimeEnvironment.getApplication(), packages, new ScriptCallback<String>() {
            public void onStart() {
            }

            public void onResult(String packageName) {
            }

            public void onDone(boolean timedOut) {
                heard.add("second done " + timedOut);
            }
        });
        // Silent while the script runs, the user's mode once it has ended.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(waitFor(() -> heard.contains("second done true")));
        assertTrue(waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
    }
}
