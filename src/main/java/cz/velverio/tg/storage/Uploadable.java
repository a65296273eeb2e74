/*
 * Holds one message for the server, with a type from the TYPE_ constants and optional fields used
 * by some types. serialize writes the fields to JSON keys and renames several of them: timestamp
 * becomes time, patrolmanServerId becomes patrolmanId, and logLevel, logTag and logMessage become
 * level, tag and message. deserialize reads the same keys back. fromByteArray fills a fresh
 * instance through initFromByteArray.
 */
package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Object with method of serialization for communication with server.
 */
public class Uploadable extends JsonSerializable {
	
	private static final Log log = new Log("Uploadable");
	
	public static final String TYPE_UPDATE = "update-mobile-device";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_GPS = "gps";
    public static final String TYPE_CHECK = "check-tag";
    public static final String TYPE_ALARM = "alarm";
    public static final String TYPE_LOG = "log";
    public static final String TYPE_QUEUE_RESET = "queue-reset";

    /**
     * Boxed fields stay null when a type does not use them, while the primitive timestamp always
     * has a value.
     */
    public String type;
    public String requestId;
    public long timestamp;
    public String appVersion;
    public String imei;
    public Long patrolmanServerId;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
    public String tagId;
    public String logLevel;
    public String logTag;
    public String logMessage;
    public Long uploadableCount;

    /**
     * Records the creation time in milliseconds; deserialize replaces it only when the JSON has a
     * time key.
     */
    public Uploadable() {
        this.timestamp = System.currentTimeMillis();
    }

    @Override
	public String toString() {
		return "Uploadable [" +
        		"type = " + this.type +
        		", appVersion = " + this.appVersion +
        		", imei = " + this.imei +
        		", requestId = " + this.requestId +
        		", timestamp = " + this.timestamp +
        		", patrolmanServerId = " + this.patrolmanServerId +
        		", latitude = " + this.latitude +
        		", longitude = " + this.longitude +
        		", accuracy = " + this.accuracy +
        		", tagId = " + this.tagId +
        		", logLevel = " + this.logLevel +
        		", logTag = " + this.logTag +
        		", logMessage = " + this.logMessage +
        		", uploadableCount = " + this.uploadableCount +
        		"]";
	}
    
    public static Uploadable fromByteArray(byte[] array) {
    	// The result is cast because initFromByteArray does not return Uploadable as its declared
    	// type.
    	return (Uploadable) initFromByteArray(new Uploadable(), log, array);
    }

    @Override
    protected Log getLog() {
    	return log;
    }
    
    @Override
	protected void serialize(JSONObject json) throws JSONException {
        json.put("type", type);
        json.put("appVersion", appVersion);
        json.put("imei", imei);
        json.put("requestId", requestId);
        // Update messages carry no time key, so after a round trip they keep the time at which the
        // reading object was created.
        if (!TYPE_UPDATE.equals(type)) {
        	json.put("time", timestamp);
        }
        // In org.json, putting a null value removes the key, so unused boxed fields are left out
        // of the JSON.
        json.put("patrolmanId", patrolmanServerId);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("accuracy", accuracy);
        json.put("tagId", tagId);
        json.put("level", logLevel);
        json.put("tag", logTag);
        json.put("message", logMessage);
        json.put("uploadableCount", uploadableCount);
    }

    @Override
    protected void deserialize(JSONObject json) throws JSONException {
        // Each key is read only if present, so absent fields keep their defaults: null for boxed
        // fields and construction time for timestamp.
        if (json.has("type")) {
        	this.type = json.getString("type");
        }
        if (json.has("appVersion")) {
        	this.appVersion = json.getString("appVersion");
        }
        if (json.has("imei")) {
        	this.imei = json.getString("imei");
        }
        if (json.has("requestId")) {
        	this.requestId = json.getString("requestId");
        }
        if (json.has("time")) {
        	this.timestamp = json.getLong("time");
        }
        if (json.has("patrolmanId")) {
        	this.patrolmanServerId = new Long(json.getLong("patrolmanId"));
        }
        if (json.has("latitude")) {
        	this.latitude = new Double(json.getDouble("latitude"));
        }
        if (json.has("longitude")) {
        	this.longitude = new Double(json.getDouble("longitude"));
        }
        if (json.has("accuracy")) {
        	// JSON gives a double, which is narrowed to float here, so some precision of the sent
        	// value can be lost.
        	this.accuracy = new Float(json.getDouble("accuracy"));
        }
        if (json.has("tagId")) {
        	this.tagId = json.getString("tagId");
        }
        if (json.has("level")) {
        	this.logLevel = json.getString("level");
        }
        if (json.has("tag")) {
        	this.logTag = json.getString("tag");
        }
        if (json.has("message")) {
        	this.logMessage = json.getString("message");
        }
        if (json.has("uploadableCount")) {
        	this.uploadableCount = new Long(json.getLong("uploadableCount"));
        }
    }
}
