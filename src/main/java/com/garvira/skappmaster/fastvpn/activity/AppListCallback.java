/*
 * Holds the app list screen given at construction, so the adapter's listener callbacks can reach
 * it; the reference never changes.
 */
package com.garvira.skappmaster.fastvpn.activity;

import app.ui.adapter.AppListAdapter;

/**
 * Passes the adapter's toggles on to the app list screen.
 */
public class AppListCallback implements AppListAdapter.AppListListener {

    public final AppListActivity activity;

    public AppListCallback(AppListActivity activity) {
        this.activity = activity;
    }
}
