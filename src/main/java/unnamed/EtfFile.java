/*
 * Parses a binary container whose magic number must match. Of the header, only formatVersion,
 * revision, flags and the title are kept. An optional string table follows, then a required key
 * section whose values stay raw byte arrays. Each section gives an entry count and a byte size;
 * entries are read until the size is used up, and both must then match exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EtfFile {
	
	public short formatVersion;
	public short revision;
	public short flags;
	public String title;
	public String[] stringTable;
	public int[] keys;
	/**
	 * Parallel to keys; each element is a byte array.
	 */
	public Object[] values;
	
	public EtfFile() {
	}
	
	public static final EtfFile read(final InputStream in) {
		return read(new DataInputStream(in));
	}
	
	public static final EtfFile read(final DataInputStream in) {
		try {
			final EtfFile etfFile = new EtfFile();
			// "ETF\0" header
			if (in.readInt() != 1163150848) {
				throw new IOException("Invalid ETF file!");
			}
			in.readShort();
			etfFile.formatVersion = in.readShort();
			in.readInt();
			etfFile.revision = in.readShort();
			etfFile.flags = in.readShort();
			in.readShort();
			etfFile.title = TextUtil.readString(in);
			TextUtil.readString(in);
			in.readShort();
			short sectionTag;
			// Without the string-table tag, stringTable is empty and the same tag is tested for
			// the key section.
			if ((sectionTag = in.readShort()) == 21332) {
				final short stringCount;
				if ((stringCount = in.readShort()) <= 0) {
					throw new IOException("Invalid ETF file!");
				}
				etfFile.stringTable = new String[stringCount];
				short remaining = in.readShort();
				short index = 0;
				while (remaining > 0) {
					if (index >= etfFile.stringTable.length) {
						throw new IOException("Invalid ETF file!");
					}
					final String str;
					if ((str = TextUtil.readString(in)).length() < 128) {
						// A string under 128 characters costs 1 plus 2 per character, a longer one
						// 2 plus 2 per character, so "abc" uses 7.
						remaining -= (short) (1 + 2 * str.length());
					} else {
						remaining -= (short) (2 + 2 * str.length());
					}
					etfFile.stringTable[index++] = str;
				}
				if (remaining != 0 || index != etfFile.stringTable.length) {
					throw new IOException("Invalid ETF file!");
				}
				sectionTag = in.readShort();
			} else {
				etfFile.stringTable = new String[0];
			}
			if (sectionTag == 17236) {
				final short entryCount;
				if ((entryCount = in.readShort()) <= 0) {
					throw new IOException("Invalid ETF file!");
				}
				etfFile.keys = new int[entryCount];
				etfFile.values = new Object[entryCount];
				short remaining = in.readShort();
				short index = 0;
				while (remaining > 0) {
					if (index >= etfFile.keys.length) {
						throw new IOException("Invalid ETF file!");
					}
					etfFile.keys[index] = in.readInt();
					remaining -= 4;
					final short length;
					if ((length = in.readShort()) < 0) {
						throw new IOException("Invalid ETF file!");
					}
					// Each entry uses 4 for its key, 2 for its length and then its bytes, so a
					// 10-byte value uses 16.
					remaining -= 2 + length;
					final byte[] bytes = new byte[length];
					in.readFully(bytes);
					etfFile.values[index++] = bytes;
				}
				if (remaining != 0 || index != etfFile.keys.length) {
					throw new IOException("Invalid ETF file!");
				}
				return etfFile;
			}
			throw new IOException("Invalid ETF file!");
		} catch (Throwable thrown) {
			// Any failure ends the parse with no partial result.
			throw sneakyThrow(thrown);
		}
	}
	
	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
