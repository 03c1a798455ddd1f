/*
 * Turns a bean into bytes and back by walking its paired getters and setters through reflection,
 * in an order sorted by attribute name so that both sides agree. The output begins with a null
 * header holding a count byte and then one byte for each attribute position whose getter returned
 * null; the body that follows holds only the non-null values. Nested beans share their parent's
 * header and position counter, so positions run across the whole flattened object tree. Getter and
 * setter lists are built once per class and kept in a shared cache guarded by its own lock.
 * Reading fills an instance the caller supplies.
 */
package com.renrilin.io;

import com.renrilin.net.InvalidPortException;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reflection based serializer for objects exposing matching get/is and set methods. Null attributes are recorded in a
 * leading header of attribute positions.
 */
@Deprecated
public class TinySerializer {
	/**
	 * Initial capacity of the write buffers and the chunk size readBytes uses for large byte
	 * arrays; being public and mutable, a change affects every later call.
	 */
	public static int BUFFER_SIZE = 8192;

	private static String GET_PREFIX = "get";
	private static String IS_PREFIX = "is";
	private static String SET_PREFIX = "set";
	/**
	 * Keys are the class name plus the get or set prefix, so each class has two entries, which
	 * loadMethods fills together.
	 */
	private static Map<String, Method[]> METHOD_CACHE = new HashMap<String, Method[]>();

	public static byte[] toByteArray(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
		writeObject(o, bos);
		return bos.toByteArray();
	}

	/**
	 * Fills the given instance in place: the null header is read first, then each setter is called
	 * in cached order.
	 */
	public static void fromByteArray(Object o, byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		readObject(o, bis);
	}

	private static Object readObject(Object parent, InputStream is) throws IOException {
		NullByteHeader header = new NullByteHeader();
		header.read(is);
		return readObject(parent, is, header);
	}

	private static Object readObject(Object parent, InputStream is, NullByteHeader header) throws IOException {
		Method[] setMethods = findSetMethods(parent.getClass());
		if (setMethods.length > 0) {
			// Nested calls pass this same ObjectInputStream on, so its stream header is read once,
			// matching the single ObjectOutputStream the writer creates per top-level call.
			ObjectInputStream in = (is instanceof ObjectInputStream) ? (ObjectInputStream) is
					: new C42WhitelistObjectInputStream(is);
			for (int i = 0; i < setMethods.length; i++) {
				// Positions advance even for skipped nulls, as in writeObject; for an outer bean
				// whose first getter returns a two-attribute bean, the inner attributes take
				// positions 0 and 1, the nested bean itself 2, and the next outer attribute 3.
				if (!header.isNull(header.counter)) {
					try {
						readAttribute(parent, setMethods[i], in, header);
					} catch (InvalidPortException e) {
						// Rethrown with the class and the partly filled object so the failure
						// shows how far population got.
						throw new InvalidPortException("TinySerializer failed to populate message type {}. partialMsg={}",
								e, new Object[] { parent.getClass(), parent });
					} catch (Exception e) {

						IOException ioe = new IOException("Unable to read value for " + parent.getClass() + "."
								+ setMethods[i].getName() + ", setMethods=" + Arrays.toString(setMethods), e);
						throw ioe;
					}
				}
				header.counter++;
			}
		}
		return parent;
	}

	private static void readAttribute(Object parent, Method m, ObjectInputStream in, NullByteHeader header)
			throws Exception {
		Class<?>[] params = m.getParameterTypes();
		// The type comes from the setter's parameter while writing uses the getter's return type,
		// so both must name the same type for the bytes to line up.
		Class<?> type = params[0];
		Object value = null;
		if (type.isArray()) {
			value = readArray(type, in);
		} else if (type.isPrimitive()) {
			value = readPrimitive(type, in);
		} else if (type.equals(Date.class)) {
			Date date = new Date();
			date.setTime(in.readLong());
			value = date;
		} else if (type.equals(String.class)) {
			value = readString(in);
		} else if (findSetMethods(type).length == 0) {
			// A Serializable type without bean setters, such as a boxed number or an enum, is read whole.
			value = in.readObject();
		} else {
			// Needs a public no-argument constructor; the nested bean continues the same header
			// and counter.
			value = readObject(type.newInstance(), in, header);
		}
		// A null result, as from readArray on an array type it does not handle, leaves the setter
		// uncalled.
		if (value != null) {
			m.invoke(parent, value);
		}
	}

	private static String readString(ObjectInputStream in) throws Exception {
		// Two-byte signed length prefix as written by writeString, followed by that many bytes
		// decoded with Utf8.
		short length = in.readShort();
		byte[] buf = new byte[length];
		in.readFully(buf);
		return Utf8.newString(buf);
	}

