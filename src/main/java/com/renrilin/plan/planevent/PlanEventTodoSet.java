/*
 * Keeps a file-backed set of pending plan events. Each event is appended as a record after a
 * 256-byte header that stores the entry count. A B+ tree index file (data path plus "x") maps a
 * 20-byte key of event type, timestamp and uid to the record's file position. Removal marks the
 * record's state byte and drops its key, so the data file only grows until clear runs.
 * getNextEventTodo follows index key order, which groups events by type, then time, then uid.
 * While the reindex flag is set, the next add, read or remove first rebuilds the index by scanning
 * every record. Non-IO parse failures clear both files.
 */
package com.renrilin.plan.planevent;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.ISharedPlanEventAdapter;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;

public class PlanEventTodoSet extends DataFile implements IPlanEventTodoSet {
	private static final Logger log = LoggerFactory.getLogger(PlanEventTodoSet.class);

	private static final int HEADER_SIZE = 256;
	private static final String TODO_INDEX_EXT = "x";
	/**
	 * 4 + 8 + 8 = 20 bytes, laid out in the order the comparator reads them.
	 */
	private static final int TODO_SORT_KEY_LEN = Integer.BYTES + Long.BYTES + Long.BYTES;	// eventType followed by event timestamp followed by PlanEvent UidKey
	/**
	 * Reads reject a serialized event longer than 5,000,000 bytes. The rebuild scan checks only
	 * for a negative length.
	 */
	private static final int MAX_EVENT_LEN = 5 * 1000 * 1000;
	// Fixed portion of an EventRecord ByteBuffer:
	// 1 byte (recordState) + 4 bytes (eventType) + 8 bytes (eventTime) + 8 bytes (eventUid) + 4 bytes (variable proto portion length)
	// Used to read/write the fixed portion of the EventRecord.  Reduces ByteBuffers created and heap space used.
	private static final int FIXED_PORTION_SIZE = Integer.BYTES + Long.BYTES + Long.BYTES + Byte.BYTES + Integer.BYTES; // 1 byte for states

	private final ISharedPlanEventAdapter adapter;
	private final BplusTreeIndexFile todoIndex;
	/**
	 * Scratch buffer shared by getEventRecordAtPosition and buildIndexesIfNecessary, so both must
	 * run under the instance lock.
	 */
	private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
	private int numEntries;
	/**
	 * Set when the index is cleared or found missing. It stays true until a rebuild completes.
	 */
	private boolean reindex;

	public PlanEventTodoSet(String path, ISharedPlanEventAdapter adapter) {
		super(path, HEADER_SIZE);
		todoIndex = new BplusTreeIndexFile(path + TODO_INDEX_EXT, TODO_SORT_KEY_LEN, new EventTodoComparator());
		this.adapter = adapter;
	}

