/*
 * Searches a grid of frequencies for the one with the best measured signal by narrowing a
 * three-point window of grid indices (lower, middle, upper) towards the strongest readings. A
 * caller loops on hasNextFrequencyToTry, takes a Step from determineNextFrequencyToTry, tunes to
 * its frequency and passes the result to notifyFrequencyResult, which writes the signal into the
 * shared mapping table. When every step of a window has been handed out, determineNext picks a
 * narrower window based on which of its three signals are close to the highest. Once no window
 * remains, getOptimumFrequency and getOptimumSignalQuality report the best entry found anywhere in
 * the table.
 */
package org.solbevo.satip.scanner;

import org.solbevo.satip.internal.StreamInformation;

/**
 * Class used to calculate optimum signal frequency to tune to.
 *
 * <p>Supports fixed or ranged signal frequencies starting from a start frequency to be iterated through.
 * Returned signal quality is used in this class to calculate optimum frequency.
 *
 * <p>Ranged frequencies are narrowed step by step towards the part of the range
 * covering the best signal quality.
 *
 */
class FrequencyOptimumDetector {

  /**
   * Implementation of a scan step for a special signal frequency.
   */
  public final class Step {

    /**
     * Row in mapping that this step reads and writes. Step is an inner class, so it works directly
     * on the enclosing detector's table.
     */
    private final int mappingRelatedIndex;

    public Step(int mappingRelatedIndex) {
      this.mappingRelatedIndex = mappingRelatedIndex;
    }

    public double getFrequency() {
      return mapping[mappingRelatedIndex][0];
    }

    public double getSignal() {
      // Stays -1.0 until a result is stored, so a value above 0 marks this grid point as already
      // measured.
      return mapping[mappingRelatedIndex][1];
    }

    int getMappingRelatedIndex() {
      return mappingRelatedIndex;
    }

    /**
     * Notifies step about frequency scan results.
     * @param si {@link StreamInformation} about scan results
     * @throws IllegalStateException thrown when frequency in <code>si</code>
     * doesn't match step frequency.
     */
    public void notifyFrequencyResult(StreamInformation si) {
      // A null result leaves the signal at -1.0, so a later window that contains the same index
      // offers this grid point again.
      if (si == null) {
        return;
      }
      // rangeCurrent becomes null once the search has ended, so results that arrive after that are
      // rejected.
      if (rangeCurrent == null) {
        throw new IllegalStateException("Ups");
      }
      // The reported frequency may deviate by up to one stepWidth in either direction. With
      // stepWidth 1.0 and a step at 11000.0, any value from 10999.0 to 11001.0 is accepted.
      if ((si.getFrequeny() > mapping[mappingRelatedIndex][0] + stepWidth) || (si.getFrequeny() < mapping[mappingRelatedIndex][0] - stepWidth)) {
        throw new IllegalStateException("Stream information doesn't match expected frequency");
      }
      mapping[mappingRelatedIndex][1] = si.getSignalLevel();
    }
  }

  /**
   * A reading within this distance of the strongest of the three window readings counts as a peak.
   * With a maximum of 33, a reading of 30 qualifies and 28 does not.
   */
  private static final double MAX_DIFF_TO_HANDLE_AS_EQUALS = 4.0;

  private class Boundaries {
    /**
     * Index of the last step handed out; -1 means the lower step comes next.
     */
    private int stepIndex = -1;

    private final Step[] steps;

    public Boundaries(int lowerIndex, int middleIndex, int upperIndex) {
      steps = new Step[3];
      steps[0] = new Step(lowerIndex);
      steps[1] = new Step(middleIndex);
      steps[2] = new Step(upperIndex);
      // When window indices coincide, the duplicate steps are skipped. A one-entry table gives the
      // window (0,0,0), which starts at 1, so only the upper step is offered.
      if (lowerIndex == middleIndex) {
        stepIndex++;
      }
      if ((lowerIndex == middleIndex) && (middleIndex == upperIndex)) {
        stepIndex++;
      }
    }

    /**
     * Method used to skip frequency steps which already have a measured signal.
     */
    public boolean hasNextStep() {
      // Moves past any step whose signal is already above 0, such as a middle index carried over
      // from the previous window, so that grid point is not tuned again.
      switch (stepIndex) {
        case -1:
          if (getLowerStep().getSignal() > 0) {
            stepIndex++;
            return hasNextStep();
          }
        return true;
        case 0:
          if (getMiddleStep().getSignal() > 0) {
            stepIndex++;
            return hasNextStep();
          }
        return true;
        case 1:
          if (getUpperStep().getSignal() > 0) {
            stepIndex++;
            return hasNextStep();
          }
        return true;
        default: return false;
      }
    }

