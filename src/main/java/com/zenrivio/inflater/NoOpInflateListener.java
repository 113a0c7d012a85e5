/*
 * Listener that ignores every inflated child and the end-of-children signal.
 */
package com.zenrivio.inflater;

public class NoOpInflateListener<T> implements XmlInflater.InflateListener<T> {

    @Override
    public void addChild(T child) {
    }

    @Override
    public void onChildrenDone() {
    }

}
