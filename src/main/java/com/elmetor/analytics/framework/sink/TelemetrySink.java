/*
 * Base for sinks that receive tracking items. The constructor reads the sink's configuration and
 * builds a key-renaming map and an optional include/exclude filter. send then filters each item's
 * data, renames its keys and hands the result to the subclass's post. Subclasses supply the
 * starting key map, parse their own options and do the delivery. defaultKeyMap and
 * initializeOptions are both called from this constructor, so they run before any subclass
 * constructor body or subclass field initializer.
 */
package com.elmetor.analytics.framework.sink;

import android.content.Context;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.filter.IConditionCollection;
import com.elmetor.analytics.framework.filter.RegexConditionCollection;
import com.elmetor.analytics.framework.utility.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetrySink implements ISink {

    private static final String TAG = "TelemetrySink";

    private static final String CONDITIONS = "conditions";

    private static final String TYPE = "type";

    private static final String FILTER = "filter";

    private static final String INCLUDE = "include";

    private static final String EXCLUDE = "exclude";

    private String name;

    protected Map<String, String> mKeyMap = new HashMap<>();

    protected IConfiguration mConfiguration;

    protected IConditionCollection conditions;

    protected boolean isIncludeFilter = false;

    protected final Context mContext;

    protected TelemetrySink(Context context, IConfiguration configuration) throws InitializationException {
        mContext = context;
        initialize(configuration);
        // The filter is read from the FILTER child even when initialize returned early for a
        // missing name, so an unnamed sink can still be filtered.
        initializeFilter(configuration.getConfiguration(FILTER));
    }

    @Override
    public String getName() {
        return name;
    }

    protected Map<String, String> getKeyMap() {
        return mKeyMap;
    }

    private void initialize(IConfiguration configuration) throws InitializationException {
        if (configuration == null) {
            throw new NullPointerException("Cannot initialize Telemetry Sink with null configuration.");
        }

        this.mConfiguration = configuration;

        // The key map starts from the subclass's defaults, and configured keyMap entries are added
        // on top, replacing any default with the same attribute key.
        mKeyMap = defaultKeyMap();

        name = this.mConfiguration.getValue(Constants.NAME);

        // Without a name, keyMap and options are not read, so initializeOptions is never called
        // and the subclass's option fields stay unset.
        if (name == null || "".equals(name)) {
            return;
        }

        // parse the mappings
        List<IConfiguration> mappings = this.mConfiguration.getConfigurations("keyMap");
        if (mappings != null) {
            initializeKeyMap(mappings);
        }

        IConfiguration options = this.mConfiguration.getConfiguration("options");
        if (options != null) {
            initializeOptions(options);
        }

    }

    @Override
    public boolean send(ITrackingItem item) {
        if (!allowData(item.getData()))
            return false;
        return post(this.transform(item.getData()));
    }

    protected Map<String, String> transform(Map<String, String> inputAttributes) {
        Map<String, String> outputAttributes = new HashMap<>();


        for (Map.Entry<String, String> attribute : inputAttributes.entrySet()) {
            // An attribute is renamed only when the key map holds a non-empty target for it;
            // otherwise it keeps its key. With the map {screen=sc}, {screen=home, id=7} becomes
            // {sc=home, id=7}.
            if (getKeyMap().get(attribute.getKey()) != null && !"".equalsIgnoreCase(getKeyMap().get(attribute.getKey()))) {
                outputAttributes.put(getKeyMap().get(attribute.getKey()), attribute.getValue());
            } else {
                outputAttributes.put(attribute.getKey(), attribute.getValue());
            }
        }
        return outputAttributes;
    }

    protected void initializeKeyMap(List<IConfiguration> configurations) {
        if (configurations != null) {
            for (IConfiguration map : configurations) {
                getKeyMap().put(map.getValue("attributeKey"), map.getValue("sinkKey"));
            }
        }
    }

    private void initializeFilter(IConfiguration configurations) throws InitializationException {
        if (configurations != null && configurations.getConfigurations(CONDITIONS) != null && configurations.getConfigurations(CONDITIONS).size() > 0) {
            // A filter is built only when the conditions list is non-empty and type is include or
            // exclude, in any letter case. Any other type leaves conditions null, and the sink
            // then accepts all data.
            if (configurations.getValue(TYPE) != null && !"".equalsIgnoreCase(configurations.getValue(TYPE)) && (INCLUDE.equalsIgnoreCase(configurations.getValue(TYPE)) || (EXCLUDE.equalsIgnoreCase(configurations.getValue(TYPE))))) {
                if (INCLUDE.equalsIgnoreCase(configurations.getValue(TYPE)))
                    isIncludeFilter = true;
                conditions = new RegexConditionCollection(configurations.getConfigurations(CONDITIONS));
            }
        }

    }

    public boolean allowData(Map<String, String> data) {
        // With an include filter, data passes only when the conditions match; with an exclude
        // filter, only when they don't; with no filter, everything passes.
        if (conditions != null) {
            if (conditions.evaluate(data))
                return isIncludeFilter;
            else
                return !isIncludeFilter;
        }
        return true;
    }

    protected abstract boolean post(Map<String, String> data);

    protected abstract Map<String, String> defaultKeyMap();

    protected abstract void initializeOptions(IConfiguration configuration) throws InitializationException;
}
