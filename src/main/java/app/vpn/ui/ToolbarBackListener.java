/*
 * Turns a click into onBackClicked on the toolbar's tab click listener. The listener is read on
 * each click, so one set later still gets clicks, and when none is set the click is ignored.
 */
package app.vpn.ui;

import android.view.View;

import com.garvira.skappmaster.fastvpn.view.Toolbar;

public class ToolbarBackListener implements View.OnClickListener {

    public final Toolbar toolbar;

    public ToolbarBackListener(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View view) {
        Toolbar.OnTabClickListener tabClickListener = toolbar.tabClickListener;
        if (tabClickListener != null)
            tabClickListener.onBackClicked();
    }
}
