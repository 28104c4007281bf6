/*
 * Decodes an SMS PDU, given as a hex string, into display strings. parse() walks the PDU with a
 * running offset in hex characters: SMSC, first octet, address, fixed-size header fields, then
 * user data. alphabetBits() and decodeUserData() turn the user data into text through the 7-bit,
 * 8-bit or UCS-2 helper. Numeric fields go through hexToInt(), and the semi-octet SMSC, address
 * and timestamp fields go through swapNibbles().
 */
package unnamed;

import java.util.Vector;

public final class PduParser {
	private static String padLeft(String text, int length) {
		String padded;
		for (padded = text; padded.length() < length; padded = "0" + padded) {
			;
		}

		return padded;
	}

	/**
	 * Reads the bit string most significant bit first; for example, "1000001" gives 65, 'A'.
	 */
	private static char binaryToChar(String bits) {
		int[] digits = new int[bits.length()];

		for (int i = 0; i <= bits.length() - 1; ++i) {
			if (bits.charAt(i) == '1') {
				digits[i] = 1;
			} else {
				digits[i] = 0;
			}
		}

		int value = 0;
		int weight = 1;

		for (int i = digits.length - 1; i >= 0; --i) {
			value += digits[i] * weight;
			weight *= 2;
		}

		return (char) value;
	}

	/**
	 * Takes four hex digits as a high byte and a low byte; "0041" gives 0x0041, 'A'.
	 */
	private static String hexPairToChar(String hex) {
		int[] bytes = new int[]{hexToInt(hex.substring(0, 2)), hexToInt(hex.substring(2, 4))};
		int code = (bytes[0] << 8) + bytes[1];
		return "" + (char) code;
	}

	private static String decode7Bit(String hex, int septets) {
		int shift = 0;
		int[] octets;

		String[] octetBits = new String[(octets = new int[hex.length() / 2]).length];

		for (int pos = 0; pos <= hex.length() - 1; pos += 2) {
			int index = (pos + 1) / 2;
			octets[index] = hexToInt(hex.substring(pos, pos + 2));
			octetBits[index] = padLeft(Integer.toBinaryString(octets[index]), 8);
		}

		String carry = "";
		String result = "";

		// Each septet is built from the low bits of the current octet and the bits carried over from the previous one
		for (int i = 0; i <= octetBits.length - 1; ++i) {
			++shift;
			String previousCarry = carry;
			carry = octetBits[i].substring(0, shift);
			// A carry of all 8 bits means this octet is being read a second time. Its low 7 bits
			// form the first septet of the next group.
			if (previousCarry.length() != 8) {
				result += "" + binaryToChar(octetBits[i].substring(previousCarry.length() + 1) + previousCarry);
			} else {
				result += "" + binaryToChar(previousCarry.substring(1));
			}

			// After seven octets, the eighth septet has come purely from carried bits. The reset
			// and i-- make the same octet be read again as the start of the next group, so 7
			// octets give 8 septets.
			if (shift > 7) {
				shift = 0;
				--i;
			}
		}
		// the eighth septet of the last group is still carried
		if (carry.length() == 7 && result.length() < septets) {
			result += "" + binaryToChar(carry);
		}

		return result;
	}

	/**
	 * Each group of four hex digits becomes one char. A group that fails, such as a short tail,
	 * becomes '?'; any other failure returns a fixed marker string.
	 */
	private static String decodeUcs2(String hex) {
		try {
			String result = "";

			for (int pos = 0; pos <= hex.length() - 1; pos += 4) {
				try {
					result += hexPairToChar(hex.substring(pos, pos + 4));
				} catch (Exception e) {
					result += "?";
				}
			}

			return result;
		} catch (Exception e) {
			return "<chyba sms>";
		}
	}

