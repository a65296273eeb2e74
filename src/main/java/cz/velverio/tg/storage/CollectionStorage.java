package cz.velverio.tg.storage;

import cz.velverio.tg.Touchguard;
import cz.velverio.tg.Utils;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.bouncycastle.util.Arrays;

/**
 * Generic base functions that operate on generic JSON-serializable collections
 * of data.
 */
public abstract class CollectionStorage extends AbstractStorage {
	/**
	 * comparator
	 */
	private static final RecordIdComparator COMPARATOR = new RecordIdComparator();
	
	/**
	 * touchguard object
	 */
	private static Touchguard touchguard;

	/**
	 * Number of elements in the collection (null if not known at the moment)
	 */
	private Integer elementCount;

	/**
	 * Create a storable record for the data.
	 * 
	 * @param id ID to prefix the record with
	 * @param data data to save
	 * @return joint ID+data
	 */
	private byte[] createRecord(final int id, final byte[] data) {
		// Record layout: 4 bytes of record ID, then the data. For example, 10 bytes of data make a
		// 14-byte record.
		byte[] record = new byte[4 + data.length];
		byte[] idArray = Utils.intToByteArray(id);
		System.arraycopy(idArray, 0, record, 0, idArray.length);
		System.arraycopy(data, 0, record, 4, data.length);
		return record;
	}

	/**
	 * Unwrap a record as produced by {@link createRecord} and return the
	 * original data.
	 * 
	 * @param record
	 *            record in ID and data
	 * @return original record content
	 */
	private byte[] unwrapRecord(final byte[] record) {
		// Records shorter than the ID prefix decode to an empty payload instead of throwing.
		if (record.length < 4) {
			return new byte[0];
		}
		return Arrays.copyOfRange(record, 4, record.length);
	}

	/**
	 * Comparator that sorts records based on their record ID stored in their
	 * first 4 bytes (as long as they have at least 4 bytes, otherwise the
	 * shorter record is always ordered after a record with a record ID).
	 */
	private static class RecordIdComparator implements RecordComparator {
		public int compare(byte[] rec1, byte[] rec2) {
			// Records without a full 4-byte ID sort after all others, which keeps the enumeration
			// order total.
			if (rec1.length < 4 && rec2.length < 4) {
				return RecordComparator.EQUIVALENT;
			} else if (rec1.length < 4) {
				return RecordComparator.FOLLOWS;
			} else if (rec2.length < 4) {
				return RecordComparator.PRECEDES;
			}

			// This orders by the ID written into the record when it was added, which gives
			// insertion order.
			int a = Utils.byteArrayToPrimitiveInt(rec1);
			int b = Utils.byteArrayToPrimitiveInt(rec2);

			if (a < b) {
				return RecordComparator.PRECEDES;
			} else if (a > b) {
				return RecordComparator.FOLLOWS;
			} else {
				return RecordComparator.EQUIVALENT;
			}
		}
	}

	/**
	 * Rewrite the storage to store the given array of items.
	 * 
	 * @param items
	 *            array of objects
	 */
	protected synchronized void rewriteContent(final JsonSerializable[] items) {
		// Deleting and then re-adding resets the store, so getNextRecordID starts again from a
		// fresh store.
		deleteRecordStore();
		// The count is unknown until the loop finishes. If an add throws, it stays null and is
		// recounted later.
		elementCount = null;
		final JsonSerializable[] newContent = items;
		workWithRecordStore(new VoidAction() {
			public void performVoid(RecordStore recordStore)
					throws RecordStoreException {
				// Update record store
				for (int i = 0; i < newContent.length; i++) {
					JsonSerializable item = newContent[i];
					if (getLog().debugEnabled()) {
						getLog().d("save " + item);
					}

					// If serialization fails, data is null and createRecord throws on data.length.
					byte[] data = item.toByteArray();
					int recordId = recordStore.getNextRecordID();
					byte[] record = createRecord(recordId, data);
					recordStore.addRecord(record, 0, record.length);
				}
				elementCount = new Integer(newContent.length);
			}
		});
	}

