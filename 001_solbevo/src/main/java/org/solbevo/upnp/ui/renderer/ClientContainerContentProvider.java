/*
 * Supplies a table viewer's rows from a PlaylistController input, whose item array becomes the row
 * elements; dispose and input changes need no work.
 */
package org.solbevo.upnp.ui.renderer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.solbevo.upnp.renderer.PlaylistController;

class ClientContainerContentProvider implements IStructuredContentProvider {
  public Object[] getElements(Object inputElement) {
    // The viewer's input must be a PlaylistController, or this cast throws ClassCastException.
    PlaylistController controller = (PlaylistController) inputElement;
    return controller.getItems();
  }

  public void dispose() {
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }
}
