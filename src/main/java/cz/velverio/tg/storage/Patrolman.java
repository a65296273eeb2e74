package cz.velverio.tg.storage;

import cz.velverio.tg.Log;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Patrolman info.
 */
public class Patrolman extends JsonSerializable {
	private static final Log log = new Log("Patrolman");
	
	/**
	 * ID on the server.
	 */
	public long serverId;
	
	/**
	 * Human-readable name.
	 */
	public String name;
	
	/**
	 * Patrolman's PIN. 
	 */
	public String pin;
	
	/**
	 * NFC tag ID of the patrolman's card.
	 */
	public String card;

	/**
	 * The masking keeps a null PIN visible as null, so a missing PIN can still be told apart from
	 * a set one.
	 */
	public String toString() {
		// the PIN is masked so that it does not end up in logs
		return "Patrolman [serverId = " + serverId + ", name = " + name
				+ ", pin = " + (pin == null ? null : "***") + ", card = " + card + "]";
	}
	
	/**
	 * Decode a byte array into a Patrolman instance.
	 * 
	 * @param otherByteArray
	 *            byte array to decode
	 * @return instance corresponding with the byte array
	 */
	public static Patrolman fromByteArray(final byte[] otherByteArray) {
		// The result is null when decoding fails.
		return (Patrolman) initFromByteArray(new Patrolman(), log, otherByteArray);
	}

	//// JsonSerializable virtual methods ////
	
	protected Log getLog() {
		return log;
	}

	protected void serialize(JSONObject json) throws JSONException {
		// The serverId is stored as a JSON number and read back with getLong, so it keeps its full
		// long range.
		json.put("serverId", serverId);
		json.put("name", name);
		json.put("pin", pin);
		json.put("card", card);
	}

	protected void deserialize(final JSONObject json) throws JSONException {
		serverId = json.getLong("serverId");
		name = json.getString("name");
		// serialize leaves out the key of a null pin or card, so an absent key reads back as null.
		pin = json.has("pin") ? json.getString("pin") : null;
		card = json.has("card") ? json.getString("card") : null;
	}

}