	private static Object readArray(Class<?> type, ObjectInputStream in) throws Exception {
		if (type.equals(byte[].class)) {
			// Byte arrays alone carry a four-byte length; the other arrays here use a two-byte
			// one.
			int length = in.readInt();
			return readBytes(in, length);
		}
		if (type.equals(int[].class)) {
			short length = in.readShort();
			int[] buf = new int[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readInt();
			}
			return buf;
		}
		if (type.equals(short[].class)) {
			short length = in.readShort();
			short[] buf = new short[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readShort();
			}
			return buf;
		}
		if (type.equals(char[].class)) {
			short length = in.readShort();
			char[] buf = new char[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readChar();
			}
			return buf;
		}
		if (type.equals(float[].class)) {
			short length = in.readShort();
			float[] buf = new float[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readFloat();
			}
			return buf;
		}
		if (type.equals(double[].class)) {
			short length = in.readShort();
			double[] buf = new double[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readDouble();
			}
			return buf;
		}
		if (type.equals(long[].class)) {
			short length = in.readShort();
			long[] buf = new long[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readLong();
			}
			return buf;
		}
		if (type.equals(String[].class)) {
			short length = in.readShort();
			String[] buf = new String[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = readString(in);
			}
			return buf;
		}
		// Each element is read as its own bean preceded by its own null header, as writeArray lays
		// it out; the component type needs a public no-argument constructor.
		if (Object[].class.isAssignableFrom(type)) {
			short length = in.readShort();
			Object[] values = (Object[]) Array.newInstance(type.getComponentType(), length);
			for (int i = 0; i < length; i++) {
				values[i] = readObject(type.getComponentType().newInstance(), in);
			}
			return values;
		}
		return null;
	}

	private static byte[] readBytes(ObjectInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid byte array length " + length);
		}
		// Kept at least 1 because BUFFER_SIZE is public and could be set to zero or less. Past one
		// chunk, the array is built piece by piece, so memory grows with bytes actually read
		// rather than being allocated from the stated length; 20000 bytes with the default 8192
		// are read as 8192, 8192 and 3616.
		int chunkSize = Math.max(BUFFER_SIZE, 1);
		if (length <= chunkSize) {
			byte[] buf = new byte[length];
			in.readFully(buf);
			return buf;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	private static Object readPrimitive(Class<?> type, ObjectInputStream in) throws Exception {
		// Here type is a primitive class taken from the setter, so each branch boxes the value for
		// invoke.
		if (type.equals(int.class) || type.equals(Integer.class)) {
			return new Integer(in.readInt());
		}
		if (type.equals(long.class) || type.equals(Long.class)) {
			return new Long(in.readLong());
		}
		if (type.equals(short.class) || type.equals(Short.class)) {
			return new Short(in.readShort());
		}
		if (type.equals(float.class) || type.equals(Float.class)) {
			return new Float(in.readFloat());
		}
		if (type.equals(double.class) || type.equals(Double.class)) {
			return new Double(in.readDouble());
		}
		if (type.equals(byte.class) || type.equals(java.lang.Byte.class)) {
			return new java.lang.Byte(in.readByte());
		}
		if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			return new Boolean(in.readBoolean());
		}
		if (type.equals(char.class) || type.equals(Character.class)) {
			return new Character(in.readChar());
		}
		return null;
	}

	private static void writeObject(Object parent, OutputStream os) throws IOException {
		NullByteHeader header = new NullByteHeader();

		// The body is buffered because the header must come first yet is known only after every
		// getter has run.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
		writeObject(parent, parent.getClass(), bos, header);

		bos.flush();
		header.write(os);
		os.write(bos.toByteArray());
		os.flush();
	}

	private static void writeObject(Object parent, Class<?> type, OutputStream os, NullByteHeader header)
			throws IOException {
		Method[] getMethods = findGetMethods(type);
		if (getMethods.length > 0) {
			// Reusing an existing ObjectOutputStream keeps nested beans in one object stream with
			// one stream header.
			ObjectOutputStream out = (os instanceof ObjectOutputStream) ? (ObjectOutputStream) os
					: new ObjectOutputStream(os);
			for (int i = 0; i < getMethods.length; i++) {
				Method m = getMethods[i];
				// The type is reset to each getter's return type, which picks the encoding in
				// writeAttribute.
				type = m.getReturnType();
				try {
					Object value = m.invoke(parent);
					if (value != null) {
						writeAttribute(value, type, out, header);
					} else {
						// Only the position is recorded; a null adds nothing to the body.
						header.addNull(header.counter);
					}
					out.flush();
				} catch (Exception e) {
					IOException ioe = new IOException("Unable to write value for " + parent.getClass() + "."
							+ getMethods[i].getName());
					// The cause's stack trace is copied onto the new exception instead of being
					// chained as its cause.
					ioe.setStackTrace(e.getStackTrace());
					throw ioe;
				}
				header.counter++;
			}
		}
	}

