// Stand-in for the LeanCloud SDK's AVInstallation: this device's one row in the store's _Installation class, with its installation id.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public class AVInstallation extends AVObject {

    static AVInstallation current;

    AVInstallation() {
        super("_Installation");
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
            JSONObject rows = AVOSCloud.rows("_Installation");
            if (rows.isEmpty()) {
                current.put("installationId", UUID.randomUUID().toString());
                current.save();
            } else {
                current.fill(rows.getJSONObject(rows.keySet().iterator().next()));
            }
        }
        return current;
    }

    public String getInstallationId() {
        return (String) get("installationId");
    }
}
