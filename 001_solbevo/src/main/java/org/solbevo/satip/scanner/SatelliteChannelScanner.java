/*
 * Finds satellite channels over a SatIPConnection, first by brute force and then, when possible,
 * through transponder lists from the network information table. scan builds every candidate tuning
 * from the configuration, sorts it by frequency and hands it to scanBrutForce, which looks for the
 * best signal around each candidate's frequency and records the programs it finds there. When NIT
 * scanning is on and a tuning yields NIT transponder descriptors, SwitchToNITScanningException
 * ends the brute-force pass and scanNIT tunes only those transponders, repeating the pass for
 * descriptors found on the way. Both passes share the connection, the stream analyzer made in
 * scan, the NIT flag and the progress throttle, and each SETUP is followed by a TEARDOWN in a
 * finally block.
 */
package org.solbevo.satip.scanner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.IChannel;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.satip.internal.StreamInformation;
import org.solbevo.satip.ts.descriptor.SatelliteDeliverySystemDescriptor;
import org.solbevo.upnp.internal.rtsp.ResponseCodeException;

public class SatelliteChannelScanner {

    /**
     * Used as control flow rather than as an error: it carries the NIT descriptors out of
     * scanBrutForce so that scan can switch to scanNIT.
     */
    private static class SwitchToNITScanningException extends Exception {
        private static final long serialVersionUID = 1260065196907780661L;

        private final List<SatelliteDeliverySystemDescriptor> frequencies;

        public SwitchToNITScanningException(Collection<SatelliteDeliverySystemDescriptor> frequencies) {
            // The copy gives scanNIT a mutable list of its own, which it needs because scanNIT
            // sorts the list in place.
            this.frequencies = new ArrayList<SatelliteDeliverySystemDescriptor>(frequencies);
        }


        public List<SatelliteDeliverySystemDescriptor> getFrequencies() {
            return frequencies;
        }
    }

    /**
     * Holds what one detectPrograms call returned: the programs and the NIT descriptors, both
     * taken as they come from the stream analyzer.
     */
    private static class ProgramTuningResult {

        private final Collection<ProgramDefinition> programs;

        private final Collection<SatelliteDeliverySystemDescriptor> frequenciesNIT;

        public ProgramTuningResult(Collection<ProgramDefinition> programs, Collection<SatelliteDeliverySystemDescriptor> frequenciesNIT) {
            this.programs = programs;
            this.frequenciesNIT = frequenciesNIT;
        }

        public Collection<SatelliteDeliverySystemDescriptor> getFrequenciesNIT() {
            return frequenciesNIT;
        }

        public Collection<ProgramDefinition> getPrograms() {
            return programs;
        }
    }

    /**
     * The listener is optional; with null, scanning runs without progress messages and cannot be
     * canceled through isCanceled.
     */
    public interface IProgressListener {

        public void startProgress();

        public void setProgressMessage(int percent, String message);

        public void stopProgress();

        public boolean isCanceled();
    }

    /**
     * Holds one candidate's result in the brute-force pass: the best frequency found, its signal
     * value and any programs, or -1.0 as the frequency when no usable signal was found.
     */
    private static class FrequencyTuningResult {

        private final double resultFrequency;

        private final Collection<ProgramDefinition> programs;

        private final Collection<SatelliteDeliverySystemDescriptor> frequenciesNIT;

        private boolean errorOccurred = false;

        private final int signalStrength;

        /**
         * With a null detection, both the program and NIT collections stay null. For example, an
         * interrupted tuning builds (-1.0, -1, null, false).
         */
        public FrequencyTuningResult(double resultFrequency, int signalStrength, ProgramTuningResult detection, boolean errorOccurred) {
            this.signalStrength = signalStrength;
            this.resultFrequency = resultFrequency;
            this.programs = detection != null ? detection.getPrograms() : null;
            this.frequenciesNIT = detection != null ? detection.getFrequenciesNIT() : null;
            // Stamping the signal strength on each program lets filterPrograms keep the strongest
            // of the copies of one program seen on different frequencies.
            if (programs != null) {
                for (ProgramDefinition prg : programs) {
                    prg.setSignalStrength(signalStrength);
                }
            }
            this.errorOccurred = errorOccurred;
        }

