/*
 * Reads ad-offer settings from remote configuration JSON strings ("placement_<id>_offers",
 * "valid_offers", "discover_category") and keeps per-offer counters, timestamps and flags in the
 * shared preference store. Each config lookup fetches and parses its JSON string again, and a
 * parse error is logged and ends the loop, so the result holds only the entries gathered before
 * it. getLayoutSelections fills layoutCapByOffer as a side effect, so getLayoutImpressionCap sees
 * only what that method last cached; getLayoutCap calls it first for that reason. Counters are
 * read, incremented and written back through getStorage(), and the per-offer impression and click
 * increments also bump the user-wide totals.
 */
package com.zenrivio.admediation.data;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.a.BackgroundExecutor;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;
import com.zenrivio.android.b.LogFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferConfigStore {

	private Context context;
	private final String TAG = OfferConfigStore.class.getSimpleName();
	/**
	 * Appended to an offer id to form its preference key, so offer "video" counts impressions
	 * under "video_impression_count"; getImpressionCount and incrementImpressionCount must build
	 * the key the same way.
	 */
	private final String impressionSuffix = "_impression_count";
	private final String clickSuffix = "_click_count";
	/**
	 * Maps offer id to a "capA,capB" string taken from "layout_impression_cap"; only
	 * getLayoutSelections writes it and it is never cleared, so ids dropped from the config keep
	 * their last cached value.
	 */
	private Map<String, String> layoutCapByOffer = new HashMap<String, String>();
	/**
	 * Appended with no separator, so offer "video" stores its layout counts under
	 * "videolayout_impression_count".
	 */
	private final String layoutImpressionKey="layout_impression_count";

	private final String indexModifiedKey = "indexFileModifiedTime";
	private final String displayPositionKey = "display_position";
	private final String fanLoadStatusKey = "fan_ad_loadad_status";
	private final String facebookId = "facebook";
	private final String pierInsuranceId = "pier_insurance";
	private final String adRevenueModifiedKey = "ad_revenue_modified_time";

	public OfferConfigStore(Context context) {
		this.context = context;
	}

	/**
	 * Intersects the placement's offer ids with the user's valid offer ids; placement {a, b} and
	 * user {b, c} give {b}, and either list being empty or unparsable gives an empty set.
	 */
	public Set<String> getCommonOffers(String placementId) {
		Set<String> offers = new HashSet<String>();
		Set<String> placementOffers = getPlacementOfferIds(placementId);
		Set<String> userOffers = getValidOfferIds();
		for (String offer : placementOffers) {
			if (userOffers.contains(offer)) {
				if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
					LogFacade.logInfo(TAG, "Offer "+offer+" is relevant for both the user and the placement "+placementId);
				}
				offers.add(offer);
			}
		}

		return offers;
	}

	/**
	 * Returns 0 when the offer is not listed for the placement, or when parsing stopped before
	 * reaching it.
	 */
	public Integer getOfferWeight(String placementId, String offerId) {
		Integer weight = 0;
		Map<String, Integer> config = getPlacementOfferWeights(placementId);
		if (config.containsKey(offerId)) {
			weight = config.get(offerId);
		}

		return weight;
	}
	
	/**
	 * Returns "" when the offer has no "supported_view_type" entry for this placement.
	 */
	public String getSupportedViewType(String placementId, String offerId) {
		String viewType = "";
		Map<String, String> config = getSupportedViewTypes(placementId);
		if (config.containsKey(offerId)) {
			viewType = config.get(offerId);
		}

		return viewType;
	}

	public Integer getImpressionCount(String offerId) {
		offerId += impressionSuffix;

		return getStorage().getInt(offerId, 0);
	}

	/**
	 * A missing offer yields 0; callers cannot tell that apart from an explicit cap of 0.
	 */
	public Integer getImpressionCap(String offerId) {
		Integer cap = 0;

		Map<String, Integer> config = getImpressionCaps();
		if (config.containsKey(offerId)) {
			cap = config.get(offerId);
		}

		return cap;
	}

	/**
	 * Calling this also refreshes layoutCapByOffer for every offer in "valid_offers".
	 */
	public Integer getLayoutSelection(String offerId) {
		Integer layoutSelection = 0;

		Map<String, Integer> config = getLayoutSelections();
		if (config.containsKey(offerId)) {
			layoutSelection = config.get(offerId);
		}

		return layoutSelection;
	}

	/**
	 * Reads only the cache; before any getLayoutSelections call every offer reports "0,0".
	 */
	public String getLayoutImpressionCap(String offerId) {
		String cap = "0,0";

		if (layoutCapByOffer.containsKey(offerId)) {
			cap = layoutCapByOffer.get(offerId);
		}


		return cap;
	}

	/**
	 * @return In absence of a cap returns 0
	 */
	public Integer getLayoutCap(String offerId, String layoutName) {
		Integer cap = 0;
		// This call refreshes layoutCapByOffer before getLayoutImpressionCap reads it; the
		// returned map itself is not needed here.
		Map<String, Integer> config = getLayoutSelections();
		String caps = getLayoutImpressionCap(offerId);
		// The cap string must hold two comma-separated integers: "5,3" gives 5 for "Layout A" and
		// 3 for "Layout B", any other layout name gives 0, and a string without a comma throws for
		// "Layout B".
		String[] layoutCaps = caps.split(",");
		if (layoutName.equals("Layout A")) {
			cap = Integer.valueOf(layoutCaps[0]);
		} else if (layoutName.equals("Layout B")) {
			cap = Integer.valueOf(layoutCaps[1]);
		}


		return cap;
	}

	public String getFacebookMappedId(Context context, String placementId) {
		String mappedId = "";

		// Uses the same per-placement JSON as getPlacementOfferIds, expected as
		// {"offers":[{"id":...,"mapped_id":...}, ...]}.
		String value = getRemoteConfigValue("placement_" + placementId
				+ "_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logVerbose(TAG,
						"Failed to retrieve remote config needed to identify FB Mapped ID");
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0; i < list.length(); i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// Case-sensitive match on the first "facebook" entry; a missing "mapped_id"
					// throws JSONException, which leaves the result as "".
					if (id.equals("facebook")) {
						mappedId = offer.getString("mapped_id");
						break;
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
			}
		}

		return mappedId;
	}

	/** Fetch the offer ids configured on the remote configuration for a given placementId */
	private Set<String> getPlacementOfferIds(String placementId) {
		Set<String> offerIds = new HashSet<String>();
		String value = getRemoteConfigValue("placement_" + placementId + "_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG, "No offers remotely configured for placement ID "+placementId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0 ; i < list.length() ; i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// Entries with an empty id are skipped, while an entry without "id" throws and
					// ends the loop, keeping the ids already added.
					if (!id.isEmpty()) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.logInfo(TAG, "Offer id "+id+" identified for placement "+placementId);
						}
						offerIds.add(id);
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
			}
		}

		return offerIds;
	}


	/**
	 * Does not read remote config: any non-null id other than exactly "facebook" gets both fixed
	 * layouts, and null or "facebook" gets an empty set.
	 */
	public Set<String> getLayouts(String placementId) {
		Set<String> layouts = new HashSet<String>();
		if(!(placementId == null || placementId.equals(facebookId))){
			layouts.add("Layout A");
			layouts.add("Layout B");
		}

		return layouts;
	}

	/** Fetch the offer ids configured on the remote configuration for the local user */
	private Set<String> getValidOfferIds() {
		Set<String> offerIds = new HashSet<String>();
		// The same "valid_offers" JSON feeds getImpressionCaps and getLayoutSelections, so its
		// entries need "id" and "impression_cap" for all three to parse fully.
		String value = getRemoteConfigValue("valid_offers");
		if (value.isEmpty()) {
			LogFacade.logInfo(TAG, "No offers remotely configured for this user");
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0 ; i < list.length() ; i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					if (!id.isEmpty()) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.logInfo(TAG, "Offer id "+id+" identified for the user");
						}
						offerIds.add(id);
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
			}
		}

		return offerIds;
	}

	/** Fetch the offer ids and associated weights configured on the remote configuration for a given placementId */
	private Map<String, Integer> getPlacementOfferWeights(String placementId) {
		Map<String, Integer> offerWeights = new HashMap<String, Integer>();
		String value = getRemoteConfigValue("placement_" + placementId + "_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG, "No offers remotely configured for placement ID "+placementId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0 ; i < list.length() ; i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// "weight" is read before the empty-id check, so an entry missing it throws
					// and stops the loop even when its id is empty.
					Integer weight = offer.getInt("weight");
					if (!id.isEmpty()) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.logInfo(TAG, "Offer id "+id+" has weight "+weight+" for placement "+placementId);
						}
						// A repeated id keeps the weight of its last entry.
						offerWeights.put(id, weight);
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
			}
		}

		return offerWeights;
	}

	/** Fetch the offer ids and associated supported view configured on the remote configuration for a given placementId */
	public Map<String, String> getSupportedViewTypes(String placementId) {
		Map<String, String> offerViewTypes = new HashMap<String, String>();
		String value = getRemoteConfigValue("placement_" + placementId
				+ "_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,
						"No offers remotely configured for placement ID "
								+ placementId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0; i < list.length(); i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// Entries without "supported_view_type" are skipped instead of aborting the
					// parse, unlike a missing "id".
					if (offer.has("supported_view_type")) {
						String viewType = offer.getString("supported_view_type");
						if (!id.isEmpty()) {
							if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
								LogFacade.logInfo(TAG, "Offer id " + id
										+ " has supported view " + viewType
										+ " for placement " + placementId);
							}
							offerViewTypes.put(id, viewType);
						}
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration",
						je);
			}
		}

		return offerViewTypes;
	}

	/** Fetch the offer ids and associated layout type configured on the remote configuration for a given placementId */
	public Map<String, String> getLayoutTypes(String placementId) {
		Map<String, String> offerLayoutViewTypes = new HashMap<String, String>();
		String value = getRemoteConfigValue("placement_" + placementId
				+ "_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,
						"No offers remotely configured for placement ID "
								+ placementId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0 ; i < list.length() ; i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// Same rule as getSupportedViewTypes: only entries carrying "layout_type" are
					// recorded.
					if(offer.has("layout_type")) {
						String layoutType = offer.getString("layout_type");
						if (!id.isEmpty()) {
							if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
								LogFacade.logInfo(TAG,
										"Offer id " + id
												+ " has supported view "
												+ layoutType
												+ " for placement "
												+ placementId);
							}
							offerLayoutViewTypes.put(id, layoutType);
						}
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration",
						je);
			}
		}

		return offerLayoutViewTypes;
	}

	/** Fetch the fb ad cache limit of the facebook offer configured on the remote configuration for a given placementId */
	public int getFbAdCacheLimit(String placementId) {
		int fbAdCacheCount = 0;

		String value = getRemoteConfigValue("placement_" + placementId+ "_offers");
		// Unlike the other placement lookups, this one also accepts a null config value.
		if ((value == null) || value.equals("")) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,"No offers remotely configured for placement ID "+ placementId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0; i < list.length(); i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// Matches the id case-insensitively and returns the first matching entry that
					// has a limit; entries without "fb_ad_cache_limit" are passed over.
					if(id.equalsIgnoreCase(facebookId) && offer.has("fb_ad_cache_limit")) {

						try{
							fbAdCacheCount = offer.getInt("fb_ad_cache_limit");
							LogFacade.logInfo(TAG, "fb_ad_cache_count : "+ fbAdCacheCount);
							return fbAdCacheCount;
						}catch (NumberFormatException e){
							LogFacade.logInfo(TAG," NumberFormatException Exception : " + e.getMessage());
						}
					}
				}
			} catch (JSONException je) {
				LogFacade.logInfo(TAG, "JSONException Exception : " + je.getMessage());
			}
		}

		// Reached with 0 when no facebook entry carries a readable limit or the JSON fails to
		// parse.
		return fbAdCacheCount;

	}

	/** Fetch the offer ids and associated impression caps configured on the remote configuration for the local user */
	public Map<String, Integer> getImpressionCaps() {
		Map<String, Integer> impressionCaps = new HashMap<String, Integer>();
		String value = getRemoteConfigValue("valid_offers");
		if (value.isEmpty()) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG, "No offers remotely configured for this user");
			}
		} else {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0 ; i < list.length() ; i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// "impression_cap" is required: an entry without it throws and ends the loop,
					// dropping that entry and every later one.
					Integer cap = offer.getInt("impression_cap");
					if (!id.isEmpty()) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.logInfo(TAG, "Offer id "+id+" has impression cap "+cap);
						}
						impressionCaps.put(id, cap);
					}
				}
			} catch (JSONException je) {
				LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
			}
		}

		return impressionCaps;
	}

	/** Fetch the offer ids and associated layout selections configured on the remote configuration for the local user, caching their layout impression caps */
	public Map<String, Integer> getLayoutSelections() {
		Map<String, Integer> layoutSelectionMap = new HashMap<String, Integer>();
		try {
			String value = getRemoteConfigValue("valid_offers");
			// Null and empty values are both treated as having no offers.
			if (value != null && !value.isEmpty()) {
				JSONObject json = new JSONObject(value);
				JSONArray list = json.getJSONArray("offers");
				for (int i = 0; i < list.length(); i++) {
					JSONObject offer = list.getJSONObject(i);
					String id = offer.getString("id");
					// optInt and optString supply defaults (0 and "0,0"), so missing fields here
					// never abort the parse.
					Integer layoutSelection = offer
							.optInt("layout_selection", 0);
					String layoutImpressionCap = offer.optString("layout_impression_cap", "0,0");
					if (!id.isEmpty()) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.logInfo(TAG, "Offer id " + id + " has impression cap " + layoutSelection);
						}
						layoutSelectionMap.put(id, layoutSelection);
						// Caching the cap here is what getLayoutImpressionCap and getLayoutCap
						// depend on.
						layoutCapByOffer.put(id, layoutImpressionCap);
					}
				}
			} else if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,"No offers remotely configured for this user");
			}
		} catch (JSONException je) {
			LogFacade.logWarning(TAG, "Exception parsing JSON configuration", je);
		}

		return layoutSelectionMap;
	}

	/**
	 * "discover_category" is a top-level JSON array; entries lacking "id" or "weight" are skipped,
	 * and a repeated id keeps its last weight.
	 */
	public Map<String,Integer> getDiscoverCategoryWeights() {
		Map<String,Integer> discoverCategoryWeights= new HashMap<String,Integer>();
		String value = getRemoteConfigValue("discover_category");
		try{
			if(value != null && !value.isEmpty()){
				JSONArray discoverCategory = new JSONArray(value);

				for(int i = 0; i < discoverCategory.length(); i++){
					JSONObject obj = discoverCategory.getJSONObject(i);

					if(obj.has("id") && obj.has("weight")){
						discoverCategoryWeights.put(obj.getString("id"),obj.getInt("weight"));
					}
				}
			}
			else if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,"No offers remotely configured for this user");
			}
		}
		catch(JSONException ex)
		{
			LogFacade.logInfo(TAG,"Exception : "+ex.getMessage());
		}
		return discoverCategoryWeights;
	}

	/**
	 * Collects title weights from every category whose id equals name, so two categories with the
	 * same id merge their titles into one map.
	 */
	public Map<String,Integer> getDiscoverTitleWeights(String name) {
		Map<String,Integer> discoverTitleWeights= new HashMap<String,Integer>();
		String value = getRemoteConfigValue("discover_category");
		try{
			if(value != null && !value.isEmpty()){
				JSONArray discoverCategory = new JSONArray(value);

				for(int i = 0; i < discoverCategory.length(); i++){
					JSONObject obj = discoverCategory.getJSONObject(i);

					// has("id") is checked first so that getString cannot throw for an entry
					// without an id.
					if(obj.has("id") && obj.getString("id").equals(name) && obj.has("title")){
						JSONArray titles = obj.getJSONArray("title");
						for(int j = 0; j < titles.length(); j++){
							JSONObject title = titles.getJSONObject(j);
							if(title.has("id") && title.has("weight")){
								discoverTitleWeights.put(title.getString("id"),title.getInt("weight"));
							}
						}
					}
				}
			}
			else if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.logInfo(TAG,"No offers remotely configured for this user");
			}
		}
		catch(JSONException ex)
		{
			LogFacade.logInfo(TAG,"Exception : "+ex.getMessage());
		}
		return discoverTitleWeights;
	}

	/**
	 * Increments the offer's stored count, for example 4 to 5 under "<offerId>_impression_count",
	 * then the user-wide "ad_display_count".
	 */
	public void incrementImpressionCount(String offerId) {
		Integer count = getImpressionCount(offerId);

		++count;

		String key = offerId + impressionSuffix;
		getStorage().putInt(key, count);

		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.logInfo(TAG, "Incrementing impression count for offer "+offerId+" to "+count);
		}

		incrementAdDisplayCount();
	}

	public int getAdDisplayCount () {
		return getStorage().getInt("ad_display_count", 0);
	}

	/**
	 * Every counter, timestamp and flag goes through ConfigurationHolder's preferences, fetched
	 * again on each call.
	 */
	public PreferenceStore getStorage() {
		return ConfigurationHolder.getPreferences();
	}

	public void incrementAdDisplayCount() {
		Integer count = getAdDisplayCount();
		++count;
		getStorage().putInt("ad_display_count", count);

		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.logInfo(TAG, "Incrementing overall ad impression count for user to " + count);
		}
	}

	public Integer getClickCount(String offerId) {
		offerId += clickSuffix;

		return getStorage().getInt(offerId, 0);
	}

	/**
	 * Also increments the user-wide "ad_click_count"; incrementClickCountOnly updates the offer's
	 * count alone.
	 */
	public void incrementClickCount(String offerId) {
		Integer count = getClickCount(offerId);

		++count;

		String key = offerId + clickSuffix;
		getStorage().putInt(key, count);

		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.logInfo(TAG, "Incrementing click count for offer "+offerId+" to "+count);
		}

		incrementAdClickCount();
	}

	public int getAdClickCount () {
		return getStorage().getInt("ad_click_count", 0);
	}

	private void incrementAdClickCount() {
		Integer count = getAdClickCount();
		++count;
		getStorage().putInt("ad_click_count", count);

		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.logInfo(TAG, "Incrementing overall ad click count for user to " + count);
		}

	}

	/**
	 * Layout counts are kept as one "countA,countB" string per offer, defaulting to "0,0".
	 */
	public String getLayoutImpressionCounts(String offerId) {
		offerId += layoutImpressionKey;

		return getStorage().getString(offerId, "0,0");
	}

	/**
	 * Parses like getLayoutCap: "7,2" gives 7 for "Layout A", 2 for "Layout B" and 0 for any other
	 * name.
	 */
	public Integer getLayoutImpressionCount(String offerId, String layoutName) {
		Integer count = 0;

		String counts = getLayoutImpressionCounts(offerId);
		String[] layoutCounts = counts.split(",");
		if (layoutName.equals("Layout A")) {
			count = Integer.valueOf(layoutCounts[0]);
		} else if (layoutName.equals("Layout B")) {
			count = Integer.valueOf(layoutCounts[1]);
		}

		return count;
	}

	public void incrementLayoutImpressions(final String offerId, final Integer layoutAInc, final Integer layoutBInc) {
		// The update runs on BackgroundExecutor, so the stored counts change after this method
		// returns and a read made right away may still see the old value.
		BackgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				String counts = getLayoutImpressionCounts(offerId);
				String[] countStr = counts.split(",");
				Integer layoutACount = Integer.parseInt(countStr[0]);
				Integer layoutBCount = Integer.parseInt(countStr[1]);
				layoutACount += layoutAInc;
				layoutBCount += layoutBInc;
				// Rebuilds the pair, so "2,5" with increments 1 and 0 is stored as "3,5".
				String countString = layoutACount + "," + layoutBCount;
				String id = offerId + layoutImpressionKey;
				getStorage().putString(id, countString);
			}
		});
	}


	/**
	 * Timestamps default to 0L, which getIndexFileModifiedTime and getAdRevenueModifiedTime return
	 * when nothing has been stored.
	 */
	public void setIndexFileModifiedTime(long modifiedTime) {
		getStorage().putLong(indexModifiedKey, modifiedTime);
	}

	public long getIndexFileModifiedTime() {
		return getStorage().getLong(indexModifiedKey, 0L);
	}

	public void setAdRevenueModifiedTime(long modifiedTime) {
		getStorage().putLong(adRevenueModifiedKey, modifiedTime);
	}

	public long getAdRevenueModifiedTime() {
		return getStorage().getLong(adRevenueModifiedKey, 0L);
	}

	/**
	 * The key joins the placement id and "display_position" with no separator, so placement "p1"
	 * uses "p1display_position".
	 */
	public void setDisplayPosition(String placementId, String positions) {
		getStorage().putString(placementId+displayPositionKey, positions);
	}

	/**
	 * Returns "" when no positions have been saved for the placement.
	 */
	public String getDisplayPosition (String placementId) {
		return getStorage().getString(placementId+displayPositionKey, "");
	}

	/**
	 * A single flag shared by all placements, false until first set.
	 */
	public void setFanAdLoadStatus(boolean loadStatus) {
		getStorage().putBoolean(fanLoadStatusKey, loadStatus);
	}

	public boolean getFanAdLoadStatus () {
		return getStorage().getBoolean(fanLoadStatusKey, false);
	}
	/**
	 * Returns the stored news success sources.
	 * @return Set<String> news sources
     */
	public Set<String> getNewsSuccessSources () {
		// Returns null rather than an empty set when nothing has been stored, so callers need a
		// null check.
		return getStorage().getStringSet("news_success_sources",(Set<String>)null);
	}
	/**
	 * Returns the stored tech success sources.
	 * @return Set<String> tech sources
     */
	public Set<String> getTechSuccessSources () {
		return getStorage().getStringSet("tech_success_sources",(Set<String>)null);
	}

	/**
	 * Read straight from the repository as a long, not parsed from any of the offer JSON strings.
	 */
	public long getFbAdsMaxCount() {
		return getRemoteConfig().getLong("fb_ads_max_count") ;
	}
	
	/**
	 * Same per-offer key as incrementClickCount, but "ad_click_count" is left unchanged.
	 */
	public void incrementClickCountOnly(String offerId) {
		Integer count = getClickCount(offerId);
		++count;
		offerId += clickSuffix;
		getStorage().putInt(offerId, count);
	}
	
	/**
	 * The argument is used as the preference key as given, with no suffix appended.
	 */
	public int getKeyCount(String offerId) {
		return getStorage().getInt(offerId, 0);
	}
	
	/**
	 * Increments a counter stored under the raw key, starting from 0 when the key is absent.
	 */
	public void incrementKeyCount(String clickKey) {
		Integer count = getKeyCount(clickKey);
		++count;
		getStorage().putInt(clickKey, count);
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.logInfo(TAG, "Incrementing impression count for offer "+clickKey+" to "+count);
		}
	}

	public ConfigRepository getRemoteConfig() {
		return ConfigurationHolder.getRepository();
	}

	/**
	 * Every JSON lookup above comes through here; the methods that call isEmpty() on the result
	 * without a null check expect the repository to return a non-null string.
	 */
	public String getRemoteConfigValue(String key) {
		return getRemoteConfig().getString(key);
	}
}
