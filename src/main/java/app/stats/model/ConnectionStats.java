/*
 * Holds one connection statistics record, with success and failure counts and a date and status.
 * toString writes these under the keys named in the class comment and returns the JSON text, or an
 * empty string if building the object throws JSONException.
 */
package app.stats.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接统计信息
 *  {
 *      "conn_date": 日期
 *      "conn_succ_time": 连接成功次数
 *      "conn_fail_time": 连接失败次数
 *      "conn_status": 连接状态
 *  }
 */
public class ConnectionStats {
    /**
     * Both counts start at 0, and connDate and connStatus stay 0 until they are assigned.
     */
    public long connDate;
    public int connSuccTime = 0;
    public int connFailTime = 0;
    public int connStatus;

    @Override
    public String toString() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("conn_date", connDate);
            jsonObject.put("conn_succ_time", connSuccTime);
            jsonObject.put("conn_fail_time", connFailTime);
            jsonObject.put("conn_status", connStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return (jsonObject == null) ? "" : jsonObject.toString();
    }
}
