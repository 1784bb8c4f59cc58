/*
 * Holds the parameters of a satellite channel scan: frontend selection, groups of sources,
 * frequency range, transponder bandwidth and precision, radio, TV and NIT flags, and sets of
 * polarisations, symbol rates, modulation systems, modulation types and FEC types. The constructor
 * supplies defaults, setters and parseSymbolrates change single values, and fillConfigurationFrom
 * replaces the filter sets and frequency range from a SatelliteTemplate. The collection getters
 * hand out the internal collections themselves, so callers that modify them change this
 * configuration directly.
 */
package org.solbevo.satip.scanner;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.internal.SatelliteTemplate;
import org.solbevo.satip.ui.SatIPServerProfileUI;

public class SatelliteScanningConfiguration {

    /**
     * Ordered list of source numbers that keeps insertion order and ignores duplicates; the
     * constructor puts one source in, and nothing removes sources.
     */
    public static class SourceGroup {
        private final List<Integer> listSources;

        public SourceGroup(int src) {
            super();
            listSources = new LinkedList<Integer>();
            addSourceToGroup(src);
        }

        /**
         * Duplicates are compared by value, so adding 2 to a group holding 1 and 2 leaves it
         * unchanged.
         */
        public void addSourceToGroup(int src) {
            Integer s = Integer.valueOf(src);
            if (listSources.contains(s))
                // no duplicates
                return;
            listSources.add(s);
        }

        /**
         * Copies into a new array, so changing the result does not affect the group.
         */
        public int[] getSources() {
            int[] sources = new int[listSources.size()];
            for (int i = 0; i < listSources.size(); i++)
                sources[i] = Integer.valueOf(listSources.get(i)).intValue();
            return sources;
        }

        /**
         * Returns -1 only for an empty list, which the constructor prevents.
         */
        public int getFirstSource() {
            if (listSources.isEmpty())
                // invalid source, must be set by using constructor
                return -1;
            return Integer.valueOf(listSources.get(0)).intValue();
        }
    }

    /**
     * Logs under the profile UI class name.
     */
    final static Logger LOG = Logger.getLogger(SatIPServerProfileUI.class.getName());

    private int fe;
    private final Collection<SourceGroup> src;
    private final Set<Polarisation> polarisations;
    private final Set<Integer> symbolrates;
    private final Set<ModulationSystem> modsystems;
    private final Set<ModulationType> modulationTypes;
    private final Set<ForwardErrorCorrection> errorcorrectionTypes;
    private double freqLower;
    private double freqUpper;
    private int transponderBandwidth;
    private double transponderPrecision;
    private boolean includeRadioChannels;
    private boolean includeTVChannels;
    private boolean useNITScanning;

    /**
     * Defaults: range 10000 to 30000, bandwidth 20, precision 0.5, radio, TV and NIT scanning on,
     * a single source group holding source 1, and all filter sets empty.
     */
    public SatelliteScanningConfiguration() {
        super();
        this.freqLower = 10000;
        this.fe = 0;
        this.freqUpper = 30000;
        this.transponderBandwidth = 20;
        this.transponderPrecision = 0.5;
        this.includeRadioChannels = true;
        this.includeTVChannels = true;
        this.useNITScanning = true;

        // default: source 1
        src = new LinkedList<SourceGroup>();
        src.add(new SourceGroup(1));

        polarisations = new HashSet<Polarisation>();
        symbolrates = new HashSet<Integer>();
        modsystems = new HashSet<ModulationSystem>();
        modulationTypes = new HashSet<ModulationType>();
        errorcorrectionTypes = new HashSet<ForwardErrorCorrection>();
    }

    /**
     * Clears only the five filter sets; frequency range, sources, flags and transponder values are
     * kept.
     */
    public void reset() {
        this.polarisations.clear();
        this.symbolrates.clear();
        this.modsystems.clear();
        this.modulationTypes.clear();
        this.errorcorrectionTypes.clear();
    }

    public int getFrontendSelection() {
        return fe;
    }

    public void setFrontendSelection(int customSrc) {
        fe = customSrc;
    }

    public Collection<SourceGroup> getSources() {
        return src;
    }

