/*
 * Accumulates what a scan learns about one program number in stages: the program map PID from the
 * PAT, provider and program names from the SDT, and elementary streams from the PMT. Each stage
 * has its own isXFinished check, and isComplete requires all three. Only a complete definition
 * makes toString add the channel query built from the TunerSettings, followed by a comma-separated
 * pids list.
 */
package org.solbevo.satip.scanner;

import java.util.Arrays;
import java.util.Collection;

import org.solbevo.satip.IChannel;
import org.solbevo.satip.IStream;
import org.solbevo.satip.ServiceTypeClassification;

/**
 * Minimal implementation of {@link IChannel} which only contains basic information
 * about program: program number, pids and running state.
 *
 */
public final class ProgramDefinition implements IChannel {

  private final int programNumber;

  /**
   * Stays null until the PAT stage sets it, and isPATFinished tests exactly this.
   */
  private Long programMapPID = null;

  private String providerName = null;
  private String programName = null;

  private Collection<IStream> streams = null;

  private final TunerSettings baseQuery;

  /**
   * Stays -1 until the scanner sets a measured value.
   */
  private int signalStrength = -1;

  private boolean programServiceRunning = true;
  /**
   * Stays -1 until setProgramName supplies the service type from the SDT.
   */
  private int serviceType = -1;

  /**
   * Empty by default and never null, because setProvidingSources ignores null or empty input.
   */
  private int[] sources = new int[0];

  public ProgramDefinition(int programNumber, TunerSettings baseQuery) {
    super();
    this.programNumber = programNumber;
    this.baseQuery = baseQuery;
  }

  public void setProgramName(String providerName, String programName, int serviceType) {
    this.providerName = providerName;
    this.programName = programName;
    this.serviceType = serviceType;
  }

  void setProgramMapPID(Long programMapPID) {
    this.programMapPID = programMapPID;
  }

  public Long getProgramMapPID() {
    return programMapPID;
  }

  public void setProgramServiceRunning(boolean programServiceRunning) {
    this.programServiceRunning = programServiceRunning;
  }

  public boolean isProgramServiceRunning() {
    return programServiceRunning;
  }

  @Override
  public String getProviderName() {
    return providerName;
  }

  @Override
  public String getProgramName() {
    return programName;
  }

  @Override
  public int getProgramNumber() {
    return programNumber;
  }

  void setSignalStrength(int signalStrength) {
    this.signalStrength = signalStrength;
  }

  public int getSignalStrength() {
    return signalStrength;
  }

  public boolean isPATFinished() {
    if (programMapPID != null) {
      return true;
    }
    return false;
  }

  public boolean isSDTFinished() {
    // A non-null value in either name counts as finished, so an SDT entry that carries only a
    // provider name still completes this stage.
    if ((providerName == null) && (programName == null)) {
      return false;
    }
    return true;
  }

  /**
   * Sets stream definitions - used by scanner.
   * @param streams {@link Collection} of {@link IStream}
   */
  void setStreamDefinitions(Collection<IStream> streams) {
    this.streams = streams;
  }

  @Override
  public Collection<IStream> getStreamDefinitions() {
    return streams;
  }

  /**
   * Throws unless all three stages are done, which guarantees that streams is non-null. Streams
   * with elementary PIDs 100 and 101 give "100,101".
   */
  private String buildPIDListString()  {
    if (!isComplete()) {
      throw new IllegalStateException("not yet");
    }
    StringBuilder buffer = new StringBuilder();
    int i = 0;
    for (IStream sd : streams) {
      if (i > 0) {
        buffer.append(',');
      }
      buffer.append(sd.getElementaryPID());
      i ++;
    }
    return buffer.toString();
  }

  public boolean isPMTFinished() {
    // An empty collection also counts as finished and then produces an empty pids list.
    if (streams != null) {
      return true;
    }
    return false;
  }

  public boolean isComplete() {
    if (isPATFinished() && isSDTFinished() && isPMTFinished()) {
      return true;
    }
    return false;
  }

  @Override
  public String getPartialQueryPart() {
    return baseQuery.buildChannelQuery();
  }

  @Override
  public int getServiceType() {
    return serviceType;
  }

  @Override
  public int[] getProvidingSources() {
    return sources;
  }

  public void setProvidingSources(int[] sources) {
    if ((sources == null) || (sources.length < 1)){
      return;
    }
    // The array is copied, so later changes to the caller's array do not reach this definition.
    this.sources = Arrays.copyOf(sources, sources.length);
  }

  /**
   * Implementation of toString, display as much properties as possible.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ProgramDefinition [programNumber=");
    builder.append(programNumber);
    if (providerName != null) {
      builder.append(", providerName=");
      builder.append(providerName);
    }
    if (programName != null) {
      builder.append(", programName=");
      builder.append(programName);
    }
    builder.append(", signalStrength=");
    builder.append(signalStrength);
    builder.append(", serviceType=");
    builder.append(ServiceTypeClassification.determineFromServiceType(serviceType));
    builder.append(", programServiceRunning=");
    builder.append(programServiceRunning);
    // Guarded because buildPIDListString throws until all three stages are finished.
    if (isComplete()) {
      builder.append(", getQuery()=");
      builder.append(getPartialQueryPart());
      builder.append("&pids=");
      builder.append(buildPIDListString());
    }
    builder.append(", isPAT=");
    builder.append(isPATFinished());
    builder.append(", isSDT=");
    builder.append(isSDTFinished());
    builder.append(", isPMT=");
    builder.append(isPMTFinished());
    builder.append("]");
    return builder.toString();
  }

}
