/*
 * Builds a bordered single-column widget that paints an optional image on a canvas above an
 * underlined, read-only text. The text is shortened with a trailing ellipsis to fit the available
 * width, both when it is set and again on every resize. Once other instances join its controlled
 * group, the canvas draws a marker in its top-right corner. A mouse-up on that marker flips the
 * shared expanded flag, shows or hides every controlled instance and notifies expand listeners,
 * while a mouse-up on the text notifies selection listeners. The paint listener records the
 * marker's width, which the hit test and the hand cursor rely on.
 */
package org.solbevo.upnp.ui;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Composite showing an optional icon above a short text. The icon area can carry an expand/collapse marker which toggles
 * the visibility of further controlled widgets.
 * The text is rendered like a link. Clicking on it notifies the registered selection listeners.
 */
public class VerticalLinkLabelImage extends Composite {
    /**
     * Marker text drawn in black while collapsed; the next field is drawn in blue while expanded.
     */
    private final String toExpandText = "\u2a39";
    private final String toCollapseText = "\u2a3a";
    //required widgets
    private final Canvas canvasImage;
    private final StyledText labelText;
    //variable state data
    private final List<SelectionListener> listSelectionListeners = new LinkedList<SelectionListener>();
    private final List<ExpandListener> listExpandListeners = new LinkedList<ExpandListener>();
    /**
     * Instances whose visibility follows the expanded flag; each must carry RowData layout data,
     * because that is cast when toggling.
     */
    private final List<VerticalLinkLabelImage> listControlledItems = new LinkedList<VerticalLinkLabelImage>();
    /**
     * Untruncated text from the last setText call, kept so that a resize can recompute the
     * shortened form.
     */
    private String txtFull = null;
    private boolean expanded = false;
    private Image image = null;
    /**
     * Pixel width of the marker as last painted; stays -1 until the first paint with controlled
     * items, and mouseMove ignores the area until then.
     */
    private int expandCollapseTextWidth = -1;
    
