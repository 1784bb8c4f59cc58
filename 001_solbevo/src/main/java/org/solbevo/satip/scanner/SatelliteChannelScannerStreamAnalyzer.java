/*
 * Runs a two-phase DVB channel scan over a SAT>IP connection and collects the programs it finds.
 * RTP data arriving through StreamListener is split into TS packets and then PSI tables. During
 * channel detection, PAT sections create one ProgramDefinition per program number, SDT sections
 * add names and running state, and optional NIT sections add satellite delivery descriptors. When
 * detection is sufficient, the stream is retuned to the programs' PMT PIDs, PMT sections fill in
 * stream definitions, and stopping publishes the running, complete programs. Data handling and
 * phase changes run under syncLock, the object startRecording returns and stopRecording notifies,
 * so a caller can wait on it for the result.
 */
package org.solbevo.satip.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.satip.IStreamListener;
import org.solbevo.satip.dvb.AbstractSection;
import org.solbevo.satip.dvb.IDescriptor;
import org.solbevo.satip.dvb.NITSection;
import org.solbevo.satip.dvb.PATSection;
import org.solbevo.satip.dvb.PMTSection;
import org.solbevo.satip.dvb.SDTSection;
import org.solbevo.satip.dvb.ServiceDefinition;
import org.solbevo.satip.dvb.Table;
import org.solbevo.satip.dvb.TableSectionParser;
import org.solbevo.satip.dvb.TransportStreamDefinition;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.satip.rtp.RTPPacket;
import org.solbevo.satip.ts.TSPacket;
import org.solbevo.satip.ts.TSPacketParser;
import org.solbevo.satip.ts.descriptor.SatelliteDeliverySystemDescriptor;
import org.solbevo.satip.ts.descriptor.ServiceDescriptor;

class SatelliteChannelScannerStreamAnalyzer {
    /**
     * Marker type for the monitor that guards all scan state; callers get the instance from
     * startRecording and can wait on it until stopRecording calls notifyAll.
     */
    public static class Lock {}

    private final Lock syncLock;
    private final TSPacketParser parserTS;
    private final IStreamListener listener;
    private final SatIPConnection connection;

    private final TableSectionParser psiParser;
    private boolean useNITBasedScanning;
    /**
     * Programs keyed by program number; entries are only created from PAT sections, so SDT and PMT
     * data for numbers not yet seen in a PAT is dropped.
     */
    private final Map<Integer, ProgramDefinition> programsInProgress;
    /**
     * Satellite delivery descriptors gathered from NIT sections; being a set, repeated descriptors
     * from repeated NIT sections are collapsed as far as their equality allows.
     */
    private final Set<SatelliteDeliverySystemDescriptor> nitInfomations;
    private int noOfPATs;
    private int noOfNITs;
    /**
     * Counts SDT sections since the first PAT of the detection phase; once it reaches two,
     * programs still lacking PAT or SDT data no longer block the switch to stream mapping.
     */
    private int noOfSDTs;
    private Phase phase;
    private TunerSettings tuningQuery;
    /**
     * Result list; it stays empty unless a scan is stopped while in the stream mapping phase.
     */
    private Collection<ProgramDefinition> completedPrograms;

    private enum Phase {
        Stopped, ChannelDetection, ChannelStreamMapping
    }

    private enum TableType {
        PAT, PMT, SDT, TSDT, NIT;

        /**
         * Maps a PSI table_id to its kind, e.g. 0x42 gives SDT; any other id returns null and
         * processTableData skips that table.
         */
        public static TableType fromTableId(int tableId){
            switch(tableId){
            case 0x00: return PAT;
            case 0x02: return PMT;
            case 0x03: return TSDT;
            case 0x42: return SDT;
            case 0x40: return NIT;
            }
            return null;
        }
    }

    public SatelliteChannelScannerStreamAnalyzer(SatIPConnection connection) {
        super();
        parserTS = new TSPacketParser();
        syncLock = new Lock();
        listener = new StreamListener();
        phase = Phase.Stopped;
        psiParser = new TableSectionParser();
        programsInProgress = new HashMap<Integer, ProgramDefinition>();
        nitInfomations = new HashSet<SatelliteDeliverySystemDescriptor>();
        completedPrograms = Collections.emptyList();
        this.noOfPATs = 0;
        this.noOfNITs = 0;
        this.noOfSDTs = 0;
        this.useNITBasedScanning = false;
        this.tuningQuery = null;
        this.connection = connection;
    }

