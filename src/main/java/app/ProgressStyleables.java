/*
 * Re-exports the generated styleable index arrays so the custom views can pass them to
 * obtainStyledAttributes and read each attribute at a fixed position. The class only holds
 * constants and cannot be instantiated.
 */
package app;

import com.garvira.skappmaster.fastvpn.R;

/**
 * Attribute arrays the custom views read by index (res/values/attrs.xml declares them in that
 * index order, which is also ascending attr id order, as obtainStyledAttributes needs).
 */
public final class ProgressStyleables {

    /** 0 base colour, 1 duration, 2 faded colour, 3 max, 4 min, 5 progress colour. */
    public static final int[] DashedCircularProgress = R.styleable.DashedCircularProgress;

    /** 0 left icon, 1 right icon, 2 title, 3 show right icon, 4 background of tb_root. */
    public static final int[] Toolbar = R.styleable.SignalToolbar;

    /** 0 id of the scrollable child. */
    public static final int[] SignalSwipeLayoutAttrs = R.styleable.SignalSwipeRefreshLayout;

    /**
     * The private constructor keeps the holder from ever being created.
     */
    private ProgressStyleables() {
    }
}