	/**
	 * Get the array of elements, loaded from the record store.
	 * 
	 * @param limit
	 *            maximum number of elements to fetch
	 * @return array of objects; <code>null</code> if resynchronization began
	 *         in which case this method should be restarted once the
	 *         resynchronization is over
	 */
	protected Object[] getContent(final Integer limit) {
		return (Object[]) workWithRecordStore(new Action() {
			public Object perform(final RecordStore recordStore)
					throws RecordStoreException {
				// Load the data from RMS.
				int rsSize = recordStore.getNumRecords();
				int size = rsSize;
				// For example, 50 records with limit 10 give an array of 10.
				if (limit != null && size > limit.intValue()) {
					size = limit.intValue();
				}
				// Without a limit the array has exactly the number of records, so the loop fills
				// every slot.
				Object[] result = createArray(size);

				int i = 0;
				RecordEnumeration re = null;
				try {
					re = recordStore.enumerateRecords(null, COMPARATOR, false);
				} catch (ArrayIndexOutOfBoundsException e) {
					// Enumeration failed on a broken record store: delete it
					// and queue a reset
					recordStore.closeRecordStore();
					deleteRecordStore();
					// The record count taken before the delete is passed along, and touchguard
					// must already be set through setTouchguard. The null return tells callers to
					// retry after the reset.
					touchguard.queueReset(rsSize);
					return null;
				}
				try {
					while (re.hasNextElement()
							&& (limit == null || i < limit.intValue())) {
						result[i++] = deserializeElement(unwrapRecord(re
								.nextRecord()));
					}
				} finally {
					re.destroy();
				}
				return result;
			}
		});
	}

	/**
	 * Find the element count if not known, remember it and return it.
	 * 
	 * @return size of element collection in the storage
	 */
	protected synchronized int getElementCount() {
		if (elementCount == null) {
			elementCount = (Integer) workWithRecordStore(new Action() {
				public Object perform(final RecordStore recordStore)
						throws RecordStoreException {
					return new Integer(recordStore.getNumRecords());
				}
			});
		}
		// If the count query failed, elementCount stays null, and the store that cannot be opened
		// counts as empty.
		return elementCount == null ? 0 : elementCount.intValue();
	}

	/**
	 * Append given object to the record store.
	 * 
	 * @param item
	 *            object to add
	 */
	protected void addItem(final JsonSerializable item) {
		workWithRecordStore(new VoidAction() {
			public void performVoid(final RecordStore recordStore)
					throws RecordStoreException {
				// Update record store
				byte[] data = item.toByteArray();
				int recordId = recordStore.getNextRecordID();
				byte[] record = createRecord(recordId, data);
				try {
					recordStore.addRecord(record, 0, record.length);
				} catch (RecordStoreException e) {
					// After a failed add the true count is unknown, so it is cleared for
					// recounting.
					elementCount = null;
					throw e;
				}
				// A null count is left null so the next read queries the store instead of
				// guessing.
				if (elementCount != null) {
					elementCount = new Integer(elementCount
							.intValue() + 1);
				}
			}
		});
	}
	
	/**
	 * Delete an arbitrary number of elements from the beginning of the array.
	 * 
	 * @param count number of elements to delete (if <code>null</code>,
	 * delete all)
	 */
	protected void deleteFromStart(final Integer count) {
		workWithRecordStore(new VoidAction() {
			public void performVoid(final RecordStore recordStore)
					throws RecordStoreException {
				// Open record store for enumeration
				int i = 0;
				RecordEnumeration re = recordStore.enumerateRecords(null, COMPARATOR,
						false);
				try {
					while (re.hasNextElement()
							&& (count == null || (i < count.intValue()))) {
						// Records are enumerated in stored-ID order, so the oldest records are
						// deleted first.
						recordStore.deleteRecord(re.nextRecordId());
						i++;
					}
				} catch (RecordStoreException e) {
					// Some records may already be gone, so the cached count is no longer reliable.
					elementCount = null;
					throw e;
				} finally {
					re.destroy();
				}
				
				// Recalculate element count
				if (elementCount != null) {
					if (count == null) {
						elementCount = new Integer(0);
					} else {
						int newValue = elementCount.intValue() - count.intValue();
						// Asking to delete more than exist would make the count negative, so it is
						// clamped to zero.
						if (newValue < 0) {
							newValue = 0;
						}
						elementCount = new Integer(newValue);
					}
				}
			}
		});
	}
	
	protected synchronized void deleteRecordStore() {
		super.deleteRecordStore();
		// A known count becomes 0, while an unknown count stays null and is queried later.
		if (elementCount != null) {
			elementCount = new Integer(0);
		}
	}

	/**
	 * Create a new array of given size in the subclass.
	 * 
	 * @param size size of the array to create
	 * @return empty typed array of size <code>size</code>
	 */
	protected abstract Object[] createArray(final int size);
	
	/**
	 * Deserialize an element from given array.
	 * 
	 * @param array array to deserialize from
	 * @return typed deserialized object
	 */
	protected abstract Object deserializeElement(final byte[] array);
	
	//// Touchguard part ////
	
	/**
	 * Set touchguard instance to use for signalling record store corruption.
	 * 
	 * @param touchguard touchguard instance
	 */
	public static void setTouchguard(Touchguard touchguard) {
		// This must be called before any getContent that may hit a broken store, because
		// queueReset is called on this field.
		CollectionStorage.touchguard = touchguard;
	}
}
