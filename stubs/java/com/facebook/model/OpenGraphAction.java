// Stand-in for the Facebook SDK's OpenGraphAction: properties of an action to post to the
// stand-in Facebook server's /actions.
package com.facebook.model;

import org.json.JSONObject;

public class OpenGraphAction extends GraphObject {

    private OpenGraphAction() {
        super(new JSONObject());
    }

    public static class Factory {

        public static OpenGraphAction createForPost(String type) {
            OpenGraphAction action = new OpenGraphAction();
            action.setProperty("type", type);
            return action;
        }
    }
}
