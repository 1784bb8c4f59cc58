/*
 * Renders each column of the renderer playlist table, and shows the row currently being played in
 * bold. Column 0 holds a 1-based track number next to the item's type icon. Column 1 holds a
 * separator icon next to the title. Columns 2 and 3 hold only an info icon and a delete icon. The
 * superclass calls the column methods. The update override then picks the font by comparing the
 * row with the UI's current played index.
 */
package org.solbevo.upnp.ui.renderer;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.DisposableRegistry;
import org.solbevo.upnp.ui.AbstractUPnPContentLabelProvider;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Handles formatting of columns of the renderer playlist table.
 */
class ClientContentLabelProvider extends AbstractUPnPContentLabelProvider {

  /**
   * Queried on every cell update to find which row is playing.
   */
  private final AbstractRendererUI playerUI;
  private final Image iconDelete;
  private final Image iconSeparator;
  /**
   * Both fonts are created or captured lazily on the first update that needs them, then reused for
   * every later cell.
   */
  private Font fontBold = null;
  private Font fontDefault = null;

  
  public ClientContentLabelProvider(AbstractRendererUI playerUI) {
    this.playerUI = playerUI;
    // These two images are owned by this provider and released in dispose.
    iconDelete = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/cross.png").createImage(false);
    iconSeparator = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/tracktitleseparator.png").createImage(false);
  }

  protected Image getColumnImage(Object element, int column, int row, int size) {
    if(column == 0) {
      return getUPnPItemImage(element);
    } else if(column == 1) {
      return iconSeparator;
    } else if(column == 2) {
      return getInfoIconImage();
    } else if (column == 3) {
      return iconDelete;
    }
    return null;
  }

  protected String getColumnText(Object element, int column, int row, int size) {
    if(column == 0) {
      // Row is zero-based, so row 0 is shown as track 1. The digit count is derived from the row
      // count so the numbers can share one width.
      int noDigits = determineRequiredTrackNumberCharacter(size, row + 1);
      return UPnPUtil.formatNumber(row + 1, noDigits);
    } else if(column == 2) {
      return null;
    } else if (column == 3) {
      return null;
    }
    // Column 1 falls through to here and shows the title of UPnP objects, or toString for any
    // other element.
    if (!(element instanceof IUPnPObject)) {
      return element.toString();        
    } else {
      IUPnPObject entity = (IUPnPObject) element;
      return entity.getTitle();
    }
  }
  
  public void update(ViewerCell cell, int numberOfRows, TableItem item, int row, int column) {
    super.update(cell, numberOfRows, item, row, column);

    // This is captured before any font is set by this provider, so it keeps the cell's original
    // font for use on non-playing rows.
    Font font = cell.getFont();
    if (fontDefault == null) {
      fontDefault = font;
    }
    
    if (playerUI.getCurrentPlayedIndex() == row) {
      // Copies the font's FontData with only the style switched to bold, and builds the font once.
      // It is registered with DisposableRegistry rather than disposed here.
      if (fontBold == null) {
        FontData[] fontData = font.getFontData();
        for (int i = 0; i < fontData.length; i++) {
          fontData[i].setStyle(SWT.BOLD);
        }
        fontBold = new Font(cell.getControl().getDisplay(), fontData);
        DisposableRegistry.registerFont(fontBold);
      }
      cell.setFont(fontBold);
    } else {
      cell.setFont(fontDefault);
    }
  }

  /**
   * Releases the images created in the constructor before the superclass cleanup.
   */
  public void dispose() {
    iconDelete.dispose();
    iconSeparator.dispose();
    super.dispose();
  }
  
}
