package cz.velverio.tg.storage;

import cz.velverio.tg.Log;
import cz.velverio.tg.Utils;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * This class is the abstract base for record classes that can save themselves
 * as JSON strings.
 */
public abstract class JsonSerializable {
	/**
	 * Provide logger instance.
	 * 
	 * @return instance of logger
	 */
	protected abstract Log getLog();
	
	/**
	 * Serialize this object properly in the subclass.
	 * 
	 * @param json JSON object to store in
	 * @throws JSONException if tags cannot be set
	 */
	protected abstract void serialize(final JSONObject json) throws JSONException;

	/**
	 * Deserialize this object properly in the subclass.
	 * 
	 * @param json JSON object to fetch data from
	 * @throws JSONException if tags cannot be found or accessed
	 */
	protected abstract void deserialize(final JSONObject json) throws JSONException;
	
	/**
	 * Create JSON object representing this holder.
	 * 
	 * @return JSON object representing this holder;
	 * <code>null</code> if JSON object cannot be created
	 */
	public JSONObject toJson() {
		// A JSONException from serialize gives a null result instead of an exception.
		try {
			JSONObject jsonObject = new JSONObject();
			serialize(jsonObject);
			return jsonObject;
		} catch (JSONException e) {
			getLog().e("can't create JSON object", e);
			return null;
		}
	}

	/**
	 * Create byte serialization of this object.
	 * 
	 * @return byte array representing this object;
	 * <code>null</code> if JSON object cannot be created
	 */
	public byte[] toByteArray() {
		// A null return from here travels up to callers such as CollectionStorage, which use the
		// result without a null check.
		JSONObject json = toJson();
		if (json == null) {
			return null;
		}
				
		String jsonString = json.toString();
		if (jsonString == null) {
			getLog().e("Failed to serialize json to string");
			return null;
		}
		// The encoding used here must match byteArrayToString in initFromByteArray, or stored
		// records will not load.
		return Utils.stringToByteArray(jsonString);
	}
	
	/**
	 * Initialize instance object based on a byte array.
	 * 
	 * @param myself instance to deserialize to (direct instance of target
	 * subclass, will be casted and returned)
	 * @param log subclass's log object
	 * @param otherByteArray byte array
	 * @return myself if successful, <code>null</code> if deserialization
	 * failed
	 */
	protected static JsonSerializable initFromByteArray(final JsonSerializable myself, final Log log,
			final byte[] otherByteArray) {

		String str = Utils.byteArrayToString(otherByteArray);
		try {
			// The passed instance is filled in place and returned, which lets subclass
			// fromByteArray methods cast the result to their own type.
			myself.deserialize(new JSONObject(str));
			return myself;
		} catch (JSONException e) {
			log.e("Failed to deserialize json", e);
			return null;
		}
	}
}
