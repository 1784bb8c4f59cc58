/*
 * Holds a satellite's fixed tuning parameters behind the SatelliteTemplate getters: modulation
 * systems and types, polarisations, symbol rates, FEC values, a frequency range and two
 * transponder figures. The constructor and getters copy the arrays of modulation systems, symbol
 * rates and polarisations. The modulation type and FEC arrays are stored and returned as the very
 * arrays passed in. Three package-level factory methods build prefilled instances for specific
 * satellites.
 */
package org.solbevo.satip.internal;

import java.util.Arrays;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;

public class GenericSatelliteTemplate implements SatelliteTemplate {

	private final String title;
	private final ModulationSystem[] usedModSystems;
	private final ModulationType[] modulationTypes;
	private final Polarisation[] usedPolarisations;
	private final int[] usedSymbolRates;
	private final ForwardErrorCorrection[] fecValues;
	/**
	 * Ends of the frequency range; the factories pass the lower value first, for example 10710.0
	 * then 12730.0.
	 */
	private final double freq_lower;
	private final double freq_upper;
	private final double transponderBandwidth;
	private final double transponderPrecision;
	
	/**
	 * Protected, so instances come from the factories below or from subclasses; a null array for
	 * modulation systems, symbol rates or polarisations throws when its length is read, while null
	 * modulation types or FEC values are stored as they are.
	 */
	protected GenericSatelliteTemplate(String title, ModulationSystem[] usedModSystems, ModulationType[] modulationTypes, Polarisation[] usedPolarisations, int[] usedSymbolRates, ForwardErrorCorrection[] fecValues, double freq_lower, double freq_upper, double transponderBandwidth, double transponderPrecision) {
		this.title = title;
		this.usedModSystems = Arrays.copyOf(usedModSystems, usedModSystems.length);
		this.modulationTypes = modulationTypes;
		
		this.usedSymbolRates = Arrays.copyOf(usedSymbolRates, usedSymbolRates.length);
		this.fecValues = fecValues;
		this.usedPolarisations = Arrays.copyOf(usedPolarisations, usedPolarisations.length);
		this.freq_lower = freq_lower;
		this.freq_upper = freq_upper;
		this.transponderBandwidth = transponderBandwidth;
		this.transponderPrecision = transponderPrecision;
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * @return the freq_lower
	 */
	@Override
	public double getFreq_lower() {
		return freq_lower;
	}

	/**
	 * @return the freq_upper
	 */
	@Override
	public double getFreq_upper() {
		return freq_upper;
	}

	/**
	 * @return the transponderBandwidth
	 */
	@Override
	public double getTransponderBandwidth() {
		return transponderBandwidth;
	}

	/**
	 * @return the transponderPrecision
	 */
	@Override
	public double getTransponderPrecision() {
		return transponderPrecision;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModulationSystem[] getUsedModSystems() {
		// A fresh copy on each call, so callers cannot change the template's own array.
		return Arrays.copyOf(this.usedModSystems, this.usedModSystems.length);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getUsedSymbolRates() {
		return Arrays.copyOf(this.usedSymbolRates, this.usedSymbolRates.length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Polarisation[] getUsedPolarisations() {
		return Arrays.copyOf(this.usedPolarisations, this.usedPolarisations.length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModulationType[] getUsedModulationTypes() {
		// Unlike the copied arrays, this returns the stored array, so a caller's changes are seen
		// by every later call; the FEC getter below behaves the same way.
		return this.modulationTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ForwardErrorCorrection[] getUsedForwardErrorCorrections() {
		return this.fecValues;
	}

	
	// Predefined common used satellite templates below:
	
	static SatelliteTemplate buildAstra192E() {
		// Each call builds a new instance with new arrays, so templates from separate calls share
		// no state.
		return new GenericSatelliteTemplate(
			"Astra 19.2°E",
			new ModulationSystem[] {ModulationSystem.DVB_S, ModulationSystem.DVB_S2},
			new ModulationType[] {ModulationType.PSK_Q, ModulationType.PSK_8},
			new Polarisation[] {Polarisation.Horizontal, Polarisation.Vertical},
			new int[] { 22000, 23500, 27500, 29700, 30000},
			new ForwardErrorCorrection[] { 
				ForwardErrorCorrection.ONE_TWO,
				ForwardErrorCorrection.TWO_THREE,
				ForwardErrorCorrection.THREE_FOUR,
				ForwardErrorCorrection.FIVE_SIX,
				ForwardErrorCorrection.SEVEN_EIGHT,
				ForwardErrorCorrection.NINE_TEN 
			},
			10710.0,
			12730.0,
			25.0,
			0.5
		);
	}

	/**
	 * Apart from its title, differs from the Astra template only in its symbol rates, its three
	 * FEC values, its frequency bounds and a precision of 1.0.
	 */
	static SatelliteTemplate buildEutelsatHotBird13B13E() {
		return new GenericSatelliteTemplate(
			"Eutelsat Hot Bird 13B 13.0°E",
			new ModulationSystem[] {ModulationSystem.DVB_S, ModulationSystem.DVB_S2},
			new ModulationType[] {ModulationType.PSK_Q, ModulationType.PSK_8},
			new Polarisation[] {Polarisation.Horizontal, Polarisation.Vertical},
			new int[] { 22000, 27500, 29700, 29900},
			new ForwardErrorCorrection[] { 
				ForwardErrorCorrection.TWO_THREE,
				ForwardErrorCorrection.THREE_FOUR,
				ForwardErrorCorrection.FIVE_SIX 
			},
			10800.0,
			12680.0,
			25.0,
			1.0
		);
	}
	
	/**
	 * Narrowest of the three templates: one modulation system, one modulation type, one symbol
	 * rate and one FEC value; the trailing comma in the FEC array adds no element.
	 */
	static SatelliteTemplate buildStarOneC470W() {
		return new GenericSatelliteTemplate(
			"Star One C4 70.0°W",
			new ModulationSystem[] {ModulationSystem.DVB_S2},
			new ModulationType[] {ModulationType.PSK_Q},
			new Polarisation[] {Polarisation.Horizontal, Polarisation.Vertical},
			new int[] { 27902},
			new ForwardErrorCorrection[] { 
				ForwardErrorCorrection.THREE_FOUR,
			},
			11000.0,
			11180.0,
			30.0,
			0.5
		);
	}
}