    private class StreamListener implements IStreamListener {
        @Override
        public void notifyRTPStreamData(Collection<RTPPacket> data) {
            handleRTPStreamData(data);
        }
    }

    /**
     * Logs under the connection class name, so messages from this analyzer appear in that logger.
     */
    private final static Logger LOG = Logger.getLogger(SatIPConnection.class.getName());

    /**
     * Entry point for RTP data delivered through StreamListener; syncLock is held for the whole
     * batch, so stopRecording and phase changes cannot interleave with parsing.
     */
    private void handleRTPStreamData(Collection<RTPPacket> rtpPackets) {
        synchronized (syncLock) {
            if (phase == Phase.Stopped)
                // Stopping is in progress or is running, silently stop all activity in this method
                return;

            for (RTPPacket rtpPacket : rtpPackets) {
                Collection<TSPacket> tsPackets;
                try {
                    tsPackets = parserTS.parseData(rtpPacket);
                } catch (IllegalStateException ex) {
                    LOG.log(Level.FINER,
                            "Coldn't parse RTP packet into TS data, reset state and try again with next data bulk: "
                                    + ex.getMessage());
                    psiParser.restart();
                    continue;
                }
                for (TSPacket ts : tsPackets)
                    try {
                        Collection<Table> tablesParsed = psiParser.parseData(ts);
                        processTableData(tablesParsed);
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Cannot process phase " + phase + ", give up", e);
                        stopRecording();
                    } catch (RuntimeException e) {
                        // corrupt data, ignore only the current packet
                        LOG.log(Level.WARNING, "Problem parsing payload, ignore the current packet", e);
                    }
            }
        }
    }

    /**
     * Dispatches every current section of each known table, then checks for phase completion once
     * per batch rather than once per section.
     */
    private void processTableData(Collection<Table> tables) throws IOException {
        if (tables.isEmpty())
            return;
        if (phase == Phase.Stopped)
            return;

        for (Table table : tables) {
            TableType tableType = TableType.fromTableId(table.getTableId());
            if (tableType == null)
                // silently ignore unknown tables
                continue;

            for (AbstractSection section : table.getArrSections()) {
                // Sections with current_next_indicator cleared describe a table version that is
                // not valid yet and are skipped.
                if (!section.isCurrentNextIndicator())
                    continue;
                switch (tableType) {
                case PAT:
                    processPAT((PATSection) section);
                    break;
                case PMT:
                    processPMT((PMTSection) section);
                    break;
                case SDT:
                    processSDT((SDTSection) section);
                    break;
                case NIT:
                    processNIT((NITSection) section);
                    break;
                default:
                    break;
                }
            }
        }

        // check for phase completion
        switch (phase) {
        case ChannelDetection:
            if (canSwitch2ChannelStreamMapping())
                switch2ChannelStreamMappingPhase();
            break;
        case ChannelStreamMapping:
            if (canSwitch2Complete())
                switch2CompletePhase();
            break;
        default:
            // don't switch to other phases
            break;
        }
    }

    /**
     * Detection is done when at least one program exists, a NIT section arrived if NIT scanning is
     * on, and every running program has PAT and SDT data. Example: with noOfSDTs at 1, a running
     * program without SDT data blocks the switch; at 2 it no longer does.
     */
    private boolean canSwitch2ChannelStreamMapping() {
        if (programsInProgress.isEmpty())
            return false;
        if (useNITBasedScanning && noOfNITs < 1)
            return false;
        for (ProgramDefinition program : programsInProgress.values()) {
            // complete PAT info required as well as SDT informations
            if ((!(program.isPATFinished() && program.isSDTFinished()))
                    && program.isProgramServiceRunning()
                    && noOfSDTs < 2)
                return false;
        }
        return true;
    }

    /**
     * Mapping is done when no running program still waits for its PMT, except programs with PAT
     * data but no SDT data, which never block; a stopped phase always counts as done.
     */
    private boolean canSwitch2Complete() {
        if (phase == Phase.Stopped)
            return true;
        for (ProgramDefinition program : programsInProgress.values()) {
            if (!program.isPMTFinished() && program.isProgramServiceRunning()
                    && !(program.isPATFinished() && !program.isSDTFinished()))
                return false;
        }
        return true;
    }

