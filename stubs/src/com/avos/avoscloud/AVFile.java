// Stand-in for the LeanCloud SDK's AVFile: keeps the file's bytes in the store and hands them back; its url is that local copy.
package com.avos.avoscloud;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AVFile {

    private final String name;
    private byte[] data;
    private String objectId;
    private String url;

    private AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public static AVFile withAbsoluteLocalPath(String name, String path) throws FileNotFoundException {
        try {
            return new AVFile(name, Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads the local copy and calls back before returning, rather than downloading in the
     * background as the SDK does.
     */
    public void getDataInBackground(GetDataCallback callback) {
        if (data == null) {
            try {
                data = Files.readAllBytes(stored().toPath());
            } catch (IOException e) {
                callback.done(null, new AVException(AVException.OTHER_CAUSE, e.toString()));
                return;
            }
        }
        callback.done(data, null);
    }

    private File stored() {
        return new File(AVOSCloud.dir(), objectId + "_" + name);
    }

    // Writes the bytes to the store once; answers the reference kept in a row.
    JSONObject save() {
        if (objectId == null) {
            objectId = AVObject.newId();
            AVOSCloud.write(stored(), data);
            url = Uri.fromFile(stored()).toString();
        }
        JSONObject json = new JSONObject();
        json.put("__type", "File");
        json.put("name", name);
        json.put("objectId", objectId);
        json.put("url", url);
        return json;
    }

    static AVFile fromJson(JSONObject json) {
        AVFile file = new AVFile(json.getString("name"), null);
        file.objectId = json.getString("objectId");
        file.url = json.getString("url");
        return file;
    }
}
