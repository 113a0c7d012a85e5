package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.ui.R;

/**
 * CardView base class , extends RelativeLayout and define some basic attribute
 * like icon, title , desc , and handle some gesture like click, left-swipe or right wswipe;
 * DO NOTHING EXCEPT FOR SETTING, YOU MUST IMPLEMENT  inflateLayout for your Layout
 */
public abstract class CardView extends RelativeLayout {
    protected int iconResId;
    protected float iconWidth;
    protected float iconHeight;
    protected float iconMarginLeft;
    protected float iconMarginRight;
    protected float descTextSize;


    protected CharSequence title;
    protected CharSequence description;
    protected String buttonText;

    protected ImageView iconView;
    protected TextView titleView;
    protected TextView detailView;

    protected Context context;
    protected TypedArray styledAttributes;

    private Scroller scroller;
    private float swipeStartX = 0;
    private float swipeStartY = 0;
    private float swipeOffset = 0;
    private boolean swiping = false;
    private float touchSlop = 10f;
    private int cardType;

    private DetectTouchGestureLayout gestureLayout;
    private DetectTouchGestureLayout.SwipeGestureListener swipeListener;
    private DetectTouchGestureLayout.ViewClickListener clickListener;


    /**
     * Every constructor runs initAttributes before the scroller exists, so nothing reached from
     * initAttributes may touch the scroller.
     */
    public CardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
        scroller = new Scroller(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
        scroller = new Scroller(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        scroller = new Scroller(context);
    }

    /**
     * Goes through the two-argument constructor with null attrs, so the styled attributes fall
     * back to their defaults: zero sizes and icon 0, null title and description.
     */
    public CardView(Context context) {
        this(context, null);
        this.context = context;
        scroller = new Scroller(context);
    }

    /**
     * init the basic Layout and attribute define common for CommonCardView
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;

        // Inflation must come before the findViewById calls below; without it they return null and
        // the icon and detail lookups fail.
        inflateLayout();

        styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CommonCardView);
        iconWidth = styledAttributes.getDimension(R.styleable.CommonCardView_icon_width, 0);
        iconHeight = styledAttributes.getDimension(R.styleable.CommonCardView_icon_height, 0);
        iconMarginLeft = styledAttributes.getDimension(R.styleable.CommonCardView_icon_margin_left, 0);
        iconMarginRight = styledAttributes.getDimension(R.styleable.CommonCardView_icon_margin_right, 0);
        // This value stays 0 when the attribute is absent, and then the size branch below is
        // skipped.
        descTextSize = styledAttributes.getDimension(R.styleable.CommonCardView_desc_text_size, 0);
        iconResId = styledAttributes.getResourceId(R.styleable.CommonCardView_icon_card, 0);
        iconView = (ImageView) findViewById(R.id.iv_card_icon);

        // Icon and detail views are required in every layout, unlike the title view, which is
        // null-checked.
        iconView.setBackgroundResource(iconResId);

        // Size and margins apply only when both width and height are positive; otherwise the
        // layout's own params stay.
        if (iconWidth > 0 && iconHeight > 0) {

            // Assumes the icon's parent is a RelativeLayout; another parent type would make this
            // cast fail.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            params.width = (int) iconWidth;
            params.height = (int) iconHeight;
            params.setMargins((int) iconMarginLeft, 0, (int) iconMarginRight, 0);
            iconView.setLayoutParams(params);
        }


        title = styledAttributes.getString(R.styleable.CommonCardView_title_card);
        titleView = (TextView) findViewById(R.id.tv_card_head);
        if (titleView != null) {
            titleView.setText(title);
        }

        description = styledAttributes.getString(R.styleable.CommonCardView_desc);
        DebugLog.debug("CardView", "mDecs=" + description);


        detailView = (TextView) findViewById(R.id.tv_card_detail);
        detailView.setText(description);
        if (descTextSize > 0) {
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descTextSize);
        }

        buttonText = styledAttributes.getString(R.styleable.CommonCardView_buttonText);
        DebugLog.debug("CardView", "mButtonText=" + buttonText);
        // May be null if the layout has no gesture_layout; the two listener setters would then
        // fail.
        gestureLayout = (DetectTouchGestureLayout) findViewById(R.id.gesture_layout);
    }


    /**
     * CardView uses one gesture Layout to intercept user left-swipe, right-swipe or tap gesture
     * so, you nedd close the action when left-swipe or right-swipe occur, it will invoke this listener
     */
    public void setSwipeGestureListener(DetectTouchGestureLayout.SwipeGestureListener listener) {
        this.swipeListener = listener;
        gestureLayout.setSwipeGestureListener(swipeListener);
    }

    /**
     * CardView uses one gesture Layout to intercept user left-swipe, right-swipe or tap gesture
     * , So, you could action when user tap the whole card Layout
     */
    public void setCardClickListener(DetectTouchGestureLayout.ViewClickListener listener) {
        this.clickListener = listener;
        gestureLayout.setOnViewClickListener(clickListener);
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * attribute to identify the card's type, this attr maybe useful for your application
     *
     * @param cardType the define of card's type
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    @Override
    public void computeScroll() {
        // Keeps scrolling each frame while the scroller is still animating; it stops once
        // computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }


    /**
     * Must inflate into this view and use only the context field, because it runs during the base
     * constructor.
     */
    protected abstract void inflateLayout();


    protected int getIcon() {
        return iconResId;
    }

    protected CharSequence getDescribtion() {
        return description;
    }

    protected String getButtonText() {
        return buttonText;
    }

    public void setIcon(int res) {
        this.iconResId = res;
        // Resource 0 clears the background rather than failing.
        iconView.setBackgroundResource(getIcon());
    }

    public void setDescribtion(CharSequence desc) {
        this.description = desc;
        detailView.setText(getDescribtion());
    }

    public void setCardTitle(CharSequence cardTitle) {
        this.title = cardTitle;
        if (titleView != null) {
            titleView.setText(getCardTitle());
        }
    }

    public CharSequence getCardTitle() {
        return title;
    }



}
