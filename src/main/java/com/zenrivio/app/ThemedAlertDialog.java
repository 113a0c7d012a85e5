/*
 * Builds an alert dialog from a bundle of settings. AlertDialogBuilder fills an AlertParams, and
 * create() constructs the dialog and applies the cancel and key settings. When the dialog is
 * shown, onCreate inflates the horizontal or vertical layout, then fills the title, message,
 * buttons and custom view, hiding each panel whose content is absent. Taps do not call listeners
 * directly: each configured listener is wrapped in a template Message on a main-looper handler.
 * Each tap sends a copy of that message and can queue a dismiss behind it, so the listener runs
 * before the dialog closes.
 */
package com.zenrivio.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.debug.LeakTracer;
import com.zenrivio.ui.resources.R;
import com.zenrivio.utils.MenuUtils;
import com.ixsarix.utils.StringFormatUtils;

import java.lang.ref.WeakReference;

public class ThemedAlertDialog extends Dialog implements DialogInterface {
    public static interface OnDialogCreatedListener {
        public void onDialogCreated(ThemedAlertDialog dialog);
    }
    
    /**
     * The builder and each dialog it creates share one instance of this, so builder calls made
     * after create() but before the dialog is first shown still change what it displays.
     */
    public static class AlertParams {
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private OnClickListener positiveListener;
        private CharSequence negativeText;
        private OnClickListener negativeListener;
        private CharSequence neutralText;
        private OnClickListener neutralListener;
        private OnCancelListener cancelListener;
        private OnKeyListener keyListener;
        private View view;
        
        // Parameters
        private int layoutType = 1;     // vertical:0 horizontal:1
        /**
         * Values are read by applyButtonStyle: 0 gives the primary look and 1 the secondary, so by
         * default only positive is emphasised. Any other value makes view setup throw.
         */
        private int positiveStyle = 0;
        private int negativeStyle = 1;
        private int neutralStyle = 1;
        private boolean cancelable = true;
        /**
         * Invoked at the end of onCreate, after every panel is set up, so the listener sees
         * finished views.
         */
        protected OnDialogCreatedListener callback;
        /**
         * When true, the message is passed to StringFormatUtils.setBoldSpans as a plain string
         * instead of being set directly.
         */
        private boolean messageAsHtml = false;
    }
    
    private AlertParams params;

    /* AlertDialogBuilder - Start */
    public static class AlertDialogBuilder {
        /**
         * Passed straight to the Dialog constructor as its theme.
         */
        private int theme;
        private Context context;
        private AlertParams params;
        
        public AlertDialogBuilder(Context context) {
            this.context = context;
            this.params = new AlertParams();
        }
        
        /**
         * Resource variants resolve text through context.getText at call time, so any styling in
         * the string resource is kept.
         */
        public AlertDialogBuilder setTitle(int titleId) {
            params.title = context.getText(titleId);
            return this;
        }
        
        public AlertDialogBuilder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }
        
        public AlertDialogBuilder setMessage(int messageId) {
            params.message = context.getText(messageId);
            return this;
        }
        
