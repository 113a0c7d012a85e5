/*
 * Gathers rules from two RuleStorage stores, built into ModeEntryImpl objects by registered
 * factories, and tracks which rule names are enabled. Factories must be added before the first
 * ensureLoaded, which loads once; getRulesByType calls it, but findRule and the enable calls do
 * not. Callers get copies. An edited copy goes back through findRule, which replaces the held rule
 * and saves its JSON among the customized rules. The rules map's monitor guards rules, types,
 * enabled and loaded, while factories and listeners each have their own lock. Listeners are called
 * after those locks are released, on a snapshot, and each gets copies.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the rules of the rule storages, built by the registered factories. Rules are handed out as
 * copies; an edited copy comes back through findRule. Enabling rules hands them to the listeners
 * (the rule engine's trigger).
 */
public final class RuleManager {

    /**
     * A factory that returns null from either method is passed over for that rule, and the next
     * factory is tried.
     */
    public static interface RuleFactory {
        ModeCondition createCondition(Context context, String json);

        ModeAction createAction(Context context, String json);
    }

    public static interface RuleListener {
        void onRuleChanged(ModeEntryImpl rule);

        void onRulesAdded(Collection<ModeEntryImpl> rules);

        void onRulesRemoved(Collection<ModeEntryImpl> rules);
    }

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built manager.
     */
    private static volatile RuleManager instance = null;

    private final Context context;
    private final List<RuleFactory> factories = new ArrayList<RuleFactory>();
    private final List<RuleListener> listeners = new ArrayList<RuleListener>();
    /**
     * Keyed by rule name in insertion order, which follows the merged map built in ensureLoaded.
     */
    private final Map<String, ModeEntryImpl> rules = new LinkedHashMap<String, ModeEntryImpl>();
    /**
     * Rule name to the type string from the rule's JSON, read by getRulesByType and written back
     * unchanged by findRule.
     */
    private final Map<String, String> types = new LinkedHashMap<String, String>();
    /**
     * Holds only names present in rules, because mark looks a rule up before adding its name.
     */
    private final Set<String> enabled = new HashSet<String>();
    /**
     * Set only after a load with at least one factory registered.
     */
    private boolean loaded = false;

