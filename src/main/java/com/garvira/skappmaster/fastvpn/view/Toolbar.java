/*
 * A FrameLayout that inflates a fixed toolbar layout with a left icon, a title and a right icon.
 * It sets these up from optional XML attributes, and callers can change them later through the
 * setters. Each icon gets a click listener object constructed with this toolbar.
 * OnTabClickListener is only stored in tabClickListener here; this class never calls it itself.
 */
package com.garvira.skappmaster.fastvpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.garvira.skappmaster.fastvpn.R;

import app.ProgressStyleables;
import app.vpn.ui.ToolbarBackListener;
import app.vpn.ui.ToolbarTapListener;

public class Toolbar extends FrameLayout {

    public View rootView;
    public ImageView leftIconView;
    public ImageView rightIconView;
    public TextView titleView;

    public OnTabClickListener tabClickListener;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // can find them; those calls must come after this line.
        LayoutInflater.from(context).inflate(R.layout.view_signal_toolbar, this);

        rootView = findViewById(R.id.tb_root);
        leftIconView = (ImageView) findViewById(R.id.tb_left_icon);
        rightIconView = (ImageView) findViewById(R.id.tb_right_icon);
        titleView = (TextView) findViewById(R.id.tb_title);

        // Both listener objects receive the toolbar itself, through which they can reach its
        // public fields.
        leftIconView.setOnClickListener(new ToolbarBackListener(this));

        rightIconView.setOnClickListener(new ToolbarTapListener(this));

        if(attrs != null) {
            TypedArray style = context.obtainStyledAttributes(attrs, ProgressStyleables.Toolbar);
            // A result of 0 means no attribute was set, so the layout's own drawable stays.
            int iconLeft = style.getResourceId(R.styleable.SignalToolbar_tbIconLeft, 0);
            if(iconLeft != 0) {
                setIconLeft(iconLeft);
            }

            // getString returns null when the label is absent, and setText then shows no text.
            String title = style.getString(R.styleable.SignalToolbar_tbLabel);
            setTitle(title);

            // The icon defaults to false, so the right icon is GONE unless the layout asks for it.
            boolean showIconRight = style.getBoolean(R.styleable.SignalToolbar_tbShowIconRight, false);
            setIconRightVisibility(showIconRight);

            int iconRight = style.getResourceId(R.styleable.SignalToolbar_tbIconRight, 0);
            if(iconRight != 0) {
                setIconRight(iconRight);
            }

            // The background goes on the inflated inner root, not on this FrameLayout.
            int backgroundRes = style.getResourceId(R.styleable.SignalToolbar_tbSurface, 0);
            if (backgroundRes != 0) {
                rootView.setBackgroundResource(backgroundRes);
            }
            // The TypedArray is recycled only after every attribute above has been read.
            style.recycle();
        }
    }

    public void setIconLeft(@DrawableRes int res) {
        leftIconView.setImageResource(res);
    }

    public void setIconRight(@DrawableRes int res) {
        rightIconView.setImageResource(res);
    }

    public void setIconRightVisibility(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden right icon takes no space and the title can use
        // it.
        if(isVisible)
            rightIconView.setVisibility(View.VISIBLE);
        else
            rightIconView.setVisibility(View.GONE);
    }

    /**
     * This overload takes a string resource id; the one below takes literal text.
     */
    public void setTitle(@StringRes int res){
        titleView.setText(res);
    }

    public void setTitle(String res){
        titleView.setText(res);
    }

    /**
     * This only stores the listener; a second call replaces the first.
     */
    public void setOnTabClicklistener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * Told of taps on the left (back) and right (menu) icons; setOnTabClicklistener stores it.
     */
    public interface OnTabClickListener {
        void onBackClicked();

        void onMenuClicked();
    }
}
