/*
 * An Eclipse log listener that can also show and hide background activity indicators, keyed by
 * activity type.
 */
package org.solbevo.upnp.misc;

import org.eclipse.core.runtime.ILogListener;

public interface IStatusListener extends ILogListener {

    void beginBackroundActivityIndicatorFor(int backgroundActivityType, String description);
    
    void endBackroundActivityIndicatorFor(int backgroundActivityType);        
}
