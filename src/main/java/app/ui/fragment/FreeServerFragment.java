package app.ui.fragment;

import app.ui.adapter.FreeServerAdapter;
import app.ui.adapter.ServerListAdapter;

/**
 * @function: 免费模式服务器列表fragment
 */
public class FreeServerFragment extends ServerListFragment {
    /**
     * Supplies the FreeServerAdapter that ServerListFragment casts to.
     */
    @Override
    public ServerListAdapter createAdapter() {
        return new FreeServerAdapter(activity);
    }
}
