/*
 * Pairs a device name and a device ID, each in its own wrapper type, so the two strings cannot be
 * swapped when passed along. fromDevice fills both from the running Android device and is the only
 * place that reads them.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device a device login names: its model and its Android ID.
 */
final class RequestJWTIdentity {
    static final class DeviceName {
        final String name;

        DeviceName(String name) {
            this.name = name;
        }
    }

    static final class DeviceId {
        final String id;

        DeviceId(String id) {
            this.id = id;
        }
    }

    final DeviceName deviceName;
    final DeviceId deviceId;

    RequestJWTIdentity(DeviceName deviceName, DeviceId deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    static RequestJWTIdentity fromDevice(Context context) {
        return new RequestJWTIdentity(
                new DeviceName(Build.MANUFACTURER + " " + Build.MODEL),
                new DeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
        );
    }
}
