// Stand-in for the Facebook SDK's OpenGraphObject: properties of an object to post to the
// stand-in Facebook server's /objects.
package com.facebook.model;

import org.json.JSONObject;

public class OpenGraphObject extends GraphObject {

    private OpenGraphObject() {
        super(new JSONObject());
    }

    public static class Factory {

        public static OpenGraphObject createForPost(String type) {
            OpenGraphObject object = new OpenGraphObject();
            object.setProperty("type", type);
            return object;
        }
    }
}