	private static void writeAttribute(Object value, Class<?> type, ObjectOutputStream out, NullByteHeader header)
			throws Exception {
		if (type.isPrimitive()) {
			writePrimitive(value, out);
		} else if (type.isArray()) {
			writeArray(value, out);
		} else if (type.equals(Date.class)) {
			out.writeLong(((Date) value).getTime());
		} else if (type.equals(String.class)) {
			writeString(((String) value), out);
		} else if (findSetMethods(type).length == 0) {
			// Types with no bean setters, such as boxed numbers or enums, go through standard Java
			// serialization.
			out.writeObject(value);
		} else {
			writeObject(value, type, out, header);
		}
	}

	private static void writeString(String string, ObjectOutputStream out) throws Exception {
		byte[] bytes = Utf8.getBytes(string);
		// The length is narrowed to a two-byte signed value, which readString reads back with
		// readShort.
		short length = (short) bytes.length;
		out.writeShort(length);
		out.write(bytes);
	}

	private static void writePrimitive(Object value, ObjectOutputStream out) throws IOException {
		// Dispatch uses the runtime class of the boxed value that invoke returned, not the
		// declared primitive type.
		Class<?> type = value.getClass();
		if (type.equals(Integer.class)) {
			out.writeInt(((Integer) value));
		} else if (type.equals(Short.class)) {
			out.writeShort(((Short) value));
		} else if (type.equals(java.lang.Byte.class)) {
			out.writeByte(((java.lang.Byte) value));
		} else if (type.equals(Float.class)) {
			out.writeFloat(((Float) value));
		} else if (type.equals(Double.class)) {
			out.writeDouble(((Double) value));
		} else if (type.equals(Long.class)) {
			out.writeLong(((Long) value));
		} else if (type.equals(Boolean.class)) {
			out.writeBoolean(((Boolean) value));
		} else if (type.equals(Character.class)) {
			out.writeChar(((Character) value));
		}
	}

	private static void writeArray(Object value, ObjectOutputStream out) throws IOException {
		Class<?> type = value.getClass();
		if (type.equals(String[].class)) {
			String[] values = (String[]) value;
			// Strings are written inline in the same short-length-then-bytes form writeString
			// uses, so readString can decode each element.
			out.writeShort((short) values.length);
			for (String element : values) {
				// Element bytes are encoded with Utf8, matching readString.
				byte[] bytes = Utf8.getBytes(element);
				out.writeShort((short) bytes.length);
				out.write(bytes);
			}
		} else if (type.equals(byte[].class)) {
			byte[] bytes = (byte[]) value;
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (type.equals(int[].class)) {
			int[] values = (int[]) value;
			out.writeShort((short) values.length);
			for (int element : values) {
				out.writeInt(element);
			}
		} else if (type.equals(short[].class)) {
			short[] values = (short[]) value;
			out.writeShort((short) values.length);
			for (short element : values) {
				out.writeShort(element);
			}
		} else if (type.equals(char[].class)) {
			char[] values = (char[]) value;
			out.writeShort((short) values.length);
			for (char element : values) {
				out.writeChar(element);
			}
		} else if (type.equals(float[].class)) {
			float[] values = (float[]) value;
			out.writeShort((short) values.length);
			for (float element : values) {
				out.writeFloat(element);
			}
		} else if (type.equals(double[].class)) {
			double[] values = (double[]) value;
			out.writeShort((short) values.length);
			for (double element : values) {
				out.writeDouble(element);
			}
		} else if (type.equals(long[].class)) {
			long[] values = (long[]) value;
			out.writeShort((short) values.length);
			for (long element : values) {
				out.writeLong(element);
			}
		} else if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			out.writeShort((short) values.length);
			for (Object element : values) {
				// Each element gets its own header ahead of its body, as readArray expects. Nulls are
				// collected on a scratch pass so the body can then be written straight into out.
				NullByteHeader elementHeader = new NullByteHeader();
				writeObject(element, element.getClass(), new ObjectOutputStream(new ByteArrayOutputStream(BUFFER_SIZE)),
						elementHeader);
				// The element header goes out first, then the body; the second pass uses a fresh
				// header whose nulls are dropped, since the scratch pass already recorded them.
				elementHeader.write(out);
				writeObject(element, element.getClass(), out, new NullByteHeader());
			}
		}
	}

	private static Method[] findGetMethods(Class<?> type) {
		String cacheKey = type.getName() + GET_PREFIX;
		Method[] methods = null;

		synchronized (METHOD_CACHE) {
			if (!METHOD_CACHE.containsKey(cacheKey)) {
				// loadMethods fills both the get and the set entries, so a miss on either key
				// leads to one load for the class.
				loadMethods(type);
			}
			methods = METHOD_CACHE.get(cacheKey);
		}
		return methods;
	}

