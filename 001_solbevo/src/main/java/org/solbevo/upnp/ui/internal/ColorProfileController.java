package org.solbevo.upnp.ui.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.solbevo.upnp.ui.ColorProfile;

/** Controller managing color profile changes and container for
 * UI components using profiled colors.
 *
 */
public class ColorProfileController implements DisposeListener {

  /**
   * Maps a preference key to the controls and viewers that use that color. One widget may be
   * listed under several keys.
   */
  private final HashMap<String, List<Object>> mapWidgetPreKey = new HashMap<String, List<Object>>(50);

  /** Removes the disposing widget from the list of watched widgets.
   */
  public void widgetDisposed(final DisposeEvent e) {
    // Removes the widget from every key, because it may have been registered under more than one.
    for (final List<Object> listWidgets : this.mapWidgetPreKey.values()) {
      listWidgets.remove(e.widget);
    }
  }

  /** Register a widget or viewer that uses a color that may be set
   * in the profile for update upon profile-change.
   */
  public void registerWidget(final Object widget, final String prefKey) {
    List<Object> listWidgets = this.mapWidgetPreKey.get(prefKey);
    if (listWidgets == null) {
      listWidgets = new ArrayList<Object>();
      this.mapWidgetPreKey.put(prefKey, listWidgets);
    }
    if (listWidgets.contains(widget)) {
      return;
    }
    // Only controls get a dispose listener. Viewers are pruned lazily in installBackgroundColor.
    if (widget instanceof Control) {
      ((Control)widget).addDisposeListener(this);
    }
    // viewers are dropped once their control is found disposed

    listWidgets.add(widget);
  }

  /** Installs the colors provided by the given color profile on all registered controls.
   */
  public void installColorProfile(final ColorProfile profile) {
    if (profile == null) {
      return;
    }
    installBackgroundColor(profile, "colorAppBG");
    installBackgroundColor(profile, "colorTextfieldBG");
    installBackgroundColor(profile, "colorTableBG");
  }

  private void installBackgroundColor(final ColorProfile profile, final String prefKey) {
    final List<Object> listWidgets = this.mapWidgetPreKey.get(prefKey);
    if (listWidgets == null) {
      return;
    }
    final Color color = profile.getColor(prefKey);
    // A null color is still applied when the profile defines the key. In SWT this resets the
    // default background. Keys the profile does not define leave widgets unchanged.
    if (color == null && !profile.isDefined(prefKey)) {
      return;
    }

    // Iterates backwards so removing entry i-1 does not shift entries not yet visited.
    for (int i = listWidgets.size(); i > 0; i--) {
      final Object widget = listWidgets.get(i - 1);
      if (widget instanceof Control) {
        final Control control = (Control)widget;
        if (control.isDisposed()) {
          listWidgets.remove(i - 1);
        }else {
          control.setBackground(color);
        }
      } else if (widget instanceof Viewer) {
        final Control control = ((Viewer)widget).getControl();
        if (control.isDisposed()) {
          listWidgets.remove(i - 1);
        }else {
          control.setBackground(color);
          ((Viewer)widget).refresh();
        }
      }
    }

  }

}
