package app.ui.fragment;

import app.ui.adapter.FreeServerAdapter;
import app.ui.adapter.ServerListAdapter;

/**
 * @function: 免费模式服务器列表fragment
 */
public class FreeServerFragment extends ServerListFragment {
    /**
     * Supplies the adapter of the free server list.
     */
    @Override
    public ServerListAdapter createAdapter() {
        return new FreeServerAdapter(activity);
    }
}
