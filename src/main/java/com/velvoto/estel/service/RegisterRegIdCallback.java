/*
 * Handles the registration response: it declares a String response type and ignores both data and
 * errors, so the outcome has no effect on the app.
 */
package com.velvoto.estel.service;

import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;

final class RegisterRegIdCallback extends BeanCallback {
    final ConfigService service;

    RegisterRegIdCallback(ConfigService service) {
        this.service = service;
    }

    @Override
    public final void deliverData(Object data, boolean fromCache) {
    }

    @Override
    public final void deliverResult(ApiError error) {
    }

    @Override
    public final Class<String> getBeanClass() {
        return String.class;
    }
}
