package app.base;

import java.util.ArrayList;
import java.util.List;

import app.vpn.util.model.AppInfo;

public class ItemRegistry {
    public static volatile ItemRegistry instance;
    public List<AppInfo> items = new ArrayList<>();
    public static Boolean enabled = true;
    public static boolean initialized = false;
    /** Set while a start-up is pending; the main screen made then skips its start-up checks. */
    public static boolean startupPending = false;
    /** True once the main screen is gone (destroyed), false while it is resumed. */
    public static boolean mainInBackground = false;


    /**
     * Locks only while no instance exists; the second check stops two racing first calls from each
     * creating a registry.
     */
    public static ItemRegistry getInstance() {
        if (instance == null) {
            synchronized(ItemRegistry.class) {
                if (instance == null) {
                    instance = new ItemRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Empties items and drops the singleton, so the next getInstance() builds a new registry; no
     * effect once already released.
     */
    public void release() {
        if (instance != null) {
            if (items != null) {
                items.clear();
            }
            enabled = null;
            instance = null;
        }
    }

}
