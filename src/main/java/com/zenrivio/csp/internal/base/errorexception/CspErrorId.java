package com.zenrivio.csp.internal.base.errorexception;

/** Ids and flags of the CSP's logged events: client id offline and synced, retry and randomization. */
public enum CspErrorId {
    OE_CLIENT_ID_OFFLINE(1),
    OE_CLIENT_ID_SYNCED(2),
    ER_FLAG(3),
    RN_FLAG(4);

    private final int id;

    CspErrorId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return id;
    }
}
