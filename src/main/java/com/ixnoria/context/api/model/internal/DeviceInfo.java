/*
 * Describes a device and app install, filled either from the running build and package by
 * getLocalDevice or from a server reply by fromJson. toJson writes it back for uploads and leaves
 * out the id until it is positive, so a device the server has not yet registered sends no id key.
 */
package com.ixnoria.context.api.model.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This phone and install as the server records it. The id is the server's, 0 until it gives one.
 */
public class DeviceInfo {
    private long id;
    private String model;
    private String osVersion;
    private String appPackage;
    private String appVersion;

    public long getId() {
        return id;
    }

    public static DeviceInfo getLocalDevice(Context context) {
        DeviceInfo device = new DeviceInfo();
        device.model = Build.MANUFACTURER + " " + Build.MODEL;
        device.osVersion = "Android " + Build.VERSION.RELEASE;
        device.appPackage = context.getPackageName();
        try {
            // Flag 0 asks for no extra package data; a missing package gives an empty version
            // instead of failing the whole description.
            device.appVersion = context.getPackageManager().getPackageInfo(device.appPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            device.appVersion = "";
        }
        return device;
    }

    public static DeviceInfo fromJson(JSONObject json) throws JSONException {
        DeviceInfo device = new DeviceInfo();
        // optLong gives 0 when the key is absent, which toJson then treats as no id; the other
        // four keys are required and throw JSONException when missing.
        device.id = json.optLong("id");
        device.model = json.getString("model");
        device.osVersion = json.getString("os_version");
        device.appPackage = json.getString("app_package");
        device.appVersion = json.getString("app_version");
        return device;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (id > 0) {
            json.put("id", id);
        }
        return json.put("model", model).put("os_version", osVersion).put("app_package", appPackage)
                .put("app_version", appVersion);
    }
}