    private void processNIT(NITSection nit) {
        // NIT data only collected during channel detection
        if (phase != Phase.ChannelDetection)
            return;

        // Any received NIT section satisfies the NIT condition in canSwitch2ChannelStreamMapping.
        noOfNITs++;

        for (TransportStreamDefinition tsd : nit.getStreamDefinitions())
            for (IDescriptor descriptor : tsd.getStreamDescriptors()) {
                if (!(descriptor instanceof SatelliteDeliverySystemDescriptor))
                    continue;
                nitInfomations.add((SatelliteDeliverySystemDescriptor) descriptor);
            }
    }

    private void processPAT(PATSection pat) {
        // PAT data only collected during channel detection
        if (phase != Phase.ChannelDetection)
            return;

        // SDT sections that arrive before any PAT find no programs to fill, so restarting the
        // count here keeps them from counting toward the two-SDT threshold.
        if (noOfPATs == 0) {
            // first PAT of this detection phase, restart counting SDTs
            noOfSDTs = 0;
        }

        noOfPATs++;

        for (Map.Entry<Integer, Long> entry : pat.getMapProgram2ProgramMapPID().entrySet()) {
            // This is the only place new programs are added to programsInProgress.
            ProgramDefinition program = findOrCreateProgram(entry.getKey(), true);

            if (program.isPATFinished())
                // do not override, because only the first list is used
                // (eg. possible incomplete during split into 2 tables)
                continue;

            program.setProgramMapPID(entry.getValue());
        }
    }

    private void processSDT(SDTSection sdt) {
        // SDT data only collected during channel detection
        if (phase != Phase.ChannelDetection)
            return;

        noOfSDTs++;

        for (ServiceDefinition sd : sdt.getServiceDefinitions()) {
            Integer programNo = Integer.valueOf(sd.getServiceId());

            // Passing false means services not listed in a PAT are ignored.
            ProgramDefinition program = findOrCreateProgram(programNo, false);
            if (program == null || program.isSDTFinished())
                // do not override, because only the first list is used
                // (program must exists)
                continue;

            // set the current value, we need last valid SDT state to indicate not running service state
            program.setProgramServiceRunning(sd.isServiceRunning());

            // determine service name
            ServiceDescriptor serviceDescriptor = sd.determineServiceName();
            if (serviceDescriptor == null)
                continue;

            String serviceName = serviceDescriptor.getServiceName();
            // When both the name and provider are null, the empty name still lets setProgramName
            // run; if only the provider is present, the null service name is passed on unchanged.
            if (serviceName == null && serviceDescriptor.getServiceProviderName() == null) {
                // no name and no provider, use an empty name
                serviceName = "";
            }

            program.setProgramName(serviceDescriptor.getServiceProviderName(),
                    serviceName, serviceDescriptor.getServiceType());
        }
    }

    private void processPMT(PMTSection pmt) {
        if (pmt.getProgramNumber() < 0)
            // don't load WildCard PMT, if existing
            return;

        Integer programNo = Integer.valueOf(pmt.getProgramNumber());

        ProgramDefinition program = findOrCreateProgram(programNo, false);
        if (program == null || program.isPMTFinished())
            // do not override, because only the first list is used
            // (eg. possible incomplete during split into 2 tables)
            return;

        program.setStreamDefinitions(pmt.getStreamDefinitions());
    }

    /**
     * Returns the existing program, or null when it is absent and creation is off; with creation
     * on, the new definition is bound to the current tuningQuery.
     */
    private ProgramDefinition findOrCreateProgram(Integer programNumber, boolean createIfNotExisting) {
        ProgramDefinition program = programsInProgress.get(programNumber);
        if (program != null)
            return program;

        if (!createIfNotExisting)
            return null;

        program = new ProgramDefinition(programNumber, tuningQuery);
        programsInProgress.put(programNumber, program);
        return program;
    }

    /**
     * Retunes the stream to the PMT PIDs of running programs that have both PAT and SDT data, e.g.
     * PIDs 100 and 200 give the tuner query plus "&pids=100,200"; the order follows HashMap
     * iteration, and with no such program the query ends in "&pids=".
     */
    private void switch2ChannelStreamMappingPhase() throws IOException {
        phase = Phase.ChannelStreamMapping;

        // no PAT is required here, use already found PID list
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        for (ProgramDefinition row : programsInProgress.values())
            if (row.isProgramServiceRunning()) {
                // only if running
                if (row.isPATFinished() && row.isSDTFinished()) {
                    if (i > 0)
                        buffer.append(',');
                    buffer.append(row.getProgramMapPID().toString());
                    i++;
                }
            }
        String patQuery = tuningQuery.buildTunerQuery().concat("&pids=").concat(buffer.toString());
        connection.sendStreamChange(patQuery);
    }

