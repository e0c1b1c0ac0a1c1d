/*
 * Receives install-referrer broadcasts and parses the referrer query. It forwards the raw referrer
 * string to SignalReceiver only when utm_source, source and uid are all present, using
 * SignalReceiver's class name as the action. Parsing failures are caught and logged.
 */
package com.garvira.skappmaster.fastvpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.vpn.util.VpnUtils;

import java.util.Map;

public class GoogleReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String referrer = intent.getStringExtra("referrer");
            final Map<String, String> params = VpnUtils.parseQuery(referrer);
            // If any of the three keys is missing, or the query cannot be parsed, nothing is sent.
            if (params != null && params.containsKey("utm_source") && params.containsKey("source") && params.containsKey("uid")) {
                Intent signal = new Intent(SignalReceiver.class.getName());
                signal.putExtra("referrer", referrer);
                // Explicit to this app: manifest receivers get no implicit broadcasts (API 26+).
                signal.setPackage(context.getPackageName());
                context.sendBroadcast(signal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