    /**
     * hasNextStep must be called first to move stepIndex past measured steps; calling this after
     * hasNextStep has returned false runs past the end of the three-element array.
     */
    Step getNextStep() {
      stepIndex++;
      return steps[stepIndex];
    }

    Step getLowerStep() {
      return steps[0];
    }

    Step getMiddleStep() {
      return steps[1];
    }

    Step getUpperStep() {
      return steps[2];
    }

  }

  /**
   * -1 means not yet computed, -2 means computed but no entry had a positive signal, and any other
   * value is the row with the best signal.
   */
  private int optimumIndex = -1;

  /**
   * Becomes null once no narrower window can be chosen, which ends the search.
   */
  private Boundaries rangeCurrent = null;

  private final double[][] mapping;

  private final double stepWidth;

  public FrequencyOptimumDetector(double startFreq, double freqRange, double stepWidth) {
    this.stepWidth = stepWidth;

    if (stepWidth < 0.25) {
      throw new IllegalArgumentException("step width must be at least 0.25");
    }

    // A zero range builds a single-entry table at startFreq, so only that frequency is tried.
    if (freqRange == 0) {
      mapping = new double[1][2];
      for (int i = 0; i < mapping.length; i ++) {
        mapping[i][0] = startFreq;
        mapping[i][1] = -1.0;
      }
    }
    else {
      if (freqRange < 1.0) {
        throw new IllegalArgumentException("range must be at least 1.0");
      }
      if (stepWidth > freqRange) {
        throw new IllegalArgumentException("step width > freq range");
      }

      // The division truncates. A range of 10.0 with step 1.0 gives 10 entries, from startFreq to
      // startFreq + 9.0, so the top end of the range is not in the table.
      final int numberOfFreqs = (int)(freqRange / stepWidth);
      if (numberOfFreqs < 3) {
        throw new IllegalArgumentException("Too few frequency steps");
      }
      mapping = new double[numberOfFreqs][2];
      for (int i = 0; i < mapping.length; i ++) {
        mapping[i][0] = startFreq + stepWidth * i;
        mapping[i][1] = -1.0;
      }
    }
    // The first window spans the whole table, for example indices 0, 5 and 9 for 10 entries.
    rangeCurrent = new Boundaries(0, mapping.length / 2, mapping.length - 1);
  }

  public double getHighestFrequency() {
    return mapping[mapping.length - 1][0];
  }

  /**
   * Retrieves optimum frequency to tune to.
   * @exception IllegalStateException thrown when there are still
   * frequencies to try
   */
  public double getOptimumFrequency() throws IllegalStateException {
    // This check also advances the search into its next window when the current one is used up.
    if (hasNextFrequencyToTry()) {
      throw new IllegalStateException("Optimum frequency/signal not yet found, try more frequencies");
    }
    // The optimum is computed once and then cached. A value of -2 from determineOptimum leads to
    // -1 being returned.
    if (optimumIndex == -1) {
      determineOptimum();
    }
    if (optimumIndex < 0) {
      return -1;
    }
    return mapping[optimumIndex][0];
  }

  /**
   * Retrieves optimum signal quality for tune.
   * @exception IllegalStateException thrown when there are still
   * frequencies to try
   */
  public int getOptimumSignalQuality() throws IllegalStateException {
    if (hasNextFrequencyToTry()) {
      throw new IllegalStateException("Optimum frequency/signal not yet found, try more frequencies");
    }
    if (optimumIndex == -1) {
      determineOptimum();
    }
    if (optimumIndex < 0) {
      return -1;
    }
    return (int)mapping[optimumIndex][1];
  }

  /**
   * An exhausted window is replaced by determineNext, and the check repeats until a window still
   * has an unmeasured step or the window becomes null.
   */
  public boolean hasNextFrequencyToTry() {
    if (rangeCurrent == null) {
      return false;
    }
    if (!rangeCurrent.hasNextStep()) {
      rangeCurrent = determineNext();
      return hasNextFrequencyToTry();
    }
    return true;
  }

  public Step determineNextFrequencyToTry() throws IndexOutOfBoundsException, IllegalStateException {
    if (!hasNextFrequencyToTry()) {
      throw new IndexOutOfBoundsException("No more frequencies to try");
    }
    return rangeCurrent.getNextStep();
  }

