package com.belranor.ubicc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belranor.ubicc.common.utils.WifiUtil;

/**
 * Hears the WiFi broadcasts while a Ubi setup runs (AppUtil enables it only then) and lets the
 * waiting step of UbiSetupService go on: a scan that found the Ubi hotspot, or WiFi connected.
 */
public class UbiSetupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            if (WifiUtil.isUbiHotspotAvailable(context)) {
                UbiSetupService.setContinueFlag(true);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                UbiSetupService.setContinueFlag(true);
            }
        }
    }
}
