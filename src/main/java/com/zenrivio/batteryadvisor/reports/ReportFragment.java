/*
 * Builds the report screen as a list of suggestion cards that ReportRules chooses to show or hide.
 * On view creation it copies the report type and savings figures from ReportsActivity. It binds
 * only the card views named by the scene's card id list, registers as a listener and asks
 * ReportRules to evaluate the scene. Each answer arrives in onCardStateChanged and is moved to the
 * UI thread, where showCard fills and reveals a card, hides it, or loads an ad into a container.
 * Tapping a card opens its target and finishes the host; dismissing one stores a count, and a
 * random tip appears once no card is left visible.
 */
package com.zenrivio.batteryadvisor.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.zenrivio.batteryadvisor.activity.AppUsagePermGuideActivity;
import com.zenrivio.batteryadvisor.activity.HogAppsActivity;
import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.ads.AdsLoader;
import com.zenrivio.batteryadvisor.ads.AdsUtils;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.reports.cards.CommonCardView;
import com.zenrivio.batteryadvisor.reports.cards.DetectTouchGestureLayout;
import com.zenrivio.batteryadvisor.reports.cards.NoActionCard;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card ids are plain ints shared with ReportRules and ReportCardTracker, and the same id drives
 * the switches below. A new card type therefore needs matching cases in initCards, showCard and
 * the title, description, icon and button helpers. Subclasses supply initViews for anything beyond
 * the shared cards.
 */
public abstract class ReportFragment extends SubPaneFragment implements ReportCardCallback {

    /**
     * Set in onInitialize, before the view exists; most resource lookups, ActionRecorder calls and
     * tracker calls in this class go through it.
     */
    protected Context appContext;
    /**
     * Captured in onViewCreated; openCardTarget finishes it after launching each target screen.
     */
    protected Activity activity;

    /**
     * Card view fields are assigned only in initCards, and only for ids in the scene's list, so
     * the rest stay null. Some ids share one view: 257 and 258 share memCard, 259 and 260 share
     * storageCard, 277 and 278 share photosCard.
     */
    private CommonCardView memCard;
    private CommonCardView photosCard;
    private CommonCardView sensorsCard;
    private CommonCardView batteryAppsCard;
    private CommonCardView storageCard;
    private CommonCardView dataLimitCard;
    private CommonCardView dataUsageCard;
    private CommonCardView unusedAppsCard;
    private CommonCardView oneTapCard;
    private CommonCardView appUsageCard;
    /**
     * Plain containers rather than CommonCardView, because showCard hands them to AdsLoader
     * instead of setting a title, icon and buttons.
     */
    private ViewGroup adCard;
    private ViewGroup secondAdCard;

    /**
     * Fallback card that receives a random tip when no content or action card remains visible.
     */
    private NoActionCard tipsCard;

    /**
     * Hidden on the first onCardStateChanged callback, whichever card that callback concerns.
     */
    private ProgressBar progressBar;

    /**
     * Counters filled by countCardType while initCards walks the scene's ids. cardCount is the
     * number of ids, and the others split those ids by category.
     */
    private int cardCount = 0;
    private int displayCardCount = 0;
    private int closableCardCount = 0;
    private int excludedCardCount = 0;
    private int adCardCount = 0;

    /**
     * Keyed by the name from cardTypeName. Ids that cardTypeName does not list, such as 280, all
     * fall on the same key, and initCards stores INIT for each id.
     */
    private Map<String, CardStatus> cardStatusMap = null;

    /**
     * Copied from ReportsActivity in onViewCreated. reportType selects the scene's card list and
     * the first ad placement; sourceType is sent with every card tap to ReportCardTracker.
     */
    protected int reportType;
    protected int sourceType;

    /**
     * Savings figures read from ReportsActivity, protected so subclasses can use them.
     */
    protected long totalSize;
    protected long batterySave;
    protected long memorySave;

