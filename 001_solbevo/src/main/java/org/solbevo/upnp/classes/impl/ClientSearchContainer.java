package org.solbevo.upnp.classes.impl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.search.SearchMatcher;

/**
 * Client search container (fetches everything locally and performs search locally)
 */
public class ClientSearchContainer extends AbstractSearchContainer
{

  /** Search expression for this element */
  private final SearchMatcher searchExpression;
  
  /** Progress monitor passed to the loader */
  private final IProgressMonitor monitor;
  
  /**
   * Creates a new search container.
   * 
   * @param command command that returned this object
   * @param searchContext context that was used to perform the search
   * @param expression search expression
   * @param monitor progress monitor
   * @throws Exception typically device-specific problem with parsing of the response
   */
  public ClientSearchContainer(IContentSource command, IUPnPContainer searchContext, SearchMatcher expression, IProgressMonitor monitor) throws Exception
  {
    super(command, searchContext);
    // createLoader() reads these fields, so no loader may be created from the superclass
    // constructor, before they are assigned.
    this.searchExpression = expression;
    this.monitor = monitor;
  }


  @Override
  protected AbstractSearchContainerLoaderThread createLoader()
  {
    // Each load gets a fresh loader that matches against the same expression and reports to the
    // same monitor.
    return new ClientSearchContainerTraversingLoaderThread(this, searchExpression, monitor);
  }
}