	/**
	 * Returns four strings: SMSC, address, date (empty for SMS-SUBMIT) and text. If parsing
	 * throws, it returns a single element holding the exception text. If the first octet's low two
	 * bits are 2 or 3, it returns an empty vector.
	 */
	static Vector parse(String pdu) {
		Vector result = new Vector();

		try {
			int smscLength = hexToInt(pdu.substring(0, 2));
			// The SMSC length counts octets, the type octet included, so it is doubled to get hex
			// characters. A length of 0 leaves smsc empty.
			String smscInfo = pdu.substring(2, 2 + smscLength * 2);
			String smsc = "";
			if (smscLength != 0) {
				String smscType = smscInfo.substring(0, 2);
				smsc = swapNibbles(smscInfo.substring(2));
				if (smsc.toUpperCase().endsWith("F")) {
					smsc = smsc.substring(0, smsc.length() - 1);
				}

				// Type 91 marks an international number, which is shown with a leading +.
				if (smscType.equals("91")) {
					smsc = "+" + smsc;
				}
			}

			int pos = smscLength * 2 + 2;
			String firstOctet = pdu.substring(pos, pos + 2);
			pos += 2;
			if ((hexToInt(firstOctet) & 3) == 1) {
				// SMS-SUBMIT
				hexToInt(pdu.substring(pos, pos + 2));
				pos += 2;
				int addressLength = hexToInt(pdu.substring(pos, pos + 2));
				// The address length counts digits, and an odd count is padded with an F nibble,
				// so it is rounded up to even. Example: 12345 is sent as 2143F5; length 5 becomes
				// 6, swapping gives 12345F, and the F is dropped.
				if (addressLength % 2 != 0) {
					++addressLength;
				}

				pos += 2;
				String addressType = pdu.substring(pos, pos + 2);
				pos += 2;
				String address = swapNibbles(pdu.substring(pos, pos + addressLength));
				if (address.toUpperCase().endsWith("F")) {
					address = address.substring(0, address.length() - 1);
				}

				if (addressType.equals("91")) {
					address = "+" + address;
				}

				pos += addressLength;
				// Protocol identifier; skipped.
				pdu.substring(pos, pos + 2);
				pos += 2;
				String dataCoding = pdu.substring(pos, pos + 2);
				pos += 2;
				// Validity period, taken as one octet and skipped.
				hexToInt(pdu.substring(pos, pos + 2));
				pos += 2;
				// User data length. For 7-bit text it counts septets and decides whether the last
				// carried septet is added.
				int length = hexToInt(pdu.substring(pos, pos + 2));
				pos += 2;
				int bits = alphabetBits(dataCoding);
				String text = decodeUserData(pdu.substring(pos), bits, length);
				result.addElement(smsc);
				result.addElement(address);
				result.addElement("");
				result.addElement(text);
			} else if ((hexToInt(firstOctet) & 3) == 0) {
				// SMS-DELIVER
				int addressLength = hexToInt(pdu.substring(pos, pos + 2));
				if (addressLength % 2 != 0) {
					++addressLength;
				}

				pos += 2;
				String addressType = pdu.substring(pos, pos + 2);
				pos += 2;
				String address = swapNibbles(pdu.substring(pos, pos + addressLength));
				if (address.toUpperCase().endsWith("F")) {
					address = address.substring(0, address.length() - 1);
				}

				if (addressType.equals("91")) {
					address = "+" + address;
				}

				pos += addressLength;
				pdu.substring(pos, pos + 2);
				pos += 2;
				String dataCoding = pdu.substring(pos, pos + 2);
				pos += 2;
				// Seven octets of swapped digits: yy mm dd hh mm ss and a zone octet, which is not
				// shown.
				String timestamp = swapNibbles(pdu.substring(pos, pos + 14));
				String year = timestamp.substring(0, 2);
				String month = timestamp.substring(2, 4);
				String day = timestamp.substring(4, 6);
				String hour = timestamp.substring(6, 8);
				String minute = timestamp.substring(8, 10);
				String second = timestamp.substring(10, 12);
				String date = day + "-" + month + "-" + year + " " + hour + ":" + minute + ":" + second;
				pos += 14;
				int length = hexToInt(pdu.substring(pos, pos + 2));
				pos += 2;
				int bits = alphabetBits(dataCoding);
				String text = decodeUserData(pdu.substring(pos), bits, length);
				result.addElement(smsc);
				result.addElement(address);
				result.addElement(date);
				result.addElement(text);
			}
		} catch (Exception e) {
			(result = new Vector()).addElement("" + e);
		}

		return result;
	}

	/**
	 * Example: 0x00 gives 7, and 0x08 gives 16 (bits 3-2 are 10). 0xF4 gives 8 (group 11, bits 5-4
	 * set, bit 2 set). Groups 01 and 10 return 7 at once. For group 00, the second switch can
	 * still override the first.
	 */
	private static int alphabetBits(String dataCoding) {
		int bits = 7;
		int value = hexToInt(dataCoding);
		switch (value & 192) {
			case 0:
				switch (value & 12) {
					case 4:
						bits = 8;
						break;
					case 8:
						bits = 16;
						break;
				}
				break;
			case 192:
				break;
			default:
				return bits;
		}

		switch (value & 48) {
			case 32:
				bits = 16;
				break;
			case 48:
				bits = (value & 4) == 4 ? 8 : 7;
				break;
		}

		return bits;
	}

	private static String decodeUserData(String hex, int bits, int length) {
		try {
			String text = "";
			if (bits == 7) {
				text = decode7Bit(hex, length);
			} else if (bits == 16) {
				text = decodeUcs2(hex);
			} else if (bits == 8) {
				// 8-bit data: each octet becomes the char with that code.
				for (int pos = 0; pos <= hex.length() - 1; pos += 2) {
					text = text + (char) hexToInt(hex.substring(pos, pos + 2));
				}
			} else {
				text = "<divne - " + bits + ">";
			}

			return text;
		} catch (Exception e) {
			return "" + e;
		}
	}

	/**
	 * Swaps each pair of characters; "214365" becomes "123456".
	 */
	private static String swapNibbles(String text) {
		String source = text;
		String swapped = "";

		for (int pos = 0; pos <= source.length() - 1; pos += 2) {
			swapped = swapped + "" + text.charAt(pos + 1) + text.charAt(pos);
		}

		return swapped;
	}

	/**
	 * Matches only uppercase 0-9 and A-F; any other character counts as 0.
	 */
	private static int digitValue(char digit) {
		String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

		for (int i = 0; i <= digits.length - 1; ++i) {
			if (digit == digits[i].charAt(0)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Treats the first character as the most significant digit; "1F" gives 1*16 + 15 = 31.
	 */
	private static int hexToInt(String hex) {
		int weight = 1;
		int value = 0;

		for (int i = hex.length() - 1; i >= 0; --i) {
			value += digitValue(hex.charAt(i)) * weight;
			weight *= 16;
		}

		return value;
	}
}
