/*
 * Converts between Java strings and UTF-8 bytes by hand, and also offers ASCII-only case changes,
 * a char-to-byte narrowing copy and a split on a single character. The UTF-8 decoder makes two
 * passes, first sizing the char array and then filling it, so both passes must classify lead bytes
 * the same way. The encoder joins each surrogate pair into one four-byte sequence.
 */
package com.daldavel.module.crypt.util;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Strings {
	public static String fromUTF8ByteArray(byte[] bytes) {
		// count the UTF-16 units needed; four-byte sequences become a surrogate pair
		int index = 0;
		int length = 0;
		while (index < bytes.length) {
			int b = bytes[index] & 255;
			// Lead bytes are classified by their top bits: 11110xxx starts four bytes, 1110xxxx
			// three, 110xxxxx two, and anything else one.
			if ((b & 0xf0) == 240) {
				++length;
				index += 4;
			} else if ((b & 0xe0) == 224) {
				index += 3;
			} else if ((b & 0xc0) == 192) {
				index += 2;
			} else {
				++index;
			}

			++length;
		}

		char[] chars = new char[length];
		int i = 0;

		for (int charIndex = 0; i < bytes.length; ++charIndex) {
			int b = bytes[i] & 255;
			char ch;
			if ((b & 0xf0) == 240) {
				int b4 = bytes[i + 3];
				int b3 = bytes[i + 2];
				int b2 = bytes[i + 1];
				// Subtracting 0x10000 leaves a 20-bit value that is split into two surrogates:
				// U+1F600 gives 0xF600, so the high half is 0xD800|0x3D = 0xD83D and the low half
				// is 0xDC00|0x200 = 0xDE00.
				int codePoint = (((b & 7) << 18 | (b2 & 63) << 12 | (b3 & 63) << 6 | b4 & 63) - 65536);
				ch = (char) (56320 | codePoint & 1023);
				// The high surrogate is stored here and charIndex is advanced, so the shared store
				// after the branches writes the low surrogate into the next slot.
				chars[charIndex] = (char) (codePoint >> 10 | '\uD800');
				i += 4;
				++charIndex;
			} else if ((b & 0xe0) == 224) {
				ch = (char) ((b & 15) << 12 | (bytes[i + 1] & 63) << 6 | bytes[i + 2] & 63);
				i += 3;
			} else if ((b & 208) == 208) {
				ch = (char) ((b & 31) << 6 | bytes[i + 1] & 63);
				i += 2;
			} else if ((b & 0xc0) == 192) {
				ch = (char) ((b & 31) << 6 | bytes[i + 1] & 63);
				i += 2;
			} else {
				// A single byte maps straight to a char with the same value, from 0 to 255.
				ch = (char) (b & 255);
				++i;
			}

			chars[charIndex] = ch;
		}

		return new String(chars);
	}

	public static byte[] toUTF8ByteArray(String string) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		char[] chars = string.toCharArray();

		for (int i = 0; i < chars.length; ++i) {
			char ch = chars[i];
			// Each char's range picks its sequence length; for example 'é' (233) is under 2048 and
			// becomes 0xC3 0xA9.
			if (ch < 128) {
				bOut.write(ch);
			} else if (ch < 2048) {
				bOut.write(ch >> 6 | 192);
				bOut.write(ch & 63 | 128);
			} else if (ch >= '\uD800' && ch <= '\uDFFF') {
				++i;
				// A surrogate at the end of the string has no partner to pair with, so it is
				// rejected.
				if (i >= chars.length) {
					throw new IllegalStateException("invalid UTF-16 codepoint");
				}

				char low = chars[i];
				if (ch > '\uDBFF') {
					throw new IllegalStateException("invalid UTF-16 codepoint");
				}

				int codePoint = (((ch & 1023) << 10 | low & 1023) + 65536);
				bOut.write(codePoint >> 18 | 240);
				bOut.write(codePoint >> 12 & 63 | 128);
				bOut.write(codePoint >> 6 & 63 | 128);
				bOut.write(codePoint & 63 | 128);
			} else {
				bOut.write(ch >> 12 | 224);
				bOut.write(ch >> 6 & 63 | 128);
				bOut.write(ch & 63 | 128);
			}
		}

		return bOut.toByteArray();
	}

	/**
	 * Only ASCII a-z are changed, so the result does not depend on locale, and the original
	 * instance is returned when no char changed.
	 */
	public static String toUpperCase(String string) {
		boolean changed = false;
		char[] chars = string.toCharArray();

		for (int i = 0; i != chars.length; ++i) {
			char ch = chars[i];
			if (97 <= ch && 122 >= ch) {
				chars[i] = (char) (ch - 97 + 65);
				changed = true;
			}
		}

		if (changed) {
			return new String(chars);
		} else {
			return string;
		}
	}

	public static String toLowerCase(String string) {
		boolean changed = false;
		char[] chars = string.toCharArray();

		for (int i = 0; i != chars.length; ++i) {
			char ch = chars[i];
			if (65 <= ch && 90 >= ch) {
				changed = true;
				chars[i] = (char) (ch - 65 + 97);
			}
		}

		if (changed) {
			return new String(chars);
		} else {
			return string;
		}
	}

	/**
	 * Keeps only the low eight bits of each char, so the bytes match the text only for chars below
	 * 256.
	 */
	public static byte[] toByteArray(String string) {
		byte[] bytes = new byte[string.length()];

		for (int i = 0; i != bytes.length; ++i) {
			bytes[i] = (byte) string.charAt(i);
		}

		return bytes;
	}

	public static String[] split(String input, char delimiter) {
		boolean moreTokens = true;
		Vector tokens = new Vector();

		int index;
		String remainder;
		// Each pass cuts at the next delimiter and continues after it; for "a.b" with '.', the
		// first pass yields "a", then the remainder "b" has no delimiter and becomes the last
		// token.
		for (remainder = input; moreTokens; remainder = remainder.substring(index + 1)) {
			index = remainder.indexOf(delimiter);
			if (index > 0) {
				tokens.addElement(remainder.substring(0, index));
			} else {
				moreTokens = false;
				tokens.addElement(remainder);
			}
		}

		String[] result = new String[tokens.size()];

		for (int i = 0; i != result.length; ++i) {
			result[i] = (String) tokens.elementAt(i);
		}

		return result;
	}
}
