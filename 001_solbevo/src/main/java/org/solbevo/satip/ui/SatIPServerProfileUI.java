/*
 * Builds the settings panel for a Sat>IP server found over UPnP. The constructor reads the
 * device's satip:X_SATIPCAP capability, parses its tuner list and keeps a DVB_S_ScanConfiguration
 * for the first DVB-S or DVB-S2 tuner, or else an error message. createControl then lays out
 * either that message or the configuration's satellite area above a progress bar. The
 * configuration receives this panel when built, and the package-visible setProgressMessage updates
 * the status line and bar. initialize, save and dispose are forwarded to the configuration only
 * when it exists.
 */
package org.solbevo.satip.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.devices.UPnPDeviceCapability;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.solbevo.satip.SatIPTuner;
import org.solbevo.satip.upnpbridge.SatIPServerTypeParser;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.profile.IServiceProfile;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.internal.IServiceProfileUI;

public class SatIPServerProfileUI implements IServiceProfileUI {

	private static final Logger LOG = Logger.getLogger(SatIPServerProfileUI.class.getName());
	private ProgressBar progressBar;
	/**
	 * Set once from init; when non-null, createControl shows only this text and never builds the
	 * progress bar.
	 */
	private final String errorMessage;
	
	/**
	 * Stays null when no DVB-S or DVB-S2 tuner was announced; every forwarding method checks this
	 * first.
	 */
	private DVB_S_ScanConfiguration satelliteConfiguration = null;

	public SatIPServerProfileUI(UPNPRootDevice rootDevice) {
		// Null means the capability and a satellite tuner were found. The layout in createControl branches on this.
		errorMessage = this.init(rootDevice);
	}

	/**
	 * Returns a message when the capability is absent or no DVB-S or DVB-S2 tuner was announced. Each later DVB-S or DVB-S2 tuner is
	 * only logged, and every other modulation system is logged as unsupported.
	 */
	private final String init(UPNPRootDevice device) {

		UPnPDeviceCapability capa = device
				.getDeviceCapability("satip:X_SATIPCAP");
		if (capa == null) {
			LOG.log(Level.SEVERE, "No SATIP_X_SATIPCAP found, but should be present at this location");
			return "No capabilities detected";
		}
		// The raw capability value is handed to the parser, whose tuner list drives the loop
		// below.
		SatIPServerTypeParser capaParser = new SatIPServerTypeParser(
				capa.getValue());
		// only the first DVB-S(2) tuner is used
		for(SatIPTuner tuner : capaParser.getTuners())
			switch (tuner.getModulationSystem()) {
			case DVB_S:
			case DVB_S2:
				// The first DVB-S or DVB-S2 tuner creates the configuration with this panel and
				// the device; any later one is only logged.
				if(satelliteConfiguration == null)
					satelliteConfiguration = new DVB_S_ScanConfiguration(
						this, device, tuner);
				else 
					LOG.log(Level.WARNING,
						"Sat>IP server announced multiple DVB-S(2) tuners... only one can be handled: "
						+ tuner.getModulationSystem());
				break;
			default:
				LOG.log(Level.WARNING,
						"Unsupported modulation system "
								+ tuner.getModulationSystem());
			}
		if (satelliteConfiguration == null)
			return "No DVB-S/DVB-S2 tuner detected";
		return null;
	}

	/**
	 * Hands the button state controller to the satellite configuration; without a tuner the call
	 * does nothing.
	 */
	@Override
	public void initialize(IUIStateController controller) {
		if(satelliteConfiguration != null)
			satelliteConfiguration.setButtonStateController(controller);
	}

