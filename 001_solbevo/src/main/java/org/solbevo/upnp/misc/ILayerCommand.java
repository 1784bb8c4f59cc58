package org.solbevo.upnp.misc;

import java.util.Collection;

/** This interface is for the contructual pattern Layer communication.
 * Layer A must be able to send events over a bunch of layers to
 * another layer B without changing the API of the layers and layer commands
 * in between. The current implementation is the Object serach by ID. 
 * A delegator is the UPnP object which must be found by id start from
 * the root content directory. Every layer gets called, which is lied over
 * the UPnP object branch. On each layes a search for the branch is done 
 * to found the last object of the branch. When found this a 
 * event can be created and passed back along the layers branch path. Now
 * every layer gets a result event and can activate different actions: for 
 * example follow up commands or a semaphore is released.
 * <p>
 * Every layer command is able to do get the data from the layer and a turn
 * arround event after the data has been queried from the layer context.
 * <p>
 * 
 * Example/Summary (UPnP object browsing for a UI event): 
 * <ol>
 * <li>User selects a item in the UI
 * <li>A UI layer command is created as soon as possible to avoid choking the UI.
 *     This command is placed on the UI layer and will be fired in the UI thread.
 * <li>This command has a state model which is determined on where on the path it is: go to a parent object or 
 *     create the ui item (for an icon and for the containing object).
 * <li>For determining the parent object the command is put to backend layer which navigates the 
 *     UPnP instance objects and therefore is the only one with the access right.
 * </ol>
 * 
 * @see ILayerCommandQueueAccessor
 */
public interface ILayerCommand<Context, EventType> {


    /** This sister method of {@link #execute(Object)}
     *
     * <p>This method gives the command the opportunity to place a follow up command which is
     * automatically connected to the current command. The connection will be placed on the layerCommandQueue
     * of the implicitly current layer. The follow up command must be the only additional communication
     * with layer communication layerCommandQueue after this command is completed.
     * There shouldn't be additional recipients listening to the result(s) of the next
     * layer command. For these cases instead placed a A, B, C, beinging A1,A2,A3 etc:
     *
     *  LayerCommand A -> LayerCommand B (will be placed immediately)
     *  LayerCommand B -> A1 -> B1 (B1 must be registered and placed after A1 has been added)
     *  LayerCommand A1 -> B2 (as well after A1 processing this must be registered and "placed")
     *
     * <b>!Summary of the rule!</b>
     * Each delegator must always add exactly one layer command in exactly one layer
     * automatically, only when fired by the delegate method.
     * When the first is the command from which this method is called.
     * Be aware that many operation are mostly concurrent (e.g. Selection events),
     * that is why you should avoid using the selection event on the list layer
     * and put a simple object in it which just triggers a backend layer which issues
     * a layer command for gettting content from a server.
     *
     * <p>Of course it's allowed to place more layer commands into the same layer
     * after the execute method is finished!
     *
     *
     * @param queue this contains context informations about the current layer
     *
     * @return true if the current layer command can be processed and false if not. When false the command
     *                  won't be processed at all (never passed to next layer nor {@link #execute(Object)} called)
     */
    boolean prepare(ILayerCommandQueueAccessor queue);
    
    
    /** Performs the action of the layer command.
     * 
     * @param context The context from the current layer where the command has been placed. 
     *          The context is the each layers field: a layer must / should deliver  
     *          an object which can be used for the implementation of the layer command's
     *          purpose. The context is usually an UI element, data model, etc. 
     *          Null must be valid.
     * @return Any kind of event (without running the GUI sync operation) 
     *          which shouldn't block the current stack of running process.
     *          Can be null.
     * @throws RuntimeException 
     */
    Collection<? extends EventType> execute(Context context) throws RuntimeException;
    
}
