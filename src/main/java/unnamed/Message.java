/*
 * Named message holding a byte payload of newline-separated tokens plus a list of string fields.
 * readToken walks the payload with a cursor that readInt and readBoolean advance and rewind
 * resets. getField falls back to the last field for bad indexes. toString serialises name, field
 * count, fields, payload length and payload joined by newlines, then escapes newlines and spaces.
 */
package unnamed;

public final class Message {
	public final String name;
	private final byte[] data;
	private final String[] fields;
	private static char lineBreak = '\n';
	private static String newlineEscape = "%a";
	private static String spaceChar = " ";
	private static String spaceEscape = "%20";
	private int readOffset = 0;
	private int fieldIndex = 0;

	/**
	 * Builds a message with the given name, no payload and a single empty field.
	 */
	public static final Message create(String name) {
		return new Message(2, name, null, null);
	}

	/**
	 * Null name, payload or field entries become empty values, and a null strings array gives a
	 * single empty field.
	 */
	public Message(int kind, String name, byte[] data, String[] strings) {
		this.name = name == null ? "" : name;
		this.data = data == null ? new byte[0] : data;
		if (strings == null) {
			fields = new String[1];
			fields[0] = "";
			return;
		}
		fields = new String[strings.length];
		for (int idx = 0; idx < fields.length; idx++) {
			if (strings[idx] != null) {
				fields[idx] = strings[idx];
			} else {
				fields[idx] = "";
			}
		}
	}

	public final String getCurrentField() {
		return getField(fieldIndex);
	}

	/**
	 * Any out-of-range index, negative or too large, returns the last field.
	 */
	public final String getField(int index) {
		try {
			return fields[index];
		} catch (Exception ex) {
			return fields[fields.length - 1];
		}
	}

	public final void nextField() {
		fieldIndex++;
	}

	public final int getFieldCount() {
		return fields.length;
	}

	/**
	 * Returns the bytes up to the next newline and moves past it, or the rest of the payload if no
	 * newline remains. It returns null only once the cursor is at the end. For "3\n1", calls
	 * return "3", "1", then null.
	 */
	public final byte[] readToken() {
		if (readOffset == data.length) {
			return null;
		} else {
			for (int pos = readOffset; pos < data.length; pos++) {
				if (data[pos] == lineBreak) {
					byte[] token = new byte[pos - readOffset];
					System.arraycopy(data, readOffset, token, 0, pos
							- readOffset);
					readOffset = pos + 1;
					return token;
				}
			}
			byte[] token = new byte[data.length - readOffset];
			System.arraycopy(data, readOffset, token, 0, data.length
					- readOffset);
			readOffset = data.length;
			return token;
		}
	}

	public final void rewind() {
		readOffset = 0;
	}

	/**
	 * Puts one newline between parts: lengths 2, 0 and 3 give 2 + 1 + 0 + 1 + 3 = 7 bytes. Needs
	 * at least one part.
	 */
	public static final byte[] join(byte[][] parts) {
		int total = 0;
		int pos = 0;
		for (int k = 0; k < parts.length - 1; k++) {
			total += parts[k].length + 1;
		}
		byte[] result = new byte[total + parts[parts.length - 1].length];
		for (int k = 0; k < parts.length - 1; k++) {
			System.arraycopy(parts[k], 0, result, pos, parts[k].length);
			pos += parts[k].length;
			result[pos] = (byte) lineBreak;
			pos++;
		}
		System
				.arraycopy(parts[parts.length - 1], 0, result, pos, parts[parts.length - 1].length);
		return result;
	}

	/**
	 * Throws when no token is left or the token is not a decimal integer.
	 */
	public final int readInt() {
		return Integer.parseInt(new String(readToken()));
	}

	/**
	 * Only 1 is true; any other number is false.
	 */
	public final boolean readBoolean() {
		if (readInt() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static final byte[] encodeBoolean(boolean value) {
		if (value) {
			return Integer.toString(1).getBytes();
		} else {
			return Integer.toString(0).getBytes();
		}
	}

	/**
	 * Slot layout for n fields: 0 is the name, 1 is n, 2 to n+1 are the fields, n+2 is the payload
	 * length and n+3 the payload. Any exception gives null.
	 */
	public final String toString() {
		String result;
		try {
			byte[][] parts = new byte[2 + getFieldCount() + 2][0];
			parts[0] = name.getBytes();
			parts[1] = String.valueOf(getFieldCount())
					.getBytes();
			for (int idx = 0; idx < getFieldCount(); idx++) {
				parts[idx + 2] = getField(idx).getBytes();
			}
			String text = new String(data);
			parts[3 + getFieldCount()] = text.getBytes();
			parts[2 + getFieldCount()] = String.valueOf(
					parts[3 + getFieldCount()].length).getBytes();
			byte[] bytes = join(parts);
			result = escape(new String(bytes));
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	public static final String escape(String text) {
		return replaceAll(replaceAll(text, String.valueOf(lineBreak),
				newlineEscape), spaceChar, spaceEscape);
	}

	/**
	 * Copies text with each non-overlapping target replaced, scanning left to right; replaceAll("a
	 * b", " ", "%20") gives "a%20b". The count guard stops after text.length() replacements.
	 */
	public static final String replaceAll(String text, String target,
			String replacement) {
		String source = text;
		StringBuffer buffer = new StringBuffer();
		int start = 0;

		int count = 0;
		int indexOf;
		for (; count < source.length()
				&& (indexOf = source.indexOf(target, start)) != -1; start = indexOf
				+ target.length(), count++) {
			buffer.append(source.substring(start, indexOf));
			buffer.append(replacement);
		}
		buffer.append(source.substring(start, source.length()));
		String result = buffer.toString();
		buffer.setLength(0);
		return result;
	}
}
