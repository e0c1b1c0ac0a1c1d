/*
 * Plain holder for an app's package name, label and icon.
 */
package app.vpn.util.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app that uses the internet.
 */
public class AppInfo {
    public String packageName;
    public String appName;
    public Drawable icon;
}