    private List<Integer> shownCards = new ArrayList<>();
    private List<Integer> pendingCards = new ArrayList<>();

    enum CardStatus {
        INIT, CALLBACK_FALSE, CALLBACK_TRUE, HAS_BEEN_SHOWN
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        appContext = context;
        // The shared report layout contains every card view; initCards later picks out by id the
        // ones the scene needs.
        layoutResId = R.layout.report_commom;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();

        // reportType must be read before bindTipsViews runs, because that method passes it
        // straight to initCards.
        reportType = ((ReportsActivity) getActivity()).getReportType();

        batterySave = ((ReportsActivity) getActivity()).getBatterySave();

        memorySave = ((ReportsActivity) getActivity()).getMemorySave();

        totalSize = ((ReportsActivity) getActivity()).getStorageSave();

        sourceType = ((ReportsActivity) getActivity()).getAlertState();

        // Registering before showReportCard lets the callbacks it triggers reach
        // onCardStateChanged; onDestroyView removes the registration again.
        ReportRules.getInstance(appContext).addListener(this);

        // Besides the tip card and progress bar, this binds the scene's card views through
        // initCards. They must be bound before showReportCard, because every callback ends in
        // showCard, which reads these fields.
        bindTipsViews(view);

        // Subclass hook, run after the shared cards are bound and before any card callback is
        // requested.
        initViews(view);

        // Asks ReportRules to decide card by card what this scene shows; results come back through
        // onCardStateChanged.
        ReportRules.getInstance(appContext).showReportCard(reportType);

        // Flags the report screen itself, passing reportType both as the card type and as the
        // report type.
        ReportCardTracker.reportCardFlagged(getActivity().getApplicationContext(), reportType, reportType);
    }

    protected abstract void initViews(View view);

    /**
     * Binds the fixed views first, then the scene-dependent cards.
     */
    private void bindTipsViews(View view) {
        tipsCard = (NoActionCard) view
                .findViewById(R.id.card_common_tips_card);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        initCards(view, reportType);
    }

