/*
 * Turns a click into onMenuClicked on the toolbar's tab click listener. The listener is fetched on
 * every click rather than at construction, and a null listener makes the click a no-op.
 */
package app.vpn.ui;

import android.view.View;

import com.garvira.skappmaster.fastvpn.view.Toolbar;

public class ToolbarTapListener implements View.OnClickListener {

    public final Toolbar toolbar;

    public ToolbarTapListener(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View view) {
        Toolbar.OnTabClickListener tabClickListener = toolbar.tabClickListener;
        if (tabClickListener != null) {
            tabClickListener.onMenuClicked();
        }
    }
}
