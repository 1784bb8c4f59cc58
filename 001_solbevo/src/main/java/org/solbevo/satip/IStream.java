/*
 * One elementary stream of a channel, given by its PID and stream type.
 */
package org.solbevo.satip;

public interface IStream {

    int getElementaryPID();

    int getStreamType();
    
}
