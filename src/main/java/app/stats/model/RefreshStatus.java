/*
 * Records whether a statistics refresh succeeded and when. toString writes this as JSON, with the
 * flag under the key isSuccessed, which any reader must match exactly, and returns an empty string
 * on JSONException.
 */
package app.stats.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计接口更新信息
 */
public class RefreshStatus {
    public boolean success;
    public long refreshTime;

    @Override
    public String toString() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("isSuccessed", this.success);
            jsonObject.put("refreshTime", this.refreshTime);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return (null == jsonObject)? "" : jsonObject.toString();
    }
}
