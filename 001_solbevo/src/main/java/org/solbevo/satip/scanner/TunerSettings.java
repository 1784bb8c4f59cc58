/*
 * Turns a satellite delivery system descriptor plus a source and frontend number into tuning query
 * strings. The constructor pre-renders every parameter except frequency as a "key=value" fragment,
 * so the two build methods only join fragments with "&". Frequency stays a number so
 * cloneWithNewFrequency can reuse all fragments for another transponder. It is only assigned
 * through setOtherFrequency, which rejects zero or below.
 */
package org.solbevo.satip.scanner;

import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ts.descriptor.SatelliteDeliverySystemDescriptor;

class TunerSettings {

	private final String pltsPart;
	
	private final String polPart;
	
	private final String srPart;
	
	private final String msysPart;
	
	private final String roPart;
	
	private final String mtypePart;
	
	private final String fecPart;
	
	private final String fePart;
	
	private final String srcPart;
	
	private double frequency;
	

	public TunerSettings (SatelliteDeliverySystemDescriptor sdsd, int src, int fe) {
		ModulationSystem modsystem = sdsd.getModulationSystem();
		
		this.setOtherFrequency(sdsd.getFrequency());
		this.polPart = "pol=".concat(sdsd.getPolarization().getValue());
		// The int cast truncates the symbol rate, so 27500.9 becomes "sr=27500".
		this.srPart = "sr=".concat(Integer.toString((int) sdsd.getSymbolRate()));
		this.msysPart = "msys=".concat(modsystem.getModulationSystemName());
		
		this.pltsPart = "plts=".concat(modsystem.canUsePilotTones() ? "on" : "off");
		this.mtypePart = "mtype=".concat(sdsd.getModulationType().getMtype());
		this.fecPart = "fec=".concat(sdsd.getForwardErrorCorrection().getFec());
		this.roPart = "ro=".concat(Double.toString(sdsd.getRollOff()));

		// src und fe
		this.srcPart = "src=".concat(Integer.toString(src));
		// fePart carries its own leading "&", so a frontend of zero or below adds nothing to the
		// tuner query: fe=2 gives "...&fe=2&src=1" and fe=0 gives "...&src=1".
		if (fe > 0) {
			this.fePart = "&fe=".concat(Integer.toString(fe));
		} else {
			this.fePart = "";
		}
	}

	private TunerSettings (TunerSettings from) {
		this.setOtherFrequency(from.frequency);
		this.polPart = from.polPart;
		this.srPart = from.srPart;
		this.msysPart = from.msysPart;
		this.pltsPart = from.pltsPart;
		this.mtypePart = from.mtypePart;
		this.fecPart = from.fecPart;
		this.roPart = from.roPart;
		this.srcPart = from.srcPart;
		this.fePart = from.fePart;
	}
	 
	public double getFrequency () {
		return this.frequency;
	}
	
	private TunerSettings setOtherFrequency (double frequency) {
		if (frequency <= 0) {
			throw new IllegalArgumentException("Frequency cannot <= 0");
		}
		this.frequency = frequency;
		return this;
	}
	
	public String buildTunerQuery () {
		return buildChannelQuery().concat(this.fePart).concat("&").concat(this.srcPart);
	}
	
	public String buildChannelQuery () {
		// Double.toString keeps a decimal part, so a frequency of 11494 is written as
		// "freq=11494.0".
		String freqPart = "freq=".concat(Double.toString(this.frequency));
		return this.pltsPart
			.concat("&").concat(freqPart)
			.concat("&").concat(this.polPart)
			.concat("&").concat(this.srPart)
			.concat("&").concat(this.msysPart)
			.concat("&").concat(this.roPart)
			.concat("&").concat(this.mtypePart)
			.concat("&").concat(this.fecPart);
	}

	public TunerSettings cloneWithNewFrequency(double freq) {
		// Returning the same instance is fine because no public member changes it; otherwise the
		// copy goes through the same positive-frequency check as the constructor.
		if (freq == this.frequency) {
			return this;
		}
		return new TunerSettings(this).setOtherFrequency(freq);
	}

}
