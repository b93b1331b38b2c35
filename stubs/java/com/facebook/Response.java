// Stand-in for the Facebook SDK's Response: the reply of one Request, either the returned
// JSON as a GraphObject or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final int responseCode;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(int responseCode, GraphObject graphObject, FacebookRequestError error) {
        this.responseCode = responseCode;
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + responseCode + ", graphObject: " + graphObject
                + ", error: " + error + "}";
    }
}
