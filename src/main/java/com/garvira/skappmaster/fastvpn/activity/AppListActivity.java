/*
 * Screen for choosing which apps bypass the tunnel. onCreate loads the saved package set into the
 * adapter before giving it the app list. updateSelection writes the adapter's current set back and
 * marks the result RESULT_OK.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvira.skappmaster.fastvpn.R;

import java.util.HashSet;

import app.base.VpnHelper;
import app.ui.adapter.AppListAdapter;
import app.vpn.util.VpnUtils;

/**
 * Per-app bypass: lists the installed apps that use the internet; the ones switched off are kept
 * out of the tunnel. The set is stored where VpnManager.buildVpnConfig reads it, and any change
 * answers RESULT_OK so a live tunnel reconnects with it.
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * The prefs file and the key share one name; the stored value is a string set of package
     * names.
     */
    public static final String PREFS = "disable_app_list";
    public static final String KEY = "disable_app_list";

    public AppListAdapter adapter;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        findViewById(R.id.app_list_back).setOnClickListener(v -> finish());
        listView = findViewById(R.id.app_list);
        adapter = new AppListAdapter(this);
        // Copied because a set returned by getStringSet must not be changed in place. A missing
        // key yields an empty set.
        adapter.selectedPackages = new HashSet<>(prefs().getStringSet(KEY, new HashSet<>()));
        adapter.listener = new AppListCallback(this);
        adapter.apps = VpnHelper.getInternetApps(this);
        listView.setAdapter(adapter);
    }

    /** Saves the current set (a copy: the stored set must not be changed in place). */
    public void updateSelection() {
        prefs().edit().putStringSet(KEY, new HashSet<>(adapter.selectedPackages)).apply();
        // Once set, RESULT_OK stays even if later changes restore the original set.
        setResult(RESULT_OK);
    }

    private SharedPreferences prefs() {
        return VpnUtils.getPrefs(this, PREFS);
    }
}