  private Boundaries determineNext() throws IndexOutOfBoundsException, IllegalStateException {
    final int lowerOld = rangeCurrent.getLowerStep().getMappingRelatedIndex();
    final int upperOld = rangeCurrent.getUpperStep().getMappingRelatedIndex();

    int lowerIndex = lowerOld;
    int middleIndex = rangeCurrent.getMiddleStep().getMappingRelatedIndex();
    int upperIndex = upperOld;

    boolean[] peaks = determinePeaks();

    // The upper peak is checked first, so it takes precedence over a lower peak. For the window
    // (0,5,9), upper and middle peaks give (5,7,9), while an upper peak without a middle peak
    // gives (7,8,9).
    if (peaks[2]) {
      if (peaks[1]) {
        lowerIndex = middleIndex;
        middleIndex = lowerIndex + (upperIndex - lowerIndex) / 2;
      }
      else {
        lowerIndex = middleIndex + (upperIndex - middleIndex) / 2;
        middleIndex = lowerIndex + (upperIndex - lowerIndex) / 2;
      }
    }
    else {
      // For the window (0,5,9), lower and middle peaks give (0,2,5), and a lower peak alone gives
      // (0,1,2).
      if (peaks[0]) {
        if (peaks[1]) {
          upperIndex = middleIndex;
          middleIndex = lowerIndex + (upperIndex - lowerIndex) / 2;
        }
        else {
          upperIndex = lowerIndex + (middleIndex - lowerIndex) / 2;
          middleIndex = lowerIndex + (upperIndex - lowerIndex) / 2;
        }
      }
      // peak only in middle, or none at all
      else {
        // A middle-only peak trims each side by half its span and keeps the middle, so (0,5,9)
        // becomes (2,5,7).
        if (peaks[1]) {
          lowerIndex += (middleIndex - lowerIndex) / 2;
          upperIndex -= (upperIndex - middleIndex) / 2;
        }
        else {
          // no peaks detected
          return null;
        }
      }
    }
    // No progress was made, as with the window (0,1,2) and a middle-only peak, so the search ends
    // here instead of repeating the same window.
    if ((lowerOld == lowerIndex) && (upperOld == upperIndex)) {
      return null;
    }
    if (lowerIndex == upperIndex){
      return null;
    }
    if (lowerIndex > upperIndex) {
      throw new IllegalStateException("Internal error in index calculation");
    }
    return new Boundaries(lowerIndex, middleIndex, upperIndex);
  }

  /**
   * Scans the whole table, not only the final window. The strict comparison keeps the lowest index
   * on ties, and -2 remains when no signal is above 0.
   */
  private void determineOptimum() {
    optimumIndex = -2;
    for (int i = 0; i < mapping.length; i++) {
      if ((mapping[i][1] > 0) && ((optimumIndex < 0) || (mapping[i][1] > mapping[optimumIndex][1]))) {
        optimumIndex = i;
      }
    }
  }

  /**
   * Readings of 30, 33 and 20 give a reference of 33 and peaks at the lower and middle steps only,
   * so determineNext moves to the lower half. An unmeasured reading of -1 is never a peak.
   */
  private boolean[] determinePeaks() {
    double lowerFreqSignal = rangeCurrent.getLowerStep().getSignal();
    double middleFreqSignal = rangeCurrent.getMiddleStep().getSignal();
    double upperFreqSignal = rangeCurrent.getUpperStep().getSignal();

    double reference = determineSignificanceLevel(lowerFreqSignal, middleFreqSignal, upperFreqSignal);
    boolean[] result = new boolean[3];
    result[0] = (lowerFreqSignal > 0) && (diffIfValues(lowerFreqSignal, reference) < FrequencyOptimumDetector.MAX_DIFF_TO_HANDLE_AS_EQUALS);
    result[1] = (middleFreqSignal > 0) && (diffIfValues(middleFreqSignal, reference) < FrequencyOptimumDetector.MAX_DIFF_TO_HANDLE_AS_EQUALS);
    result[2] = (upperFreqSignal > 0) && (diffIfValues(upperFreqSignal, reference) < FrequencyOptimumDetector.MAX_DIFF_TO_HANDLE_AS_EQUALS);
    return result;
  }

  /**
   * Returns the maximum of the values. It starts at -1, so a window with no measured readings
   * yields -1.
   */
  private static double determineSignificanceLevel(double... referenceValue) {
    double max = -1;
    for (double current : referenceValue) {
      if (current <= max) {
        continue;
      }
      max = current;
    }
    return max;
  }

  /**
   * A negative input gives -1, which is below the threshold; the callers' signal > 0 checks stop
   * such values from counting as peaks.
   */
  private double diffIfValues(double one, double two) {
    if ((one < 0) || (two < 0)) {
      return -1;
    }
    return Math.abs(one - two);
  }

}
