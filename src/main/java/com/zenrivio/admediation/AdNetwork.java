package com.zenrivio.admediation;

/**
 * Various Ad Networks supported
 */
public class AdNetwork {
    /**
     * Type of Ad Network
     */
    public enum Type {

        /**
         * The numeric id is stored but has no getter, so only the description and the constant
         * itself identify a network.
         */
        NONE(0, "None"),
        FAN(1, "Facebook Audience Network"),
        DIRECT(100, "Direct Ad Server");

        private final int mId;
        private final String mDescription;

        Type(int id, String description) {
            mId = id;
            mDescription = description;
        }

        /**
         * Gets description
         *
         * @return the description
         */
        public String getDescription() {
            return this.mDescription;
        }
    }
}
