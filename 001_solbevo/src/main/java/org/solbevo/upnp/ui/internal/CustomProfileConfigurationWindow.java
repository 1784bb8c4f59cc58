/*
 * Builds a modal configuration window for a UPnP root device from the per-service profile editors
 * that apply to it. determineConfigurableProfiles picks the editors, and the constructor sorts
 * them by profile service class name. createContents lays out each editor's panel across the full
 * width, loads its values and adds a reset, accept and cancel row. Only after that does it hand
 * the window to every editor via initialize. Editors call back through controlReloadEnabling and
 * controlOKEnabling to toggle the reset and accept buttons. Accept saves and disposes every
 * editor, cancel only disposes them, and both close the window.
 */
package org.solbevo.upnp.ui.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.services.UPNPService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.solbevo.satip.ui.SatIPServerProfileUI;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.profile.IServiceProfile;
import org.solbevo.upnp.profile.ProfileAccess;
import org.solbevo.upnp.profile.UserConfigurableWrapperProfile;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;

/** GUI calling for live-configuration of profiles configurable by user at runtime.
 *
 */
public class CustomProfileConfigurationWindow extends Window implements IServiceProfileUI.IUIStateController {

  private final Point startXY;

  /**
   * Editors in display order; the same order is used for reset, save and dispose.
   */
  private final List<IServiceProfileUI> profileUIs;

  private Button buttonReset = null;

  private Button buttonAccept = null;

  public CustomProfileConfigurationWindow(final Shell parentShell, final UPNPRootDevice rootDevice, final Point startXY) {
    super(parentShell);
    setBlockOnOpen(false);
    this.startXY = startXY;
    this.profileUIs = determineConfigurableProfiles(rootDevice);
    // Orders the editors by the fully qualified name of their profile service class, so panels
    // appear in a fixed order regardless of the device's service order.
    Collections.sort(this.profileUIs, new Comparator<IServiceProfileUI>() {
      public int compare(final IServiceProfileUI o1, final IServiceProfileUI o2) {
        return o1.getProfileServiceClass().getName().compareTo(
            o2.getProfileServiceClass().getName());
      }
    });
  }

  public static List<IServiceProfileUI> determineConfigurableProfiles(final UPNPRootDevice rootDevice) {
    // Without a device no editor is offered, and the window shows only the button row.
    if (rootDevice == null) {
      return Collections.emptyList();
    }
    final List<UPNPService> services = rootDevice.getServices();
    final List<IServiceProfileUI> listProfiles = new ArrayList<IServiceProfileUI>(services.size());
    for (final UPNPService service : services) {
      final IServiceProfile profile = ProfileAccess.determineServiceProfile(service);
      // Only profiles wrapped for user configuration get an editor; other services are skipped.
      if (!(profile instanceof UserConfigurableWrapperProfile)) {
        continue;
      }
      final UserConfigurableWrapperProfile ucwp = (UserConfigurableWrapperProfile)profile;
      // AV transport profiles always get an editor. Connection manager profiles get one only when
      // the device is a media renderer. A profile matching neither type is skipped.
      if (IAVTransportServiceProfile.class.isAssignableFrom(
          ucwp.getProfileServiceClass())){
        listProfiles.add(new ServiceProfileUI_AVTransport(ucwp));
      } else if (IConnectionManagerServiceProfile.class.isAssignableFrom(
          ucwp.getProfileServiceClass()) && UPnPUtil.isMediaRenderer(rootDevice)) {
        listProfiles.add(new ServiceProfileUI_Connection(ucwp));
      }
    }

    // A SAT>IP server that exposes no UPnP services still gets an editor, built from the device
    // itself.
    if (services.isEmpty() && UPnPUtil.isSatIPServer(rootDevice)) {
      listProfiles.add(new SatIPServerProfileUI(rootDevice));
    }

    return listProfiles;
  }

  @Override
  protected Point getInitialLocation(final Point initialSize) {
    // Same placement rule as the other windows: the bottom-right corner lands on startXY, so (800,
    // 600) with a 400 x 250 window gives (400, 350).
    final int initialX = this.startXY.x - initialSize.x;
    final int initalY = this.startXY.y - initialSize.y;
    return new Point(initialX, initalY);
  }

