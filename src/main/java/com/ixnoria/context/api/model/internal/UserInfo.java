/*
 * Holds the signed-in user as read from and written back to JSON. fromJson requires the id, the
 * uid and the token but accepts a missing device_id as 0, which ConnectionManager reads as a
 * device with no server id yet.
 */
package com.ixnoria.context.api.model.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: its ids, the token for "Authorization: TOKEN", and this device's id.
 */
public class UserInfo {
    private long id;
    private String ixnoriaUid;
    private String token;
    private long deviceId;

    public long getId() {
        return id;
    }

    public String getIxnoriaUid() {
        return ixnoriaUid;
    }

    public String getToken() {
        return token;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo user = new UserInfo();
        user.id = json.getLong("id");
        user.ixnoriaUid = json.getString("ixnoria_uid");
        user.token = json.getString("token");
        user.deviceId = json.optLong("device_id");
        return user;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("ixnoria_uid", ixnoriaUid).put("token", token)
                .put("device_id", deviceId);
    }

    @Override
    public String toString() {
        // Leaves the token out, so the string can be logged without showing the credential.
        return "UserInfo [id=" + id + ", ixnoriaUid=" + ixnoriaUid + ", deviceId=" + deviceId + "]";
    }
}