    /**
     * A null or empty argument leaves no source groups at all, not the default group with source
     * 1; the given groups are added by reference.
     */
    public void setSources(Collection<SourceGroup> newSources) {
        src.clear();
        if (newSources == null || newSources.isEmpty())
            return;
        src.addAll(newSources);
    }

    public double getFreqLower() {
        return freqLower;
    }

    public void setFreqLower(double freqLower) {
        this.freqLower = freqLower;
    }

    public double getFreqUpper() {
        return freqUpper;
    }

    public void setFreqUpper(double freqUpper) {
        this.freqUpper = freqUpper;
    }

    public int getTransponderBandwidth() {
        return transponderBandwidth;
    }

    public void setTransponderBandwidth(int transponderBandwidth) {
        this.transponderBandwidth = transponderBandwidth;
    }

    public double getTransponderPrecision() {
        return transponderPrecision;
    }

    public void setTransponderPrecision(double transponderPrecision) {
        this.transponderPrecision = transponderPrecision;
    }

    public boolean isIncludeRadioChannels() {
        return includeRadioChannels;
    }

    public void setIncludeRadioChannels(boolean includeRadioChannels) {
        this.includeRadioChannels = includeRadioChannels;
    }

    public boolean isIncludeTVChannels() {
        return includeTVChannels;
    }

    public void setIncludeTVChannels(boolean includeTVChannels) {
        this.includeTVChannels = includeTVChannels;
    }

    public boolean isUseNITScanning() {
        return useNITScanning;
    }

    public void setUseNITScanning(boolean useNITScanning) {
        this.useNITScanning = useNITScanning;
    }

    public Collection<Polarisation> getPolarisations() {
        return polarisations;
    }

    public Collection<ModulationSystem> getModulationSystems() {
        return modsystems;
    }

    public Collection<ModulationType> getModulationTypes() {
        return modulationTypes;
    }

    public Collection<ForwardErrorCorrection> getForwardErrorCorrectionTypes() {
        return errorcorrectionTypes;
    }

    /**
     * Replaces all symbol rates; tokens are trimmed, and tokens that do not parse are logged and
     * skipped, e.g. "22000, x ,27500" yields 22000 and 27500, while an input with no tokens leaves
     * the set empty.
     */
    public void parseSymbolrates(String input) {
        // input is a comma (,) separated list of numbers
        StringTokenizer tokenizer = new StringTokenizer(input, ",");
        this.symbolrates.clear();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            try {
                int i = Integer.parseInt(token);
                this.symbolrates.add(Integer.valueOf(i));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Invalid symbol rate token " + token);
            }
        }
    }

    public Collection<Integer> getSymbolrates() {
        return symbolrates;
    }

    /**
     * Initialize scanning configuration with most suitable data for one specific
     * satellite position.
     * 
     * @param satellite
     * @param supportedSatelliteModulationSystems
     *            the modulation systems supported by the device
     */
    public void fillConfigurationFrom(SatelliteTemplate satellite,
            Collection<ModulationSystem> supportedSatelliteModulationSystems) {
        // clear old values and set frequency range
        reset();
        // The frequency range is taken from the template unchanged, replacing any earlier values.
        this.freqLower = satellite.getFreq_lower();
        this.freqUpper = satellite.getFreq_upper();
        // take over new values
        for (ModulationSystem modSystem : satellite.getUsedModSystems())
            // only add if supported by the connected device
            if (supportedSatelliteModulationSystems.contains(modSystem))
                modsystems.add(modSystem);
        for (Polarisation p : satellite.getUsedPolarisations())
            polarisations.add(p);
        for (int symbolRate : satellite.getUsedSymbolRates())
            symbolrates.add(symbolRate);
        for (ForwardErrorCorrection fec : satellite.getUsedForwardErrorCorrections())
            errorcorrectionTypes.add(fec);
        for (ModulationType mt : satellite.getUsedModulationTypes())
            modulationTypes.add(mt);

        // refresh bandwidth and precision values, used for scanning
        transponderBandwidth = (int) satellite.getTransponderBandwidth();
        transponderPrecision = satellite.getTransponderPrecision();
    }
}
