package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.HomeMenu;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.help.OnlineHelp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The home menu's help page and about box; no Tutorial item, as no tutorial screen is built. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpShowsTheGeneratedHelpPageAtTheHomePagesSection() throws Exception {
        Screens screens = Screens.acceptEula();
        HomeMenu.choose(screens.front(), R.string.menu_help);
        Activity help = screens.settle();
        assertTrue(help instanceof OnlineHelp);

        File page = new File(app.getFilesDir(), "help.html");
        WebView web = help.findViewById(R.id.helpWebView);
        assertEquals("file://" + page.getAbsolutePath() + "#optimize", shadowOf(web).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<a name=\"optimize\">Optimize</a>"));
    }

    @Test
    public void aboutShowsTheNameVersionAndFeedbackAddress() throws Exception {
        Screens screens = Screens.acceptEula();
        HomeMenu.choose(screens.front(), R.string.menu_about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.app_name) + "\nVersion " + version
                + "\nFeedback: http://www.helpsite.example/feedback\n© Zenrivio",
                ((TextView) about.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theMenuOffersNoTutorial() throws Exception {
        Activity home = Screens.acceptEula().front();
        RoboMenu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertNotNull(menu.findMenuItem(home.getString(R.string.menu_help)));
        assertNull(menu.findMenuItem(home.getString(R.string.menu_tutorial)));
    }
}
