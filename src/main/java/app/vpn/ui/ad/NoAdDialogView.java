/*
 * Sends clicks on the no-ad dialog's ok and cancel buttons to the registered ButtonListener as
 * onOk or onCancel; with no listener set, clicks do nothing. NoAdLayout's constructor finds both
 * buttons and makes this object their click listener.
 */
package app.vpn.ui.ad;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NoAdDialogView extends NoAdLayout implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        if (view == okButton) {
            if (listener != null) {
                listener.onOk();
            }
        } else if (view == cancelButton) {
            if (listener != null) {
                listener.onCancel();
            }
        }

    }

    public void setCancelText(int id) {
        if (cancelButton != null) {
            cancelButton.setText(id);
        }
    }

    public void setOkText(int id) {
        if (okButton != null) {
            okButton.setText(id);
        }
    }

    public void setOnBtnClickListener(ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * These fields have no initializers, so the button references stored during NoAdLayout's
     * constructor survive this class's own field initialization; an explicit = null here would
     * wipe them.
     */
    public TextView cancelButton;
    public TextView okButton;
    public ButtonListener listener;

    public NoAdDialogView(Context context) {
        super(context);
    }

    public interface ButtonListener {
        void onCancel();

        void onOk();
    }
}
