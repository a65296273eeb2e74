package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Patrol point - checkpoint on a patrol route.
 */
public class Checkpoint extends JsonSerializable {
	private static final Log log = new Log("Checkpoint");

	/**
	 * NFC tag ID
	 */
	public String nfcTagId;
	
	/**
	 * Human-readable name
	 */
	public String name;
	
	/**
	 * This appears in save debug logging, so it should stay short and show both fields.
	 */
	public String toString() {
		return "Checkpoint [nfcTagId = " + nfcTagId + ", name = " + name + "]";
	}

	/**
	 * Decode a byte array into a Checkpoint instance.
	 * 
	 * @param otherByteArray
	 *            byte array to decode
	 * @return instance corresponding with the byte array
	 */
	public static Checkpoint fromByteArray(final byte[] otherByteArray) {
		// The result is null when the bytes are not valid JSON or a field is missing, so
		// collections built from it can contain null entries.
		return (Checkpoint) initFromByteArray(new Checkpoint(), log,
				otherByteArray);
	}

	//// JsonSerializable virtual methods ////

	protected Log getLog() {
		return log;
	}

	/**
	 * Key names must match deserialize, or stored records will fail to load.
	 */
	protected void serialize(JSONObject json) throws JSONException {
		json.put("nfcTagId", nfcTagId);
		json.put("name", name);
	}

	protected void deserialize(JSONObject json) throws JSONException {
		// getString throws when a key is absent, so a record written without either key will not
		// load.
		nfcTagId = json.getString("nfcTagId");
		name = json.getString("name");
	}
}
