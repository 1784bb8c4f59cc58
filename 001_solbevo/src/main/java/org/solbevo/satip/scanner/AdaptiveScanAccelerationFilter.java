package org.solbevo.satip.scanner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;

/**
 * Implementation of fault-tolerant parameter combination detection with introduction of a cache used
 * to cut down successfully used parameters.
 *
 */
class AdaptiveScanAccelerationFilter {

  private final int maxInnerParameterErrors;

  /**
   * Starting lock wait threshold, adapted by notifySuccessTimeToLock.
   */
  private long maxWaitToLockTime = 850;

  private final Map<ModulationType, Integer> mapModulationTypeError = new HashMap<>();
  private final Set<ModulationType>   setModulationTypeSuccess = new HashSet<>();

  private final Map<Double, Integer>  mapRollOffError = new HashMap<>();
  private final Set<Double>           setRollOffSuccess = new HashSet<>();

  private final Map<ForwardErrorCorrection, Integer> mapForwardErrorCorrectionError = new HashMap<>();
  private final Set<ForwardErrorCorrection>          setForwardErrorCorrectionSuccess = new HashSet<>();

  /**
   * Constructor.
   * @param maxInnerParameterErrors maximum number of errors per inner parameter allowed
   * before cutting down this parameter
   */
  public AdaptiveScanAccelerationFilter(int maxInnerParameterErrors) {
    this.maxInnerParameterErrors = maxInnerParameterErrors;
  }

  /**
   * Notify error case for combination of tune parameters.
   * @param pol polarisation to be tuned
   * @param symbolrate symbolrate value
   * @param modsys modulation system
   * @param rollOff roll off value
   * @param modtype modulation type
   * @param fec forward error correction
   */
  public void notifyErrorConfiguration(
    Polarisation pol, double symbolrate, ModulationSystem modsys,
    double rollOff,
    ModulationType modtype, ForwardErrorCorrection fec
  ) {
    // Each of the three inner parameters is counted on its own, so one failed tune adds an error
    // to all three.
    addModulationTypeError(modtype);
    addRollOffError(rollOff);
    addForwardErrorCorrectionError(fec);
  }

  /**
   * Notify success case for combination of tune parameters.
   * @param pol polarisation to be tuned
   * @param symbolrate symbolrate value
   * @param modsys modulation system
   * @param rollOff roll off value
   * @param modtype modulation type
   * @param fec forward error correction
   */
  public void notifySuccessConfiguration(
    Polarisation pol, double symbolrate, ModulationSystem modsys,
    double rollOff,
    ModulationType modtype, ForwardErrorCorrection fec
  ) {
    setModulationTypeSuccess.add(modtype);
    setRollOffSuccess.add(rollOff);
    setForwardErrorCorrectionSuccess.add(fec);
  }

  private void addModulationTypeError(ModulationType modtype) {
    // A value that has succeeded once is never counted again and is never reported as failing.
    if (setModulationTypeSuccess.contains(modtype)) {
      return;
    }
    Integer no = mapModulationTypeError.get(modtype);
    if (no == null) {
      mapModulationTypeError.put(modtype, 1);
      return;
    }
    no++;
    mapModulationTypeError.put(modtype, no);
  }

  private void addRollOffError(double rollOff) {
    // Keys are boxed Doubles compared by Double.equals, so a roll off must match the stored value
    // exactly.
    Double rollOffKey = rollOff;
    if (setRollOffSuccess.contains(rollOffKey)) {
      return;
    }
    Integer no = mapRollOffError.get(rollOffKey);
    if (no == null) {
      mapRollOffError.put(rollOffKey, 1);
      return;
    }
    no++;
    mapRollOffError.put(rollOffKey, no);
  }

  private void addForwardErrorCorrectionError(ForwardErrorCorrection fec) {
    if (setForwardErrorCorrectionSuccess.contains(fec)) {
      return;
    }
    Integer no = mapForwardErrorCorrectionError.get(fec);
    if (no == null) {
      mapForwardErrorCorrectionError.put(fec, 1);
      return;
    }
    no++;
    mapForwardErrorCorrectionError.put(fec, no);
  }

  /**
   * A value with no recorded errors counts as zero.
   */
  private int determineNumberOfErrors(Integer no) {
    if (no == null) {
      return 0;
    }
    return (int)no;
  }

  public boolean hasTooManyModulationTypeErrors(ModulationType modtype) {
    if (setModulationTypeSuccess.contains(modtype)) {
      return false;
    }
    // The comparison is strictly greater. With a limit of 2, a value is cut only on its third
    // error.
    if (determineNumberOfErrors(mapModulationTypeError.get(modtype)) > maxInnerParameterErrors) {
      return true;
    }
    return false;
  }

  public boolean hasTooManyRollOffErrors(double rollOff) {
    Double rollOffKey = rollOff;
    if (setRollOffSuccess.contains(rollOffKey)) {
      return false;
    }
    if (determineNumberOfErrors(mapRollOffError.get(rollOffKey)) > maxInnerParameterErrors) {
      return true;
    }
    return false;
  }

  public boolean hasTooManyForwardErrorCorrectionErrors(ForwardErrorCorrection fec) {
    if (setForwardErrorCorrectionSuccess.contains(fec)) {
      return false;
    }
    if (determineNumberOfErrors(mapForwardErrorCorrectionError.get(fec)) > maxInnerParameterErrors) {
      return true;
    }
    return false;
  }

  /**
   * Keeps waiting only while strictly below the current threshold.
   */
  public boolean hasToWaitLongerForLock(long currentWaitTime) {
    if (currentWaitTime < maxWaitToLockTime) {
      return true;
    }
    return false;
  }

  public void notifySuccessTimeToLock(long consumedTime) {
    // Zero or negative times are ignored, so the threshold stays where it is.
    if (consumedTime < 1) {
      return;
    }
    // Moves the threshold halfway towards the measured time and adds 25, using integer division.
    // For example, 850 and 600 give 750. Repeated equal results settle at the measured time plus
    // 50.
    maxWaitToLockTime = (maxWaitToLockTime + consumedTime) / 2 + 25;
  }

}
