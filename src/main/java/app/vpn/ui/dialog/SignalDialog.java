/*
 * Builds an AlertDialog around the custom dialog_signal layout and exposes its title, message
 * panel and three button slots as fields. Callers fill the title, message and buttons first, then
 * call create, which builds the Dialog and stores it in dialog. Button handlers read that field on
 * each click, so a click dismisses the dialog only after create has run and while the dialog is
 * showing; the caller's listener runs either way.
 */
package app.vpn.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvira.skappmaster.fastvpn.R;

import app.vpn.util.VpnUtils;

public class SignalDialog {
    /**
     * This is read only in create and only controls touches outside the dialog, so it must be
     * changed before create is called.
     */
    public boolean cancelable = true;
    public Context context;
    public AlertDialog.Builder builder;
    public View topPanel;
    public TextView titleView;
    public FrameLayout messagePanel;
    public TextView messageView;
    public View buttonPanel;
    public TextView button1;
    public TextView button2;
    public TextView button3;
    public Dialog dialog;

    public SignalDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // Inflated with a null root, so the layout's own root layout params are not applied; the
        // builder hosts the view instead.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_signal, null);
        builder.setView(contentView);
        topPanel = contentView.findViewById(R.id.top_panel);
        titleView = (TextView) contentView.findViewById(R.id.alertTitle);
        messagePanel = (FrameLayout) contentView.findViewById(R.id.msg_panel);
        messageView = (TextView) contentView.findViewById(R.id.message);
        buttonPanel = contentView.findViewById(R.id.btn_panel);
        button1 = (TextView) contentView.findViewById(R.id.btn_1);
        button2 = (TextView) contentView.findViewById(R.id.btn_2);
        button3 = (TextView) contentView.findViewById(R.id.btn_3);
    }

    public void setTitle(int titleRes) {
        VpnUtils.showView(titleView);
        titleView.setText(titleRes);
    }

    public void addButton(int button, int buttonText, boolean textAllCaps, View.OnClickListener listener) {
        TextView btnView;
        // BUTTON_POSITIVE maps to button1 and BUTTON_NEGATIVE to button2; any other value,
        // BUTTON_NEUTRAL included, maps to button3. Adding the same slot twice replaces its text
        // and listener.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            btnView = button1;
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
            btnView = button2;
        } else {
            btnView = button3;
        }
        // The button panel is revealed when the first button is added.
        if (buttonPanel.getVisibility() != View.VISIBLE) {
            buttonPanel.setVisibility(View.VISIBLE);
        }
        btnView.setVisibility(View.VISIBLE);
        btnView.setText(buttonText);
        btnView.setAllCaps(textAllCaps);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal comes before the listener runs, so a null listener leaves the button
                // just closing the dialog.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (listener != null)
                    listener.onClick(view);
            }
        });
    }

    public Dialog create() {
        dialog = builder.create();
        // The no-title feature is requested right after create and before the dialog is shown,
        // when the window can still accept it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    public void setMessage(int messageRes) {
        // The text is resolved through the dialog's context, so it follows that context's locale
        // and resources.
        String msg = context.getString(messageRes);
        VpnUtils.showView(messagePanel);
        messageView.setText(msg);
    }
}
