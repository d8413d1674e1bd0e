// Stand-in for the LeanCloud SDK's AVObject: a row of a class, saved to and fetched from the store in the app's files dir.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVObject {

    final String className;
    final Map<String, Object> data = new HashMap<>();
    String objectId;
    Date updatedAt;

    public AVObject(String className) {
        this.className = className;
    }

    static AVObject create(String className) {
        if ("_User".equals(className)) {
            return new AVUser();
        }
        if ("_Installation".equals(className)) {
            return new AVInstallation();
        }
        return new AVObject(className);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Saves and calls back before returning, with a null error each time; the SDK's call works in
     * the background.
     */
    public void saveInBackground(SaveCallback callback) {
        save();
        if (callback != null) {
            callback.done(null);
        }
    }

    /**
     * Reads the local row and calls back before returning, not in the background; an unsaved or
     * missing row gives OBJECT_NOT_FOUND.
     */
    public void fetchInBackground(GetCallback<AVObject> callback) {
        JSONObject row = objectId == null ? null : AVOSCloud.rows(className).getJSONObject(objectId);
        if (row == null) {
            callback.done(null, new AVException(AVException.OBJECT_NOT_FOUND, "Object not found."));
            return;
        }
        data.clear();
        fill(row);
        callback.done(this, null);
    }

    void save() {
        if (objectId == null) {
            objectId = newId();
        }
        updatedAt = new Date();
        AVOSCloud.putRow(className, row());
    }

    JSONObject row() {
        JSONObject row = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            row.put(entry.getKey(), encode(entry.getValue()));
        }
        row.put("objectId", objectId);
        row.put("updatedAt", updatedAt == null ? null : updatedAt.getTime());
        return row;
    }

    void fill(JSONObject row) {
        for (String key : row.keySet()) {
            data.put(key, decode(row.get(key)));
        }
        objectId = (String) data.remove("objectId");
        Object time = data.remove("updatedAt");
        updatedAt = time == null ? null : new Date(((Number) time).longValue());
    }

    // Objects and files are stored as references; an unsaved object is saved first.
    static Object encode(Object value) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            if (object.objectId == null) {
                object.save();
            }
            JSONObject pointer = new JSONObject();
            pointer.put("__type", "Pointer");
            pointer.put("className", object.className);
            pointer.put("objectId", object.objectId);
            return pointer;
        }
        if (value instanceof AVFile) {
            return ((AVFile) value).save();
        }
        return value;
    }

    static Object decode(Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        if ("Pointer".equals(json.getString("__type"))) {
            AVObject object = create(json.getString("className"));
            object.objectId = json.getString("objectId");
            return object;
        }
        if ("File".equals(json.getString("__type"))) {
            return AVFile.fromJson(json);
        }
        return value;
    }
}