	/**
	 * A single column with no margins or spacing lets the child fill the parent; the branch on
	 * errorMessage decides between a wrapped error label and the satellite area plus progress bar.
	 */
	@Override
	public Control createControl(Composite parentControl) {

		Composite panelContent = new Composite(parentControl, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
	    gridLayout.marginHeight = 0;
	    gridLayout.marginWidth = 0;
	    gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
	    gridLayout.marginBottom = 0;
		panelContent.setLayout(gridLayout);
		panelContent.setBackground(UIUtil.linkColor(panelContent, "colorAppBG"));

		if(errorMessage != null){
			Label labelError = new Label(panelContent, SWT.WRAP);
			labelError.setBackground(UIUtil.linkColor(labelError, "colorAppBG"));
			labelError.setText(errorMessage);
			
			GridData gridData = new GridData();
			gridData.horizontalSpan = 1;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.CENTER;
			gridData.minimumWidth = 10;
			labelError.setLayoutData(gridData);
		}else{
		
			// errorMessage is null only when init created satelliteConfiguration, so this call
			// cannot hit null.
			Control satelliteArea = satelliteConfiguration.prepareSatelliteArea(panelContent);
			
			GridData gridData = new GridData();
			gridData.horizontalSpan = 1;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.CENTER;
			gridData.minimumWidth = 10;
			satelliteArea.setLayoutData(gridData);

			// progress bar!
			progressBar = new ProgressBar(panelContent, SWT.SMOOTH
					| SWT.HORIZONTAL);
			// The 0 to 100 range matches the check in setProgressMessage, which passes percent
			// straight to setSelection.
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
			progressBar
					.setBackground(UIUtil.linkColor(progressBar, "colorAppBG"));

			gridData = new GridData();
			gridData.verticalIndent = 5;
			gridData.horizontalSpan = 1;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.CENTER;
			progressBar.setLayoutData(gridData);
		}

		return panelContent;
	}

	/**
	 * Builds a titled five-column group whose only child is a label spanning all five columns,
	 * stating that cable tuning is not supported.
	 */
	private Control prepareCableArea(Composite panelContent) {
		Group titledPanel = new Group(panelContent, SWT.SHADOW_NONE);
		titledPanel.setText("Cable tuner");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		titledPanel.setLayout(gridLayout);
		titledPanel.setBackground(UIUtil.linkColor(titledPanel, "colorAppBG"));

		Label labelError = new Label(titledPanel, SWT.WRAP);
		labelError.setBackground(UIUtil.linkColor(labelError, "colorAppBG"));
		labelError
				.setText("DVB-C/DVB-C2 currently not supported");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 5;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.minimumWidth = 10;
		labelError.setLayoutData(gridData);
		return titledPanel;
	}

	/**
	 * Same layout as prepareCableArea, with the terrestrial message instead.
	 */
	private Control prepareTerestrialArea(Composite panelContent) {
		Group titledPanel = new Group(panelContent, SWT.SHADOW_NONE);
		titledPanel.setText("Terestrial tuner");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		titledPanel.setLayout(gridLayout);
		titledPanel.setBackground(UIUtil.linkColor(titledPanel, "colorAppBG"));

		Label labelError = new Label(titledPanel, SWT.WRAP);
		labelError.setBackground(UIUtil.linkColor(labelError, "colorAppBG"));
		labelError.setText("DVB-T/DVB-T2 currently not supported");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 5;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.minimumWidth = 10;
		labelError.setLayoutData(gridData);
		return titledPanel;
	}

	@Override
	public void reloadValues() {

	}

	/**
	 * Rejects percent outside 0 to 100 and shows a status line only when message is non-null.
	 * Needs progressBar, which createControl builds only when a tuner was found.
	 */
	void setProgressMessage(final int percent, final String message) {
		if (percent < 0 || percent > 100)
			throw new IllegalArgumentException("out of range");
		LOG.log(Level.FINER, "Progress: "+percent+"% "+message);
		if (message != null)
			Activator
					.showStatus(new Status(IStatus.INFO, "org.solbevo.upnp", percent
							+ "%: " + message));
		// The bar is set inside runInUIThread of a scheduled job rather than directly, the usual
		// way to touch SWT widgets from a non-UI thread; the inner class captures percent, hence
		// the final parameter.
		UIJob job = new UIJob(progressBar.getDisplay(), "progess bar...") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				progressBar.setSelection(percent);
				return Status.OK_STATUS;
			}
		};
		job.schedule(0);
	}

	@Override
	public void resetValues() {

	}

	/**
	 * Forwards to the satellite configuration if one exists; without a tuner there is nothing to
	 * save.
	 */
	@Override
	public void save() {
		if(satelliteConfiguration != null)
			satelliteConfiguration.save();
	}

	@Override
	public Class<? extends IServiceProfile> getProfileServiceClass() {
		return IServiceProfile.class;
	}

	@Override
	public void dispose() {
		if(satelliteConfiguration != null)
			satelliteConfiguration.dispose();
	}

}
