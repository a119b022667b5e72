// Stand-in for the ad SDK's request builder: the request's parameters are the device info map.
package com.telveza.ads.ad;

import android.content.Context;

import com.telveza.ads.utils.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class AdParametersBuilder {
    private final Map<String, String> parameters;

    private AdParametersBuilder(Map<String, String> deviceInfo) {
        parameters = new HashMap<>(deviceInfo);
    }

    public static AdParametersBuilder createTypicalBuilder(Context context) {
        return new AdParametersBuilder(DeviceInfo.getDeviceInfo(context));
    }

    public Map<String, String> build() {
        return parameters;
    }
}
