/*
 * Stand-in for Java ME's org.json.me, which no registry serves: the work is handed on to
 * org.json:json, with only the members the MIDlet calls.
 */
package org.json.me;

public class JSONArray {
    private final org.json.JSONArray array;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(String source) throws JSONException {
        try {
            array = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public JSONArray put(Object value) {
        array.put(value instanceof JSONObject ? ((JSONObject) value).unwrap() : value);
        return this;
    }

    public int length() {
        return array.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String toString() {
        return array.toString();
    }
}
