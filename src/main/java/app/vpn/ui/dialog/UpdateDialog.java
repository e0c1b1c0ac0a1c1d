/*
 * Shows an update prompt inside a SignalDialog. The dialog_updates layout replaces the message
 * panel's contents, and Cancel only closes the dialog. Update runs VpnHelper.buildCommonParams and
 * ActivityFilter.apply, then opens this app's store page. A checkbox in the layout stores its
 * state under "update_switch_show". updateMode 2 hides the checkbox row; any other value shows it.
 */
package app.vpn.ui.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garvira.skappmaster.fastvpn.R;

import app.base.VpnHelper;
import app.ad.ActivityFilter;
import app.vpn.util.VpnUtils;

public class UpdateDialog {
    public Context context;
    public View contentView;
    public int updateMode = 1;
    public SignalDialog signalDialog;

    public Dialog dialog;

    public UpdateDialog(Context context, int updateMode) {
        this.context = context;
        this.updateMode = updateMode;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_updates, null);
        signalDialog = new SignalDialog(this.context);
        signalDialog.setTitle(R.string.tip_tips);
        // Removes the layout's default message views so only the update content appears in the
        // panel.
        signalDialog.messagePanel.removeAllViews();
        signalDialog.messagePanel.addView(contentView);
        // A null listener means Cancel just dismisses through SignalDialog's own click handler.
        signalDialog.addButton(Dialog.BUTTON_NEGATIVE, R.string.label_cancel_lower, true, null);
        signalDialog.addButton(Dialog.BUTTON_POSITIVE, R.string.op_update, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VpnHelper.buildCommonParams(UpdateDialog.this.context);
                ActivityFilter.apply(UpdateDialog.this.context);
                gotoGoogle(UpdateDialog.this.context, UpdateDialog.this.context.getPackageName());
            }
        });

        CheckBox updateSwitch = (CheckBox) contentView.findViewById(R.id.update_switch);
        updateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton check, boolean isChecked) {
                // Each toggle is saved immediately, so the choice persists even if the dialog is
                // then cancelled.
                VpnUtils.saveBoolean(UpdateDialog.this.context, null, "update_switch_show", isChecked);
            }
        });
        View switchLayout = contentView.findViewById(R.id.update_switch_layout);
        // Only the exact value 2 hides the switch row; for example, 1 (the field's default) or 3
        // shows it.
        if (this.updateMode == 2) {
            VpnUtils.hideView(switchLayout);
        } else {
            VpnUtils.showView(switchLayout);
        }
    }

    private void gotoGoogle(Context context, String packageName) {
        // This web URL is the fallback when the Play Store app cannot be launched.
        final String URL = "https://play.google.com/store/apps/details?id=" + packageName;
        try {
            Intent goToMarket = null;
            // getLaunchIntentForPackage returns null when the store app is not installed; the next
            // call then throws NullPointerException, which the catch below turns into the browser
            // fallback.
            goToMarket = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            goToMarket.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            // The market URI uses context.getPackageName(), not the packageName parameter.
            goToMarket.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(goToMarket);
        } catch (Exception e) {
            // If no app handles the https URL, startActivity throws ActivityNotFoundException. It
            // is printed and the click otherwise has no effect.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL));
                context.startActivity(intent);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

}
