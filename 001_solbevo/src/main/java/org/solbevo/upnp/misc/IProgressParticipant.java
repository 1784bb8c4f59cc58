/*
 * Supplies the elements to work through and is told the result after each step.
 */
package org.solbevo.upnp.misc;

import java.util.Enumeration;

public interface IProgressParticipant<ProgressType, StepResult> {


    Enumeration<ProgressType> determineProgressElements();
    
    void notifyStep(StepResult stepResult);
}
