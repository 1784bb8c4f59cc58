/*
 * Lets the user choose the audio output line for the built-in player from a read-only drop-down
 * and stores the choice. The constructor asks SynchronizedAudioSystem once for the available
 * non-system output lines. createContents lists those lines after a leading system-default entry
 * and preselects the currently preferred name. The accept button calls performOK, which writes the
 * chosen name both to the plug-in preference store and to SynchronizedAudioSystem before closing,
 * while cancel only closes. The window opens without blocking the caller and is placed so its
 * lower-right corner sits at the given point.
 */
package org.solbevo.upnp.ui.internal;

import java.util.Map;

import javax.sound.sampled.Line;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.sound.SynchronizedAudioSystem;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ui.UIUtil;

/** Configuration dialog for built-in player settings.
 *
 */
public class BuiltinPlayerConfigurationWindow extends Window {

  private final Point startXY;

  /**
   * Output lines found at construction time, keyed by display name. The combo lists these keys
   * after entry 0 in the map's iteration order, and the set is not refreshed while the window is
   * open.
   */
  private final Map<String, Line.Info> mapNonSystemLines;

  private Combo comboOutputLines;

  public BuiltinPlayerConfigurationWindow(final Shell parentShell, final Point startXY) {
    super(parentShell);
    // open() returns at once instead of running an event loop until the window closes, so the
    // caller carries on while the dialog is shown.
    setBlockOnOpen(false);
    this.startXY = startXY;
    this.mapNonSystemLines = SynchronizedAudioSystem.determineAvailableOutputLines();
  }

  @Override
  protected Point getInitialLocation(final Point initialSize) {
    // Places the window so its bottom-right corner lands on startXY: with startXY (800, 600) and a
    // 300 x 100 window the result is (500, 500).
    final int initialX = startXY.x - initialSize.x;
    final int initalY = startXY.y - initialSize.y;
    return new Point(initialX, initalY);
  }

