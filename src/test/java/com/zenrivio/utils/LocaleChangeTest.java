package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.framework.FrameworkManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system tells of a new locale: the manifest's receiver hands it to the locale listeners. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

    @Test
    public void aLocaleListenerHearsTheLocaleChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).waitUntilInitialized();
        CountDownLatch heard = new CountDownLatch(1);
        LocaleListener listener = heard::countDown;
        LocaleChangeNotifier.getInstance(app).addListener(listener);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(true, heard.await(5, TimeUnit.SECONDS));
        } finally {
            LocaleChangeNotifier.getInstance(app).removeListener(listener);
        }
    }
}
