/*
 * Holds thread counts and their maxima for the SDK and for the app, and writes them to a
 * JSONObject under snake_case keys.
 */
package app.stats;

import org.json.JSONObject;

public class ThreadStats {
    public int sdkThreadNum;
    public int sdkMaxThreadNum;

    public int appThreadNum;
    public int appMaxThreadNum;

    public ThreadStats(int sdkThreadNum, int sdkMaxThreadNum, int appThreadNum, int appMaxThreadNum) {
        this.sdkThreadNum = sdkThreadNum;
        this.sdkMaxThreadNum = sdkMaxThreadNum;
        this.appThreadNum = appThreadNum;
        this.appMaxThreadNum = appMaxThreadNum;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // An exception from put is printed and the object is returned with whatever keys were
        // already added.
        try {
            object.put("sdk_thread_num",sdkThreadNum);
            object.put("sdk_max_thread_num",sdkMaxThreadNum);
            object.put("app_thread_num",appThreadNum);
            object.put("app_max_thread_num",appMaxThreadNum);
        }catch (Throwable tr) { tr.printStackTrace(); }
        return object;
    }
}
