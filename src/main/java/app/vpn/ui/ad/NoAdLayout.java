/*
 * Inflates the dialog_no_native_ad layout as this frame's children, then stores its ok and cancel
 * views on the dialog and routes both buttons' clicks to it. It runs before the subclass
 * constructor body, so the buttons are ready as soon as construction ends.
 */
package app.vpn.ui.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvira.skappmaster.fastvpn.R;

/**
 * Base view of the no-native-ad dialog.
 */
public abstract class NoAdLayout extends FrameLayout {

    public Context context;

    public NoAdLayout(Context context) {
        super(context, null);
        getClass().getSimpleName();
        this.context = context;
        // The cast makes NoAdDialogView the only subclass that can be built; any other would throw
        // ClassCastException here.
        NoAdDialogView dialogView = (NoAdDialogView) this;
        LayoutInflater.from(dialogView.context).inflate(R.layout.dialog_no_native_ad, dialogView, true);
        dialogView.cancelButton = (TextView) dialogView.findViewById(R.id.ad_cancel);
        dialogView.okButton = (TextView) dialogView.findViewById(R.id.ad_ok);
        View[] views = new View[]{dialogView.okButton, dialogView.cancelButton};
        // If either id is missing from the layout, its entry is null and setOnClickListener throws
        // NullPointerException.
        for (View view : views) {
            view.setOnClickListener(dialogView);
        }
    }
}
