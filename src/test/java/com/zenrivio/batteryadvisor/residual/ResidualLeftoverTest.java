package com.zenrivio.batteryadvisor.residual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.storage.ScannerRulesTest;
import com.zenrivio.storageclean.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Removing an app whose leftovers are recorded offers them in the residual dialog, whose Clean deletes them. */
@RunWith(RobolectricTestRunner.class)
public class ResidualLeftoverTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void aRemovedPackageLeadsToTheDialogWhoseCleanDeletesItsLeftovers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScannerRulesTest.recordLeftover(context, "com.example.gone", 1, "/GoneApp");
        File leftover = new File(Environment.getExternalStorageDirectory(), "GoneApp/save.dat");
        leftover.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(leftover)) {
            out.write(new byte[65536]);
        }

        Screens screens = new Screens();
        // The system hands the removal to each receiver the manifest declares for it.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(removed, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, removed);
        }
        Activity dialog = null;
        for (int i = 0; i < 50 && !(dialog instanceof ResidualFileDialog); i++) {
            Thread.sleep(100);
            dialog = screens.settle();
        }
        assertTrue(dialog instanceof ResidualFileDialog);
        assertEquals("com.example.gone", dialog.getIntent().getStringExtra("package"));
        // du -s counts 1024-byte blocks: the size shown is at least what the file holds.
        String info = ((TextView) dialog.findViewById(R.id.residual_info)).getText().toString();
        Matcher kb = Pattern.compile(" left ([\\d.]+) KB of files behind").matcher(info);
        assertTrue(info, kb.find() && Double.parseDouble(kb.group(1)) >= 64);

        dialog.findViewById(R.id.clean).performClick();
        assertTrue(dialog.isFinishing());
        for (int i = 0; i < 50 && leftover.exists(); i++) {
            Thread.sleep(100);
        }
        screens.settle();
        assertFalse(leftover.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" of files left by com.example.gone deleted"));
    }
}
