package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;

/**
 * Specifies an object can be finished
 * 
 */
public interface Finishable {
    /**
     * An callback interface
     * 
     * 
     */
    static interface FinishListener {
        /**
         * Invoked when the object finished
         * 
         * @param fragment
         *            the object finished
         */
        void onFinished(FragmentHolder fragment);
    }

    /**
     * Starts the object's work; it calls finish when the work is done
     */
    void execute();

    /**
     * Finishes the object, telling its FinishListener
     */
    void finish();

    /**
     * Adds a FinishListener to handle the finish event
     * 
     * @param listener
     */
    void addFinishListener(FinishListener listener);
}