        public double getResultFrequency() {
            return resultFrequency;
        }

        public int getSignalStrength() {
            return signalStrength;
        }

        public Collection<ProgramDefinition> getPrograms() {
            return programs;
        }

        public Collection<SatelliteDeliverySystemDescriptor> getFrequenciesNIT() {
            return frequenciesNIT;
        }

        public boolean isErrorOccurred() {
            return errorOccurred;
        }
    }

    private static final Logger LOG = Logger.getLogger(SatelliteChannelScanner.class.getName());

    private final SatIPConnection connection;

    /**
     * Created anew at the start of each brute-force pass. detectFrequencyQuality also reads it, so
     * that method only works after scanBrutForce has set it.
     */
    private AdaptiveScanAccelerationFilter errorFilter = null;

    /**
     * Created in scan before either pass starts; detectPrograms dereferences it without a null
     * check.
     */
    private SatelliteChannelScannerStreamAnalyzer streamListener = null;

    private final IProgressListener progressListener;

    /**
     * Reset from the configuration on each scan and switched off before scanNIT's follow-up pass.
     * It decides whether scanBrutForce may switch passes and how long detectPrograms waits.
     */
    private boolean useNITBasedScanning = true;

    /**
     * Starting at -1 makes the first progress message always pass the ten-second throttle.
     */
    private long lastProgressMessageTime = -1;

    /**
     * Sorts descriptors by ascending frequency, both for the brute-force list and for each list
     * that scanNIT works on.
     */
    private final Comparator<SatelliteDeliverySystemDescriptor> freqComparator = new Comparator<SatelliteDeliverySystemDescriptor>() {

        public int compare(SatelliteDeliverySystemDescriptor o1, SatelliteDeliverySystemDescriptor o2) {
            return Double.compare(o1.getFrequency(), o2.getFrequency());
        }
    };

    public SatelliteChannelScanner(SatIPConnection connection, IProgressListener progressListener) {
        this.connection = connection;
        this.progressListener = progressListener;
    }

    /**
     * The result is passed to AdaptiveScanAccelerationFilter. For example, with 8 FEC values and 4
     * modulation types it is 8*4*3*2*2*2*2+1 = 1537.
     */
    private int calculateMaxInnerCombinationErrors() {
        return ForwardErrorCorrection.values().length * 
                ModulationType.values().length * 
                3        * 
                2        * 
                2        * 
                2        * 
                2        +
                1;
    }