    public VerticalLinkLabelImage(Composite parent) {
        // SWT.BORDER makes getBorderWidth nonzero, which determineMaxString subtracts from the
        // usable width.
        super(parent, SWT.BORDER);
        //Layout of the composite: a single column, image on top, text below
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 3;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 3;
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginBottom = 3;
        gridLayout.marginRight = 3;
        gridLayout.marginLeft = 3;
        gridLayout.marginTop = 3;
        this.setLayout(gridLayout);
        // System cursors belong to the display, so this one is shared and not disposed here.
        final Cursor cursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        //-- Canvas for painting the Icon --
        canvasImage = new Canvas(this, SWT.NONE) {
            // The image size wins over any hints. Without an image but with controlled items and
            // default hints, 32x32 is reserved so the marker has room. Otherwise the hints are
            // echoed, and SWT.DEFAULT (-1) is clamped to 0: with no image, no controlled items and
            // default hints the result is (0,0).
            public Point computeSize(int wHint, int hHint, boolean changed) {
                int widthMin = wHint;
                int heightMin = hHint;
                if (image != null) {
                    widthMin = image.getBounds().width;
                    heightMin = image.getBounds().height;
                } else if (!listControlledItems.isEmpty() && (wHint == SWT.DEFAULT) && (hHint == SWT.DEFAULT)) {
                    widthMin = 32;
                    heightMin = 32;
                }
                widthMin = Math.max(widthMin, 0);
                heightMin = Math.max(heightMin, 0);
                return new Point(widthMin, heightMin);
            }
        };
        GridData gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        canvasImage.setLayoutData(gridData);
        // The paint listener draws the marker with this font.
        UIUtil.assignScaledFont(canvasImage);
        canvasImage.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // Only the width is used; bounds x and y are relative to the parent.
                Rectangle rect = ((Canvas) e.widget).getBounds();
                //First draw the "show-more" text top right
                if (!listControlledItems.isEmpty()) {
                    int color = SWT.COLOR_BLACK;
                    e.gc.setFont(canvasImage.getFont());
                    String text;
                    if (!expanded) {
                        text = toExpandText;
                    } else {
                        text = toCollapseText;
                        color = SWT.COLOR_BLUE;
                    }
                    e.gc.setForeground(e.display.getSystemColor(color));
                    int widthRequired = e.gc.textExtent(text).x;
                    expandCollapseTextWidth = widthRequired;
                    // Right-aligned at the top: for a canvas 40 wide and a marker 12 wide, the
                    // marker is drawn at x=28.
                    e.gc.drawText(text, rect.width - widthRequired, 0);

                }
                if (image != null) {
                    // Centres the image horizontally, clamped at 0 when the image is wider than
                    // the canvas: canvas 40, image 32 gives 20-16=4.
                    int iX = Math.max(0, (rect.width / 2) - (image.getBounds().width / 2));
                    e.gc.drawImage(image, iX, 0);
                }
            }
        });
        canvasImage.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Only a hit on the marker toggles; clicks anywhere else on the canvas are
                // ignored.
                boolean isInRange = isInExpandCollapseArea(e.x, e.y);
                if (!isInRange) {
                    return;
                }
                //Toggle visibility of controlled widgets
                expanded = !expanded;
                for (VerticalLinkLabelImage widget : listControlledItems) {
                    // The exclude flag makes a RowLayout parent skip hidden items, but the parent
                    // is not re-laid out here.
                    widget.setVisible(expanded);
                    ((RowData) widget.getLayoutData()).exclude = !expanded;
                }
                // Repaint so the marker switches glyph and colour.
                canvasImage.redraw();
                //Notify expand listeners
                synchronized (listExpandListeners) {
                    Event event = new Event();
                    event.display = labelText.getDisplay();
                    event.item = labelText;
                    event.widget = labelText;
                    for (ExpandListener listener : listExpandListeners) {
                        if (expanded) {
                            listener.itemExpanded(new ExpandEvent(event));
                        } else {
                            listener.itemCollapsed(new ExpandEvent(event));
                        }
                    }
                }
            }
        });
        canvasImage.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                // The marker has not been painted yet, so no hit area exists.
                if (expandCollapseTextWidth < 0) {
                    return;
                }
                boolean isInRange = isInExpandCollapseArea(e.x, e.y);
                if (isInRange) {
                    canvasImage.setCursor(cursor);
                } else {
                    // null restores the default cursor outside the marker.
                    canvasImage.setCursor(null);
                }
            }
        });
        //-- Styled Text for the main label --
        labelText = new StyledText(this, SWT.READ_ONLY);
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        labelText.setLayoutData(gridData);
        if (cursor != null) {
            labelText.setCursor(cursor);
        }
        // No caret, since the text is read-only and acts as a link.
        labelText.setCaret(null);
        labelText.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
        labelText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                synchronized (listSelectionListeners) {
                    Event event = new Event();
                    event.display = labelText.getDisplay();
                    event.item = labelText;
                    event.widget = labelText;
                    for (SelectionListener listener : listSelectionListeners) {
                        listener.widgetSelected(new SelectionEvent(event));
                    }
                }
                // Clears any selection the click created, so the link text is not left
                // highlighted.
                labelText.setSelection(0, 0);
            }
        });
        UIUtil.assignScaledFont(labelText);
        this.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                //On Resize adapt what is maximally shown
                if (txtFull != null) {
                    // Re-running setText remeasures the stored full text against the new size.
                    setText(txtFull);
                }
            }
        });
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Drops references to controlled instances once this widget is gone.
                listControlledItems.clear();
            }
        });
    }
    
    /**
     * In this area a click will trigger the expand-listeners respective toggle the visibility of the controlled items.
     */
    private boolean isInExpandCollapseArea(int x, int y) {
        Rectangle bounds = canvasImage.getBounds();
        // x must lie within the marker's width of the canvas's right edge, and y below that same
        // width plus the canvas's y offset. For width 40, marker 12 and y offset 0: x>28 and y<12.
        if ((x > (bounds.width - expandCollapseTextWidth)) && (y < (expandCollapseTextWidth + bounds.y))) {
            return true;
        }
        return false;
    }
    
    /**
     * This listener is called when the user clicks on the link text.
     */
    public void addSelectionListener(SelectionListener listener) {
        synchronized (listSelectionListeners) {
            listSelectionListeners.add(listener);
        }
    }
    
    /**
     * This listener is notified when the visibility is toggled by a user-click on the toggle-icon.
     */
    public void addExpandListener(ExpandListener listener) {
        synchronized (listExpandListeners) {
            listExpandListeners.add(listener);
        }
    }
    
    /**
     * From now on the visibility of the given item will be linked to the visibility of this item.
     */
    public void addToControlledGroup(VerticalLinkLabelImage controlledVLLI) {
        // After disposal, controlled items are no longer accepted.
        if (canvasImage.isDisposed()) {
            return;
        }
        listControlledItems.add(controlledVLLI);
        // A new member immediately adopts the current expanded state.
        controlledVLLI.setVisible(this.expanded);
        ((RowData) controlledVLLI.getLayoutData()).exclude = !this.expanded;
        // Repaint so the marker appears once the list is no longer empty.
        canvasImage.redraw();
    }
    
    /**
     * Stores the full text, shows the shortened form underlined over its whole length, then
     * re-lays out the children.
     */
    public void setText(String txt) {
        txtFull = txt;
        String limitedTxt = determineMaxString();
        labelText.setText(limitedTxt);
        StyleRange range = new StyleRange();
        range.start = 0;
        range.length = limitedTxt.length();
        range.underline = true;
        labelText.setStyleRange(range);
        layout();
    }
    
    /**
     * According to where the control will be laid out on the GUI, determine what is the maximally longest text-part that can
     * be shown (to avoid truncated elements). Shows [txt]...
     */
    private String determineMaxString() {
        if (txtFull == null) {
            return txtFull;
        }
        // A temporary GC on the display measures text in the label's font and is disposed in the
        // finally block.
        GC gc = new GC(labelText.getDisplay());
        gc.setFont(labelText.getFont());
        try {
            //-- 1) Determine how much space for the (url) label is maximally available: --
            int marginPlusBorder = ((GridLayout) this.getLayout()).marginLeft + ((GridLayout) this.getLayout()).marginRight
                    + (this.getBorderWidth() * 2);
            // Pixel width the whole text would need.
            int widthRequired = gc.textExtent(txtFull).x;
            // Available width is the larger of the preferred and current composite width, minus
            // side margins and border: a size of 100 with 3+3 margins and a border of 1 gives 92.
            int widthMax = computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (this.getSize().x > widthMax) {
                widthMax = this.getSize().x;
            }
            widthMax -= marginPlusBorder;
            //-- 2) vs. widget in which the label will be inserted --
            int widthWidget = labelText.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (labelText.getSize().x > widthWidget) {
                widthWidget = labelText.getSize().x;
            }
            // The full text is kept if it fits either the label's own width or the composite's
            // available width.
            if ((widthRequired < widthWidget) || (widthRequired < widthMax)) {
                return txtFull;
            }
            //-- 3) Shorten the title individually --
            String subString = txtFull;
            // Drops one character at a time until text plus "..." fits widthMax, stopping at one
            // character. At 10 px per character with "..." 9 px wide and widthMax 60, an
            // 8-character text ends with 5 characters (59 px).
            do {
                subString = subString.substring(0, subString.length() - 1);
            } while (((gc.textExtent(subString.concat("...")).x > widthMax)) && (subString.length() > 1));
            return subString.concat("...");
        } finally {
            gc.dispose();
        }
    }
    
    /**
     * Neither redraws nor re-lays out; the image shows at the next paint and size computation.
     */
    public void setImage(Image image) {
        this.image = image;
    }
    
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        canvasImage.setBackground(color);
        labelText.setBackground(color);
    }
    
    @Override
    public void setToolTipText(String string) {
        // Children get the same tooltip, since they cover most of the composite.
        super.setToolTipText(string);
        canvasImage.setToolTipText(string);
        labelText.setToolTipText(string);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Children are disabled along with the composite.
        canvasImage.setEnabled(enabled);
        labelText.setEnabled(enabled);
        super.setEnabled(enabled);
    }
}