    /**
     * Returns the list built by stopRecording, which is empty until a scan ends in the stream
     * mapping phase.
     */
    public Collection<ProgramDefinition> getFoundPrograms() {
        synchronized (syncLock) {
            return completedPrograms;
        }
    }

    /**
     * Returns null when NIT scanning is off; otherwise the live internal set, which a running scan
     * keeps adding to.
     */
    public Collection<SatelliteDeliverySystemDescriptor> getNITBasedInformations() {
        if (!useNITBasedScanning)
            return null;

        synchronized (syncLock) {
            return nitInfomations;
        }
    }

    /**
     * Completing just stops the scan; because the old phase is ChannelStreamMapping, stopRecording
     * then publishes the results.
     */
    private void switch2CompletePhase() {
        stopRecording();
    }

    /**
     * Resets the PAT and NIT counters; the SDT counter is instead reset by the first PAT of this
     * phase.
     */
    private void switch2ChannelDetectionPhase() throws IOException {
        phase = Phase.ChannelDetection;

        noOfPATs = 0;
        noOfNITs = 0;

        String patQuery = tuningQuery.buildTunerQuery()
                // PID 0: PAT, PID 17: SDT
                .concat("&pids=0,17");
        if (useNITBasedScanning)
            // PID 16: NIT
            patQuery += ",16";

        connection.sendStreamChange(patQuery);
    }

    /**
     * 0x10 is PID 16, the NIT PID added in switch2ChannelDetectionPhase, so while a NIT section is
     * still being assembled during detection the caller should keep polling.
     */
    public boolean needMoreTimeForParsing() {
        if (useNITBasedScanning
                && phase == Phase.ChannelDetection
                && psiParser.hasSectionTypeInProgress(0x10, NITSection.class))
            // NIT required but not finished with parsing,
            // must poll continuously for data until this part is done
            return true;

        if (phase == Phase.ChannelStreamMapping)
            // for parsing SDT/PMT, poll until these are known
            return true;

        return false;
    }

    /**
     * Can also be called from inside handleRTPStreamData on the same thread, since the monitor is
     * reentrant; setting Stopped first makes any later data callback return at once.
     */
    public void stopRecording() {
        synchronized (syncLock) {
            Phase phaseOld = phase;
            phase = Phase.Stopped;

            // stop connection
            connection.removeRTPDataListener(listener);

            // Only a scan that reached stream mapping produces results; stopping during detection
            // leaves completedPrograms as it was.
            if (phaseOld == Phase.ChannelStreamMapping) {
                // state ChannelStreamMapping is required (sufficient)
                // to receive valid lists of PMTs
                completedPrograms = new ArrayList<ProgramDefinition>(programsInProgress.size());
                // remove all not running or incomplete entries
                // (partial results)
                for (Iterator<ProgramDefinition> it = programsInProgress.values().iterator(); it.hasNext();) {
                    ProgramDefinition pd = it.next();
                    if (!pd.isProgramServiceRunning()) {
                        LOG.log(Level.FINER, "Suppress program with not running servie: " + pd);
                        continue;
                    }
                    if (!pd.isComplete()) {
                        LOG.log(Level.FINER, "Suppress incomplete program: " + pd);
                        continue;
                    }
                    completedPrograms.add(pd);
                }
            }

            // notify
            syncLock.notifyAll();
        }
    }

    /**
     * Order matters: the old scan is stopped, state is cleared, settings are stored, PLAY is sent
     * and the listener registered, and only then does detection set the phase. Data arriving
     * before that is ignored because the phase is still Stopped. If sending the detection query
     * fails, the scan is stopped and the exception rethrown.
     */
    public Lock startRecording(TunerSettings query, boolean useNITBasedScanning) throws IllegalArgumentException, IOException {
        // will abort previous recordings, if any
        stopRecording();

        synchronized (syncLock) {
            // prepare for recording
            programsInProgress.clear();
            completedPrograms = Collections.emptyList(); // current none
            nitInfomations.clear();
            // Restarting the PSI parser discards partial sections left from a previous tuning.
            psiParser.restart();
        }

        this.tuningQuery = query;
        this.useNITBasedScanning = useNITBasedScanning;

        // start session
        connection.sendPLAY();
        connection.addRTPDataListener(listener);

        // now really start
        synchronized (syncLock) {
            try {
                switch2ChannelDetectionPhase();
            } catch (IOException e) {
                stopRecording();
                throw e;
            }
        }
        return syncLock;
    }
}
