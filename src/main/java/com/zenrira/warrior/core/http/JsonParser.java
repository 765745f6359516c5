/*
 * Turns the whole response JSON object into the caller's result type.
 */
package com.zenrira.warrior.core.http;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser<T> {

    T parse(JSONObject json)  throws JSONException;
}
