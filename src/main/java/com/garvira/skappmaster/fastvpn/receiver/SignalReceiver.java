package com.garvira.skappmaster.fastvpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import lib.vpn.core.app.report.task.ReferralUploadTask;
import app.vpn.util.VpnUtils;

import java.util.Map;

public class SignalReceiver extends BroadcastReceiver {

    /**
     * Does nothing if the referrer cannot be parsed or no registered user exists. A missing or
     * non-numeric uid makes parseLong throw, and the upload is skipped.
     */
    public static void handleReferrer(Context context, String referrer) {
        Map<String, String> params = VpnUtils.parseQuery(referrer);
        if (params == null || ActivityFilter.getUserAuth(context) == null) return;
        try {
            long uid = Long.parseLong(params.get("uid"));
            new ReferralUploadTask(context, uid, params.get("utm_source"), params.get("source")).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // This only stores the referrer encrypted in the file AdEligibilityChecker names. The
            // upload happens separately through handleReferrer.
            VpnUtils.saveEncrypted(AdEligibilityChecker.getStoragePath(context, "referrer"), intent.getStringExtra("referrer"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
