/*
 * Holds the decoded tuning parameters of a satellite delivery system descriptor and compares them
 * by value. The byte-based constructor first turns BCD-coded fields and small integer codes into
 * doubles, a position string and enum constants through static parse helpers. It then passes them
 * to the value constructor, which stores them and computes the hash once. Unknown codes make the
 * helpers throw RuntimeException and wrong BCD array lengths throw IllegalArgumentException, so
 * construction either fully succeeds or throws. equals and hashCode cover the same eight fields
 * with the same double handling.
 */
package org.solbevo.satip.ts.descriptor;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.dvb.IDescriptor;

public class SatelliteDeliverySystemDescriptor implements IDescriptor {

	private final double frequency;
	private final String orbitalPosition;
	private final Polarisation polarization;
	private final ModulationSystem modSystem;
	private final ModulationType modType;
	private final double rollOff;
	private final double symbolRate;
	private final ForwardErrorCorrection fec;
	/**
	 * Cached at construction; since every field it reads is final, the stored value never goes
	 * stale.
	 */
	private final int theHash;

	public SatelliteDeliverySystemDescriptor(byte[] freqBCD, byte[] orbitalPosBCD,
			boolean isEastern, int iPol, boolean isModulationSystemS2,
			int iModType, int iRollOff, byte[] symbolRateBCD, int iFEC) {

		// Every argument is decoded before the value constructor runs, so a bad code or array
		// length throws before any field is assigned.
		this(parseFrequency(freqBCD), parseOrbitalPosition(isEastern,
				orbitalPosBCD), parsePolarisation(iPol),
				parseModulationSystem(isModulationSystemS2),
				parseModulationType(iModType),
				parseRollOff(isModulationSystemS2, iRollOff),
				parseSymbolRate(symbolRateBCD),
				parseForwardErrorCorrection(iFEC));

	}

	public SatelliteDeliverySystemDescriptor(double frequency,
			String orbitalPosition, Polarisation polarization,
			ModulationSystem modSystem, ModulationType modType, double rollOff,
			double symbolRate, ForwardErrorCorrection fec) {
		super();
		this.frequency = frequency;
		this.orbitalPosition = orbitalPosition;
		this.polarization = polarization;
		this.modSystem = modSystem;
		this.modType = modType;
		this.rollOff = rollOff;
		this.symbolRate = symbolRate;
		this.fec = fec;
		// Must stay after all assignments: caclulateHashCode reads every field, and a field
		// assigned later would be missing from the cached hash.
		this.theHash = caclulateHashCode();
	}

	/**
	 * Codes 0 and 15 both give null, which getForwardErrorCorrection documents as unknown; 10 to
	 * 14 and any other value throw.
	 */
	private static ForwardErrorCorrection parseForwardErrorCorrection(int iFEC) {
		switch (iFEC) {
		case 0:
			return null;
		case 1:
			return ForwardErrorCorrection.ONE_TWO;
		case 2:
			return ForwardErrorCorrection.TWO_THREE;
		case 3:
			return ForwardErrorCorrection.THREE_FOUR;
		case 4:
			return ForwardErrorCorrection.FIVE_SIX;
		case 5:
			return ForwardErrorCorrection.SEVEN_EIGHT;
		case 6:
			return ForwardErrorCorrection.EIGHT_NINE;
		case 7:
			return ForwardErrorCorrection.THREE_FIVE;
		case 8:
			return ForwardErrorCorrection.FOUR_FIVE;
		case 9:
			return ForwardErrorCorrection.NINE_TEN;
		case 15:
			return null;
		}
		throw new RuntimeException("ups: forward error correction");
	}

	/**
	 * Code 0 gives null rather than a constant, so callers of getModulationType must handle null.
	 */
	private static ModulationType parseModulationType(int iModType) {
		switch (iModType) {
		case 0:
			return null;
		case 1:
			return ModulationType.PSK_Q;
		case 2:
			return ModulationType.PSK_8;
		case 3:
			return ModulationType.QAM_16;
		}
		throw new RuntimeException("ups: modulation type");
	}

	private static Polarisation parsePolarisation(int iPol) {
		switch (iPol) {
		case 0:
			return Polarisation.Horizontal;
		case 1:
			return Polarisation.Vertical;
		case 2:
			return Polarisation.CircularLeft;
		case 3:
			return Polarisation.CircularRight;
		}
		throw new RuntimeException("ups: polarization");
	}

	private static ModulationSystem parseModulationSystem(
			boolean isModulationSystemS2) {
		return isModulationSystemS2 ? ModulationSystem.DVB_S2
				: ModulationSystem.DVB_S;
	}

	/**
	 * For DVB-S the code is ignored and 0.35 is returned, so an out-of-range code throws only when
	 * isModulationSystemS2 is true.
	 */
	private static double parseRollOff(boolean isModulationSystemS2, int iRollOff) {
		if (!isModulationSystemS2)
			return 0.35;
		switch (iRollOff) {
		case 0:
			return 0.35;
		case 1:
			return 0.25;
		case 2:
			return 0.20;
		}
		throw new RuntimeException("ups: roll off");
	}

