package com.zenrivio.admediation;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An error code and message to describe an internal Error
 */
public class AdError {

    /**
     * An unknown error occured
     */
    public static final AdError UNKNOWN_ERROR = new AdError(1, "Unknown Error");

    /**
     * There was an error with the ad network (e.g. no internet)
     */
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");

    /**
     * No fill response
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    /**
     * Ad was reloaded too frequently
     */
    public static final AdError RELOADED_TOO_FREQUENTLY =
            new AdError(1002, "Ad was re-loaded too frequently");

    /**
     * There was a server error
     */
    public static final AdError SERVER_ERROR = new AdError(2000, "Server Error");

    /**
     * Internal Error
     */
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");

    /**
     * Ad file downloading error
     */
    public static final AdError FILE_DOWNLOADING_ERROR =
            new AdError(3000, "File downloading Error");

    /**
     * Ad file IO error
     */
    public static final AdError FILE_IO_ERROR = new AdError(3001, "File IO error");

    /**
     * No offer for the provided placement
     */
    public static final AdError NO_OFFER = new AdError(3002, "no offer");

    /**
     * No ads should be shown for this user based on configuration
     */
    public static final AdError NO_ADS_FOR_USER =
            new AdError(3003, "No Ads show for this user");

    /**
     * Cannot load two ads at the same time
     */
    public static final AdError ONE_AD_AT_A_TIME =
            new AdError(3004,
                    "Only one Ad can load at a time");

    /**
     * Timed out while loading the ad
     */
    public static final AdError OPERATION_TIMED_OUT = new AdError(3005, "Operation Timed out");

    /**
     * Two Click Ads are disabled
     */
    public static final AdError TWO_CLICK_DISABLED = new AdError(3006,
            "Two click ads are disabled right now");

    /**
     * API error
     */
    public static final AdError NEW_API_ERROR = new AdError(3007, "new api error");

    /**
     * Android authority error
     */
    public static final AdError AUTHORITY_ERROR = new AdError(3008, "android authority error");

    /**
     * Errors are compared by value, so a copy built with the same type and message equals the
     * shared constant.
     */
    private final int errorType;
    private final String errorMessage;

    /**
     * Gets the hash code
     *
     * @return Hash Code
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal errors land in the same hash
        // bucket.
        return new HashCodeBuilder(17, 31).append(errorMessage).append(errorType).toHashCode();
    }

    /**
     * Compare the object within this object
     *
     * @return true if the object has the same error type and message, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof AdError)) {
            return false;
        }
        AdError other = (AdError) object;
        // The numeric type is compared first, so UNKNOWN_ERROR (1) and an error with type 1 and
        // another message are still unequal.
        if (other.getErrorType() != this.getErrorType()) {
            return false;
        }
        // This throws if the other error was built with a null message; a null message on this
        // side simply compares unequal.
        if (!other.getErrorMessage().equals(this.getErrorMessage())) {
            return false;
        }
        return true;
    }

    /**
     * To String representation for this object
     *
     * @return String format of this object
     */
    @Override
    public String toString() {
        // Prints the message and then the type, for example "AdError[mErrorMessage=No Fill,
        // mErrorType=1001]".
        String s = AdError.class.getSimpleName() + "[";

        s += "mErrorMessage=" + errorMessage + ", ";
        s += "mErrorType=" + errorType;

        return s + "]";
    }

    /**
     * Constructs an AdError with an error type and message
     *
     * @param type    error type
     * @param message error message
     */
    public AdError(int type, String message) {
        this.errorType = type;
        this.errorMessage = message;
    }

    /**
     * Gets Integer type of this AdError
     *
     * @return - int error type
     */
    public int getErrorType() {
        return errorType;
    }

    /**
     * Gets Error message describing that error type
     *
     * @return - String error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
