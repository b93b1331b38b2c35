// Stand-in for the Facebook SDK's GraphUser: the profile JSON that GET /me answers.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return string("id");
    }

    public String getFirstName() {
        return string("first_name");
    }

    public String getLastName() {
        return string("last_name");
    }

    public String getBirthday() {
        return string("birthday");
    }

    // The "location" object (e.g. {"id":..,"name":..}), or null when the profile has none.
    public GraphObject getLocation() {
        JSONObject location = getInnerJSONObject().optJSONObject("location");
        return location == null ? null : new GraphObject(location);
    }

    private String string(String key) {
        Object value = getInnerJSONObject().opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
