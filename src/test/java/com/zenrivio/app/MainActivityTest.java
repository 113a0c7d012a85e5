package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.ixsarix.rating.RateTheAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActionOpensTheMainScreenAfterTheEula() {
        Screens screens = Screens.acceptEula();

        Activity main = screens.start(new Intent("mcafee.intent.action.main")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));

        assertTrue(main instanceof MainActivity);
        assertEquals(main.getString(R.string.app_name),
                ((TextView) main.findViewById(R.id.pageTitle)).getText().toString());
        assertTrue(main.findViewById(R.id.mainTask) != null);
    }

    @Test
    public void aResultForRequestCodeZeroDoesNotTakeTheRatingsPlace() {
        Activity main = Screens.acceptEula().start(new Intent("mcafee.intent.action.main")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        main.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE).edit().putBoolean("show_like_dialog", false).commit();
        RateTheAppManager.showRatingDialog(main);
        int rating = shadowOf(main).getNextStartedActivityForResult().requestCode;
        main.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);

        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        // The rating's own result closes the screen (MainActivity.onFragmentResult).
        shadowOf(main).callOnActivityResult(rating, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    /** A fragment that notes the result it gets. */
    public static class AskingFragment extends Fragment {
        int requestCode = -1;
        int resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    @Test
    public void aRequestStartedFromAFragmentWithCodeZeroGetsItsResultToTheFragment() {
        FragmentActivity main = (FragmentActivity) Screens.acceptEula().start(new Intent("mcafee.intent.action.main")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        AskingFragment asking = new AskingFragment();
        main.getSupportFragmentManager().beginTransaction().add(asking, "asking").commitNow();
        main.startActivityFromFragment(asking, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        shadowOf(main).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(0, asking.requestCode);
        assertEquals(Activity.RESULT_OK, asking.resultCode);
    }
}
