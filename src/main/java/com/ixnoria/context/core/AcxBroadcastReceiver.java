/*
 * Handles the SDK's alarm broadcasts; only the intent whose alarm type extra is the raw data
 * upload is acted on, and any other intent is ignored. For that alarm it calls requestFlush and
 * then runRepeatingUpload on RawDataManager, in that order.
 */
package com.ixnoria.context.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnoria.context.internal.Logger2;
import com.ixnoria.context.internal.RawDataManager;

/**
 * Runs the SDK's alarms. The app's start initialises the SDK before any receiver runs; when the
 * SDK is switched off there is nothing to run.
 */
public class AcxBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = AcxBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("rawdata_upload".equals(intent.getStringExtra("com.ixnoria.sdk.extra.alarm_type"))) {
            try {
                RawDataManager.getInstance().requestFlush();
                RawDataManager.getInstance().runRepeatingUpload();
            } catch (IllegalStateException e) {
                Logger2.w(TAG, "[rawdata] alarm while the SDK is not started: " + e.getMessage());
            }
        }
    }
}
