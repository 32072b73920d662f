/*
 * Click handler for a banner tile. Each click reads the banner's URI at the moment of the click
 * and posts it in a UriClickEvent on the shared bus; how that URI is handled is up to the bus's
 * subscribers.
 */
package com.velvoto.estel.viewholder;

import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UriClickEvent;
import com.velvoto.estel.model.Banner;

public final class OperationClickListener implements View.OnClickListener {
    final OperationViewHolder holder;
    final Banner banner;

    public OperationClickListener(OperationViewHolder holder, Banner banner) {
        this.holder = holder;
        this.banner = banner;
    }

    @Override
    public final void onClick(View view) {
        BusProvider.getBus().post(new UriClickEvent(this.banner.getUri()));
    }
}
