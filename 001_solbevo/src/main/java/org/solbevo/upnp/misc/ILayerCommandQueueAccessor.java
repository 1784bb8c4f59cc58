package org.solbevo.upnp.misc;

import java.util.Collection;

/** * Provides access to the layer.
 * 
 * Provides access to data which contains the current layer to which
 * a layer command has been placed. 
 * 
 * 
 * @see ILayerCommand
 */
public interface ILayerCommandQueueAccessor {

    /** @return a collection of layer commands of the selected type currently on this layer (maybe empty)
     */
    <T extends ILayerCommand> Collection<T> findCommandsOfType(Class<T> commandType);

    /** Removes only one layer command.
     * 
     * <p>IMPORTANT: Other layer commands of the same class <b>will not be removed</b>!
     * This means, if a layer command finds itself inside the layer command layer and
     * searches for an object of its own class and wants to remove it, it
     * will only remove itself and other with the same equal implementation.
     * 
     * @return false if the same command hasn't been found in the layer command
     *          layer
     */
    boolean removeCommand(ILayerCommand command);
}