    /**
     * Listener calls are throttled here, and the message names the first program of the latest
     * tuning result when there is one.
     */
    private void sendProgress(double percent, FrequencyTuningResult freqTuningResult, String addMessage) {
        if (progressListener == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Below 100 percent, at most one message goes out every 10000 ms; a final 100 percent
        // message always goes through.
        if ((percent < 100.0) && currentTime-lastProgressMessageTime < 10000) {
            return;
        }
        lastProgressMessageTime = currentTime;
        String message = "Scanning in progress... ("+addMessage+")";
        if ((freqTuningResult != null) && (freqTuningResult.getPrograms() != null) && !freqTuningResult.getPrograms().isEmpty()) {
            // Only the first program's name is shown, followed by the tuning parameters passed in
            // as addMessage.
            message = freqTuningResult.getPrograms().iterator().next().getProgramName()+" ("+addMessage+")";
        }
        // Fractions are truncated, so 99.9 percent is reported as 99.
        progressListener.setProgressMessage((int) percent, message);
    }

    /**
     * Builds the candidate list in frequency-major order. At each frequency, it adds one entry per
     * polarisation, symbol rate, roll-off of the modulation system, modulation type and FEC, but
     * only for the type and FEC pairs that the system supports.
     */
    private List<SatelliteDeliverySystemDescriptor> buildBruteForceTransponderList(
            List<Polarisation> polarisations, 
            List<Integer> symbolrates,
            List<ModulationSystem> modsystems, 
            List<ModulationType> modTypes, 
            List<ForwardErrorCorrection> fecTypes, 
            double freqLower, 
            double freqUpper, 
            double transponderBandwidth) 
    {
        List<SatelliteDeliverySystemDescriptor> transponders = new LinkedList<SatelliteDeliverySystemDescriptor>();
        // Frequencies step by one and a half bandwidths. For example, lower 10700, upper 10730 and
        // bandwidth 10 give a step of 15, so the candidates are 10700, 10715 and 10730.
        for (double freq = freqLower; freq<=freqUpper; freq += (transponderBandwidth*1.5)) {
            for (int polindex=0; polindex<polarisations.size(); polindex++) {
                for (int srIndex=0; srIndex<symbolrates.size(); srIndex++) {
                    for (int msysIndex=0; msysIndex<modsystems.size(); msysIndex++) {
                        // The roll-off values depend on the modulation system, so the number of
                        // entries per frequency can differ between systems.
                        double[] rolloff = modsystems.get(msysIndex).getRollOffValues();
                        for (int roIndex=0; roIndex<rolloff.length; roIndex++) {
                            for (ModulationType mtype : modTypes) {
                                if (!mtype.isAvailableFor(modsystems.get(msysIndex))) {
                                    continue;
                                }
                                for (ForwardErrorCorrection fec : fecTypes) {
                                    if (!fec.isAvailableFor(modsystems.get(msysIndex))) {
                                        continue;
                                    }
                                    transponders.add(new SatelliteDeliverySystemDescriptor(
                                            freq, 
                                            null,
                                            polarisations.get(polindex), 
                                            modsystems.get(msysIndex), 
                                            mtype, 
                                            rolloff[roIndex],
                                            symbolrates.get(srIndex), 
                                            fec));
                                }
                            }
                        }
                    }
                }
            }
            // With zero or negative bandwidth, the frequency would never advance, so only the
            // lower frequency is used.
            if (transponderBandwidth <= 0.0) {
                return transponders;
            }
        }
        return transponders;
    }

    /**
     * Copies the configured parameter sets into lists, builds and sorts the brute-force list, then
     * runs the brute-force pass or, if that pass asks for it, the NIT pass.
     */
    public Collection<IChannel> scan(final SatelliteScanningConfiguration config) {
        Collection<SatelliteScanningConfiguration.SourceGroup> srcGroups = config.getSources();
        int fe = config.getFrontendSelection();
        List<Polarisation> polarizations = new ArrayList<Polarisation>(config.getPolarisations());
        List<Integer> symbolrates = new ArrayList<Integer>(config.getSymbolrates());
        List<ModulationSystem> modsystems = new ArrayList<ModulationSystem>(config.getModulationSystems());
        List<ModulationType> modTypes = new ArrayList<ModulationType>(config.getModulationTypes());
        List<ForwardErrorCorrection> fecTypes = new ArrayList<ForwardErrorCorrection>(config.getForwardErrorCorrectionTypes());
        double freqLower = config.getFreqLower();
        double freqUpper = config.getFreqUpper();
        double transponderBandwidth = config.getTransponderBandwidth();
        double transponderPrecision = config.getTransponderPrecision();

        // The bandwidth is capped at the scanned range. For example, lower 10700, upper 10705 and
        // bandwidth 36 become bandwidth 5, so the step is 7.5 and only 10700 is tried. Equal
        // bounds give bandwidth 0 and a single frequency.
        if ((freqLower+transponderBandwidth) > freqUpper) {
            transponderBandwidth = freqUpper - freqLower;
        }
        List<SatelliteDeliverySystemDescriptor> brutforceList = buildBruteForceTransponderList(
                polarizations, 
                symbolrates, 
                modsystems, 
                modTypes, 
                fecTypes, 
                freqLower, 
                freqUpper, 
                transponderBandwidth);

        // Collections.sort is stable, so the entries that share a frequency keep the order in
        // which they were built.
        Collections.sort(brutforceList, freqComparator);

        useNITBasedScanning = config.isUseNITScanning();

        // Must exist before either pass, because detectPrograms records through it.
        streamListener = new SatelliteChannelScannerStreamAnalyzer(connection);

        try {
            // The bandwidth also serves as the search range around each candidate, and the
            // precision serves as the search step, in tuneGoodFrequency.
            return scanBrutForce(srcGroups, fe, brutforceList, transponderBandwidth, transponderPrecision);
        }
        catch (SwitchToNITScanningException ex) {
            // Starts the NIT pass at progress base 0 with no programs already known, so it is
            // treated as the top-level pass.
            return scanNIT(srcGroups, fe, ex.getFrequencies(), 0, 0);
        }
        finally {
            // Clears the listener's message after either pass has returned or thrown.
            if (this.progressListener != null) {
                this.progressListener.setProgressMessage(0, "");
            }            
        }
    }

    /**
     * Tunes each given transponder for every source group, trying every modulation type and FEC
     * when the descriptor leaves them open. NIT descriptors not seen before are collected and
     * scanned in one recursive call, whose progress continues from this call's count and whose
     * program count starts after this call's programs.
     */
    private synchronized Collection<IChannel> scanNIT(
            Collection<SatelliteScanningConfiguration.SourceGroup> srcGroups, 
            int fe, 
            List<SatelliteDeliverySystemDescriptor> transponders, 
            int progressSizeBase, 
            int noOfKnowPrograms) 
    {
        LOG.log(Level.INFO, "Begin with NIT based scanning...");

        long startTime = System.currentTimeMillis();
        Collection<IChannel> scannedPrograms = new LinkedList<IChannel>();

        List<SatelliteDeliverySystemDescriptor> additionalNIT = new LinkedList<SatelliteDeliverySystemDescriptor>();

        // A nested call starts counting at the caller's final count, so its progress continues
        // where the caller's progress stopped.
        int count = progressSizeBase;


        // Sorts the caller's list in place.
        Collections.sort(transponders, freqComparator);

        l1: for (SatelliteScanningConfiguration.SourceGroup srcGrp : srcGroups) {
            for (SatelliteDeliverySystemDescriptor satFreq : transponders) {
                ForwardErrorCorrection[] fecTypes;
                boolean checkFec;
                // A descriptor without an FEC is tried with every FEC, and the FEC loop then skips
                // those its modulation system does not support.
                if (satFreq.getForwardErrorCorrection() != null) {
                    fecTypes = new ForwardErrorCorrection[] { satFreq.getForwardErrorCorrection() };
                    checkFec = false;
                }
                else {
                    fecTypes = ForwardErrorCorrection.values();
                    checkFec = true;
                }
                ModulationType[] modTypes;
                boolean checkModType;
                // Likewise, a missing modulation type expands to all types, filtered by the
                // system.
                if (satFreq.getModulationType() != null) {
                    modTypes = new ModulationType[]{ satFreq.getModulationType() } ;
                    checkModType = false;
                }
                else {
                    modTypes = ModulationType.values();
                    checkModType = true;
                }
                for (ModulationType mtype : modTypes) {
                    if (checkModType && !mtype.isAvailableFor(satFreq.getModulationSystem())) {
                        continue;
                    }
                    if (progressListener != null) {
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(satFreq.getFrequency());
                        buffer.append('/').append(satFreq.getPolarization());
                        buffer.append('/').append(satFreq.getSymbolRate());
                        buffer.append('/').append(satFreq.getModulationSystem().getModulationSystemName());
                        buffer.append('/').append(mtype.getMtype());
                        if (srcGroups.size() > 1) {
                            buffer.append("/Src").append(srcGrp.getFirstSource());
                        }
                        buffer.append(", ").append(noOfKnowPrograms+scannedPrograms.size()).append(" programs");
                        // Integer arithmetic. For example, at top level with 10 transponders, 2
                        // groups, count 5 and nothing extra, the value is 500/20 = 25. In a nested
                        // call with base 20 and 4 transponders, the first value is 2000/24 = 83.
                        sendProgress(count*100/((transponders.size()*srcGroups.size())+additionalNIT.size()+progressSizeBase), null, buffer.toString());
                    }
                    for (ForwardErrorCorrection fec : fecTypes) {
                        // Cancellation jumps to the next source group, which stops again at its
                        // first FEC check, so no further tuning happens.
                        if (progressListener != null && progressListener.isCanceled()) {
                            LOG.log(Level.INFO, "Scanning canceled, stop now");
                            continue l1;
                        }
                        if (checkFec && !fec.isAvailableFor(satFreq.getModulationSystem())) {
                            continue;
                        }
                        TunerSettings query = new TunerSettings(satFreq, srcGrp.getFirstSource(), fe);
                        try {
                            connection.sendSETUP(query.buildTunerQuery());
                            ProgramTuningResult detection = detectPrograms(connection, query);
                            int[] sources = srcGrp.getSources();
                            // Every program found is credited to all the sources of the group, not
                            // only to the first source that was tuned.
                            for (ProgramDefinition pd : detection.getPrograms()) {
                                pd.setProvidingSources(sources);
                                scannedPrograms.add(pd);
                            }
                            if (detection.getFrequenciesNIT() != null) {
                                for (SatelliteDeliverySystemDescriptor desc : detection.getFrequenciesNIT()) {
                                    // Descriptors already in this call's list or already queued
                                    // are skipped, so duplicates from several transponders are
                                    // queued only once.
                                    if (transponders.contains(desc) ||
                                            additionalNIT.contains(desc)) {
                                        continue;
                                    }
                                    additionalNIT.add(desc);
                                }
                            }
                            // Only the top-level call, with progressSizeBase 0, gets here, and
                            // only for a descriptor that came with a fixed modulation type.
                            if (detection.getPrograms().isEmpty() && !checkModType && (modTypes.length == 1) && progressSizeBase == 0) {
                                // do it just once, not iterative
                                Collection<SatelliteDeliverySystemDescriptor> moreNITs = determineOtherTransponders(satFreq);
                                for (SatelliteDeliverySystemDescriptor more : moreNITs) {
                                    if (transponders.contains(more) ||
                                            additionalNIT.contains(more)) {
                                        continue;
                                    }
                                    additionalNIT.add(more);
                                }
                            }
                            else if (detection.getPrograms().isEmpty()) {
                                // Fetches the signal only for the fine log when a transponder gave
                                // no programs.
                                StreamInformation si = connection.determineStreamInformation();
                                LOG.log(Level.FINE, new StringBuilder("No program found with NIT based approach for ").append(satFreq.toString()).append(" -> signal quality=").append(si.getQuality()).append(", level=").append(si.getSignalLevel()).toString());
                            }
                        }
                        catch (SocketTimeoutException e) {
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.log(Level.FINEST, "Problem connecting device", e);
                            }
                        }
                        catch (ResponseCodeException e) {
                            // Status 400 is not logged, while any other response code is logged at
                            // the finest level.
                            if (e.getStatusCode() != 400) {
                                LOG.log(Level.FINEST, new StringBuilder("Problem detecting NIT channel names for ").append(query.buildTunerQuery()).append(", because seems to be invalid").toString(), e);
                            }
                        }
                        catch (RuntimeException | IOException | InterruptedException e) {
                            LOG.log(Level.WARNING, new StringBuilder("Problem detecting NIT channel names for ").append(query.buildTunerQuery()).toString(), e);
                            // Restores the interrupt flag and leaves both loops; the finally block
                            // still sends the TEARDOWN.
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                                break l1;
                            }
                        }
                        finally {
                            connection.sendTEARDOWN();
                        }
                    }                    
                }
                // Counted once per transponder, however many modulation type and FEC combinations
                // were tried, which matches the denominator of the progress formula.
                count++;
            }
        }
        if (!additionalNIT.isEmpty()) {
            LOG.log(Level.FINE, new StringBuilder("There are ").append(additionalNIT.size()).append(" additional NIT entries upcoming while program detection... make a second try").toString());
            // The follow-up pass runs with NIT parsing off, so detectPrograms waits only once per
            // tuning.
            useNITBasedScanning = false;
            Collection<IChannel> addPrograms = scanNIT(srcGroups, fe, additionalNIT, count, scannedPrograms.size());
            scannedPrograms.addAll(addPrograms);
        }
        // Only the top-level call reports completion, so a nested pass cannot send 100 percent
        // early.
        if (progressSizeBase == 0) {
            sendProgress(100.0, null, "finished");
            LOG.log(Level.FINE, new StringBuilder("Finished NIT base scanning after ").append( (System.currentTimeMillis()-startTime)/1000 ).append(" seconds").toString());
        }

