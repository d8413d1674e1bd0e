// Stand-in for the LeanCloud SDK's AVOSCloud: start-up calls, and the store (one JSON file per class) in the app's files dir.
package com.avos.avoscloud;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AVOSCloud {

    private static Context context;

    public static void useAVCloudUS() {
    }

    // A new store: the current user and installation are read from it again.
    public static void initialize(Context ctx, String appId, String appKey) {
        context = ctx;
        AVUser.currentUser = null;
        AVInstallation.current = null;
    }

    public static File getStorageType() {
        return dir();
    }

    static File dir() {
        File dir = new File(context.getFilesDir(), "avos");
        dir.mkdirs();
        return dir;
    }

    // The rows of a class by objectId, read afresh.
    static synchronized JSONObject rows(String className) {
        File file = new File(dir(), className + ".json");
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Adds the row, or merges it into the stored row with the same objectId.
    static synchronized void putRow(String className, JSONObject row) {
        JSONObject rows = rows(className);
        JSONObject stored = rows.getJSONObject(row.getString("objectId"));
        if (stored != null) {
            stored.putAll(row);
        } else {
            rows.put(row.getString("objectId"), row);
        }
        write(new File(dir(), className + ".json"), rows.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(File file, byte[] data) {
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