	private static Method[] findSetMethods(Class<?> type) {
		String cacheKey = type.getName() + SET_PREFIX;
		Method[] methods = null;

		synchronized (METHOD_CACHE) {
			if (!METHOD_CACHE.containsKey(cacheKey)) {
				loadMethods(type);
			}
			methods = METHOD_CACHE.get(cacheKey);
		}
		return methods;
	}

	private static void loadMethods(Class<?> type) {
		synchronized (METHOD_CACHE) {

			// Check again in case the methods were already loaded
			String cacheKey = type.getName() + SET_PREFIX;
			// Only the set key is checked because both keys are stored in the same locked step.
			if (METHOD_CACHE.containsKey(cacheKey)) {
				return;
			}
		}

		// Class.getMethods returns public methods only, inherited ones included.
		Method[] methods = type.getMethods();

		TreeSet<Method> getMethods = new TreeSet<Method>(new MethodComparator());
		TreeSet<Method> setMethods = new TreeSet<Method>(new MethodComparator());

		String getCacheKey = type.getName() + GET_PREFIX;
		String setCacheKey = type.getName() + SET_PREFIX;

		for (int i = 0; i < methods.length; i++) {
			Method setMethod = methods[i];
			String name = setMethod.getName();

			if (name.startsWith(SET_PREFIX)) {
				// Strips "set"; setName gives Name, which is looked up first as getName and then
				// as isName.
				String attribute = name.substring(3);
				try {
					Method getMethod = null;
					try {
						getMethod = type.getMethod(GET_PREFIX + attribute);
					} catch (NoSuchMethodException me) {
						getMethod = type.getMethod(IS_PREFIX + attribute);
					}
					Class<?> fieldType = getMethod.getReturnType();
					// A setter qualifies only when a no-argument getter exists and returns an
					// array, primitive or Serializable type; any lookup failure drops the pair
					// without notice.
					if (fieldType.isArray() || fieldType.isPrimitive() || Serializable.class.isAssignableFrom(fieldType)) {
						// Both sets use a comparator keyed on the attribute name, so index i in
						// the get list and the set list names the same attribute; if two setters
						// share an attribute name, only the first added is kept.
						getMethods.add(getMethod);
						setMethods.add(setMethod);
					}
				} catch (Exception e) {}
			}
		}
		synchronized (METHOD_CACHE) {

			// Methods must be SORTED so that they are always in the same order for deserialization
			methods = getMethods.toArray(new Method[getMethods.size()]);
			METHOD_CACHE.put(getCacheKey, methods);

			// Methods must be SORTED so that they are always in the same order for deserialization
			methods = setMethods.toArray(new Method[setMethods.size()]);
			METHOD_CACHE.put(setCacheKey, methods);
		}
	}

	private static class MethodComparator implements Comparator<Method> {

		@Override
		public int compare(Method o1, Method o2) {
			String name1 = o1.getName();
			String name2 = o2.getName();

			// Drops a two-letter "is" or a three-letter "get"/"set" prefix, so isActive and
			// setActive both compare as Active, which sorts before Name.
			name1 = (name1.startsWith(IS_PREFIX) ? name1.substring(2) : name1.substring(3));
			name2 = (name2.startsWith(IS_PREFIX) ? name2.substring(2) : name2.substring(3));

			return name1.compareTo(name2);
		}
	}

	static class NullByteHeader {
		/**
		 * counter is the next attribute position to assign; size and bytes list the positions
		 * recorded as null.
		 */
		int counter = 0;
		byte size = 0;
		byte[] bytes = new byte[0];

		byte[] getBytes() {
			return bytes;
		}

		void write(OutputStream out) throws IOException {
			// Layout is one count byte followed by that many position bytes.
			out.write(size);
			out.write(bytes);
		}

		void read(InputStream is) throws IOException {
			// At end of stream read returns -1, which the cast keeps negative and sends to the
			// exception branch.
			size = (byte) is.read();
			if (size >= 0) {
				bytes = new byte[size];
				is.read(bytes);
			} else {
				throw new IOException("Corrupted Stream!");
			}
		}

		boolean isNull(int position) {
			// Positions are compared as single bytes, the same narrowing addNull applies when
			// storing them.
			byte val = (byte) position;
			for (byte i = 0; i < size; i++) {
				if (bytes[i] == val) {
					return true;
				}
			}
			return false;
		}

		void addNull(int position) {
			// Grows the array by one per null, keeping positions in the order they were added.
			size++;
			byte[] newBytes = new byte[size];
			System.arraycopy(bytes, 0, newBytes, 0, size - 1);
			newBytes[size - 1] = (byte) position;
			bytes = newBytes;
		}
	}
}
