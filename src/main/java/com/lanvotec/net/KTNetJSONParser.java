/*
 * Offers one shared, stateless parser through getInstance; parse gives a JSONObject for an object
 * body and null for anything else, such as HTML or a JSON array.
 */
package com.lanvotec.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a response body as a JSON object.
 */
public class KTNetJSONParser {

    private static final KTNetJSONParser sInstance = new KTNetJSONParser();

    public static KTNetJSONParser getInstance() {
        return sInstance;
    }

    /**
     * @return the body as a JSONObject, or null when it is no JSON object.
     */
    public Object parse(KTNetResponse response) {
        try {
            return new JSONObject(response.body);
        } catch (JSONException e) {
            return null;
        }
    }
}