	/**
	 * Joins the eight digits of the four bytes, puts a point after the third and scales by 1000;
	 * e.g. bytes 0x01 0x17 0x26 0x50 give "01172650", then "011.72650", 11.7265 and finally
	 * 11726.5.
	 */
	private static double parseFrequency(byte... bcd) {
		if (bcd.length != 4)
			throw new IllegalArgumentException("invalid length");
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < bcd.length; i++)
			buffer.append(convertBCDtoString(bcd[i]));
		buffer.insert(3, '.');
		return Double.parseDouble(buffer.toString()) * 1000.0;
	}

	/**
	 * Uses seven digits: six from the first three bytes plus the high digit of the fourth, whose
	 * low nibble is dropped. E.g. 0x02 0x75 0x00 0x03 give "0275000", then "027.5000", 27.5 and
	 * 27500.0; the trailing 3 is not used.
	 */
	private static double parseSymbolRate(byte... bcd) {
		if (bcd.length != 4)
			throw new IllegalArgumentException("invalid length");
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			buffer.append(convertBCDtoString(bcd[i]));
		}
		String lastByte = convertBCDtoString(bcd[3]);
		buffer.append(lastByte.charAt(0));
		buffer.insert(3, '.');
		return Double.parseDouble(buffer.toString()) * 1000.0;
	}

	/**
	 * Four digits from two bytes with a point after the third, so 0x01 0x92 gives "019.2"; the
	 * round trip through Double.toString drops the leading zero, giving "19.2° East" or "19.2°
	 * West" depending on isEastern.
	 */
	private static String parseOrbitalPosition(boolean isEastern, byte... bcd) {
		if (bcd.length != 2)
			throw new IllegalArgumentException("invalid length");
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < bcd.length; i++)
			buffer.append(convertBCDtoString(bcd[i]));
		buffer.insert(3, '.');
		String eastWest = "East";
		if (!isEastern)
			eastWest = "West";
		return Double.toString(Double.parseDouble(buffer.toString())).concat("\u00b0 ").concat(eastWest);
	}

	/**
	 * Mixes the same eight fields that equals compares, folding doubles through doubleToLongBits
	 * so the hash agrees with equals.
	 */
	private int caclulateHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fec == null) ? 0 : fec.hashCode());
		long temp;
		temp = Double.doubleToLongBits(frequency);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((modSystem == null) ? 0 : modSystem.hashCode());
		result = prime * result + ((modType == null) ? 0 : modType.hashCode());
		result = prime * result
				+ ((orbitalPosition == null) ? 0 : orbitalPosition.hashCode());
		result = prime * result
				+ ((polarization == null) ? 0 : polarization.hashCode());
		temp = Double.doubleToLongBits(rollOff);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(symbolRate);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public int hashCode() {
		return theHash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SatelliteDeliverySystemDescriptor other = (SatelliteDeliverySystemDescriptor) obj;
		// Enums compare by identity, which also treats two nulls as equal, matching the 0 the hash
		// uses for null.
		if (fec != other.fec)
			return false;
		// Bit patterns instead of ==, so NaN equals NaN and 0.0 differs from -0.0, consistent with
		// the hash.
		if (Double.doubleToLongBits(frequency) != Double
				.doubleToLongBits(other.frequency))
			return false;
		if (modSystem != other.modSystem)
			return false;
		if (modType != other.modType)
			return false;
		if (orbitalPosition == null) {
			if (other.orbitalPosition != null)
				return false;
		} else if (!orbitalPosition.equals(other.orbitalPosition))
			return false;
		if (polarization != other.polarization)
			return false;
		if (Double.doubleToLongBits(rollOff) != Double
				.doubleToLongBits(other.rollOff))
			return false;
		if (Double.doubleToLongBits(symbolRate) != Double
				.doubleToLongBits(other.symbolRate))
			return false;
		return true;
	}

	public Polarisation getPolarization() {
		return polarization;
	}

	public double getFrequency() {
		return frequency;
	}

	public double getRollOff() {
		return rollOff;
	}

	public double getSymbolRate() {
		return symbolRate;
	}

	/**
	 * Can be null if unknown!
	 */
	public ForwardErrorCorrection getForwardErrorCorrection() {
		return fec;
	}

	public ModulationSystem getModulationSystem() {
		return modSystem;
	}

	public ModulationType getModulationType() {
		return modType;
	}

	/**
	 * returns the orbital position and wether it is west or east
	 */
	public String getOrbitalPosition() {
		return orbitalPosition;
	}

	/**
	 * Converts a BCD byte (0 - 99) to a String
	 */
	private static String convertBCDtoString(byte bcd) {

		// 1.Step: mask first 4 bits away:
		StringBuilder sb = new StringBuilder();

		// A byte with its high bit set is sign-extended when promoted to int, so after the
		// unsigned shift the final mask with 0xf is what isolates the nibble; e.g. 0x92 becomes
		// 0x90, then 0xF9 after the shift and cast, then 9.
		byte high = (byte) (bcd & 0xf0);

		// 2.Step: shift the first 4 bits to position five to eight (=>
		// unsigned)
		high = (byte) (high >>> 4);

		// and mask the upper/unsigned 4 bits of the byte out
		high = (byte) (high & 0xf);

		byte low = (byte) (bcd & 0xf);
		// A byte goes through append(int), so each nibble is written as its decimal value; 0x05
		// yields "05" with the leading zero kept, which the parsers rely on for fixed digit
		// positions.
		sb.append(high);
		sb.append(low);
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SatelliteDeliverySystemDescriptor [frequency=");
		builder.append(frequency);
		builder.append(", orbitalPosition=");
		builder.append(orbitalPosition);
		builder.append(", polarization=");
		builder.append(polarization);
		builder.append(", modSystem=");
		builder.append(modSystem);
		builder.append(", modType=");
		builder.append(modType);
		builder.append(", rollOff=");
		builder.append(rollOff);
		builder.append(", symbolRate=");
		builder.append(symbolRate);
		builder.append(", fec=");
		builder.append(fec);
		builder.append("]");
		return builder.toString();
	}

}
