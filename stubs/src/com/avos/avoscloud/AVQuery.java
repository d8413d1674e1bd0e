// Stand-in for the LeanCloud SDK's AVQuery: finds the stored rows of a class whose fields equal the given values.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AVQuery<T extends AVObject> {

    private final String className;
    private final Map<String, Object> conditions = new HashMap<>();

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.put(key, AVObject.encode(value));
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> callback) {
        // Reads the local JSON store and calls back before returning, unlike the LeanCloud SDK,
        // which queries its server in the background.
        List<T> found = new ArrayList<>();
        JSONObject rows = AVOSCloud.rows(className);
        for (String id : rows.keySet()) {
            JSONObject row = rows.getJSONObject(id);
            if (matches(row)) {
                AVObject object = AVObject.create(className);
                object.fill(row);
                found.add((T) object);
            }
        }
        callback.done(found, null);
    }

    private boolean matches(JSONObject row) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            if (!Objects.equals(condition.getValue(), row.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
