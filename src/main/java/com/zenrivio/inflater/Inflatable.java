package com.zenrivio.inflater;

/**
 * A marker interface for objects that can be inflated via XmlInflater.
 */
public interface Inflatable {

}