        return scannedPrograms;
    }

    private Collection<SatelliteDeliverySystemDescriptor> determineOtherTransponders(SatelliteDeliverySystemDescriptor given) {
        // no further transponder combinations are derived yet
        return Collections.emptyList();
    }

    /**
     * Tunes every candidate for every source group, skipping the combinations the error filter has
     * given up on. It collects the tunings that found programs, keeps one copy per program number
     * and returns them sorted by program number.
     */
    private synchronized Collection<IChannel> scanBrutForce(
            Collection<SatelliteScanningConfiguration.SourceGroup> srcGroups,
            int fe,
            List<SatelliteDeliverySystemDescriptor> transponders, 
            double transponderBandwidth, 
            double transponderPrecision) 
            throws SwitchToNITScanningException 
    {
        LOG.log(Level.FINE, new StringBuilder("Start brute force scanning with ").append(transponders.size()).append(" transponders").toString());

        int maxInnerParameterErrors = calculateMaxInnerCombinationErrors();

        FrequencyTuningResult freqTuningResult = null;

        errorFilter = new AdaptiveScanAccelerationFilter(maxInnerParameterErrors);

        Collection<FrequencyTuningResult> resultsWithPrograms = new LinkedList<FrequencyTuningResult>();

        int count = 0;

        for (SatelliteScanningConfiguration.SourceGroup srcGrp : srcGroups) {
            for (SatelliteDeliverySystemDescriptor sdsd : transponders) {
                // break leaves only the transponder loop. Each remaining source group then breaks
                // again at its first candidate.
                if (Thread.currentThread().isInterrupted() || (progressListener != null && progressListener.isCanceled())) {
                    LOG.log(Level.INFO, "Scanning canceled, stop now");
                    break;
                }

                double freq = sdsd.getFrequency();
                ModulationType mtype = sdsd.getModulationType();
                double rolloff = sdsd.getRollOff();
                ForwardErrorCorrection fec = sdsd.getForwardErrorCorrection();
                Polarisation polarization = sdsd.getPolarization();
                double sr = sdsd.getSymbolRate();
                ModulationSystem modsystem = sdsd.getModulationSystem();

                // Skipped candidates do not increase count, so the reported percentage can stay
                // below 100 here.
                if (errorFilter.hasTooManyRollOffErrors(rolloff) ||
                        errorFilter.hasTooManyModulationTypeErrors(mtype) || 
                        errorFilter.hasTooManyForwardErrorCorrectionErrors(fec)) {
                    continue;
                }


                if (progressListener != null) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(freq);
                    buffer.append('/').append(polarization);
                    buffer.append('/').append(sr);
                    buffer.append('/').append(modsystem.getModulationSystemName());
                    buffer.append('/').append(mtype.getMtype());
                    if (srcGroups.size() > 1) {
                        buffer.append("/Src").append(srcGrp.getFirstSource());
                    }
                    // The message names a program from the previous candidate's result, because
                    // freqTuningResult is only updated afterwards.
                    sendProgress(count*100/(transponders.size()*srcGroups.size()), freqTuningResult, buffer.toString());
                }

                TunerSettings tunerSettings = new TunerSettings(sdsd, srcGrp.getFirstSource(), fe);

                freqTuningResult = tuneGoodFrequency(connection, tunerSettings, transponderBandwidth, transponderPrecision);
                // tuneGoodFrequency returns normally after an interrupt with the flag set again,
                // and this check ends the pass.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                // Throwing drops the results collected so far; the NIT pass then starts over from
                // the descriptors in the exception.
                if (useNITBasedScanning && freqTuningResult.getFrequenciesNIT() != null && !freqTuningResult.getFrequenciesNIT().isEmpty()) {
                    throw new SwitchToNITScanningException(freqTuningResult.getFrequenciesNIT());
                }

                // Each outcome is reported to the filter, and the counts it builds from these
                // reports decide which candidates later hit the skip above.
                if (freqTuningResult.isErrorOccurred()) {
                    errorFilter.notifyErrorConfiguration(polarization, sr, modsystem, rolloff, mtype, fec);
                }
                else {
                    errorFilter.notifySuccessConfiguration(polarization, sr, modsystem, rolloff, mtype, fec);
                }

                if (!freqTuningResult.isErrorOccurred() && (freqTuningResult.getPrograms() != null) && !freqTuningResult.getPrograms().isEmpty()) {
                    // yes, station(s) found
                    int[] sources = srcGrp.getSources();
                    for (ProgramDefinition pd : freqTuningResult.getPrograms()) {
                        pd.setProvidingSources(sources);
                    }
                    resultsWithPrograms.add(freqTuningResult);
                }

                count++;
            }
        }

        // A program number found on several frequencies appears only once in the result.
        List<IChannel> newPrograms = filterPrograms(resultsWithPrograms);

        Collections.sort(newPrograms, new Comparator<IChannel>() {

            public int compare(IChannel o1, IChannel o2) {
                return Integer.compare(o1.getProgramNumber(), o2.getProgramNumber());
            }
        });
        return newPrograms;
    }

    /**
     * Keeps, for each program number, the copy with the highest signal strength. For example,
     * program 100 seen at strength 60 and then at 75 keeps the copy at 75; with equal strengths,
     * the first copy stays.
     */
    private List<IChannel> filterPrograms(Collection<FrequencyTuningResult> resultsWithPrograms) {
        List<IChannel> result = new LinkedList<IChannel>();
        for (FrequencyTuningResult tuned : resultsWithPrograms) {
            Collection<ProgramDefinition> tunedPrograms = tuned.getPrograms();
            if (tunedPrograms == null) {
                continue;
            }
            for (ProgramDefinition programCurrent : tunedPrograms) {
                ProgramDefinition programTmp = selectProgram(programCurrent.getProgramNumber(), result);
                if (programTmp == null) {
                    result.add(programCurrent);
                }
                else if (programTmp != programCurrent && programTmp.getSignalStrength() < programCurrent.getSignalStrength()) {
                    result.remove(programTmp);
                    result.add(programCurrent);
                }
            }
        }
        return result;
    }

    /**
     * This is a linear search. The cast holds because filterPrograms only ever adds
     * ProgramDefinition objects to the list.
     */
    private static ProgramDefinition selectProgram(int programNumber, Collection<IChannel> result) {
        for (IChannel program : result) {
            if (program.getProgramNumber() == programNumber) {
                return (ProgramDefinition) program;
            }
        }
        return null;
    }

    /**
     * Steps through the frequencies that FrequencyOptimumDetector proposes around the candidate,
     * reporting the locked stream information for each one. It then tunes once more to the best
     * frequency found and reads its programs.
     */
    private FrequencyTuningResult tuneGoodFrequency(SatIPConnection connection, TunerSettings tunerConfig, double checkRange, double stepWidth) {
        StreamInformation si = null;
        TunerSettings query = tunerConfig;
        FrequencyOptimumDetector optimizer = new FrequencyOptimumDetector(tunerConfig.getFrequency(), checkRange, stepWidth);

        boolean errorOccured = false;

        int numberOfCalls = 0;

        while(optimizer.hasNextFrequencyToTry()) {
            numberOfCalls++;
            // Each step is fed back into the optimizer, which uses the feedback to decide whether
            // there is another frequency to try and which one.
            FrequencyOptimumDetector.Step step = optimizer.determineNextFrequencyToTry();

            query = query.cloneWithNewFrequency(step.getFrequency());

            try {

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, new StringBuilder("Tune ").append(query.buildTunerQuery()).toString());
                }
                connection.sendSETUP(query.buildTunerQuery());
                si = detectFrequencyQuality(connection, step.getFrequency());
                // The optimizer may receive null when the frontend did not lock in time.
                step.notifyFrequencyResult(si);
            }
            catch (SocketTimeoutException e) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, "Problem connecting device", e);
                }
            }
            catch (ConnectIOException ex) {
                LOG.log(Level.FINER, new StringBuilder("Problem with response while tuning ").append(query).toString(), ex.getMessage());
                errorOccured = true;
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // Returns a result with no signal and no error after restoring the interrupt flag,
                // so that scanBrutForce sees the flag and stops.
                return new FrequencyTuningResult(-1.0, -1, null, false);
            }
            catch (Exception ex) {
                LOG.log(Level.FINE, new StringBuilder("Problem tuning ").append(query).toString(), ex);
                errorOccured = true;
            }
            finally {
                // Each tuning step releases the stream before the next SETUP.
                connection.sendTEARDOWN();
            }
        }
        double optimumFrequency = optimizer.getOptimumFrequency();
        int optimumSignal = optimizer.getOptimumSignalQuality();

        // A negative frequency or signal means no step locked, so the program detection is
        // skipped.
        if (optimumFrequency < 0.0 || optimumSignal < 0) {
            LOG.log(Level.FINEST, new StringBuilder("No stream with good quality found: ").append(tunerConfig.buildTunerQuery()).append(" (frequency range: ").append(tunerConfig.getFrequency()).append(" - ").append(optimizer.getHighestFrequency()).append(") after ").append(numberOfCalls).append(" requests").toString());
            return new FrequencyTuningResult(-1.0, optimumSignal, null, errorOccured);
        }

        query = query.cloneWithNewFrequency(optimumFrequency);

        ProgramTuningResult detection = null;
        try {
            connection.sendSETUP(query.buildTunerQuery());

            detection = detectPrograms(connection, query);
        }
        catch (RuntimeException | IOException | InterruptedException e) {
            LOG.log(Level.FINE, new StringBuilder("Problem detecting channel names for ").append(query.buildTunerQuery()).toString(), e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        finally {
            connection.sendTEARDOWN();
        }
        return new FrequencyTuningResult(optimumFrequency, optimumSignal, detection, errorOccured);
    }

    /**
     * Polls the stream information every 10 ms until the frontend locks, for as long as the error
     * filter allows. It returns null when the device gives no information or never locks.
     */
    private StreamInformation detectFrequencyQuality(SatIPConnection connection, double requestedFrequency) 
            throws InterruptedException, IOException 
    {
        StreamInformation si = null;
        long startTime = System.currentTimeMillis();

        do {
            si = connection.determineStreamInformation();

            // A null from the device ends the wait at once, without telling the filter anything.
            if (si == null) {
                return si;
            }
            else if (si.isFrontendLocked()) {
                // The measured lock time is reported so the filter can adjust how long later waits
                // may take.
                errorFilter.notifySuccessTimeToLock(System.currentTimeMillis()-startTime);
                return si;
            }
            // Setting si to null means that giving up after the loop returns null rather than the
            // last unlocked reading.
            si = null;

            Thread.sleep(10);
        } while (errorFilter.hasToWaitLongerForLock(System.currentTimeMillis()-startTime));

        return si;
    }

    /**
     * Records from the tuned stream until the analyzer notifies the lock. With NIT parsing on, it
     * waits up to six times 10000 ms while the analyzer still needs time; with it off, it waits
     * once. It then returns what the analyzer found.
     */
    private ProgramTuningResult detectPrograms(SatIPConnection connection, TunerSettings tuningQuery) 
            throws RuntimeException, IOException, InterruptedException 
    {
        SatelliteChannelScannerStreamAnalyzer.Lock lock = streamListener.startRecording(tuningQuery, useNITBasedScanning);
        int count = 0;
        do {
            // wait must hold the lock's monitor; otherwise it throws IllegalMonitorStateException.
            // A notify from the analyzer ends the wait before the 10000 ms limit.
            synchronized (lock) {
                lock.wait(10000);
            }
            count++;
        } while (useNITBasedScanning && (count < 6) && streamListener.needMoreTimeForParsing());

        // Recording stops before the results are read, so the programs and descriptors come from
        // one finished recording.
        streamListener.stopRecording();
        Collection<SatelliteDeliverySystemDescriptor> frequencies = streamListener.getNITBasedInformations();
        return new ProgramTuningResult(streamListener.getFoundPrograms(), frequencies);
    }

}
