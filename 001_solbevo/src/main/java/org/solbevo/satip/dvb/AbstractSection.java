/*
 * Collects one table section's header and payload bytes, checks a CRC over both, and gives
 * subclasses helpers that decode the descriptors in the payload. Callers store the header with
 * setSectionHeaderData and feed payload chunks to addSectionPayload until
 * getHowManyMoreBytesRequired reaches zero. A subclass's processSection then calls
 * initializeParserWithPayload, which rejects incomplete data, runs checkCRC32 and hands the
 * payload to the inherited byte parser. From there the subclass reads fields and calls
 * parseDescriptor, which dispatches on the tag to the private parsers. Text fields pick a charset
 * from an optional leading byte through determineEnodingName, and convertToString strips control
 * codes.
 */
package org.solbevo.satip.dvb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.solbevo.satip.internal.AbstractByteArrayProtocolParser;
import org.solbevo.satip.ts.descriptor.LanguageDescriptor;
import org.solbevo.satip.ts.descriptor.SatelliteDeliverySystemDescriptor;
import org.solbevo.satip.ts.descriptor.ServiceDescriptor;
import org.solbevo.satip.ts.descriptor.TextDescriptor;

public abstract class AbstractSection extends
		AbstractByteArrayProtocolParser {

	/**
	 * Both implementations start with initializeParserWithPayload, so an incomplete section or a
	 * CRC mismatch throws before any field is read.
	 */
	public abstract void processSection() throws IOException;

	/**
	 * Lookup table for checkCRC32: each step indexes it with the top byte of the running value
	 * XORed with the next input byte, so one table read handles a whole byte.
	 */
	public final static int[] CRC32_TABLE = new int[] { 0x00000000,
			0x04c11db7, 0x09823b6e, 0x0d4326d9, 0x130476dc, 0x17c56b6b,
			0x1a864db2, 0x1e475005, 0x2608edb8, 0x22c9f00f, 0x2f8ad6d6,
			0x2b4bcb61, 0x350c9b64, 0x31cd86d3, 0x3c8ea00a, 0x384fbdbd,
			0x4c11db70, 0x48d0c6c7, 0x4593e01e, 0x4152fda9, 0x5f15adac,
			0x5bd4b01b, 0x569796c2, 0x52568b75, 0x6a1936c8, 0x6ed82b7f,
			0x639b0da6, 0x675a1011, 0x791d4014, 0x7ddc5da3, 0x709f7b7a,
			0x745e66cd, 0x9823b6e0, 0x9ce2ab57, 0x91a18d8e, 0x95609039,
			0x8b27c03c, 0x8fe6dd8b, 0x82a5fb52, 0x8664e6e5, 0xbe2b5b58,
			0xbaea46ef, 0xb7a96036, 0xb3687d81, 0xad2f2d84, 0xa9ee3033,
			0xa4ad16ea, 0xa06c0b5d, 0xd4326d90, 0xd0f37027, 0xddb056fe,
			0xd9714b49, 0xc7361b4c, 0xc3f706fb, 0xceb42022, 0xca753d95,
			0xf23a8028, 0xf6fb9d9f, 0xfbb8bb46, 0xff79a6f1, 0xe13ef6f4,
			0xe5ffeb43, 0xe8bccd9a, 0xec7dd02d, 0x34867077, 0x30476dc0,
			0x3d044b19, 0x39c556ae, 0x278206ab, 0x23431b1c, 0x2e003dc5,
			0x2ac12072, 0x128e9dcf, 0x164f8078, 0x1b0ca6a1, 0x1fcdbb16,
			0x018aeb13, 0x054bf6a4, 0x0808d07d, 0x0cc9cdca, 0x7897ab07,
			0x7c56b6b0, 0x71159069, 0x75d48dde, 0x6b93dddb, 0x6f52c06c,
			0x6211e6b5, 0x66d0fb02, 0x5e9f46bf, 0x5a5e5b08, 0x571d7dd1,
			0x53dc6066, 0x4d9b3063, 0x495a2dd4, 0x44190b0d, 0x40d816ba,
			0xaca5c697, 0xa864db20, 0xa527fdf9, 0xa1e6e04e, 0xbfa1b04b,
			0xbb60adfc, 0xb6238b25, 0xb2e29692, 0x8aad2b2f, 0x8e6c3698,
			0x832f1041, 0x87ee0df6, 0x99a95df3, 0x9d684044, 0x902b669d,
			0x94ea7b2a, 0xe0b41de7, 0xe4750050, 0xe9362689, 0xedf73b3e,
			0xf3b06b3b, 0xf771768c, 0xfa325055, 0xfef34de2, 0xc6bcf05f,
			0xc27dede8, 0xcf3ecb31, 0xcbffd686, 0xd5b88683, 0xd1799b34,
			0xdc3abded, 0xd8fba05a, 0x690ce0ee, 0x6dcdfd59, 0x608edb80,
			0x644fc637, 0x7a089632, 0x7ec98b85, 0x738aad5c, 0x774bb0eb,
			0x4f040d56, 0x4bc510e1, 0x46863638, 0x42472b8f, 0x5c007b8a,
			0x58c1663d, 0x558240e4, 0x51435d53, 0x251d3b9e, 0x21dc2629,
			0x2c9f00f0, 0x285e1d47, 0x36194d42, 0x32d850f5, 0x3f9b762c,
			0x3b5a6b9b, 0x0315d626, 0x07d4cb91, 0x0a97ed48, 0x0e56f0ff,
			0x1011a0fa, 0x14d0bd4d, 0x19939b94, 0x1d528623, 0xf12f560e,
			0xf5ee4bb9, 0xf8ad6d60, 0xfc6c70d7, 0xe22b20d2, 0xe6ea3d65,
			0xeba91bbc, 0xef68060b, 0xd727bbb6, 0xd3e6a601, 0xdea580d8,
			0xda649d6f, 0xc423cd6a, 0xc0e2d0dd, 0xcda1f604, 0xc960ebb3,
			0xbd3e8d7e, 0xb9ff90c9, 0xb4bcb610, 0xb07daba7, 0xae3afba2,
			0xaafbe615, 0xa7b8c0cc, 0xa379dd7b, 0x9b3660c6, 0x9ff77d71,
			0x92b45ba8, 0x9675461f, 0x8832161a, 0x8cf30bad, 0x81b02d74,
			0x857130c3, 0x5d8a9099, 0x594b8d2e, 0x5408abf7, 0x50c9b640,
			0x4e8ee645, 0x4a4ffbf2, 0x470cdd2b, 0x43cdc09c, 0x7b827d21,
			0x7f436096, 0x7200464f, 0x76c15bf8, 0x68860bfd, 0x6c47164a,
			0x61043093, 0x65c52d24, 0x119b4be9, 0x155a565e, 0x18197087,
			0x1cd86d30, 0x029f3d35, 0x065e2082, 0x0b1d065b, 0x0fdc1bec,
			0x3793a651, 0x3352bbe6, 0x3e119d3f, 0x3ad08088, 0x2497d08d,
			0x2056cd3a, 0x2d15ebe3, 0x29d4f654, 0xc5a92679, 0xc1683bce,
			0xcc2b1d17, 0xc8ea00a0, 0xd6ad50a5, 0xd26c4d12, 0xdf2f6bcb,
			0xdbee767c, 0xe3a1cbc1, 0xe760d676, 0xea23f0af, 0xeee2ed18,
			0xf0a5bd1d, 0xf464a0aa, 0xf9278673, 0xfde69bc4, 0x89b8fd09,
			0x8d79e0be, 0x803ac667, 0x84fbdbd0, 0x9abc8bd5, 0x9e7d9662,
			0x933eb0bb, 0x97ffad0c, 0xafb010b1, 0xab710d06, 0xa6322bdf,
			0xa2f33668, 0xbcb4666d, 0xb8757bda, 0xb5365d03, 0xb1f740b4 };

	/**
	 * Header bytes that come before the payload; checkCRC32 runs over them first and throws while
	 * this is still null.
	 */
	private byte[] header = null;
	private final byte[] data;
	/**
	 * Count of payload bytes stored so far; it only grows and equals data.length once the section
	 * is complete.
	 */
	private int offset = 0;
	private final int sectionIndex;
	/**
	 * The -1 defaults here and for tableId and lastSectionNumber mean the package-private setters
	 * have not run yet.
	 */
	private long version = -1;
	private boolean CurrentNextIndicator = false;

	private int tableId = -1;
	private int lastSectionNumber = -1;

	/**
	 * The payload buffer gets its final size up front; a negative length throws, while zero gives
	 * a section that is complete at once.
	 */
	protected AbstractSection(int sectionIndex, int payloadLength) {
		if (payloadLength < 0) {
			throw new IllegalStateException("section length invalid");
		}
		data = new byte[payloadLength];
		this.sectionIndex = sectionIndex;
	}

	private void checkCRC32() throws IOException {
		if (!isSectionComplete()) {
			throw new IllegalStateException(
					"Section not complete, CRC32 calculation not possible");
		}
		if (header == null) {
			throw new IllegalStateException("Header data missed");
		}
		// Starts from all ones and runs the header, then the payload, through the table. The
		// payload ends with the stored CRC field (processSection reads it last), and the check
		// requires the register to end at zero after those bytes; any other value raises
		// IOException.
		int crc = 0xFFFFFFFF;
		for (byte b : header) {
			// crc >> 24 is a signed shift, but the outer & 0xFF keeps the index in 0..255, and b &
			// 0xFF turns a negative byte such as -1 into 255.
			crc = (crc << 8)
					^ CRC32_TABLE[((crc >> 24) ^ (((int) b) & 0xFF)) & 0xFF];
		}
		for (byte b : data) {
			crc = (crc << 8)
					^ CRC32_TABLE[((crc >> 24) ^ (((int) b) & 0xFF)) & 0xFF];
		}
		if (crc != 0) {
			throw new IOException("CRC32 check failed for section "
					+ sectionIndex + " in table " + tableId);
		}
	}

	public int getTableId() {
		return tableId;
	}

	void setTableId(int tableId) {
		this.tableId = tableId;
	}

	void setLastSectionNumber(int lastSectionNumber) {
		this.lastSectionNumber = lastSectionNumber;
	}

	public int getLastSectionNumber() {
		return lastSectionNumber;
	}

	void setCurrentNextIndicator(boolean currentNextIndicator) {
		CurrentNextIndicator = currentNextIndicator;
	}

	public boolean isCurrentNextIndicator() {
		return CurrentNextIndicator;
	}

	public long getVersion() {
		return version;
	}

	void setVersion(long version) {
		this.version = version;
	}

	/**
	 * Stores the caller's array reference, so changes the caller makes later alter what the CRC
	 * check reads.
	 */
	void setSectionHeaderData(byte[] payload) {
		this.header = payload;
	}

	/**
	 * Example: in a 10-byte section, adding 4 and then 6 bytes completes it; adding 7 after the
	 * first 4 throws and leaves offset at 4, because the check runs before the copy.
	 */
	void addSectionPayload(byte[] payload) {
		if ((offset + payload.length) > data.length) {
			throw new IllegalStateException(
					"section smaller than now with given payload");
		}
		System.arraycopy(payload, 0, data, offset, payload.length);
		offset += payload.length;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	public int getSectionDataLength() {
		return data.length;
	}

	public int getHowManyMoreBytesRequired() {
		return data.length - offset;
	}

	public boolean isSectionComplete() {
		if (getHowManyMoreBytesRequired() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Completeness is checked first, then the CRC, and only then initialize(data), so a corrupted
	 * section never reaches the field readers.
	 */
	protected void initializeParserWithPayload() throws IllegalStateException, IOException {
		if (! isSectionComplete()){
			throw new IllegalStateException("Section not complete");
		}
		checkCRC32();
		initialize(data);
	}

	/**
	 * Reads a tag byte and a length byte, then dispatches; tags 0x40 and 0x47 share the text
	 * parser. Unknown tags are skipped by their length and return null, and the known parsers can
	 * also return null, so callers must accept null.
	 */
	protected IDescriptor parseDescriptor() throws IllegalStateException {

		final int descriptorTag = getByte();
		final int descriptorLength = getByte();
		switch (descriptorTag) {
		case 0x0A: // ISO 639 language descriptor
			return parseISO639LanguageDescriptor(descriptorLength);
		case 0x40: // generic character sequence name
			return parseGenericCharacterSequenceNameDescriptor(descriptorLength);
		case 0x43: // satellite delivery system descriptor
			return parseSatelliteDeliverySystemDescriptor(descriptorLength);
		case 0x47: // bouquet name descriptor
			return parseGenericCharacterSequenceNameDescriptor(descriptorLength);
		case 0x48: // service descriptor
			return parseServiceDescriptor(descriptorLength);
		default:
			skipBytes(descriptorLength);
			break;
		}

		return null;
	}

	/**
	 * Consumes a fixed 11 bytes whatever length says: four frequency bytes, two orbital bytes, one
	 * byte split into 1+2+2+1+2 bits, then 28 bits of symbol rate and 4 bits of FEC. The last
	 * symbol-rate element holds only the nibble read by getBits(4).
	 */
	private IDescriptor parseSatelliteDeliverySystemDescriptor(
			int length) throws IllegalStateException {
		byte freqBCD[] = new byte[4];
		freqBCD[0] = (byte) getByte();
		freqBCD[1] = (byte) getByte();
		freqBCD[2] = (byte) getByte();
		freqBCD[3] = (byte) getByte();

		byte orbitalPosBCD[] = new byte[2];
		orbitalPosBCD[0] = (byte) getByte();
		orbitalPosBCD[1] = (byte) getByte();

		final boolean isEastern = getBits(1) == 1;

		final int iPol = (int) getBits(2);

		final int iRollOff = (int) getBits(2);

		final boolean isModulationSystemS2 = getBits(1) == 1;

		final int iModType = (int) getBits(2);

		byte symbolRateBCD[] = new byte[4];
		symbolRateBCD[0] = (byte) getByte();
		symbolRateBCD[1] = (byte) getByte();
		symbolRateBCD[2] = (byte) getByte();
		symbolRateBCD[3] = (byte) getBits(4);

		final int iFEC = (int) getBits(4);

		try {
			return new SatelliteDeliverySystemDescriptor(freqBCD,
				orbitalPosBCD, isEastern, iPol, isModulationSystemS2,
				iModType, iRollOff, symbolRateBCD, iFEC);
		} catch (Exception e) {
			return null;
		}
	}

	private IDescriptor parseServiceDescriptor(
			int length) throws IllegalStateException {

		final int serviceType = getByte();

		final int serviceProviderNameLength = getByte();
		byte[] bytesProviderName = getBytes(serviceProviderNameLength);
		int providerNameOffset = 0;
		String providerNameEncoding = "ISO-8859-1";
		String serviceProviderName = null;
		// A first byte below 0x20 names the character table and is not text: 0x10 skips three
		// bytes and any other such value skips one. Example: a name that starts with 0x05 is
		// decoded as ISO-8859-9 from its second byte.
		if (bytesProviderName.length > 0 && (bytesProviderName[0] & 0xFF) < 0x20) {
			if (bytesProviderName[0] == 0x10) {
				providerNameOffset = 3;
			} else {
				providerNameOffset = 1;
			}
			providerNameEncoding = determineEnodingName(bytesProviderName[0]);
		}

		final int serviceNameLength = getByte();
		byte[] bytesServiceName = getBytes(serviceNameLength);
		String serviceNameEncoding = "ISO-8859-1";
		int serviceNameOffset = 0;
		String serviceName = null;
		if (bytesServiceName.length > 0 && (bytesServiceName[0] & 0xFF) < 0x20) {
			if (bytesServiceName[0] == 0x10) {
				serviceNameOffset = 3;
			} else {
				serviceNameOffset = 1;
			}
			serviceNameEncoding = determineEnodingName(bytesServiceName[0]);
		}
		// An unsupported charset makes the whole descriptor null; an empty or all-control name is
		// passed on as a null string.
		try {
			serviceProviderName = convertToString(bytesProviderName,
					providerNameOffset, bytesProviderName.length
							- providerNameOffset, providerNameEncoding);
			serviceName = convertToString(bytesServiceName,
					serviceNameOffset, bytesServiceName.length
							- serviceNameOffset, serviceNameEncoding);
			return new ServiceDescriptor(serviceType,
					serviceProviderName, serviceName);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Bytes are signed, so the (byte) 0x80..0x9f bounds are ranges of negative values. Example
	 * outside UTF-8: the bytes 0x86, 'A', 0x8a, 'B', 0x87 give "A", a line feed, then "B"; 0x00
	 * bytes are dropped too, and nothing left gives null.
	 */
	private static String convertToString(byte[] data, int dataOffset,
			int dataLength, String encodingName) throws UnsupportedEncodingException {
		// In UTF-8 the bytes 0x80..0xBF continue multi-byte characters and are no control codes.
		if ("UTF-8".equals(encodingName)) {
			return dataLength > 0 ? new String(data, dataOffset, dataLength, encodingName) : null;
		}
		// The output can only shrink, so dataLength bytes are enough; reducedIndex marks the last
		// byte written and stays -1 while the buffer is empty.
		byte[] reduced = new byte[dataLength];
		int reducedIndex = -1;
		for (int i = dataOffset; i < dataOffset + dataLength; i++) {
			// skip control codes, 0x8a becomes a line feed
			if ((data[i] >= (byte) 0x80 && data[i] <= (byte) 0x85)
					|| (data[i] == (byte) 0x86) || (data[i] == (byte) 0x87)
					|| (data[i] >= (byte) 0x88 && data[i] <= (byte) 0x89)) {
				continue;
			} else if (data[i] == (byte) 0x8a) {
				reducedIndex++;
				reduced[reducedIndex] = 0x0a;
			} else if ((data[i] >= (byte) 0x8b && data[i] <= (byte) 0x9f) || (data[i] == 0x00)) {
				continue;
			} else {
				reducedIndex++;
				reduced[reducedIndex] = data[i];
			}
		}
		if (reducedIndex < 0) {
			return null;
		}
		return new String(reduced, 0, reducedIndex + 1, encodingName);
	}

	/**
	 * 0x0A and 0x0B share one charset; 0x08 and any value not listed fall back to ASCII.
	 */
	private static String determineEnodingName(final int encodingType)
			 {
		switch (encodingType) {
		case 0x01:
			return "ISO-8859-5";
		case 0x02:
			return "ISO-8859-6";
		case 0x03:
			return "ISO-8859-7";
		case 0x04:
			return "ISO-8859-8";
		case 0x05:
			return "ISO-8859-9";
		case 0x06:
			return "ISO-8859-10";
		case 0x07:
			return "ISO-8859-11";
		case 0x09:
			return "ISO-8859-13";
		case 0x0A:
		case 0x0B:
			return "ISO-8859-15";
		case 0x10:
			return "ISO-8859-1";
		case 0x11:
			return "ASCII";
		case 0x12:
			return "EUC_KR";
		case 0x13:
			return "EUC_CN";
		case 0x14:
			return "EUC_TW";
		case 0x15:
			return "UTF-8";
		default:
			return "ASCII";
		}
	}

	/**
	 * The whole length is text; a leading table byte below 0x20 is skipped as a single byte, even
	 * when it is 0x10.
	 */
	private IDescriptor parseGenericCharacterSequenceNameDescriptor(
			int length) throws IllegalStateException {
		byte[] lang = getBytes(length);
		try {
			int langOffset = 0;
			String langEncoding = "ISO-8859-1";
			if (lang.length > 0 && (lang[0] & 0xFF) < 0x20) {
				langOffset = 1;
				langEncoding = determineEnodingName(lang[0]);
			}
			String text = convertToString(lang, langOffset,
					lang.length - langOffset, langEncoding);
			return new TextDescriptor(text);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Each entry is four bytes: a three-byte code read as ISO-8859-1 and an audio-type byte that
	 * is read and dropped. Example: length 8 gives two languages, length 6 throws, and length 0
	 * returns null.
	 */
	private IDescriptor parseISO639LanguageDescriptor(
			int length) throws IllegalStateException {
		byte[] lang;
		if (length % 4 != 0) {
			throw new IllegalStateException(
					"ISO 639 language descriptor not aligned as expected");
		}
		LanguageDescriptor ld = new LanguageDescriptor();
		lang = null;
		int endIndex = getBufferIndex() + length;
		while (getBufferIndex() < endIndex) {
			lang = getBytes(3);
			// audio type
			getByte();
			try {
				ld.addLanguage(new String(lang, 0, lang.length, "ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		if (ld.getLanguages().isEmpty()) {
			return null;
		}
		return ld;

	}

}
