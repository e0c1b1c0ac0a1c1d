/*
 * Reacts to a failed Google native ad request by showing the fragment's loading view again and
 * hiding the Google ad slot and the bottom area.
 */
package app.ui.fragment;

import android.view.View;

import com.google.android.gms.ads.AdListener;

public class GoogleAdListener extends AdListener {

    public final ServerListFragment fragment;

    public GoogleAdListener(ServerListFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onAdFailedToLoad(int errorCode) {

        fragment.loadingLayout.setVisibility(View.VISIBLE);
        fragment.googleAdPlaceholder.setVisibility(View.GONE);
       fragment.bottomLayout.setVisibility(View.GONE);

    }


}
