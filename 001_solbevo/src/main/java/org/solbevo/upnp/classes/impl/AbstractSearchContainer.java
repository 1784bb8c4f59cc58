package org.solbevo.upnp.classes.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IChildLoadingListener;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.IterableListImpl;
import org.solbevo.upnp.misc.ViewContentColumn;

/**
 * Search container that can be dropped any time and just resolved with 100% finality 
 */
public abstract class AbstractSearchContainer extends AbstractBaseUPnPElement implements ILazyLoadingContainer
{

  /** Column of title (1st column in table view) */
  protected final ViewContentColumn TITLE = new ViewContentColumn<String>("TITLE", Messages.ViewMode_TitleAndAlbumColTitle,
      "dc:title", 200, true); //$NON-NLS-N$
  
  /** List of child items, should be cleared to invalidate */
  private List<IUPnPObject> listChildItems = null;

  /**
   * Guards listChildItems and loader. The loader's own monitor is used separately, only to wake
   * callers blocked in load().
   */
  private final Object lock = new Object();
  
  /** Backing loader thread */
  private AbstractSearchContainerLoaderThread loader = null;

  /** Parent of the search node */
  private final IUPnPContainer theSearchContext;

  /** Current lifecycle state (READY by default) */
  private LifecycleState lifecycle = LifecycleState.READY;
  
  /**
   * Creates a new search container.
   * 
   * @param command command that returned this object
   * @param containerParent Actual context that performed search
   * @throws Exception typically device-specific problem with parsing of the response
   */
  protected AbstractSearchContainer(IContentSource command, IUPnPContainer containerParent) throws Exception
  {
    prepareHierarchy(command, containerParent);
    this.theSearchContext = containerParent;
  }
  
  @Override
  public IUPnPResource[] getResources()
  {
    // no resources
    return new IUPnPResource[0];
  }
  
  @Override
  public void validateContent()
  {
    // no resources
  }
  
  @Override
  public IUPnPContainer getLogicaParentContainer()
  {
    // The container the search ran in acts as the logical parent, and both IDs below are taken
    // from it.
    return theSearchContext;
  }
  
  @Override
  public LifecycleState getLifecycleState()
  {
    return lifecycle;
  }
  
  @Override
  public String buildSortingExpression()
  {
    // no sorting
    return null;
  }
  
  @Override
  public IterableList<IUPnPObject> getAllChilds(IChildLoadingListener unblockedCaller)
  {
    return load(unblockedCaller);
  }

  /**
   * While loading, this is the total reported by the latest page. Once finished, it is the number
   * of children held. It is 0 if nothing was ever loaded or after clear().
   */
  @Override
  public int getExpectedChildCount()
  {
    synchronized (lock)
    {
      if (loader != null)
        return loader.getExpectedChildCount();
      if (listChildItems != null)
        return listChildItems.size();
    }
    return 0;
  }
  
  /**
   * Resolved only when the list exists, no loader is running and none reported a problem, so a
   * partly filled list does not count.
   */
  @Override
  public boolean isResolved()
  {
    if (lifecycle != LifecycleState.READY)
      return false;
    synchronized (lock)
    {
      return (listChildItems != null) && (loader == null);
    }
  }
  
  @Override
  public long getResolveTime()
  {
    return resolveTime;
  }
  
  /** Time when this container was resolved */
  private long resolveTime = -1;
  
  
  /**
   * Gives up a running loader, disposes every child and returns to READY, so the next
   * getAllChilds() starts a fresh load.
   */
  @Override
  public void clear()
  {
    synchronized (lock)
    {
      if (loader != null)
        loader.giveUp();
      loader = null;
      resolveTime = -1;
      if (listChildItems != null)
      {
        for (int i = 0; i < listChildItems.size(); i++)
        {
          listChildItems.get(i).dispose();
        }
      }
      listChildItems = null;
      lifecycle = LifecycleState.READY; 
    }
  }
  
  @Override
  public void dispose()
  {
    clear();
    super.dispose();
  }
  
  @Override
  public Collection<IUPnPProperty> getProperties()
  {
    // no properties
    return null;
  }
  
  @Override
  public IUPnPProperty getProperty(String propertyName)
  {
    // no properties
    return null;
  }
  
