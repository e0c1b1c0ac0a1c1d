/*
 * Serialises an app's version code and install time into a JSON object under the keys versionCode
 * and installTime. toString returns an empty string if building that object throws JSONException.
 */
package app.stats.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用的安装信息
 */
public class InstallInfo {
    public int versionCode = 0;
    public long installTime = 0;

    @Override
    public String toString() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("installTime", installTime);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return (jsonObject == null) ? "" : jsonObject.toString();
    }
}
