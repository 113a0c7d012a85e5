/*
 * Collects feedback as up to five checkable reasons, free text and an optional email, and sends it
 * to an address kept in the "ba.rating.feedback" storage. Tapping a reason row or the email row
 * toggles its check box. The send button turns the checked reasons into a summed flag value. When
 * anything was given, a background thread builds the JSON and either posts it or, without a
 * network, records URL and JSON for a later upload; the UI thread meanwhile thanks the user, sends
 * a rating event and finishes. The address follows the storage's "addr" key until onDestroy
 * unregisters.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.batteryadvisor.battery.FeedbackUploader;
import com.zenrivio.batteryadvisor.battery.FeedbackUtil;
import com.zenrivio.batteryadvisor.clouddata.NetworkUtil;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.toast.SimpleToast;
import com.zenrivio.batteryadvisor.utils.UserFeedbackKeys.UserReasons;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.IxsaRixManager;
import com.ixsarix.utils.StringFormatUtils;

import org.json.JSONObject;

public class UserFeedbackActivity extends Activity implements Storage.ChangeListener
{
  
    private static String TAG = "UserFeedbackActivity";
    /**
     * One listener instance serves all five reason rows and tells them apart by view id.
     */
    private ReasonClickListener reasonClickListener;
    private CheckBox reason1Box;
    private CheckBox reason2Box;
    private CheckBox reason3Box;
    private CheckBox reason4Box;
    private CheckBox reason5Box;
    private LinearLayout reason1Layout;
    private LinearLayout reason2Layout;
    private LinearLayout reason3Layout;
    private LinearLayout reason4Layout;
    private LinearLayout reason5Layout;
    private CheckBox showEmailCheckBox;
    private EditText emailField;
    private LinearLayout showEmailLayout;
    /**
     * Loaded in onCreate and replaced from onChanged. The send thread reads it when the thread
     * runs, not when the button is clicked.
     */
    private String feedbackAddress;
    /**
     * Kept so onDestroy can remove this activity as a listener from the same storage instance.
     */
    private Storage feedbackStorage;
    private Context appContext;
    /**
     * The same object as this; the anonymous listeners use it where this would mean the listener
     * itself.
     */
    private Activity activity;
  
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.user_feedback_view);
       activity = this;
       appContext = getApplicationContext();
       
       TextView reasonsOtheText = (TextView) findViewById(R.id.user_feedback_general_reason_other);
       String info = reasonsOtheText.getText().toString();
       String[] objs = new String[1];
       objs[0] = StateManager.getInstance(this).getApplicationName(); 
       // The layout text's placeholders are filled from a one-element array holding the
       // application name from StateManager.
       info = StringFormatUtils.formatPlaceholders(info, objs);
       reasonsOtheText.setText(info);
       // Initialize reason check boxes       
       reason1Box = (CheckBox) findViewById(R.id.ws_user_feedback_reason1);
       reason2Box = (CheckBox) findViewById(R.id.ws_user_feedback_reason2);
       reason3Box = (CheckBox) findViewById(R.id.ws_user_feedback_reason3);
       reason4Box = (CheckBox) findViewById(R.id.ws_user_feedback_reason4);
       reason5Box = (CheckBox) findViewById(R.id.ws_user_feedback_reason5);


       
       if(DebugLog.isLoggable(TAG, Log.DEBUG))
       {
          // Logs the device model under the tag "model", but only when debug logging is enabled
          // for this class's tag.
          DebugLog.debug("model", android.os.Build.MODEL);
       }

       // Feedback message
       final EditText feedbackInput = (EditText) findViewById(R.id.ws_user_feedback);
       
       
       TextView feedbackSendButton = (TextView) findViewById(R.id.ws_user_feedback_send_btn);
       feedbackSendButton.setOnClickListener(new View.OnClickListener()
       {
          @Override
          public void onClick(View v)
          {
             // Update feedback keys
             String feedback = "";

             if(feedbackInput != null)
             {
                feedback = feedbackInput.getText().toString();
             }

             // This is -1 only when no box is checked and the text is empty. For example, no boxes
             // checked with text "slow" gives 0, which still passes the check below and is sent.
             final int flags = computeReasonFlags(feedback);

             if(DebugLog.isLoggable(TAG, Log.DEBUG))
             {
                DebugLog.debug(TAG, "flags = " + flags + ", feedback: " + feedback);
             }

             if(flags >= 0)
             {
                final String finalFeedback = feedback;
                final String finalEmail = showEmailCheckBox.isChecked() ? emailField.getText().toString() : "";
                // The JSON is built and posted or stored on a new thread so the UI thread does not
                // wait on the network. The activity finishes without waiting for that thread.
                new Thread(new Runnable()
                {
                   @Override
                   public void run()
                   {                                       
                      JSONObject feedbackJson = FeedbackUtil.buildFeedbackJson(flags, finalFeedback, 1);
                      // The email was read on the UI thread and is empty unless the
                      // show-email box is checked.
                      JSONObject sendJson = FeedbackUtil.buildUserFeedbackJson(UserFeedbackActivity.this.getApplicationContext(), feedbackJson, UserFeedbackActivity.this.getString(R.string.app_name), finalEmail);
                      // Network state is checked when the thread runs. Offline, the URL and JSON
                      // are recorded under the uploader's two keys instead of being posted.
                      if(NetworkUtil.isNetworkConnected(getApplicationContext()))
                      {
                         FeedbackUtil.sendFeedback(UserFeedbackActivity.this.getApplicationContext(), feedbackAddress, sendJson.toString());
                      }
                      else
                      {
                         // Store the feedback to be sent later
                         ActionRecorder.record(UserFeedbackActivity.this.getApplicationContext(), FeedbackUploader.feedbackUrlKey, feedbackAddress);
                         ActionRecorder.record(UserFeedbackActivity.this.getApplicationContext(), FeedbackUploader.feedbackJsonKey, sendJson.toString());
                      }
                   }
                }).start();
                // IxsaRixManager is deactivated on both send and cancel before finish.
                IxsaRixManager.setActive(activity, false); 
                SimpleToast.makeToastFromRes(activity, R.string.user_feedback_thanks_msg, Toast.LENGTH_SHORT).show();
                AnalyticsEvents.sendRatingEvent(UserFeedbackActivity.this.getApplicationContext(), 2);
                UserFeedbackActivity.this.finish();                
             }
             else if(flags == -1 && !feedback.equals(""))
             {
                SimpleToast.makeToastFromRes(UserFeedbackActivity.this.getApplicationContext(), R.string.ws_user_feedback_error_msg, Toast.LENGTH_SHORT).show();
             }
          }

       });
       
       TextView textView = (TextView)findViewById(R.id.tv_feedback_cancel);
       textView.setOnClickListener(new View.OnClickListener(){

@Override
public void onClick(View v) {
	// Cancel deactivates IxsaRixManager like send does, but shows no toast and sends no rating
	// event.
	IxsaRixManager.setActive(activity, false);
	UserFeedbackActivity.this.finish();
	
}});
       // The address is loaded before the listener is added, so the field holds a value even if no
       // change is ever reported.
       Storage storage = (Storage) new StorageManagerDelegate(this).getStorage("ba.rating.feedback");
       loadFeedbackAddress(storage);
       storage.addListener(this);
       feedbackStorage = storage;
       
       reasonClickListener = new ReasonClickListener();
       reason1Layout = (LinearLayout) findViewById(R.id.ll_reason1);
       reason2Layout = (LinearLayout) findViewById(R.id.ll_reason2);
       reason3Layout = (LinearLayout) findViewById(R.id.ll_reason3);
       reason4Layout = (LinearLayout) findViewById(R.id.ll_reason4);
       reason5Layout = (LinearLayout) findViewById(R.id.ll_reason5);
       reason1Layout.setOnClickListener(reasonClickListener);
       reason2Layout.setOnClickListener(reasonClickListener);
       reason3Layout.setOnClickListener(reasonClickListener);
       reason4Layout.setOnClickListener(reasonClickListener);
       reason5Layout.setOnClickListener(reasonClickListener);
       
       showEmailCheckBox = (CheckBox) findViewById(R.id.cb_show_email);
       emailField = (EditText) findViewById(R.id.et_email);
       // The field is filled with FeedbackUtil's account emails up front. Its text is only sent
       // when the show-email box is checked.
       emailField.setText(FeedbackUtil.getAccountEmails(appContext));
       showEmailLayout = (LinearLayout) findViewById(R.id.ll_show_email);
       // Tapping anywhere on the email row flips its check box, the same way the reason rows do.
       showEmailLayout.setOnClickListener(new View.OnClickListener()
       {

        @Override
        public void onClick(View arg0)
        {
         if(showEmailCheckBox.isChecked())
         {
          showEmailCheckBox.setChecked(false);
         }
         else
         {
          showEmailCheckBox.setChecked(true);
         }
         
        }
        
       });
       
       // A screen-view event is sent once per onCreate, not per resume.
       AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 23, null, null);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() 
    {
        // Releases the IxsaRixManager hold taken for this activity whatever path closed it.
        IxsaRixManager.release(activity);
        // The field stays null if onCreate never reached its assignment, and removal is skipped
        // then.
        if(feedbackStorage != null)
        {
           feedbackStorage.removeListener(this);
        }
        
        super.onDestroy();
    }
    
    // Sums the flags of the checked reasons; -1 when nothing was given
    private int computeReasonFlags(String feedbackText)
    {
       // For the empty case, the error toast is shown here before -1 is returned.
       int flags = 0;
       if((!reason1Box.isChecked()) && (!reason2Box.isChecked())
             && (!reason3Box.isChecked()) && (!reason4Box.isChecked())
             && (!reason5Box.isChecked()) && (TextUtils.isEmpty(feedbackText)))
       {
          SimpleToast.makeToastFromRes(this.getApplicationContext(), R.string.ws_user_feedback_error_msg, Toast.LENGTH_SHORT).show();
          flags = -1;
       }
       else
       {
          // Each checked box adds its reason's flag: boxes 2 and 5 give flag2 + flag5. With only
          // text filled in, nothing is added and the result stays 0.
          if(reason1Box.isChecked())
          {
             flags += UserReasons.USER_FEEDBACK_REASON_1.getFlag();
          }

          if(reason2Box.isChecked())
          {
             flags += UserReasons.USER_FEEDBACK_REASON_2.getFlag();
          }

          if(reason3Box.isChecked())
          {
             flags += UserReasons.USER_FEEDBACK_REASON_3.getFlag();
          }

          if(reason4Box.isChecked())
          {
             flags += UserReasons.USER_FEEDBACK_REASON_4.getFlag();
          }

          if(reason5Box.isChecked())
          {
             flags += UserReasons.USER_FEEDBACK_REASON_5.getFlag();
          }
       }
        
       return flags;
    }
    
    public void loadFeedbackAddress(Storage storage)
    {
        String address;
        // When the storage holds no "addr" value, the built-in default address is used.
        address = storage.getString("addr", "https://feedback.example/feedbackportal/api/v1/user/feedback");
        setFeedbackAddress(address);
    }
    
    private void setFeedbackAddress(String address)
    {
        feedbackAddress = address;

    }
    
    // Storage.ChangeListener method
    @Override
    public void onChanged(Storage storage, String key)
    {
       // Only a change to "addr" reloads the address. Other keys, an empty key or a null storage
       // are ignored.
       if(storage != null && !TextUtils.isEmpty(key) && "addr".equals(key))
       {
          loadFeedbackAddress(storage);
       }
    }
    
    private class ReasonClickListener implements View.OnClickListener
    {
       @Override
       public void onClick(View v)
       {
          // Each row id toggles only its own check box. Any other id reaches the default case and
          // changes nothing.
          switch(v.getId())
          {
          case R.id.ll_reason1:
             if(reason1Box.isChecked())
             {
                reason1Box.setChecked(false);
             }
             else
             {
                reason1Box.setChecked(true);
             }
             break;
          case R.id.ll_reason2:
             if(reason2Box.isChecked())
             {
                reason2Box.setChecked(false);
             }
             else
             {
                reason2Box.setChecked(true);
             }
             break;
          case R.id.ll_reason3:
             if(reason3Box.isChecked())
             {
                reason3Box.setChecked(false);
             }
             else
             {
                reason3Box.setChecked(true);
             }
             break;
          case R.id.ll_reason4:
             if(reason4Box.isChecked())
             {
                reason4Box.setChecked(false);
             }
             else
             {
                reason4Box.setChecked(true);
             }
             break;
          case R.id.ll_reason5:
             if(reason5Box.isChecked())
             {
                reason5Box.setChecked(false);
             }
             else
             {
                reason5Box.setChecked(true);
             }
             break;
          default:
             break;
          }
       }
    }     

}
