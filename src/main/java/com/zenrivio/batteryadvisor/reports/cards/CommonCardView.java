/*
 * Adds an action button and a close icon to the base card, using the report_card_item layout
 * unless a subclass inflates another. After the base setup, initAttributes binds both views and
 * gives the button its text from the buttonText attribute. Each click is routed to a listener
 * interface that callers register later. The remaining methods adjust the button's text,
 * background and visibility, the close icon's visibility, and the title colour.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrivio.resources.ui.R;

public class CommonCardView extends CardView {


    public interface CardCloseClickListener {
        void onClick();
    }

    public interface CardButtonClickListener {
        void onClick();
    }


    /**
     * Assigned in initAttributes during the super constructor. These fields have no initializers,
     * which is why the assigned values survive once construction returns to this class.
     */
    protected Button actionButton;
    protected ImageView closeButton;
    private CardCloseClickListener cardCloseListener;
    private CardButtonClickListener cardButtonListener;

    /**
     * cons for CommonCardView
     */
    public CommonCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CommonCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommonCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonCardView(Context context) {
        super(context);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);

        actionButton = (Button) findViewById(R.id.btn_card);
        // The listener is read at click time, not at registration. It can be set after
        // construction but must be set before the button is clicked.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cardButtonListener.onClick();
            }
        });
        // buttonText was read from styled attributes in super.initAttributes and is null when the
        // attribute is absent.
        actionButton.setText(buttonText);

        closeButton = (ImageView) findViewById(R.id.iv_report_item_close);
        // Same late lookup as the action button: cardCloseListener must be registered before the
        // close icon is tapped.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cardCloseListener.onClick();
            }

        });
    }


    /**
     * control the close button visibility
     */
    public void setCloseButtonVisibility(int visibility) {
        if (closeButton != null) {
            try {
                if (visibility != View.VISIBLE || View.GONE != visibility || View.INVISIBLE != visibility) {
                    new Throwable("pls. input View.VISIBLE,View.GONE, View.INVISIBLE");
                }
                // The value is passed to setVisibility as given; the catch falls back to VISIBLE
                // only if that call throws.
                closeButton.setVisibility(visibility);
            } catch (Exception e) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * you could register CardCloseClickListener for closeButton
     */
    public void setCardCloseClickListener(CardCloseClickListener listener) {
        this.cardCloseListener = listener;
    }

    /**
     * setting text for action button
     */
    public void setButtonText(String text) {
        // Updates the field first so that getButtonText and the button's text stay in step.
        buttonText = text;
        actionButton.setText(getButtonText());
    }

    /**
     * setting bg for action button
     */
    public void setButtonBackground(int resId) {
        actionButton.setBackgroundResource(resId);
    }

    /**
     * control visibility for action button
     */
    public void setActionButtonVisibility(int visiable) {
        try {
            if (visiable != View.VISIBLE || View.GONE != visiable || View.INVISIBLE != visiable) {
                new Throwable("pls. input View.VISIBLE,View.GONE, View.INVISIBLE");
            }
            actionButton.setVisibility(visiable);
        } catch (Exception e) {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * you could register CardButtonClickListener for actionButton
     */
    public void setCardButtonClickListener(CardButtonClickListener listener) {
        this.cardButtonListener = listener;
    }

    /**
     * setting text color for the card title
     */
    public void setCardTitleColor(int color) {
        // Does nothing for layouts without a title view.
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }


    @Override
    protected void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.report_card_item, this);
    }
}
