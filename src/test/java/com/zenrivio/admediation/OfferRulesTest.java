package com.zenrivio.admediation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.layout.DefaultLayoutChooser;
import com.zenrivio.admediation.weight.WeightedOfferPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How AdMediator's picker and layout chooser read the remote offers and the counts shown. */
@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OfferConfigStore store;

    @Before
    public void serverValues() throws Exception {
        RemoteValues.clear();
        store = new OfferConfigStore(app);
    }

    @After
    public void serverSendsNothing() throws Exception {
        RemoteValues.clear();
    }

    private static String offer(String id, int cap, int layoutSelection, String layoutCaps) {
        return "{\"id\":\"" + id + "\",\"impression_cap\":" + cap + ",\"layout_selection\":" + layoutSelection
                + ",\"layout_impression_cap\":\"" + layoutCaps + "\"}";
    }

    /** Cap 0 disables an offer; cap 10 with 4 shown turns weight 50 into 30, against a 70 uncapped. */
    @Test
    public void theImpressionCapsScaleTheWeightsThePickerDrawsFrom() {
        RemoteValues.valid_offers = RemoteValues.offers(offer("off", 0, 1, "0,0"));
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers("{\"id\":\"off\",\"weight\":100}");
        assertEquals("", new WeightedOfferPicker(store).pickOffer("quick_boost"));

        RemoteValues.valid_offers = RemoteValues.offers(offer("capped", 10, 1, "0,0"), offer("free", -1, 1, "0,0"),
                offer("elsewhere", -1, 1, "0,0"));
        RemoteValues.placement_quick_boost_offers = RemoteValues.offers("{\"id\":\"capped\",\"weight\":50}",
                "{\"id\":\"free\",\"weight\":70}", "{\"id\":\"unknown_to_user\",\"weight\":500}");
        for (int i = 0; i < 4; i++) {
            store.incrementImpressionCount("capped");
        }
        int capped = 0;
        int draws = 4000;
        for (int i = 0; i < draws; i++) {
            String picked = new WeightedOfferPicker(store).pickOffer("quick_boost");
            if (picked.equals("capped")) {
                capped++;
            } else {
                assertEquals("free", picked);
            }
        }
        // 30 of 100: the share stays within 5 points (over 6 standard deviations) of 30 %.
        assertEquals(0.30, capped / (double) draws, 0.05);
    }

    /** 1 and 2 name layouts A and B; 0 draws among the layouts still under their caps. */
    @Test
    public void theLayoutFollowsTheSelectionAndTheLayoutCaps() throws Exception {
        RemoteValues.valid_offers = RemoteValues.offers(offer("a", 10, 1, "0,0"), offer("b", 10, 2, "0,0"),
                offer("uncapped_a", 10, 0, "-1,0"), offer("none", 10, 0, "0,0"), offer("full_a", 10, 0, "2,5"));
        DefaultLayoutChooser chooser = new DefaultLayoutChooser(store);
        assertEquals("Layout A", chooser.chooseLayout("a"));
        assertEquals("Layout B", chooser.chooseLayout("b"));
        assertEquals("Layout A", chooser.chooseLayout("uncapped_a"));
        assertEquals("", chooser.chooseLayout("none"));

        store.incrementLayoutImpressions("full_a", 2, 0);
        for (int i = 0; i < 100 && store.getLayoutImpressionCount("full_a", "Layout A") < 2; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 20; i++) {
            assertEquals("Layout B", chooser.chooseLayout("full_a"));
        }
    }

    /** An offer sent without its layout fields leaves the offers after it their layouts. */
    @Test
    public void anOfferWithoutLayoutFieldsLeavesTheNextOffersTheirLayouts() {
        RemoteValues.valid_offers = RemoteValues.offers("{\"id\":\"plain\",\"impression_cap\":10}",
                offer("b", 10, 2, "0,0"));
        assertEquals("Layout B", new DefaultLayoutChooser(store).chooseLayout("b"));
    }
}
