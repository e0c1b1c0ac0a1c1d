package app.ui.adapter;

import android.content.Context;

/**
 * @function: 免费模式服务器列表适配器
 */
public class FreeServerAdapter extends ServerListAdapter {
    /**
     * Concrete adapter of the free server list.
     */
    public FreeServerAdapter(Context context) {
        super(context);
    }
}
