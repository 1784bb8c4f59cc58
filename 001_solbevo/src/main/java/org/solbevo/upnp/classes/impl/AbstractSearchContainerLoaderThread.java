package org.solbevo.upnp.classes.impl;

import java.rmi.RemoteException;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.IContentSource;

/**
 * Abstract loader thread - used to load children
 */
abstract class AbstractSearchContainerLoaderThread extends AbstractChildrenLoaderThread<AbstractSearchContainer, Void>
{

  /** Number of child items per call */
  static final int COUNT_PER_CALL = 10;
  
  /** total of items of current load */
  private int total = 0;
  
  /** @param owner owner of loader */
  protected AbstractSearchContainerLoaderThread(AbstractSearchContainer owner)
  {
    // Pages are fetched from the same content source as the owning container.
    super(owner, owner.getContentSource());
  }

  /**
   * @return expected count of children items; if not yet resolved, this
   *         returns coarse estimate
   */
  int getExpectedChildCount()
  {
    // Updated from each page's reported total, so it may change between pages. It is 0 before the
    // first page arrives.
    return total;
  }

  /**
   * Perform command-specific search
   * 
   * @param command command that created this container
   * @param commandCallContext call context of search container
   * @param skip skip parameter
   * @param takeCount take count 
   * @return response of search
   * @throws RemoteException when there is communication problem
   */
  protected abstract ParseContentResult search(IContentSource command, IUPnPContainer commandCallContext, int skip, int takeCount) throws RemoteException;

  @Override
  protected Void execute(IContentSource source, AbstractSearchContainer owner) throws Exception
  {
    // Paging example with COUNT_PER_CALL 10 and a total of 25: requests go out at skip 0, 10 and
    // 20. The last returns 5 items, currentIndex reaches 25 and the loop ends.
    int currentIndex = 0;
    while (!shouldStop())
    {
      // A RemoteException ends the loop, as in ContainerChildrenLoaderThread.
      try
      {
        // perform search
        ParseContentResult result = search(source, owner.getLogicaParentContainer(), currentIndex, COUNT_PER_CALL);
        // Checked again after the call, so a loader given up during a slow search delivers nothing
        // more.
        if (result == null || shouldStop())
          break;
        
        total = result.getTotal();
        for (int i = 0; i < result.getItems().size(); i++)
        {
          IUPnPObject item = result.getItems().get(i);
          informNotifier(item, currentIndex + i);
        }
        
        currentIndex += result.getItems().size();
        // fetched everything or empty page? finish loop
        if (currentIndex >= result.getTotal() || result.getItems().isEmpty())
          break;
      }
      catch (RemoteException e)
      {
        // report the problem and give up
        giveUp();
        informNotifierAboutProblem(e);
      }
    }
    
    return null;
  }
  
  @Override
  protected void postProcess(IContentSource source, AbstractSearchContainer container, Void result)
  {
    // nothing here
  }
}