  @Override
  protected int getShellStyle() {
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
  protected Control createContents(final Composite panelContent) {
    for (int i = 0; i < this.profileUIs.size(); i++) {

      final IServiceProfileUI profileUI = this.profileUIs.get(i);

      // An editor may return no control. It then gets no layout data and no value load, but it
      // still takes part in initialize, reset, save and dispose.
      final Control panelProfile = profileUI.createControl(panelContent);
      if (panelProfile == null) {
        continue;
      }
      GridData data;
      data = new GridData();
      data.grabExcessHorizontalSpace = true;
      data.grabExcessVerticalSpace = false;
      data.horizontalAlignment = SWT.FILL;
      data.verticalAlignment = SWT.BEGINNING;
      // Spans all four shell columns, and every panel after list index 0 gets a 10-pixel gap above
      // it.
      data.horizontalSpan = 4;
      if (i > 0) {
        data.verticalIndent = 10;
      }
      panelProfile.setLayoutData(data);

      // Values are loaded after the panel exists, so the editor's widgets can show them.
      profileUI.reloadValues();
    }

    // The buttons must exist before initialize runs below, because editors may call
    // controlReloadEnabling or controlOKEnabling, which use buttonReset and buttonAccept.
    createButtonArea(panelContent);

    for (int i = 0; i < this.profileUIs.size(); i++) {
      final IServiceProfileUI profileUI = this.profileUIs.get(i);
      profileUI.initialize(this);
    }

    return panelContent;
  }

  private void createButtonArea(final Composite panelContent) {
    // Button Icons:
    final Image imageOK, imageCancel, imageReset;
    imageOK = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/accept_small.png").createImage();
    imageCancel = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/cross_small.png").createImage();
    imageReset = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/revert_small.png").createImage();
    // The three images are freed when the content panel is disposed, which ties their lifetime to
    // the window's contents.
    panelContent.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(final DisposeEvent event) {
        imageOK.dispose();
        imageCancel.dispose();
        imageReset.dispose();
      }
    });

    final Label labelVerticalIndent = new Label(panelContent, SWT.NONE);
    GridData data = new GridData();
    data.horizontalSpan = 4;
    data.verticalIndent = 10;
    data.horizontalAlignment = SWT.FILL;
    labelVerticalIndent.setLayoutData(data);
    labelVerticalIndent.setBackground(UIUtil.linkColor(labelVerticalIndent, "colorAppBG"));

    // In the four-column row the reset button sits on the left, the fill label takes the spare
    // width, and accept and cancel end up on the right.
    this.buttonReset = new Button(panelContent, SWT.FLAT);
    this.buttonReset.setImage(imageReset);
    this.buttonReset.setToolTipText(Messages.CustomProfileConfigurationWindow_ButtonResetTooltip);
    this.buttonReset.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        // Reset asks every editor to restore its values, and the window stays open.
        for (final IServiceProfileUI profileUI : CustomProfileConfigurationWindow.this.profileUIs) {
          profileUI.resetValues();
        }
      }
    });
    data = new GridData();
    data.horizontalAlignment = SWT.BEGINNING;
    this.buttonReset.setLayoutData(data);

    final Label labelFill = new Label(panelContent, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    labelFill.setLayoutData(data);
    labelFill.setBackground(UIUtil.linkColor(labelFill, "colorAppBG"));

    this.buttonAccept = new Button(panelContent, SWT.FLAT);
    this.buttonAccept.setImage(imageOK);
    this.buttonAccept.setToolTipText(Messages.CustomProfileConfigurationWindow_ButtonOKTooltip);
    this.buttonAccept.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        performOK();
      }
    });
    data = new GridData();
    data.horizontalAlignment = SWT.END;
    this.buttonAccept.setLayoutData(data);

    final Button button_Cancel = new Button(panelContent, SWT.FLAT);
    button_Cancel.setImage(imageCancel);
    button_Cancel.setToolTipText(Messages.CustomProfileConfigurationWindow_ButtonCancelTooltip);
    button_Cancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        performCancel();
      }
    });
    data = new GridData();
    data.horizontalAlignment = SWT.END;
    button_Cancel.setLayoutData(data);

  }

  public void controlReloadEnabling(final boolean enable) {
    // May be called from outside the UI thread, so the change is scheduled as a UIJob with no
    // delay. Once the button is disposed, the call does nothing.
    if (this.buttonReset.isDisposed()) {
      return;
    }
    final UIJob job = new UIJob(this.buttonReset.getDisplay(), "enable/disable reload button") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        CustomProfileConfigurationWindow.this.buttonReset.setEnabled(enable);
        return Status.OK_STATUS;
      }
    };
    job.schedule(0);
  }

  public void controlOKEnabling(final boolean enable) {
    if (this.buttonAccept.isDisposed()) {
      return;
    }
    final UIJob job = new UIJob(this.buttonReset.getDisplay(), "enable/disable OK button") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        CustomProfileConfigurationWindow.this.buttonAccept.setEnabled(enable);
        return Status.OK_STATUS;
      }
    };
    job.schedule(0);
  }

  protected void performCancel() {
    // Editors are disposed without saving, which drops any pending changes.
    for (final IServiceProfileUI profileUI : this.profileUIs) {
      profileUI.dispose();
    }
    close();
  }

  protected void performOK() {
    // Each editor saves and is then disposed, in display order, before the window closes.
    for (final IServiceProfileUI profileUI : this.profileUIs) {
      profileUI.save();
      profileUI.dispose();
    }
    close();
  }

}
