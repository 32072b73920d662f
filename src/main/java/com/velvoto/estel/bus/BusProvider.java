/*
 * Hands out one Bus made at class load, so every poster and subscriber shares that same instance.
 */
package com.velvoto.estel.bus;

import com.squareup.otto.Bus;

/**
 * The one otto bus that every screen, holder and widget posts to and subscribes on.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
