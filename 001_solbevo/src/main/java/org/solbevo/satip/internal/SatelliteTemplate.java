package org.solbevo.satip.internal;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;

/**
 * Describes the search space of one satellite: frequency range, transponder spacing and the tuning
 * parameters to try.
 */
public interface SatelliteTemplate {
	SatelliteTemplate SATELLITE_ASTRA_19_2_E = GenericSatelliteTemplate
			.buildAstra192E();

	/**
	 * SATELLITE_ASTRA_19_2_E must stay declared above this array: interface fields initialise in
	 * textual order, so moving it below would put null into the array.
	 */
	public final static SatelliteTemplate[] PREDEFINED_SATELLITES = { SatelliteTemplate.SATELLITE_ASTRA_19_2_E,
			GenericSatelliteTemplate.buildEutelsatHotBird13B13E(),
			GenericSatelliteTemplate.buildStarOneC470W() };

	/**
	 *
	 * @return A user readable string value defined by the implementation.
	 */
	public String getTitle();

	/**
	 *
	 * @return A value in Mega Hertz (MHz).
	 */
	public double getFreq_lower();

	/**
	 *
	 * @return A value in Mega Hertz (MHz).
	 */
	public double getFreq_upper();

	/**
	 *
	 * @return A value in Mega Hertz (MHz).
	 */
	public double getTransponderBandwidth();

	/**
	 *
	 * @return A value in Mega Hertz (MHz).
	 */
	public double getTransponderPrecision();

	public ModulationSystem[] getUsedModSystems();

	public int[] getUsedSymbolRates();

	public Polarisation[] getUsedPolarisations();

	public ModulationType[] getUsedModulationTypes();

	public ForwardErrorCorrection[] getUsedForwardErrorCorrections();

}