	@Override
	public final synchronized PlanEventTodoSet open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			super.open();
			openTodoIndex();
		}

		return this;
	}

	private final void openTodoIndex() throws IOException {
		try {
			todoIndex.open();
		} catch (Exception e) {
			log.warn("Exception while opening ETS.Key index! Clearing indexes...{}, {}", this, e);
			clearIndexes();
		}

		// An index with keys over an empty data file is discarded. Data with an empty index only
		// marks the index for rebuild on first use.
		if (length() <= HEADER_SIZE && todoIndex.firstKey() != null) {
			log.info("File is empty but the ETS.Key index has a key! Clearing indexes...{}", this);
			clearIndexes();
		} else if (length() > HEADER_SIZE && todoIndex.firstKey() == null) {
			log.trace("File has length but no ETS.Key first key, re-build indexes! {}", this);
			reindex = true;
		}
	}

	@Override
	protected void init() throws IOException {
		super.init();
		loadStats();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		todoIndex.close();
	}

	@Override
	public synchronized void clear() throws IOException {
		if (isOpen()) {
			super.clear();
			clearIndexes();
		} else {
			log.debug("FileTodoSet is closed when clearing so delete the files. {}", this);
			delete();
			todoIndex.delete();
		}
	}

	@VisibleForTesting
	synchronized void clearIndexes() throws IOException {
		reindex = true;
		todoIndex.clear();
	}

	@Override
	public synchronized boolean delete() {
		boolean dataDeleted = super.delete();
		boolean indexDeleted = todoIndex.delete();

		return dataDeleted && indexDeleted;
	}

	@Override
	public final synchronized void addPlanEvent(IPlanEvent event) throws IOException {
		buildIndexesIfNecessary();

		EventRecord record = new EventRecord(event);
		ByteArray key = record.getIndexKey();
		// An event with the same type, timestamp and uid as a stored one is skipped, so re-adding
		// never appends a second record.
		if (todoIndex.containsKey(key)) {
			log.warn("EventTodoSet event key already exists!  Skipping add for event={}", event);
			return;
		}

		ByteBuffer buf = fillWriteBuffer(record);

		buf.flip();

		// New records always go at the end of the data, and the index stores that offset.
		long position = getDataSize();
		super.write(buf, position);
		todoIndex.set(key, position);
		adjustStats(1);
	}

	@Override
	public final synchronized IPlanEvent getNextEventTodo(IPlanEvent previous) throws IOException {
		buildIndexesIfNecessary();

		// Keys that point at removed records are deleted as they are found, and the walk continues
		// until it reaches a live record or the index ends.
		while (true) {
			ByteArray key;
			if (previous != null) {
				ByteArray prevKey = getIndexKey(previous);
				key = todoIndex.nextKey(prevKey);
			} else {
				key = todoIndex.firstKey();
			}
			if (key == null) {
				return null;
			}

			long position = todoIndex.getPosition(key);
			if (position < 0) {
				return null;
			}

			EventRecord record = getEventRecordAtPosition(position);
			if (record != null) {
				return record.getEvent();
			} else {
				todoIndex.removeKey(key);
			}
		}
	}

	@Override
	public final synchronized boolean removeEventTodo(IPlanEvent event) throws IOException {
		EventRecord record = new EventRecord(event);
		ByteArray key = record.getIndexKey();

		return removeEventTodo(key);
	}

	@Override
	public final synchronized boolean removeEventTodo(EventIndex eventIndex) throws IOException {
		ByteArray key = getIndexKey(eventIndex.getEventType().ordinal(), eventIndex.getEventTS().getTime(), eventIndex.getEventUid()
				.asPrimitive());

		return removeEventTodo(key);
	}

	private final synchronized boolean removeEventTodo(ByteArray key) throws IOException {
		buildIndexesIfNecessary();

		long position = todoIndex.getPosition(key);
		if (position < 0) {
			return false;
		}

		// Overwrites only the state byte at the record's start. The record's bytes stay in the
		// file and are skipped by reads and rebuilds.
		super.write(position, RecordState.REMOVED);
		adjustStats(-1);

		todoIndex.removeKey(key);

		// If the the number of entries is 0, we need to figure out
		// if there are really any events at all. It's possible that todo index
		// got messed up and the total state numbers don't line up
		// If there are really no events, clear the files so we don't
		// have to keep checking
		if (numEntries <= 0) {
			// For example, if the header count reached 0 but the index still held a stale live
			// key, the search returns that event and no clear happens.
			IPlanEvent next = getNextEventTodo(null);
			if (next == null) {
				clear();
			}
		}

		return true;
	}

	@Override
	public int getNumEntries() {
		return numEntries;
	}

	private final void setStats(int numEntries) throws IOException {
		this.numEntries = numEntries;
		saveHeader();
	}

	private final void adjustStats(int numAdj) throws IOException {
		numEntries += numAdj;
		saveHeader();
	}

	private final void loadStats() throws IOException {
		super.readHeader();
		// Reads the first header int, matching what fillHeader writes.
		numEntries = headerBuffer.getInt();
	}

	@Override
	protected synchronized void fillHeader() {
		headerBuffer.putInt(numEntries);
	}

	/**
	 * The field order must match what getEventRecordAtPosition and buildIndexesIfNecessary read
	 * back. For a 100-byte proto the buffer is 25 + 100 = 125 bytes.
	 */
	private ByteBuffer fillWriteBuffer(EventRecord record) {
		IPlanEvent event = record.getEvent();
		// Serialize PlanEvent protobuf
		PlanEventStructure.PlanEvent proto = adapter.toProtoStruct(event);
		byte[] protoBytes = proto.toByteArray();

		// ByteBuffer should be: Fixed portion + length of the serialized protobuf
		ByteBuffer buf = ByteBuffer.allocate(FIXED_PORTION_SIZE + protoBytes.length);

		buf.put(record.getRecordState());
		buf.putInt(record.getEventType());
		buf.putLong(record.getEventTime());
		buf.putLong(record.getUid());
		// Write protobuf length to help reading
		buf.putInt(protoBytes.length);
		buf.put(protoBytes);
		return buf;
	}

	private final EventRecord getEventRecordAtPosition(long position) throws IOException {
		try {
			fixedBuf.clear();
			super.get(fixedBuf, position);
			fixedBuf.flip();

			byte recordState = fixedBuf.get();
			if (recordState == RecordState.REMOVED) {
				return null;
			}

			int eventType = fixedBuf.getInt();
			long eventTime = fixedBuf.getLong();
			long eventUid = fixedBuf.getLong();

			// Get length of protobuf and check if valid
			int variableEventLength = fixedBuf.getInt();
			// The DebugException is caught below as a non-IO failure, so a corrupt length clears
			// the whole set.
			if (variableEventLength < 0 || variableEventLength > MAX_EVENT_LEN) {
				throw new DebugException("getEventRecordAtPosition(): variableEventLength is INVALID variableEventLength={}, position={}",
						variableEventLength, position);
			}

			// Get and deserialize protobuf, convert to IPlanEvent object
			byte[] protoBytes = new byte[variableEventLength];
			super.get(protoBytes, position + FIXED_PORTION_SIZE);
			PlanEventStructure.PlanEvent proto = PlanEventStructure.PlanEvent.parseFrom(protoBytes);
			IPlanEvent event = adapter.fromProtoStruct(proto, null);
			return new EventRecord(recordState, event);

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			clear();
			throw new DebugRuntimeException("Unexpected Exception getting file todo index at position={}. ETS CLEARED! {}, {}", position, this, e, e);
		}
	}

	private final synchronized void buildIndexesIfNecessary() throws IOException {
		if (!reindex) {
			return;
		}

		super.checkOpen();
		Stopwatch st = new Stopwatch();

		clearIndexes();
		long dataSize = getDataSize();
		log.debug("Start building ETS Index...dataSize={}", dataSize);

		try {
			// Records are scanned back to back from the end of the header. Each one spans 25 bytes
			// plus its proto length, so a record at offset 256 with a 100-byte proto is followed
			// by one at 381.
			long entryPos = getHeaderSize();
			int numEntries = 0;
			long position;
			ByteBuffer fb = fixedBuf;
			while (entryPos < getDataSize()) {
				fb.clear();
				get(fb, entryPos);
				fb.flip();

				byte recordState = fixedBuf.get();
				int eventType = fixedBuf.getInt();
				long eventTime = fixedBuf.getLong();
				long eventUid = fixedBuf.getLong();
				int variableEventLength = fixedBuf.getInt();
				if (variableEventLength < 0) {
					throw new DebugException("buildIndex(): variableEventLength is NEGATIVE variableEventLength={}, entryPos={}",
							variableEventLength, entryPos);
				}

				position = entryPos;

				// Removed records are left out of the index and the count, but their length still
				// advances the scan.
				if (recordState != RecordState.REMOVED) {
					ByteArray key = getIndexKey(eventType, eventTime, eventUid);

					todoIndex.set(key, position);
					numEntries++;
				}

				entryPos += FIXED_PORTION_SIZE + variableEventLength;
			}

			// The live-record count from the scan replaces whatever count the header held.
			setStats(numEntries);

			reindex = false;
			log.debug("Done building ETS Index! time(ms)={}, {}", st.stop(), this);

		} catch (IOException e) {
			// clearIndexes leaves reindex true, so the next call retries the rebuild.
			clearIndexes();
			throw e;
		} catch (Exception e) {
			clear();
			throw new DebugRuntimeException("Unexpected Exception building ETS Index!  ETS CLEARED! {}, {}", this, e, e);
		}
	}

	@Override
	public String toString() {
		return "EventTodoSet ["
				+ super.toString()
				+ ", todoIndex=" + todoIndex
				+ ", numEntries=" + numEntries
				+ ", reindex=" + reindex
				+ "]";
	}

	/**
	 * Pairs an event with its state byte. Records built from an event alone are VALID.
	 */
	private class EventRecord {
		private final byte recordState;
		private final IPlanEvent event;

		private EventRecord(IPlanEvent event) {
			this(RecordState.VALID, event);
		}

		private EventRecord(byte recordState, IPlanEvent event) {
			super();
			this.recordState = recordState;
			this.event = event;
		}

		private byte getRecordState() {
			return recordState;
		}

		private int getEventType() {
			return event.getEventType().ordinal();
		}

		private long getEventTime() {
			return event.getTimestamp().getTime();
		}

		private long getUid() {
			return event.getUid();
		}

		private IPlanEvent getEvent() {
			return event;
		}

		private ByteArray getIndexKey() {
			return PlanEventTodoSet.getIndexKey(event);
		}

	}

	@VisibleForTesting
	static ByteArray getIndexKey(IPlanEvent event) {
		return getIndexKey(event.getEventType().ordinal(), event.getEventTS().getTime(), event.getUid());
	}

	/**
	 * ByteBuffer's default big-endian order puts the type first, then the timestamp, then the uid.
	 */
	static ByteArray getIndexKey(int eventType, long eventTimestamp, long eventUid) {
		ByteBuffer buf = ByteBuffer.allocate(TODO_SORT_KEY_LEN);
		buf.putInt(eventType);	// event type
		buf.putLong(eventTimestamp); // event timestamp
		buf.putLong(eventUid);	// event uid
		return new ByteArray(buf.array());
	}

	@VisibleForTesting
	static class EventTodoComparator implements Comparator<ByteArray> {
		@Override
		public int compare(ByteArray o1, ByteArray o2) {
			if (o1.length() != TODO_SORT_KEY_LEN || o2.length() != TODO_SORT_KEY_LEN) {
				return o1.compareTo(o2);
			}

			ByteBuffer buf1 = ByteBuffer.wrap(o1.array());
			ByteBuffer buf2 = ByteBuffer.wrap(o2.array());

			int compare = 0;

			int eventType1 = buf1.getInt();
			int eventType2 = buf2.getInt();
			compare = Integer.compare(eventType1, eventType2);

			if (compare == 0) {
				long eventTz1 = buf1.getLong();
				long eventTz2 = buf2.getLong();
				compare = Long.compare(eventTz1, eventTz2);
			}

			if (compare == 0) {
				long eventUid1 = buf1.getLong();
				long eventUid2 = buf2.getLong();
				compare = Long.compare(eventUid1, eventUid2);
			}

			return compare;
		}
	}

	/**
	 * Values of the one-byte state field at the start of each record.
	 */
	private interface RecordState {
		byte VALID = (byte) 1;
		byte REMOVED = (byte) -1;
	}

}
