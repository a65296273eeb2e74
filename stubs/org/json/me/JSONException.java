/*
 * Stand-in for Java ME's org.json.me, which no registry serves: the work is handed on to
 * org.json:json. This exception is checked, as the MIDlet's callers declare and catch it.
 */
package org.json.me;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
