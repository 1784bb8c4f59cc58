package org.solbevo.upnp.misc;

/**
 * A filter claims commands through isAffectedCommand. tryMore decides whether filters in later
 * layer groups still get a chance. Filters in the same layer are not stopped by it.
 */
public interface ICommandFilter<Context, EventType> {

    /**
     * Returning true means this filter handles the given command.
     */
    boolean isAffectedCommand(ILayerCommand<Context, EventType> command);
    
    /** Returns whether other filters on other layers should process his command.
     * 
     * <p>If true is returned, other filters have a chance to {@link #isAffectedCommand(ILayerCommand)} be <code>true</code>
     * on the given command.<br>
     * If false, this method will abort and no other filters can be true. However,
     * multiple (other) filters in a local layer by itself are not affected by this method
     * because they are some kind of part of the entire layer group - this switch controls the accepting
     * of commands by multiple layer groups.</p> 
     * 
     * <p>Maybe there are multiple loggers on each layer, e.g. one for debugging, one for notification and one for something else.
     * They must be together on the same layer and when one of these filters accepted the command and does not 
     * stop the iteration (which it can't), no other filters on that layer get called. Only if all filters return true to this
     * method - or none is true - the command gets passed to the next layer groups.</p> 
     *  
     * <p>In other words and in a simpler form: The most methods have one let inluence. Other which also will be can affected on the same layer
     * by this method will not get called when this method returns false. When it returns true, all other layers from all the layer groups have the change to
     * accept this command and block other from handling it.</p>
     * 
     *   
     * @return false to stop calling other filter-able on the other layers.
     */
    boolean tryMore();
}
