/*
 * Handles the constant-config response: it asks for a VersionInfo bean and stores the delivered
 * bean through ServiceConstants.setServiceConstant, while errors are ignored.
 */
package com.velvoto.estel.service;

import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.helper.ServiceConstants;
import com.velvoto.estel.model.VersionInfo;

final class FetchConstantCallback extends BeanCallback {
    final ConfigService service;

    FetchConstantCallback(ConfigService service) {
        this.service = service;
    }

    @Override
    public final void deliverData(Object data, boolean fromCache) {
        // The cast matches the class returned by getBeanClass.
        ServiceConstants.setServiceConstant((VersionInfo) data);
    }

    @Override
    public final void deliverResult(ApiError error) {
    }

    @Override
    public final Class<VersionInfo> getBeanClass() {
        return VersionInfo.class;
    }
}