  @Override
  public String getCreator()
  {
    // we do not care about creator
    return null;
  }
  
  @Override
  public <ID extends Identifier> ID getId()
  {
    // our ID is ID of our parent object
    return getLogicaParentContainer().getId();
  }
  
  @Override
  public Identifier.ContainerIdentifier getSemanticContainerId()
  {
    // Precondition: the parent's ID must be a ContainerIdentifier, otherwise the cast throws
    // ClassCastException.
    return (Identifier.ContainerIdentifier) getLogicaParentContainer().getId();
  }
  
  @Override
  public String getTitle()
  {
    return Messages.SearchContainer_TitleSearchResult; //$NON-NLS-N$
  }
  
  @Override
  public String getUPnPCLass()
  {
    return "object.container.search"; //$NON-NLS-N$
  }
  
  @Override
  public boolean isRestricted()
  {
    return true;
  }
  
  @Override
  public boolean isSearchable()
  {
    // one cannot search inside search container
    return false;
  }
  
  @Override
  public String toXML()
  {
    // cannot be serialized
    return null;
  }
  
  /**
   * Children are appended in arrival order. load() creates the list before the loader starts, so
   * it exists while that loader runs.
   */
  @Override
  public void notifyChildItemLoaded(IUPnPObject item, int loadingIndex)
  {
    synchronized (lock)
    {
      if (Thread.currentThread() == loader)
        listChildItems.add(item);
    }
  }
  
  @Override
  public void loadingStarted()
  {
    resolveTime = -1;
  }
  
  @Override
  public void notifyLoadingProblem(Exception problem)
  {
    lifecycle = LifecycleState.INVALID;
    resolveTime = -1;
  }
  
  @Override
  public void loadingFinished()
  {
    AbstractSearchContainerLoaderThread finished;
    synchronized (lock)
    {
      finished = loader;
      // A loader that clear() has dropped finishes nothing: neither the next loader nor the list.
      if (finished != Thread.currentThread())
        return;
      loader = null;
      // loader is null now, so the time is stamped whenever the list exists and no problem came.
      if (isResolved())
        resolveTime = System.currentTimeMillis();
    }
    
    // Callers blocked in load() wait on the loader's monitor, so they are woken through the
    // reference taken above.
    synchronized (finished)
    {
      finished.notifyAll();
    }
  }
  
  /**
   * Loads or starts loading of children list
   * 
   * @param currentUnblockedCaller caller that should not block
   * 
   * @returns list of resolved children
   */
  private IterableList<IUPnPObject> load(IChildLoadingListener currentUnblockedCaller)
  {
    // A finished list is returned at once. A running loader gets the caller as one more listener.
    // Otherwise a new loader is started.
    AbstractSearchContainerLoaderThread awaited;
    synchronized (lock)
    {
      if (listChildItems != null && loader == null)
        return new IterableListImpl<IUPnPObject>(listChildItems);
      
      if (loader != null)
      {
        loader.addChildLoadingListener(currentUnblockedCaller);
      }
      else
      {
        loader = createLoader();
        loader.addChildLoadingListener(currentUnblockedCaller);
        // The list must exist before start(), because the loader delivers children through
        // notifyChildItemLoaded().
        if (listChildItems == null)
          listChildItems = new ArrayList<IUPnPObject>();
        loader.start();
      }
      awaited = loader;
    }
    
    // wait for loading (if the call is not from unblocked caller)
    if (currentUnblockedCaller == null)
    {
      // A null caller blocks until loadingFinished() notifies. A non-null caller returns at once
      // with whatever has been loaded so far.
      try
      {
        synchronized (awaited)
        {
          while (loader == awaited)
            awaited.wait();
        }
      }
      catch (InterruptedException e)
      {
        throw new IllegalStateException("Waiting for resolved list of children was interrupted", e); //$NON-NLS-N$
      }
    }
    
    return new IterableListImpl<IUPnPObject>(listChildItems);
  }
  
  
  /**
   * Creates loader thread for this container
   * 
   * @return new instance of loader thread
   */
  protected abstract AbstractSearchContainerLoaderThread createLoader();

  @Override
  public ViewContentColumn[] getViewConfiguration()
  {
    // A single title column, since search results carry no other shown properties.
    return new ViewContentColumn[]{TITLE};
  }
}
