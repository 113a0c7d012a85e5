/*
 * Estimates battery time from the observed discharge rate rather than from component currents.
 * Each battery callback appends a (level, time) Sample to a LinkedRing sized by samples.
 * calculateTime walks the ring with RateTracker, which turns each consecutive pair of samples into
 * a rate and averages the rates. The tracker is then reset so the next call starts over.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.Context;

import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.utils.BatteryMonitor.BatteryInfo2;
import com.zenrivio.utils.BatteryMonitor.BatteryListener;

import java.util.ArrayList;
import java.util.Map;

public class LevelTimeCalculator extends TimeCalculator implements BatteryListener {

    private int currentLevel;
    private LinkedRing<Sample> history;
    private RateTracker rateTracker;

    /**
     * Stateful visitor: the first node visited only primes lastSample, and each later node adds
     * the rate between it and the previous sample, in levels per millisecond.
     */
    private class RateTracker implements LinkedRing.Visitor<Sample> {
        private Sample lastSample;
        private ArrayList<Double> rates = new ArrayList<Double>();

        @Override
        public void visit(LinkedRing.Node<Sample> node) {
            if (this.lastSample == null) {
                this.lastSample = node.getValue();
            } else {
                Sample next = node.getValue();
                int levelDrop = this.lastSample.level - next.level;
                long elapsed = next.time - this.lastSample.time;
                // Example: a drop from 80 to 79 over 10000 ms adds 0.0001. A rising level gives a
                // negative rate and so a negative result.
                rates.add(1.0 * levelDrop / elapsed);
                this.lastSample = next;
            }
        }

        /**
         * Divides 100 by the mean rate, giving milliseconds for a drop of 100 levels. Example: two
         * rates of 0.0001 (1 level per 10 s) give 100 * 2 / 0.0002 = 1000000 ms. No samples, or a
         * single sample, or no change in level, gives 0.
         */
        public long averageRate() {
            double total = 0;
            int count = rates.size();
            for (int i = 0; i < count; i++) {
                total += rates.get(i);
            }

            return count == 0 || total == 0 ? 0 : (long) (100.0 * count / total);
        }

        /**
         * Must run after each averageRate call. Otherwise rates keeps growing across calls, and
         * lastSample would link the last node of one pass to the first node of the next.
         */
        public void reset() {
            this.lastSample = null;
            this.rates.clear();
        }
    }

    private Context context;

    /**
     * samples sets the LinkedRing size, and the application context is stored rather than the one
     * passed in.
     */
    public LevelTimeCalculator(Context context, int samples) {
        this.context = context.getApplicationContext();
        history = new LinkedRing<Sample>(samples);
        rateTracker = new RateTracker();
    }

    public LevelTimeCalculator(Context context) {
        this(context, 5);
    }

    @Override
    public long calculateTime() {
        // The visit, then averageRate, then reset order keeps each call independent of earlier
        // ones.
        history.forEach(rateTracker);
        long averageRate = rateTracker.averageRate();
        rateTracker.reset();

        return averageRate;
    }

    @Override
    public long estimateTime(Map<String, Object> changedSettings) {
        // No setting-based prediction is made; the result is always 0.
        return 0;
    }

    @Override
    public void start() {
        BatteryStatusManager bat = BatteryStatusManager.getInstance(context);
        bat.addListener(this);

        // Reads the current level but adds no sample, so rates appear only after two battery
        // callbacks.
        BatteryInfo2 bi2 = bat.getBatteryInfo();
        this.currentLevel = bi2.level;
    }

    @Override
    public void stop() {
        BatteryStatusManager bat = BatteryStatusManager.getInstance(context);
        bat.removeListener(this);
    }

    @Override
    public void onBatteryChanged() {
        BatteryStatusManager bsm = BatteryStatusManager.getInstance(this.context.getApplicationContext());
        BatteryInfo2 bi2 = bsm.getBatteryInfo();

        this.currentLevel = bi2.level;

        this.history.add(new Sample(this.currentLevel, System.currentTimeMillis()));
    }

    @Override
    public void onBatteryInfo(BatteryInfo2 bi2) {
        this.currentLevel = bi2.level;
        this.history.add(new Sample(bi2.level, System.currentTimeMillis()));
    }

    private static class Sample {
        int level;
        long time;

        private Sample(int level, long time) {
            this.level = level;
            this.time = time;
        }

        @Override
        public String toString() {
            return "Level:" + level + ", time:" + time;
        }
    }
}
