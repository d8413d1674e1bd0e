// Stand-in for the LeanCloud SDK's PaasClient: answers "users" with authData by finding or creating that user in the store.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class PaasClient {

    private static final PaasClient storage = new PaasClient();

    public static PaasClient storageInstance() {
        return storage;
    }

    // Answers the user's stored fields as JSON; the given authData is merged into the user's.
    public void postObject(String relativePath, String object, boolean sync, boolean isEventually,
                           GenericObjectCallback callback, String objectId, String internalId) {
        JSONObject authData = JSON.parseObject(object).getJSONObject("authData");
        if (!"users".equals(relativePath) || authData == null) {
            callback.onFailure(new AVException(AVException.OTHER_CAUSE, "Only users with authData are served."), object);
            return;
        }
        AVUser user = new AVUser();
        JSONObject rows = AVOSCloud.rows("_User");
        for (String id : rows.keySet()) {
            if (sameAccount(rows.getJSONObject(id).getJSONObject("authData"), authData)) {
                user.fill(rows.getJSONObject(id));
                break;
            }
        }
        JSONObject merged = new JSONObject();
        if (user.get("authData") instanceof JSONObject) {
            merged.putAll((JSONObject) user.get("authData"));
        }
        merged.putAll(authData);
        user.put("authData", merged);
        user.save();
        callback.onSuccess(JSON.toJSONString(user.row()), null);
    }

    // True when both name the same uid on one platform.
    private static boolean sameAccount(JSONObject stored, JSONObject given) {
        if (stored == null) {
            return false;
        }
        for (String platform : given.keySet()) {
            JSONObject account = stored.getJSONObject(platform);
            Object uid = given.getJSONObject(platform).get("uid");
            if (account != null && uid != null && uid.equals(account.get("uid"))) {
                return true;
            }
        }
        return false;
    }
}
