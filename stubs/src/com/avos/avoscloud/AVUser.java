// Stand-in for the LeanCloud SDK's AVUser: users in the store's _User class (password kept as a SHA-256 hash), and the current user kept in the files dir.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AVUser extends AVObject {

    public static class AVThirdPartyUserAuth {
    }

    static AVUser currentUser;

    private String password;

    public AVUser() {
        super("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getEmail() {
        return (String) get("email");
    }

    /**
     * Saves to the local store and calls back before returning, not in the background; nothing
     * goes to a server.
     */
    public void signUpInBackground(SignUpCallback callback) {
        AVException e = null;
        if (findUser("email", getEmail()) != null) {
            e = new AVException(AVException.EMAIL_TAKEN, "Email has already been taken.");
        } else if (findUser("username", (String) get("username")) != null) {
            e = new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
        } else {
            save();
            changeCurrentUser(this, true);
        }
        callback.done(e);
    }

    /**
     * Matches the password's SHA-256 hash against the local _User row and calls back before
     * returning; no server is asked.
     */
    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        JSONObject row = findUser("username", username);
        if (row == null) {
            callback.internalDone(null, new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user."));
        } else if (!hash(password).equals(row.getString("password"))) {
            callback.internalDone(null, new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch."));
        } else {
            AVUser user = new AVUser();
            user.fill(row);
            changeCurrentUser(user, true);
            callback.internalDone(user, null);
        }
    }

    /**
     * Only checks that some stored user has this email and then reports success; unlike the SDK,
     * no reset mail is sent.
     */
    public static void requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
        if (findUser("email", email) == null) {
            callback.done(new AVException(AVException.EMAIL_NOT_FOUND, "Could not find user with email " + email + "."));
        } else {
            callback.done(null);
        }
    }

    public static synchronized AVUser getCurrentUser() {
        if (currentUser == null && currentUserFile().exists()) {
            try {
                String id = new String(Files.readAllBytes(currentUserFile().toPath()), StandardCharsets.UTF_8);
                JSONObject row = AVOSCloud.rows("_User").getJSONObject(id);
                if (row != null) {
                    currentUser = new AVUser();
                    currentUser.fill(row);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return currentUser;
    }

    public static synchronized void changeCurrentUser(AVUser user, boolean save) {
        currentUser = user;
        if (save) {
            AVOSCloud.write(currentUserFile(), user.getObjectId().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static synchronized void logOut() {
        currentUser = null;
        currentUserFile().delete();
    }

    public static <T extends AVUser> T newAVUser(Class<T> c, LogInCallback<T> callback) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            if (callback != null) {
                callback.internalDone(null, new AVException(AVException.OTHER_CAUSE, e.toString()));
            }
            return null;
        }
    }

    // Called by reflection after a sign-in with authData; the answered authData is already in the fields.
    private void processAuthData(AVThirdPartyUserAuth auth) {
    }

    @Override
    JSONObject row() {
        JSONObject row = super.row();
        if (password != null) {
            row.put("password", hash(password));
        }
        return row;
    }

    @Override
    void fill(JSONObject row) {
        super.fill(row);
        data.remove("password");
    }

    static JSONObject findUser(String key, String value) {
        JSONObject rows = AVOSCloud.rows("_User");
        for (String id : rows.keySet()) {
            JSONObject row = rows.getJSONObject(id);
            if (value != null && value.equals(row.getString(key))) {
                return row;
            }
        }
        return null;
    }

    private static File currentUserFile() {
        return new File(AVOSCloud.dir(), "currentUser");
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