    private RuleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RuleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RuleManager.class) {
                if (instance == null) {
                    instance = new RuleManager(context);
                }
            }
        }
        return instance;
    }

    public void addFactory(RuleFactory factory) {
        synchronized (factories) {
            if (factory != null && !factories.contains(factory)) {
                factories.add(factory);
            }
        }
    }

    /**
     * Loads the predefined rules once; a customized rule of the same name replaces the predefined
     * one.
     */
    public void ensureLoaded() {
        synchronized (rules) {
            // With no factory registered yet, the method returns without setting loaded, so a call
            // after addFactory still loads. Factories added after a load do not cause the rules to
            // be parsed again.
            if (loaded || factories.isEmpty()) {
                return;
            }
            Map<String, String> all = getStorage("com.zenrivio.batteryadvisor.rules").getRules();
            // putAll lets the customized store win on a shared name. Example: if both stores hold
            // a rule named night, only the customized JSON is parsed.
            all.putAll(getStorage("com.zenrivio.batteryadvisor.rules.customized").getRules());
            for (Map.Entry<String, String> entry : all.entrySet()) {
                // A rule that fails to parse, or that no factory can build, is logged or skipped
                // and is simply absent.
                parseRule(entry.getKey(), entry.getValue());
            }
            loaded = true;
        }
    }

    private RuleStorage getStorage(String name) {
        // Assumes the storage registered under that name is a RuleStorage; a new delegate is made
        // on each call.
        return (RuleStorage) new StorageManagerDelegate(context).getStorage(name);
    }

    private void parseRule(String name, String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // getJSONObject throws when condition or action is missing, so the catch below skips
            // that rule.
            String condition = jo.getJSONObject("condition").toString();
            String action = jo.getJSONObject("action").toString();
            synchronized (factories) {
                for (RuleFactory factory : factories) {
                    // Factories are tried in registration order, and the first to build both parts
                    // wins. A missing id becomes 0, and a missing description or type becomes an
                    // empty string.
                    ModeCondition c = factory.createCondition(context, condition);
                    ModeAction a = factory.createAction(context, action);
                    if (c != null && a != null) {
                        rules.put(name, new ModeEntryImpl(name, jo.optInt("id"), jo.optString("description"), c, a));
                        types.put(name, jo.optString("type"));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.debugThrowable("RuleManager", name, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends ModeEntry> List<T> getRulesByType(String type) {
        ensureLoaded();
        List<T> result = new ArrayList<T>();
        synchronized (rules) {
            for (Map.Entry<String, ModeEntryImpl> entry : rules.entrySet()) {
                // The match is exact and case-sensitive against the stored type; a rule without a
                // type has the empty string and matches only "".
                if (type != null && type.equals(types.get(entry.getKey()))) {
                    result.add((T) entry.getValue().copy());
                }
            }
        }
        return result;
    }

    /**
     * Takes back an edited copy of a known rule: it replaces the held rule, is saved among the
     * customized rules, and goes to the listeners when the rule is enabled.
     */
    public void findRule(ModeEntryImpl rule) {
        boolean isEnabled;
        synchronized (rules) {
            // Only a name already loaded can be updated; an unknown name, or any call made before
            // the first load, does nothing.
            if (rule == null || !rules.containsKey(rule.getName())) {
                return;
            }
            // Stores a copy, so edits the caller makes after this call do not change the held
            // rule.
            rules.put(rule.getName(), rule.copy());
            isEnabled = enabled.contains(rule.getName());
            try {
                JSONObject jo = new JSONObject();
                jo.put("id", rule.getId());
                // The type comes from the held map, not from the caller's rule, so findRule cannot
                // change a rule's type.
                jo.put("type", types.get(rule.getName()));
                jo.put("description", rule.getDescription());
                jo.put("condition", new JSONObject(rule.getCondition().getJson()));
                jo.put("action", new JSONObject(rule.getAction().getJson()));
                // Saved under the rule's name, so a later load on a new manager prefers this JSON
                // over the predefined one. If serializing throws, the in-memory rule is already
                // replaced but nothing is saved.
                getStorage("com.zenrivio.batteryadvisor.rules.customized").putRule(rule.getName(), jo.toString());
            } catch (Exception e) {
                DebugLog.debugThrowable("RuleManager", rule.getName(), e);
            }
        }
        // Listeners hear of an edit only for an enabled rule, and each listener gets its own copy.
        if (isEnabled) {
            for (RuleListener listener : snapshot()) {
                listener.onRuleChanged(rule.copy());
            }
        }
    }

    public void enableRules(Collection<? extends ModeEntry> list) {
        // Only names whose enabled state actually changes are reported; if none change, no
        // listener is called.
        List<ModeEntryImpl> changed = mark(list, true);
        if (!changed.isEmpty()) {
            for (RuleListener listener : snapshot()) {
                listener.onRulesAdded(changed);
            }
        }
    }

    public void disableRules(Collection<? extends ModeEntry> list) {
        List<ModeEntryImpl> changed = mark(list, false);
        if (!changed.isEmpty()) {
            for (RuleListener listener : snapshot()) {
                listener.onRulesRemoved(changed);
            }
        }
    }

    private List<ModeEntryImpl> mark(Collection<? extends ModeEntry> list, boolean enable) {
        List<ModeEntryImpl> changed = new ArrayList<ModeEntryImpl>();
        if (list != null) {
            synchronized (rules) {
                for (ModeEntry entry : list) {
                    ModeEntryImpl rule = rules.get(entry.getName());
                    // Set.add and Set.remove return true only on a real change. Example: enabling
                    // a and b while a is already enabled reports only a copy of b. Names not
                    // loaded are skipped in both directions.
                    if (rule != null && (enable ? enabled.add(entry.getName()) : enabled.remove(entry.getName()))) {
                        changed.add(rule.copy());
                    }
                }
            }
        }
        return changed;
    }

    public void addListener(RuleListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(RuleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks run on this copy without the lock held, so a listener may add or remove listeners
     * during a callback.
     */
    private List<RuleListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<RuleListener>(listeners);
        }
    }
}
