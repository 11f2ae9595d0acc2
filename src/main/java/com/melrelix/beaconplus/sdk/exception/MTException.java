package com.melrelix.beaconplus.sdk.exception;

/**
 * An SDK error: a numeric code and a message.
 */
public class MTException extends Exception {
    private final long code;

    /**
     * The message goes to getMessage, and the code is kept beside it.
     */
    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }
}
