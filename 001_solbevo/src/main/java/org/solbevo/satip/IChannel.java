/*
 * Read-only view of a channel; Recorder passes its stream definitions to the PMT builder when
 * recording starts.
 */
package org.solbevo.satip;

import java.util.Collection;

public interface IChannel {
    String getProviderName();
    
    String getProgramName();
    
    int getProgramNumber();
    
    int[] getProvidingSources();
    
    String getPartialQueryPart();
    
    int getServiceType();
    
    Collection<IStream> getStreamDefinitions();
}