        public AlertDialogBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }
        
        /**
         * The style must be 0 or 1. An invalid value only surfaces as an IllegalArgumentException
         * when the dialog builds its views.
         */
        public AlertDialogBuilder setPositiveButton(int textId, int style, OnClickListener listener) {
            params.positiveListener = listener;
            params.positiveStyle = style;
            params.positiveText = context.getText(textId);
            return this;
        }
        
        public AlertDialogBuilder setPositiveButton(CharSequence text, int style, OnClickListener listener) {
            params.positiveListener = listener;
            params.positiveStyle = style;
            params.positiveText = text;
            return this;
        }
        
        public AlertDialogBuilder setNeutralButton(int textId, int style, OnClickListener listener) {
            params.neutralListener = listener;
            params.neutralStyle = style;
            params.neutralText = context.getText(textId);
            return this;
        }
        
        public AlertDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }
        
        public AlertDialogBuilder setOnKeyListener(OnKeyListener listener) {
            params.keyListener = listener;
            return this;
        }
        
        public AlertDialogBuilder setView(View view) {
            params.view = view;
            return this;
        }

        /**
         * Cancelable dialogs also close on an outside touch, while non-cancelable ones leave that
         * setting untouched. The cancel listener is set even when null, but a null key listener
         * leaves the dialog's existing one in place.
         */
        public ThemedAlertDialog create() {
            ThemedAlertDialog dialog = new ThemedAlertDialog(context, theme, params);
            dialog.setCancelable(params.cancelable);
            if (params.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }

            dialog.setOnCancelListener(params.cancelListener);

            if (params.keyListener != null) {
                dialog.setOnKeyListener(params.keyListener);
            }

            return dialog;
        }
    }
    /* AlertDialogBuilder - End */

    private Window window;
    private TextView titleView;
    private TextView messageView;
    private View titlePanel;
    private ImageView iconView; 
    private View buttonPanel;
    private View padding12;
    private View padding23;
    private View contentPanel;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;
    private Context context;
    /**
     * Templates built in setupButtons: the target is the handler, what is the button constant and
     * obj is the listener. Taps send copies of them.
     */
    private Message positiveMessage;
    private Message negativeMessage;
    private Message neutralMessage;
    private Handler handler;
    /**
     * When true, every button tap also queues a dismiss after the tap's own message.
     */
    private boolean dismissOnClick = true;
    
    /**
     * Consumes the search key so the dialog does no default handling for it; every other key is
     * reported as unhandled.
     */
    public static final OnKeyListener SEARCH_KEY_LISTENER = new OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return KeyEvent.KEYCODE_SEARCH == keyCode;
        }
    };

    public static final OnClickListener DISMISS_CLICK_LISTENER = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    
    /**
     * Dialog key listeners receive both the down and the up event of a key, so one back press
     * calls dismiss twice. The second call meets a dialog that is already closing.
     */
    public static final OnKeyListener BACK_KEY_LISTENER = new OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                consumed = true;
                dialog.dismiss();
            }
            return consumed;
        }
    };

    /**
     * Bound to the main looper whatever thread creates the dialog, and holds the dialog only
     * weakly so the handler itself does not keep it alive.
     */
    private static final class DialogHandler extends Handler {
        private WeakReference<DialogInterface> dialogRef;

        public DialogHandler(DialogInterface dialog) {
            super(Looper.getMainLooper());
            dialogRef = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // The button constants are -1, -2 and -3, so they cannot clash with the dismiss code
            // 1. If the dialog has already been collected, the listener receives null as its
            // dialog.
            switch (msg.what) {
            case DialogInterface.BUTTON1:
            case DialogInterface.BUTTON2:
            case DialogInterface.BUTTON3:
                ((OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
                break;

            // dismiss request posted after a button click
            case 1:
                ((DialogInterface) msg.obj).dismiss();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only stores the arguments and creates the handler; no views exist until onCreate.
     */
    public ThemedAlertDialog(Context context, int theme, AlertParams params) {
        super(context, theme);
        this.context = context;
        this.params = params;
        handler = new DialogHandler(this);
        LeakTracer.track(this, "AlertDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // window must be assigned before setupViews, because setupCustomPanel looks up its views
        // through it.
        super.onCreate(savedInstanceState);
        this.window = getWindow();
        setupViews();

        if (null != params.callback) {
            params.callback.onDialogCreated(this);
        }
    }

    protected void setupViews() {
        // AlertDialog shouldn't have a title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The requestWindowFeature call above must come before setContentView, since Android
        // rejects feature requests once content has been added. layoutType 1 selects the
        // horizontal layout; any other value selects the vertical one.
        if (params.layoutType == 1) {
            this.setContentView(R.layout.alert_dialog_horizontal);
        } else {
            this.setContentView(R.layout.alert_dialog_vertical);
        }

        setupTitle();
        setupMessage();
        setupButtons();
        setupCustomPanel();
    }

    private void setupCustomPanel() {
        if (params.view != null) {
            // The custom view is added to fill the frame in both directions.
            FrameLayout customPanel = (FrameLayout) window.findViewById(R.id.custom);
            customPanel.addView(params.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        } else {
            View customPanel = window.findViewById(R.id.customPanel);
            customPanel.setVisibility(View.GONE);
        }
    }

    private void setupButtons() {
        buttonPanel = findViewById(R.id.button_panel);
        positiveButton = (Button) findViewById(R.id.button1);
        neutralButton = (Button) findViewById(R.id.button2);
        negativeButton = (Button) findViewById(R.id.button3);
        
        padding12 = findViewById(R.id.padding12);
        padding23 = findViewById(R.id.padding23);
        
        int count = 0;

        // With no button text at all, the whole panel is hidden; otherwise each button is filled
        // or hidden on its own. Here button1 is positive, button2 neutral and button3 negative.
        if(params.positiveText == null && params.negativeText == null
                && params.neutralText == null){
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.GONE);
            }
        }else{
            if (params.positiveText != null) {
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(buttonClickListener);
                    applyButtonStyle(positiveButton,params.positiveStyle);
                    positiveButton.setText(params.positiveText);
                    if (params.positiveListener != null) {
                        setButtonMessage(DialogInterface.BUTTON_POSITIVE,params.positiveListener);
                    }
                }
                // count includes the button even when its view is missing from the layout.
                ++count;
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            if (params.neutralText != null) {
                if (neutralButton != null) {
                    neutralButton.setOnClickListener(buttonClickListener);
                    applyButtonStyle(neutralButton, params.neutralStyle);
                    neutralButton.setText(params.neutralText);
                    if(params.neutralListener != null){
                        setButtonMessage(DialogInterface.BUTTON_NEUTRAL,params.neutralListener);
                    }
                }
                ++count;
            } else {
                neutralButton.setVisibility(View.GONE);
            }
            

            if (params.negativeText != null) {
                if (negativeButton != null) {
                    negativeButton.setOnClickListener(buttonClickListener);
                    negativeButton.setText(params.negativeText);
                    applyButtonStyle(negativeButton, params.negativeStyle);
                    if(params.negativeListener != null){
                        setButtonMessage(DialogInterface.BUTTON_NEGATIVE,params.negativeListener);
                    }
                }
                ++count;
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            
            // Spacers are shown only between visible buttons. Example: positive plus negative
            // gives count 2 with positive set, so only padding12 shows; neutral plus negative
            // shows padding23; a single button changes neither.
            if (count == 3) {
                if (padding23 != null)
                    padding23.setVisibility(View.VISIBLE);
                if (padding12 != null)
                    padding12.setVisibility(View.VISIBLE);
            } else if (count == 2) {
                if (params.positiveText != null) {
                    if (padding12 != null)
                        padding12.setVisibility(View.VISIBLE);
                } else if (params.negativeText != null) {
                    if (padding23 != null)
                        padding23.setVisibility(View.VISIBLE);
                }
            } 
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg = null;
            // A Message can be sent only once, so a copy of the template is sent and the template
            // stays usable for later taps. A button without a listener sends nothing but can still
            // dismiss.
            if (v == positiveButton && positiveMessage != null) {
                msg = Message.obtain(positiveMessage);
            } else if (v == negativeButton && negativeMessage != null) {
                msg = Message.obtain(negativeMessage);
            } else if (v == neutralButton && neutralMessage != null) {
                msg = Message.obtain(neutralMessage);
            }

            if (msg != null) {
                msg.sendToTarget();
            }

            // This is queued on the same handler after the click message, so the listener runs
            // first. For example, a positive tap queues the listener message and then what=1.
            if (dismissOnClick) {
                handler.obtainMessage(1, ThemedAlertDialog.this).sendToTarget();
            }
        }
    };
    
    /**
     * Stores the template for the matching button; any other type throws IllegalArgumentException.
     */
    private void setButtonMessage(int type, OnClickListener listener) {
        switch (type) {
        case BUTTON_POSITIVE:
            positiveMessage = handler.obtainMessage(type, listener);
            break;
        case BUTTON_NEGATIVE:
            negativeMessage = handler.obtainMessage(type, listener);
            break;
        case BUTTON_NEUTRAL:
            neutralMessage = handler.obtainMessage(type, listener);
            break;
        default:
            throw new IllegalArgumentException("Button does not exist");
        }
    }
    
    /**
     * Sets both the background and the text colour for the chosen style; a style other than 0 or 1
     * throws.
     */
    private void applyButtonStyle(Button buttonView, int buttonstyle) {
        switch (buttonstyle) {
        case 0:
            MenuUtils.setBackgroundResource(buttonView, R.drawable.bg_button_primary);
            buttonView.setTextColor(context.getResources().getColor(R.color.emphatic_text_on_dark_btn));
            break;
        case 1:
            MenuUtils.setBackgroundResource(buttonView, R.drawable.bg_button_secondary);
            buttonView.setTextColor(context.getResources().getColor(R.color.text_for_secondary_button));
            break;
        default:
            throw new IllegalArgumentException("Unsupported button style" + buttonstyle);
        }
    }

    private void setupTitle() {
        titlePanel = findViewById(R.id.title_panel);
        titleView = (TextView) findViewById(R.id.alert_title);
        iconView = (ImageView) findViewById(R.id.icon);

        // Without a title, the whole title panel is hidden rather than only the text.
        if (params.title == null) {
            if (titlePanel != null) {
                titlePanel.setVisibility(View.GONE);
            }
        } else {
            if (titleView != null) {
                titleView.setText(params.title);
            }
        }
    }

    private void setupMessage() {
        contentPanel = findViewById(R.id.content_panel);
        messageView = (TextView) findViewById(R.id.message);

        // Without a message, the whole content panel is hidden.
        if (params.message == null) {
            if (contentPanel != null) {
                contentPanel.setVisibility(View.GONE);
            }
        } else {
            if(messageView != null){
                // toString drops any spans the message already carries before the bold spans are
                // applied.
                if (params.messageAsHtml) {
                    StringFormatUtils.setBoldSpans(messageView, params.message.toString());
                }
                else {
                    messageView.setText(params.message);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Any exception from the platform dismiss is swallowed, so neither direct callers nor the
        // queued dismiss message see a failure. It is logged only when debug logging is enabled
        // for the AlertDialog tag.
        try {
            super.dismiss();
        } catch (Exception e) {
            if (DebugLog.isLoggable("AlertDialog", Log.DEBUG)) {
                DebugLog.debugThrowable("AlertDialog", "exception occurs during dismiss dialog,msg is:"
                        + e.getLocalizedMessage(), e);
            }

        }
    }

}