  @Override
  protected int getShellStyle() {
    // Only the modal flag is set, with no trim flags such as SWT.TITLE or SWT.CLOSE, so the shell
    // blocks input to the application's other windows while it is open.
    return SWT.APPLICATION_MODAL;
  }

  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setBackground(UIUtil.linkColor(newShell, "colorAppBG"));
  }

  @Override
  protected Layout getLayout() {
    final GridLayout layout = new GridLayout();
    layout.numColumns = 4;
    layout.makeColumnsEqualWidth = false;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    layout.marginRight = 5;
    layout.marginLeft = 5;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 5;
    layout.marginBottom = 5;
    return layout;
  }

  @Override
  protected Control createContents(final Composite parentControl) {

    // All controls go into this two-column panel, which takes a single cell of the four-column
    // shell layout from getLayout.
    final Composite panelContent = new Composite(parentControl, SWT.NONE);
    panelContent.setBackground(UIUtil.linkColor(panelContent, "colorAppBG"));

    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.makeColumnsEqualWidth = false;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginRight = 0;
    gridLayout.marginLeft = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 5;
    gridLayout.marginBottom = 0;
    panelContent.setLayout(gridLayout);

    final Label labelTextPreferredOutput = new Label(panelContent, SWT.CENTER);
    UIUtil.assignScaledFont(labelTextPreferredOutput);
    labelTextPreferredOutput.setText("Preferred audio output:");
    labelTextPreferredOutput.setBackground(UIUtil.linkColor(labelTextPreferredOutput, "colorAppBG"));
    GridData gridData = new GridData();
    gridData.horizontalSpan = 1;
    gridData.horizontalAlignment = GridData.END;
    gridData.verticalAlignment = GridData.CENTER;
    labelTextPreferredOutput.setLayoutData(gridData);

    // Entry 0 always stands for the system default; performOK relies on this index to store an
    // empty name instead of the entry's text.
    this.comboOutputLines = new Combo(panelContent, SWT.DROP_DOWN | SWT.READ_ONLY);
    UIUtil.assignScaledFont(this.comboOutputLines);
    this.comboOutputLines.add("System (Default)");
    for (final String name : this.mapNonSystemLines.keySet()) {
      this.comboOutputLines.add(name);
    }
    // Preselects the default first, so it stays selected when no preferred name is configured or
    // when the configured line is not among the available ones.
    this.comboOutputLines.select(0);
    final String configuredName = SynchronizedAudioSystem.getPreferredOutputLineName();
    if (configuredName != null) {
      final String[] items = this.comboOutputLines.getItems();
      for (int i = 0; i < items.length; i++) {
        // Exact, case-sensitive match against every entry, and the first hit wins. For example, a
        // stored name equal to the third listed line selects index 3, since index 0 is the
        // default.
        if (configuredName.equals(items[i])) {
          this.comboOutputLines.select(i);
          break;
        }
      }
    }
    gridData = new GridData();
    gridData.horizontalSpan = 1;
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.verticalAlignment = GridData.CENTER;
    gridData.grabExcessVerticalSpace = false;
    gridData.grabExcessHorizontalSpace = false;
    this.comboOutputLines.setLayoutData(gridData);

    // Added after the combo so the button rows follow the label and combo row in the two-column
    // grid.
    createButtonArea(panelContent);

    return parentControl;
  }

  private void createButtonArea(final Composite composite_ContentPanel) {
    // Button Icons:
    final Image imageOK, imageCancel;
    // Both images are created here and freed by the dispose listener on the button panel below, so
    // they live as long as that panel.
    imageOK = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/accept_small.png").createImage();
    imageCancel = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/cross_small.png").createImage();

    // Empty label spanning both columns; its 10-pixel vertical indent separates the combo row from
    // the buttons.
    final Label labelVerticalIndent = new Label(composite_ContentPanel, SWT.NONE);
    GridData data = new GridData();
    data.horizontalSpan = 2;
    data.verticalIndent = 10;
    data.horizontalAlignment = SWT.FILL;
    labelVerticalIndent.setLayoutData(data);
    labelVerticalIndent.setBackground(UIUtil.linkColor(labelVerticalIndent, "colorAppBG"));

    final Composite compositeButtonPanel = new Composite(composite_ContentPanel, SWT.NONE);
    compositeButtonPanel.setBackground(UIUtil.linkColor(compositeButtonPanel, "colorAppBG"));
    compositeButtonPanel.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(final DisposeEvent event) {
        imageOK.dispose();
        imageCancel.dispose();
      }
    });
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 3;
    gridLayout.makeColumnsEqualWidth = false;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginRight = 0;
    gridLayout.marginLeft = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 5;
    gridLayout.marginBottom = 0;
    compositeButtonPanel.setLayout(gridLayout);
    data = new GridData();
    data.horizontalSpan = 2;
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    compositeButtonPanel.setLayoutData(data);

    // Grabs the spare width of the three-column button panel, which pushes the accept and cancel
    // buttons to its right edge.
    final Label labelFill = new Label(compositeButtonPanel, SWT.NONE);
    data = new GridData();
    data.horizontalSpan = 1;
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    labelFill.setLayoutData(data);
    labelFill.setBackground(UIUtil.linkColor(labelFill, "colorAppBG"));

    final Button buttonAccept = new Button(compositeButtonPanel, SWT.FLAT);
    buttonAccept.setImage(imageOK);
    buttonAccept.setToolTipText(Messages.CustomProfileConfigurationWindow_ButtonOKTooltip);
    buttonAccept.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        performOK();
      }
    });
    data = new GridData();
    data.horizontalAlignment = SWT.END;
    buttonAccept.setLayoutData(data);

    final Button buttonCancel = new Button(compositeButtonPanel, SWT.FLAT);
    buttonCancel.setImage(imageCancel);
    buttonCancel.setToolTipText(Messages.CustomProfileConfigurationWindow_ButtonCancelTooltip);
    buttonCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        performCancel();
      }
    });
    data = new GridData();
    data.horizontalAlignment = SWT.END;
    buttonCancel.setLayoutData(data);
  }

  /**
   * Discards the selection: nothing is written to the store or to the audio system.
   */
  protected void performCancel() {
    close();
  }

  protected void performOK() {
    // Index 0 (system default) and -1 (nothing selected) both leave the name empty, so an empty
    // string means no specific line is preferred. A higher index stores the entry's text as shown.
    final int index = this.comboOutputLines.getSelectionIndex();
    final IPreferenceStore store = Activator.getPreferenceStore();
    String name = "";
    if (index > 0) {
      name = this.comboOutputLines.getItems()[index];
    }
    // Writes the choice under this key in the plug-in preference store and then hands the same
    // value to SynchronizedAudioSystem, so both hold the same name.
    store.setValue("audio.builtin.preferred_line", name);
    SynchronizedAudioSystem.setPreferredOutputLineName(name);
    close();
  }

}