    /**
     * Turns a card id into the key used in cardStatusMap. Ids without a case, including 279 and
     * 280, return the initial value unchanged.
     */
    private String cardTypeName(int type) {
        String name = "";
        switch (type) {
            case 257:
                name = "CARD_TYPE_MEMORY";
                break;
            case 258:
                name = "CARD_TYPE_COOL_DOWN_DEVICE";
                break;
            case 261:
                name = "CARD_TYPE_BATTERY_ADJUST_SENSORS";
                break;
            case 262:
                name = "CARD_TYPE_BATTERY_STOPPING_APPS";
                break;
            case 259:
                name = "CARD_TYPE_STORAGE_JUNK_FILE";
                break;
            case 260:
                name = "CARD_TYPE_STORAGE_AD_JUNK";
                break;
            case 265:
                name = "CARD_TYPE_STORAGE_REMOVE_UNUSED_APP";
                break;
            case 274:
                name = "CARD_TYPE_AD";
                break;
            case 264:
                name = "CARD_TYPE_DATA_USAGE";
                break;
            case 263:
                name = "CARD_TYPE_DATA_LIMIT";
                break;
            case 272:
                name = "CARD_TYPE_ENABLE_ONE_TAP_STOP";
                break;
            case 277:
                name = "CARD_TYPE_IMAGE_GALLERY";
                break;
            case 278:
                name = "CARD_TYPE_IMAGE_FEATURE";
                break;
            case 281:
                name = "CARD_TYPE_SECOND_AD";
                break;
        }
        return name;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the scene's ids, starts a fresh status map, counts each id and binds its view field;
     * an id the switch does not know is still counted and stored, but gets no view. Example: ids
     * {257, 274, 263} bind memCard, adCard and dataLimitCard, giving cardCount 3, displayCardCount
     * 1, adCardCount 1 and closableCardCount 1.
     */
    private void initCards(View view, int reportType) {
        int[] cardIds = ReportRules.getInstance(appContext).getCardIdsByScene(reportType);
        cardCount = cardIds.length;
        cardStatusMap = new HashMap<String, CardStatus>();
        for (int cardId : cardIds) {
            cardStatusMap.put(cardTypeName(cardId), CardStatus.INIT);
            countCardType(cardId);
            switch (cardId) {
                case 257:
                    memCard = (CommonCardView) view.findViewById(R.id.card_common_mem);
                    break;
                case 258:
                    memCard = (CommonCardView) view.findViewById(R.id.card_common_mem);
                    break;
                case 261:
                    sensorsCard = (CommonCardView) view.findViewById(R.id.card_common_battery_sensors);
                    break;
                case 262:
                    batteryAppsCard = (CommonCardView) view.findViewById(R.id.card_common_battery_apps);
                    break;
                case 259:
                    storageCard = (CommonCardView) view.findViewById(R.id.card_common_storage);
                    break;
                case 260:
                    storageCard = (CommonCardView) view.findViewById(R.id.card_common_storage);
                    break;
                case 265:
                    unusedAppsCard = (CommonCardView) view.findViewById(R.id.card_common_unused_apps);
                    break;
                case 274:
                    adCard = (ViewGroup) view.findViewById(R.id.card_ad);
                    break;
                case 264:
                    dataUsageCard = (CommonCardView) view.findViewById(R.id.card_common_data_usage);
                    break;
                case 263:
                    dataLimitCard = (CommonCardView) view.findViewById(R.id.card_common_data_limit);
                    break;
                case 272:
                    oneTapCard = (CommonCardView) view.findViewById(R.id.card_common_one_tap);
                    break;
                case 280:
                    appUsageCard = (CommonCardView) view.findViewById(R.id.card_common_app_usage);
                    break;
                case 277:
                    photosCard = (CommonCardView) view.findViewById(R.id.card_common_photos);
                    break;
                case 278:
                    photosCard = (CommonCardView) view.findViewById(R.id.card_common_photos);
                    break;
                case 281:
                    secondAdCard = (ViewGroup) view.findViewById(R.id.card_second_ad);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are torn down, so later ReportRules callbacks no longer
        // reach this fragment's card views or progress bar.
        ReportRules.getInstance(appContext).removeListener(this);
        super.onDestroyView();
    }

    /**
     * Content cards, counted into displayCardCount.
     */
    private boolean isCountedCard(int card) {
        switch (card) {
            case 257:
            case 258:
            case 261:
            case 262:
            case 259:
            case 260:
            case 265:
            case 264:
            case 277:
            case 278:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when any bound content card is visible. Since && binds tighter than ||, each null test
     * guards only its own getVisibility call, and unbound fields simply count as not visible.
     */
    private boolean hasVisibleCard() {
        if (memCard != null && memCard.getVisibility() == View.VISIBLE
                || sensorsCard != null
                && sensorsCard.getVisibility() == View.VISIBLE
                || batteryAppsCard != null
                && batteryAppsCard.getVisibility() == View.VISIBLE
                || storageCard != null
                && storageCard.getVisibility() == View.VISIBLE
                || dataUsageCard != null
                && dataUsageCard.getVisibility() == View.VISIBLE
                || unusedAppsCard != null
                && unusedAppsCard.getVisibility() == View.VISIBLE
                || photosCard != null
                && photosCard.getVisibility() == View.VISIBLE
                || appUsageCard != null
                && appUsageCard.getVisibility() == View.VISIBLE) {

            return true;
        }
        return false;
    }

    /**
     * The data limit and one-tap cards; hasVisibleActionCard watches the same two views.
     */
    private boolean isClosableCard(int card) {
        switch (card) {
            case 263:
            case 272:
                return true;
            default:
                return false;
        }
    }

    /**
     * Companion to hasVisibleCard for the closable action cards; showMoreCards needs both to be
     * false before showing tips.
     */
    private boolean hasVisibleActionCard() {
        if (oneTapCard != null && oneTapCard.getVisibility() == View.VISIBLE
                || dataLimitCard != null
                && dataLimitCard.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private boolean isExcludedCard(int card) {
        switch (card) {
            default:
                return false;
        }
    }

    /**
     * Only the first ad slot; the second ad id 281 matches no category, so countCardType leaves
     * every counter unchanged for it.
     */
    private boolean isAdCard(int card) {
        switch (card) {
            case 274:
                return true;
            default:
                return false;
        }
    }

    /**
     * The id goes into the first category that claims it, tested in this order; an id no predicate
     * claims, such as 280, changes no counter.
     */
    private void countCardType(int card) {
        if (this.isCountedCard(card)) {
            displayCardCount++;
        } else if (this.isClosableCard(card)) {
            closableCardCount++;
        } else if (this.isExcludedCard(card)) {
            excludedCardCount++;
        } else if (this.isAdCard(card)) {
            adCardCount++;
        }
    }

    /**
     * Safe to call from any thread, because the view work is posted to the UI thread. Each call
     * also flags the tip card to the tracker as id 279.
     */
    private void showTipsCard() {

        DebugLog.debug("Tips_card", "Thread=" + Thread.currentThread().getName());

        TaskRunner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DebugLog.debug("Tips_card", "showTipsCard()");

                ReportCardTracker.reportCardFlagged(appContext, 279, reportType);

                String[] tipsArray = appContext.getResources()
                        .getStringArray(R.array.report_tips_cards);

                // the array holds title/description pairs
                int randomIndex = (int) (Math.random() * ((tipsArray.length + 1) / 2));

                // Math.random lies in [0,1), so randomIndex runs from 0 to the pair count minus
                // one. With 6 strings, (6+1)/2 gives 3 pairs, and index 2 reads title 4 and
                // description 5.
                tipsCard.setCardTitle(Html.fromHtml(tipsArray[randomIndex * 2]));
                tipsCard.setDescribtion(Html.fromHtml(tipsArray[randomIndex * 2 + 1]));
                // Made visible only after both texts are set, so the card never appears half
                // filled.
                tipsCard.setVisibility(View.VISIBLE);
                DebugLog.debug("Tips_card", "mTvSponsored");
            }
        });
    }

    /**
     * ReportRules may call this off the UI thread, so both the progress bar change and showCard
     * are posted through TaskRunner. The final parameters let the Runnable capture them.
     */
    @Override
    public void onCardStateChanged(final int cardType, final boolean show) {
        DebugLog.debug("ReportRulesImp",
                "ReportFragemnt onShowCard cardType=" + cardType + ";isShow="
                        + show);

        TaskRunner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Whatever card the first callback concerns, and whether it shows or hides that
                // card, it ends the loading state.
                progressBar.setVisibility(View.GONE);
                showCard(cardType, show);
            }
        });
    }

    /**
     * Shows the tip card once neither a content card nor an action card is visible.
     */
    private void showMoreCards(int type) {
        DebugLog.debug("card_flow", "showMore");
        if (!hasVisibleCard() && !hasVisibleActionCard()) {
            DebugLog.debug("card_flow", "showTipsCard");
            showTipsCard();
        }
    }

    /**
     * Order matters here: the view is hidden first, so showMoreCards no longer counts it as
     * visible. Only then are the dismissal count and the tracker updated.
     */
    private void dismissCard(View view, int cardType) {
        view.setVisibility(View.GONE);
        showMoreCards(cardType);
        applyDismissalRule(cardType);
        ReportCardTracker.reportCardDismissed(appContext, cardType);
    }

    /**
     * 257, 258 and any id without a case keep the memory title.
     */
    private String cardTitle(int cardId) {
        int titleResId = R.string.reports_card_title_memory;
        switch (cardId) {
            case 259:
                titleResId = R.string.reports_card_title_storage_junk_files;
                break;
            case 260:
                titleResId = R.string.reports_card_title_storage_ad_junk_files;
                break;
            case 261:
                titleResId = R.string.reports_card_title_battery_adjust_sensors;
                break;
            case 262:
                titleResId = R.string.reports_card_title_battery_stopping_apps;
                break;
            case 264:
                titleResId = R.string.reports_card_title_data_usage;
                break;
            case 265:
                titleResId = R.string.reports_card_title_unused_apps;
                break;
            case 263:
                titleResId = R.string.reports_card_title_data;
                break;
            case 272:
                titleResId = R.string.reports_card_title_one_tap_stop;
                break;
            case 277:
                titleResId = R.string.reports_card_title_gallery;
                break;
            case 278:
                titleResId = R.string.reports_card_title_feature;
                break;
            case 280:
                titleResId = R.string.reports_card_title_app_usage;
                break;
        }
        return appContext.getResources().getString(titleResId);
    }

    /**
     * 257, 258 and any id without a case keep the memory description.
     */
    private String cardDescription(int cardId) {
        int descResId = R.string.reports_card_desc_memory;
        switch (cardId) {
            case 259:
                descResId = R.string.reports_card_desc_storage_junk_files;
                break;
            case 260:
                descResId = R.string.reports_card_desc_storage_ad_junk_files;
                break;
            case 261:
                descResId = R.string.reports_card_desc_battery_adjust_sensors;
                break;
            case 262:
                descResId = R.string.reports_card_desc_battery_stopping_apps;
                break;
            case 264:
                descResId = R.string.reports_card_desc_data_usage;
                break;
            case 265:
                descResId = R.string.reports_card_desc_unused_apps;
                break;
            case 263:
                descResId = R.string.reports_card_desc_data_limits;
                break;
            case 272:
                descResId = R.string.reports_card_desc_on_tap_stop;
                break;
            case 277:
                descResId = R.string.reports_card_desc_gallery;
                break;
            case 278:
                descResId = R.string.reports_card_desc_feature;
                break;
            case 280:
                descResId = R.string.reports_card_desc_app_usage;
                break;
        }
        return appContext.getResources().getString(descResId);
    }

    /**
     * 257 and unlisted ids keep ic_memory, while 258 gets the cool-down icon even though it shares
     * the memory title and description.
     */
    private int cardIcon(int cardId) {
        int imageResId = R.drawable.ic_memory;
        switch (cardId) {
            case 261:
                imageResId = R.drawable.ic_sensor_brightness;
                break;
            case 262:
                imageResId = R.drawable.ic_battery;
                break;
            case 259:
                imageResId = R.drawable.ic_storage;
                break;
            case 260:
                imageResId = R.drawable.ic_storage;
                break;
            case 265:
                imageResId = R.drawable.ic_application_cache;
                break;
            case 264:
                imageResId = R.drawable.ic_data;
                break;
            case 263:
                imageResId = R.drawable.ic_data;
                break;
            case 272:
                imageResId = R.drawable.ic_one_tap;
                break;
            case 258:
                imageResId = R.drawable.ic_cool_down;
                break;
            case 277:
                imageResId = R.drawable.ic_images_card;
                break;
            case 278:
                imageResId = R.drawable.ic_images_card;
                break;
            case 280:
                imageResId = R.drawable.ic_appusage_card;
                break;
        }
        return imageResId;
    }

    /**
     * 257 and 258 break out keeping the memory button text; any other unlisted id gets the memory
     * card title string from the default branch.
     */
    private String cardButtonText(int cardId) {
        int buttonResId = R.string.reports_card_button_memory;
        switch (cardId) {
            case 257:
            case 258:
                break;
            case 259:
                buttonResId = R.string.reports_card_button_storage_junk_files;
                break;
            case 260:
                buttonResId = R.string.reports_card_button_storage_ad_junk_files;
                break;
            case 261:
                buttonResId = R.string.reports_card_button_battery_adjust_sensors;
                break;
            case 262:
                buttonResId = R.string.reports_card_button_battery_stopping_apps;
                break;
            case 264:
                buttonResId = R.string.reports_card_button_data_usage;
                break;
            case 265:
                buttonResId = R.string.reports_card_button_unused_apps;
                break;
            case 263:
                buttonResId = R.string.reports_card_button_data_limits;
                break;
            case 272:
                buttonResId = R.string.reports_card_button_on_tap_stop;
                break;
            case 277:
                buttonResId = R.string.reports_card_button_gallery;
                break;
            case 278:
                buttonResId = R.string.reports_card_button_feature;
                break;
            case 280:
                buttonResId = R.string.reports_card_button_app_usage;
                break;
            default:
                buttonResId = R.string.reports_card_title_memory;
                break;
        }

        return appContext.getResources().getString(buttonResId);
    }

    /**
     * Attached only by bindCard; a swipe in either direction dismisses the card the same way its
     * close button does.
     */
    public class SwipeListener implements DetectTouchGestureLayout.SwipeGestureListener {

        private int cardType;
        private View cardView;

        public SwipeListener(View cardView, int cardType) {
            this.cardType = cardType;
            this.cardView = cardView;
        }

        @Override
        public void onSwipeLeft() {
            DebugLog.debug("swip_listener", "swip_listener onLeftSwipe");
            dismissCard(cardView, cardType);
        }

        @Override
        public void onSwipeRight() {
            DebugLog.debug("swip_listener", "swip_listener onRightSwipe");
            dismissCard(cardView, cardType);
        }
    }

    /**
     * Expects a bound view for cardType, which initCards only provides for ids in the scene list.
     * Showing flags the card, fills it from the helpers below, and wires three listeners: the
     * button and the card body open the target, and close dismisses the card. Hiding just sets
     * GONE.
     */
    private void bindCard(final CommonCardView view, 
            final int cardType, boolean show) {
        if (show) {
            ReportCardTracker.reportCardFlagged(appContext, cardType, reportType);

            view.setCardTitle(cardTitle(cardType));
            view.setIcon(cardIcon(cardType));
            view.setDescribtion(cardDescription(cardType));
            view.setButtonText(cardButtonText(cardType));

            view.setVisibility(View.VISIBLE);

            view.setCardButtonClickListener(new CommonCardView.CardButtonClickListener() {

                @Override
                public void onClick() {
                    openCardTarget(cardType);
                }
            });

            view.setCardCloseClickListener(new CommonCardView.CardCloseClickListener() {

                @Override
                public void onClick() {
                    dismissCard(view, cardType);
                }
            });

            view.setCardClickListener(new DetectTouchGestureLayout.ViewClickListener() {

                @Override
                public void onClick() {
                    openCardTarget(cardType);
                }
            });

            // Only data usage, unused apps, data limit and one-tap cards take a swipe-to-dismiss
            // listener; the other cards are dismissed only through their close button.
            switch (cardType) {
                case 264:
                case 265:
                case 263:
                case 272:
                    view.setSwipeGestureListener(new SwipeListener(
                            view, cardType));
                    break;
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Routes each card id to its view. 279 shows tips whatever show says, the two ad ids act only
     * when show is true, and ids without a case are ignored.
     */
    private void showCard(final int cardType, boolean show) {
        switch (cardType) {
            case 258:
                bindCard(memCard, cardType, show);
                break;
            case 257:
                bindCard(memCard, cardType, show);
                break;
            case 261:
                bindCard(sensorsCard, cardType, show);
                break;
            case 262:
                bindCard(batteryAppsCard, cardType, show);
                break;
            case 259:
                bindCard(storageCard, cardType, show);
                break;
            case 260:
                bindCard(storageCard, cardType, show);
                break;
            case 265:
                bindCard(unusedAppsCard, cardType, show);
                break;
            case 279:
                showTipsCard();
                break;
            case 274:
                // The first ad slot is flagged even when adCard is unbound. Ads load, and
                // "ad_last_trigger_time" is stored, only when the container exists; the placement
                // name comes from reportType.
                if (show) {
                    ReportCardTracker.reportCardFlagged(appContext,
                            cardType, reportType);
                    if (adCard != null) {
                        AdsLoader loader = new AdsLoader(getActivity());
                        loader.loadAds(AdsUtils.getPlacementName(reportType), adCard);
                        ActionRecorder.setLong(appContext,
                                "ad_last_trigger_time",
                                System.currentTimeMillis());
                    }
                }
                break;
            case 264:
                bindCard(dataUsageCard, cardType, show);
                break;
            case 263:
                bindCard(dataLimitCard, cardType, show);
                break;
            case 272:
                bindCard(oneTapCard, cardType, show);
                break;
            case 277:
                bindCard(photosCard, cardType, show);
                break;
            case 278:
                bindCard(photosCard, cardType, show);
                break;
            case 280:
                bindCard(appUsageCard, cardType, show);
                break;
            case 281:
                // The second ad uses a fixed placement name and, unlike the first, is not flagged
                // to the tracker.
                if (show && secondAdCard != null) {
                    AdsLoader loader = new AdsLoader(getActivity());
                    loader.loadAds("summary_screen_second_ad", secondAdCard);
                }
                break;
        }
    }

    /**
     * Maps each dismissible card type to its ActionRecorder key pair; other types, such as memory
     * or storage junk, record nothing when dismissed. Protected so subclasses can change the rule.
     */
    protected void applyDismissalRule(int cardType) {
        switch (cardType) {
            case 263:
                recordDismissal("action_dismissal_rule_data_limit_enable_time",
                        "action_user_dismissal_data_limit_freq");
                break;

            case 264:
                recordDismissal("action_dismissal_rule_data_usage_card_enable_time",
                        "action_user_dismissal_data_usage_card_freq");
                break;

            case 265:
                recordDismissal("action_dismissal_rule_remove_unused_apps_enable_time",
                        "action_user_dismissal_remove_unsued_app_freq");
                break;
            case 272:
                recordDismissal("action_dismissal_rule_one_tap_stop_enable_time",
                        "action_user_dismissal_one_tap_stop_freq");
                break;
            case 277:
                recordDismissal("action_dismissal_rule_image_gallery_enable_time",
                        "action_user_dismissal_image_gallery_freq");
                break;
            case 278:
                recordDismissal("action_dismissal_rule_image_feature_enable_time",
                        "action_user_dismissal_image_feature_freq");
                break;
        }
    }

    /**
     * Counts dismissals per card and stamps the time once the count reaches three. Trace: a stored
     * -1 becomes 1, 0 becomes 1, 1 becomes 2, and 2 becomes 3 along with the current time. Every
     * later dismissal raises the count again and refreshes the time.
     */
    private void recordDismissal(String dismissalRuleTime, String dismissalRuleFreq) {
        int currentFreq = ActionRecorder.getInt(appContext, dismissalRuleFreq);

        if (DebugLog.isLoggable("unused_app_ingore", 0)) {
            DebugLog.debug("unused_app_ingore",
                    "CARD_TYPE_STORAGE_REMOVE_UNUSED_APP currentFreq=" + currentFreq);
        }
        if (currentFreq == -1) {
            ActionRecorder.setInt(appContext, dismissalRuleFreq, 1);

            if (DebugLog.isLoggable("unused_app_ingore", 0)) {
                DebugLog.debug("unused_app_ingore",
                        "CARD_TYPE_STORAGE_REMOVE_UNUSED_APP currentFreq=" + ActionRecorder.getInt(appContext, dismissalRuleFreq));
            }
        }else if (currentFreq < 2) {
            ActionRecorder.setInt(appContext, dismissalRuleFreq, currentFreq + 1);
        }else{
            // from the third dismissal on, also store when the rule took effect
            ActionRecorder.setInt(appContext, dismissalRuleFreq, currentFreq + 1);
            ActionRecorder.setLong(appContext, dismissalRuleTime, System.currentTimeMillis());
        }
    }

    /**
     * Reports the tap with sourceType, then opens the card's target screen and finishes the host
     * activity. Ids without a case, such as the ad ids and 279, are only tracked.
     */
    private void openCardTarget(int cardType) {
        ReportCardTracker.reportCardTaken(appContext, cardType, sourceType);
        switch (cardType) {
            case 258:
                startActivity(new Intent(appContext, MCMainActivity.class));
                activity.finish();
                break;
            case 257:
                startActivity(new Intent(appContext, MCMainActivity.class));
                activity.finish();
                break;
            case 261:
                startActivity(new Intent(appContext, MainActivity.class));
                activity.finish();
                break;
            case 262:
                startActivity(new Intent(appContext, HogAppsActivity.class));
                activity.finish();
                break;
            case 259:
                Intent junkIntent = new Intent(appContext,
                        StorageCleanActivity.class);
                // Junk and ad junk both open StorageCleanActivity with STORAGE_PAGE 0; unused apps
                // pass 2 and the two image cards pass 1.
                junkIntent.putExtra("STORAGE_PAGE", 0);
                startActivity(junkIntent);
                activity.finish();
                break;
            case 260:
                Intent adJunkIntent = new Intent(appContext,
                        StorageCleanActivity.class);
                adJunkIntent.putExtra("STORAGE_PAGE", 0);
                startActivity(adJunkIntent);
                activity.finish();
                break;
            case 265:
                Intent unsuedAppIntent = new Intent(appContext,
                        StorageCleanActivity.class);
                unsuedAppIntent.putExtra("STORAGE_PAGE", 2);
                startActivity(unsuedAppIntent);
                activity.finish();
                break;
            case 264:
                Intent dataUsageIntent = new Intent(appContext,
                        SubPaneActivity.class);
                // Data usage and data limit open SubPaneActivity with the same action.
                dataUsageIntent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
                startActivity(dataUsageIntent);
                activity.finish();
                break;
            case 263:
                Intent dataLimitIntent = new Intent(appContext, SubPaneActivity.class);
                dataLimitIntent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
                startActivity(dataLimitIntent);
                activity.finish();
                break;
            // BAAccessibilityManager decides whether to perform the operation or show a tutorial
            // for the report trigger; every branch finishes the host activity first.
            case 272:

                BAAccessibilityManager manager = BAAccessibilityManager.getInstance();

                switch (manager.resolveTutorialAction(activity,
                        AccessibilityGA.TRIGGERS.REPORT_ONE_TAP, true)) {
                    case PERFORM_OPERATION:
                        activity.finish();
                        break;
                    case SHOW_TUTORIAL:
                        activity.finish();
                        // Returning here keeps the app usage guide below from starting while the
                        // tutorial is shown.
                        return;
                    default:
                        activity.finish();
                        break;
                }

                // unless the tutorial is shown, continues into the app usage guide
            case 280:
                // Reached directly for 280, and by fall-through from 272 whenever the
                // accessibility result is not SHOW_TUTORIAL.
                startActivity(new Intent(appContext, AppUsagePermGuideActivity.class));
                activity.finish();
                break;
            case 277:
                Intent galleryIntent = new Intent(appContext, StorageCleanActivity.class);
                galleryIntent.putExtra("STORAGE_PAGE", 1);
                startActivity(galleryIntent);
                activity.finish();
                break;
            case 278:
                Intent featureIntent = new Intent(appContext, StorageCleanActivity.class);
                featureIntent.putExtra("STORAGE_PAGE", 1);
                startActivity(featureIntent);
                activity.finish();
                break;
        }
    }

}
