/*
 * Keeps the main screen given at construction, so the status view's signal callbacks can reach it;
 * the reference is final.
 */
package com.garvira.skappmaster.fastvpn.activity;

import app.signal.SignalListener;

/**
 * Routes the status view's taps to MainActivity.toggleConnection().
 */
public class MainActivityConnectListener implements SignalListener {

    public final MainActivity mainActivity;

    public MainActivityConnectListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
