/*
 * Builds the SWT panel that configures and runs a DVB-S/DVB-S2 channel scan on a Sat>IP device,
 * and keeps one SatelliteScanningConfiguration in step with its widgets. Widget listeners write
 * each change straight into config and refresh a throttled estimate of how many transponder
 * combinations a scan would try; transferConfig2UI copies config back into the widgets after a
 * satellite template is chosen. The scan button starts a ScannerThread, which runs scanSatellite
 * off the UI thread: it checks config, runs SatelliteChannelScanner, filters the channels and can
 * merge them with the stored list, and its progress callbacks disable and re-enable the widgets
 * through UIJobs. The same button stops a running scan. save() then writes the list held in
 * channels to the device's channel file, so prepareSatelliteArea must run before any method that
 * touches widgets, and a scan must end before save has anything to write.
 */
package org.solbevo.satip.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.solbevo.highdpi.Configuration;
import org.solbevo.satip.ChannelListReaderWriter;
import org.solbevo.satip.ForwardErrorCorrection;
import org.solbevo.satip.IChannel;
import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.ModulationType;
import org.solbevo.satip.Polarisation;
import org.solbevo.satip.SatIPTuner;
import org.solbevo.satip.ServiceTypeClassification;
import org.solbevo.satip.internal.SatIPConnection;
import org.solbevo.satip.internal.SatelliteTemplate;
import org.solbevo.satip.scanner.SatelliteChannelScanner;
import org.solbevo.satip.scanner.SatelliteScanningConfiguration;
import org.solbevo.satip.scanner.SatelliteScanningConfiguration.SourceGroup;
import org.solbevo.satip.upnpbridge.KnownChannelsAccessor;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.ui.UIJob;
import org.solbevo.upnp.ui.UIUtil;
import org.solbevo.upnp.ui.internal.IServiceProfileUI.IUIStateController;

class DVB_S_ScanConfiguration {
	/**
	 * Chooses how scan results are combined with the stored channel list. The constants' order
	 * matters: comboSaveMode lists them by values() order, and a combo index is turned back into a
	 * constant through values(), so the ordinal and the combo index always agree.
	 */
	enum ChannelListSaveMode {
		Update("Add new channels to existing list"), New(
				"Replace existing list by new one");

		/**
		 * Text shown for the constant in the "Save channels as" combo.
		 */
		private final String description;

		private ChannelListSaveMode(String description) {
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}
	}

	/**
	 * Logs under the owner class's name, so this class's records appear beside those of
	 * SatIPServerProfileUI.
	 */
	final static Logger LOG = Logger.getLogger(SatIPServerProfileUI.class
			.getName());

	/**
	 * Upper bound, in unscaled pixels, on the width each source-mapping combo reports. It is
	 * multiplied by the font scale factor in createSourceMappingArea.
	 */
	private static final int COMBO_SRC_MAX_WIDTH = 75;
	/**
	 * Shown on buttonScan while no scan runs. stopScanning puts it back after a scan ends or is
	 * stopped.
	 */
	private static final String BUTTON_TEXT_SCAN_NOW = "Scan now!";
	/**
	 * Shown on buttonScan during a scan, set by startProgress, because the same button then stops
	 * the scan.
	 */
	private static final String BUTTON_TEXT_STOP_SCAN = "Enough";

	/**
	 * Runs one scan in the background and serves as the scanner's progress listener.
	 * SatelliteChannelScanner reports through it and polls isCanceled to learn of a stop request.
	 * Widget changes are never made on this thread: they go through UIJobs scheduled on the stored
	 * Display.
	 */
	private class ScannerThread extends Thread implements
			SatelliteChannelScanner.IProgressListener {
		/**
		 * Stop request flag: set on the UI thread by stopScanner and read on this thread through
		 * isCanceled. Volatile makes the write visible to the scanning thread without locking.
		 */
		private volatile boolean stopScanner = false;
		private final Display display;

		/**
		 * A daemon thread does not keep the JVM alive if the application exits mid-scan. Minimum
		 * priority keeps a scan that may run for hours from crowding out the UI.
		 */
		public ScannerThread(Display display) {
			super("Satellite scanner");
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
			this.display = display;
		}

		@Override
		public void run() {
			// The result goes to the outer channels field for save(). It is null when the
			// configuration was rejected, when the scan threw, or when scanSatellite returned null
			// for any other reason.
			channels = scanSatellite(this);
		}

		public Display getDisplay() {
			return display;
		}

		/**
		 * Called from scanSatellite on the scanning thread once the configuration has passed its
		 * checks. It locks the dialog's OK and reload buttons and every scan setting so that
		 * config cannot change while the scanner reads it.
		 */
		@Override
		public void startProgress() {
			// These controller calls run directly on the scanning thread. Only the widgets below
			// are changed through a UIJob.
			controller.controlReloadEnabling(false);
			controller.controlOKEnabling(false);
			// SWT widgets may only be touched on the display thread, so this job does the
			// disabling there. buttonScan stays enabled, with its text switched to
			// BUTTON_TEXT_STOP_SCAN, so the user can still stop the scan.
			UIJob job = new UIJob(display, "sat ui disabler") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					buttonScan.setText(BUTTON_TEXT_STOP_SCAN);
					comboSatellite.setEnabled(false);
					comboFrontendSelection.setEnabled(false);
					comboSaveMode.setEnabled(false);
					channelRadio.setEnabled(false);
					checkboxUseNITScanning.setEnabled(false);
					channelTV.setEnabled(false);
					inputSymbolrates.setEnabled(false);
					modulationDvbS2.setEnabled(false);
					modulationDvbS.setEnabled(false);
					polarizationVertical.setEnabled(false);
					polarizationHorizontal.setEnabled(false);
					transponderBandwidth.setEnabled(false);
					freqUpper.setEnabled(false);
					freqLower.setEnabled(false);
					modulationTypeQPSK.setEnabled(false);
					modulationType8PSK.setEnabled(false);
					modulationTypeBPSK.setEnabled(false);
					modulationTypeAPSK16.setEnabled(false);
					modulationTypeAPSK32.setEnabled(false);
					modulationTypeQAM16.setEnabled(false);
					fec12.setEnabled(false);
					fec13.setEnabled(false);
					fec14.setEnabled(false);
					fec23.setEnabled(false);
					fec25.setEnabled(false);
					fec34.setEnabled(false);
					fec35.setEnabled(false);
					fec45.setEnabled(false);
					fec56.setEnabled(false);
					fec78.setEnabled(false);
					fec89.setEnabled(false);
					fec910.setEnabled(false);
					// arrComboSources holds one combo per frontend, up to 8, and is empty until
					// createSourceMappingArea has run.
					for (int i = 0; i < arrComboSources.length; i++) {
						arrComboSources[i].setEnabled(false);
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule(0);
		}

		/**
		 * Mirror of startProgress, called from scanSatellite's finally block whether the scan
		 * succeeded, failed or was cancelled. It restores the dialog buttons and every setting
		 * widget.
		 */
		@Override
		public void stopProgress() {
			controller.controlOKEnabling(true);
			controller.controlReloadEnabling(true);
			UIJob job = new UIJob(display, "sat ui enabler") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// The panel may have been closed while the scan ran. Its widgets are then
					// disposed, and calling setEnabled on them would throw, so the job cancels
					// instead. comboSatellite serves as the sample for all the widgets.
					if (comboSatellite.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					comboSatellite.setEnabled(true);
					comboFrontendSelection.setEnabled(true);
					comboSaveMode.setEnabled(true);
					channelRadio.setEnabled(true);
					checkboxUseNITScanning.setEnabled(true);
					channelTV.setEnabled(true);
					inputSymbolrates.setEnabled(true);
					modulationDvbS2.setEnabled(true);
					modulationDvbS.setEnabled(true);
					polarizationVertical.setEnabled(true);
					polarizationHorizontal.setEnabled(true);
					transponderBandwidth.setEnabled(true);
					freqUpper.setEnabled(true);
					freqLower.setEnabled(true);
					modulationTypeQPSK.setEnabled(true);
					modulationType8PSK.setEnabled(true);
					modulationTypeBPSK.setEnabled(true);
					modulationTypeAPSK16.setEnabled(true);
					modulationTypeAPSK32.setEnabled(true);
					modulationTypeQAM16.setEnabled(true);
					fec12.setEnabled(true);
					fec13.setEnabled(true);
					fec14.setEnabled(true);
					fec23.setEnabled(true);
					fec25.setEnabled(true);
					fec34.setEnabled(true);
					fec35.setEnabled(true);
					fec45.setEnabled(true);
					fec56.setEnabled(true);
					fec78.setEnabled(true);
					fec89.setEnabled(true);
					fec910.setEnabled(true);
					for (int i = 0; i < arrComboSources.length; i++) {
						arrComboSources[i].setEnabled(true);
					}
					return Status.OK_STATUS;
				}
			};
			// Scheduled with a small delay, unlike the disabling job, which is scheduled with
			// none.
			job.schedule(2);
		}

		@Override
		public void setProgressMessage(int percent, String message) {
			if (DVB_S_ScanConfiguration.this.owner == null) {
				return;
			}
			DVB_S_ScanConfiguration.this.owner.setProgressMessage(percent,
					message);
		}

		@Override
		public boolean isCanceled() {
			return stopScanner;
		}

		/**
		 * Only sets the flag. The scan ends when the scanner next polls isCanceled, so a caller
		 * that needs the thread gone must wait for it, as stopScanning does.
		 */
		public void stopScanner() {
			stopScanner = true;
		}
	};

	/**
	 * Time in milliseconds when the combination estimate was last shown. The starting value of -1
	 * lets the first estimate through at once; handleNumberOfTransponderCombinations then
	 * suppresses new ones for 10 seconds.
	 */
	private long lastNoOfTranspondersLogTime = -1;

	private final SatIPServerProfileUI owner;
	private final KnownChannelsAccessor knownChannels;
	private final UPNPRootDevice device;
	/**
	 * Modulation systems the tuner can receive, filled once in the constructor. It enables the
	 * DVB-S/DVB-S2 checkboxes and limits what a satellite template may put into config.
	 */
	private final Collection<ModulationSystem> supportedSatelliteModulationSystems = new HashSet<ModulationSystem>();
	/**
	 * The one scan configuration, shared by the widget listeners (on the UI thread) and by
	 * scanSatellite and the scanner (on the scanning thread). The widgets are disabled during a
	 * scan so that it stays unchanged while it is read.
	 */
	private final SatelliteScanningConfiguration config = new SatelliteScanningConfiguration();
	/**
	 * Number of tuner frontends, capped at 8. It sets how many source-mapping combos and frontend
	 * choices are created.
	 */
	private final int noOfTunerFrontends;
	private IUIStateController controller = null;
	/**
	 * The running or last started scan thread. stopScanning sets it back to null. A dead thread
	 * that is not null means a scan was rejected before it started.
	 */
	private ScannerThread scanningThread = null;
	/**
	 * Channels found by the last scan, already merged with the stored list in Update mode. save()
	 * writes them and then clears the field.
	 */
	private Collection<IChannel> channels = null;
	/**
	 * Selected save mode. It starts as Update, and transferConfig2UI shows it through its ordinal.
	 */
	private ChannelListSaveMode mode = ChannelListSaveMode.Update;

	private Combo comboSatellite = null;
	private Combo comboFrontendSelection = null;
	/**
	 * Starts as an empty array rather than null, so that the loops in startProgress, stopProgress
	 * and processSourceSettings work before the source area is built.
	 */
	private Combo[] arrComboSources = new Combo[0];
	private Combo comboSaveMode = null;
	private Button channelRadio = null;
	private Button channelTV = null;
	private Button checkboxUseNITScanning = null;
	private Button buttonScan = null;
	private Text inputSymbolrates = null;
	private Button modulationDvbS2 = null;
	private Button modulationDvbS = null;
	private Button polarizationVertical = null;
	private Button polarizationHorizontal = null;
	private Spinner transponderBandwidth = null;
	private Spinner freqUpper = null;
	private Spinner freqLower = null;
	private Button modulationTypeQPSK = null;
	private Button modulationType8PSK = null;
	private Button modulationTypeBPSK = null;
	private Button modulationTypeAPSK16 = null;
	private Button modulationTypeAPSK32 = null;
	private Button modulationTypeQAM16 = null;
	private Button fec12 = null;
	private Button fec13 = null;
	private Button fec14 = null;
	private Button fec23 = null;
	private Button fec25 = null;
	private Button fec34 = null;
	private Button fec35 = null;
	private Button fec45 = null;
	private Button fec56 = null;
	private Button fec78 = null;
	private Button fec89 = null;
	private Button fec910 = null;

	/**
	 * Captures the device and works out, from the tuner, which modulation systems and how many
	 * frontends the UI offers. No widgets exist until prepareSatelliteArea is called.
	 */
	public DVB_S_ScanConfiguration(SatIPServerProfileUI owner,
			UPNPRootDevice device, SatIPTuner tuner) {
		this.owner = owner;
		this.device = device;

		this.knownChannels = new KnownChannelsAccessor(device);

		// The tuner's own system is always supported. A DVB-S2 tuner also gets DVB-S, so a DVB-S2
		// device yields {DVB_S2, DVB_S} and a DVB-S device yields only {DVB_S}.
		this.supportedSatelliteModulationSystems.add(tuner
				.getModulationSystem());
		if (tuner.getModulationSystem() == ModulationSystem.DVB_S2) {
			this.supportedSatelliteModulationSystems
					.add(ModulationSystem.DVB_S);
		}

		// The source-mapping area and the frontend combo only allow for up to 8 frontends, which
		// makes two rows of four combos. A device reporting, for example, 12 frontends is treated
		// as having 8, and the user gets a warning.
		if (tuner.getNumberOfTunerFrontends() > 8) {
			this.noOfTunerFrontends = 8;
			Status status = new Status(IStatus.WARNING, "org.solbevo.upnp",
					"Too much tuners found on device, limit to 8");
			Activator.showStatus(status);

			LOG.log(Level.SEVERE, "Too much tuners found on device, limit to 8");
		} else {
			noOfTunerFrontends = tuner.getNumberOfTunerFrontends();
		}
	}

	/**
	 * The controller is used only by startProgress and stopProgress to lock and unlock the
	 * dialog's OK and reload buttons. It has to be set before a scan starts.
	 */
	public void setButtonStateController(IUIStateController controller) {
		this.controller = controller;
	}

	/**
	 * Asks a running scan to stop but does not wait for it. The daemon thread ends once the
	 * scanner next checks isCanceled.
	 */
	public void dispose() {
		if (scanningThread != null) {
			scanningThread.stopScanner();
		}

		scanningThread = null;
	}

	/**
	 * Creates every scan widget inside a titled group and wires each one to config, then fills the
	 * widgets from config through useSatelliteConfiguration. The group uses five columns: a
	 * right-aligned caption in the first column and the control or controls across the other four.
	 */
	public Control prepareSatelliteArea(Composite panelContent) {
		Group titledPanel = new Group(panelContent, SWT.SHADOW_NONE);
		UIUtil.assignScaledFont(titledPanel);
		titledPanel.setText("Satellite tuner");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		titledPanel.setLayout(gridLayout);
		titledPanel.setBackground(UIUtil.linkColor(titledPanel,
				"colorAppBG"));

		// When no satellite modulation system is supported, only an error label is created and the
		// method returns early. In that case the widget fields stay null.
		if (supportedSatelliteModulationSystems.isEmpty()) {
			Label labelError = new Label(titledPanel, SWT.WRAP);
			labelError.setBackground(UIUtil.linkColor(labelError,
					"colorAppBG"));
			labelError
					.setText("DVB-S or DVB-S2 required, Sat>IP server not supported");
			GridData gridData = new GridData();
			gridData.horizontalSpan = 5;
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalAlignment = SWT.CENTER;
			gridData.minimumWidth = 10;
			labelError.setLayoutData(gridData);
			return titledPanel;
		}

		Label label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Satellite (Template):");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		comboSatellite = new Combo(titledPanel, SWT.READ_ONLY);
		UIUtil.assignScaledFont(comboSatellite);
		// One entry per predefined template followed by "<Custom>". That last entry is selected
		// first, and because it matches no template title, useSatelliteConfiguration leaves config
		// as it is and only copies it into the widgets.
		for (SatelliteTemplate satellite : SatelliteTemplate.PREDEFINED_SATELLITES) {
			comboSatellite.add(satellite.getTitle());
		}
		comboSatellite.add("<Custom>");
		comboSatellite.select(comboSatellite.getItemCount() - 1);
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		comboSatellite.setLayoutData(gridData);
		comboSatellite.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing a template overwrites the scan ranges in config with the template's
				// values and refreshes every widget from config.
				useSatelliteConfiguration(comboSatellite.getText());
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Frequence-Range:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		// The frequency spinners show one decimal place, so their selection counts tenths of a
		// megahertz. A selection of 107000 displays as 10700.0, and each step of 500 moves the
		// value by 50.0 MHz.
		freqLower = new Spinner(titledPanel, SWT.BORDER);
		UIUtil.assignScaledFont(freqLower);
		freqLower.setBackground(UIUtil.linkColor(freqLower,
				"colorTextfieldBG"));
		freqLower.setDigits(1);
		freqLower.setMinimum(10);
		freqLower.setMaximum(400000);
		freqLower.setIncrement(500);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		freqLower.setLayoutData(gridData);
		freqLower.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Divides by 10 to turn the spinner's tenths back into megahertz: a selection of
				// 107000 stores 10700. transferConfig2UI multiplies by 10 again.
				DVB_S_ScanConfiguration.this.config
						.setFreqLower(freqLower.getSelection() / 10);
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText(" - ");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.minimumWidth = 5;
		label.setLayoutData(gridData);

		// Same tenths-of-a-megahertz scale as freqLower, but with a higher maximum: 500000, which
		// shows as 50000.0.
		freqUpper = new Spinner(titledPanel, SWT.BORDER);
		UIUtil.assignScaledFont(freqUpper);
		freqUpper.setBackground(UIUtil.linkColor(freqUpper,
				"colorTextfieldBG"));
		freqUpper.setDigits(1);
		freqUpper.setMinimum(10);
		freqUpper.setMaximum(500000);
		freqUpper.setIncrement(500);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		freqUpper.setLayoutData(gridData);
		freqUpper.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setFreqUpper(freqUpper.getSelection() / 10);
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Mhz");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Transponder-Bandwidth:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		// Whole megahertz, from 1 to 75. This is the step between the frequencies tried, so it is
		// the divisor in the frequency count of the combination estimate.
		transponderBandwidth = new Spinner(titledPanel, SWT.BORDER);
		UIUtil.assignScaledFont(transponderBandwidth);
		transponderBandwidth.setBackground(UIUtil.linkColor(
				transponderBandwidth, "colorTextfieldBG"));
		transponderBandwidth.setDigits(0);
		transponderBandwidth.setMinimum(1);
		transponderBandwidth.setMaximum(75);
		transponderBandwidth.setIncrement(1);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		transponderBandwidth.setLayoutData(gridData);
		transponderBandwidth.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setTransponderBandwidth(transponderBandwidth
								.getSelection());
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Mhz");
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Polarization:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		polarizationHorizontal = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(polarizationHorizontal);
		polarizationHorizontal.setBackground(UIUtil.linkColor(
				polarizationHorizontal, "colorAppBG"));
		polarizationHorizontal.setText("Horizontal");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		polarizationHorizontal.setLayoutData(gridData);
		// Each checkbox listener follows the same pattern: a ticked box adds its value to the
		// matching set in config, an unticked box removes it, and then the combination estimate is
		// refreshed. An empty polarisation set makes scanSatellite refuse to scan.
		polarizationHorizontal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (polarizationHorizontal.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getPolarisations().add(
							Polarisation.Horizontal);
				} else {
					DVB_S_ScanConfiguration.this.config.getPolarisations()
							.remove(Polarisation.Horizontal);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		polarizationVertical = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(polarizationVertical);
		polarizationVertical.setBackground(UIUtil.linkColor(
				polarizationVertical, "colorAppBG"));
		polarizationVertical.setText("Vertical");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		polarizationVertical.setLayoutData(gridData);
		polarizationVertical.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (polarizationVertical.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getPolarisations().add(
							Polarisation.Vertical);
				} else {
					DVB_S_ScanConfiguration.this.config.getPolarisations()
							.remove(Polarisation.Vertical);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Modulation system:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		modulationDvbS = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationDvbS);
		modulationDvbS.setBackground(UIUtil.linkColor(modulationDvbS,
				"colorAppBG"));
		modulationDvbS.setText("DVB-S");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationDvbS.setLayoutData(gridData);
		// An empty modulation-system set makes the estimate zero and makes scanSatellite reject
		// the scan.
		modulationDvbS.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationDvbS.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationSystems()
							.add(ModulationSystem.DVB_S);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationSystems()
							.remove(ModulationSystem.DVB_S);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationDvbS2 = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationDvbS2);
		modulationDvbS2.setBackground(UIUtil.linkColor(modulationDvbS2,
				"colorAppBG"));
		modulationDvbS2.setText("DVB-S2");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationDvbS2.setLayoutData(gridData);
		modulationDvbS2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationDvbS2.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationSystems()
							.add(ModulationSystem.DVB_S2);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationSystems()
							.remove(ModulationSystem.DVB_S2);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Modulation type:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = GridData.BEGINNING;
		label.setLayoutData(gridData);

		// The six modulation-type checkboxes sit in a three-column sub-panel spanning the four
		// control columns, giving two rows of three.
		Composite modulationtypesPanel = new Composite(titledPanel, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 3;
		gridLayout.horizontalSpacing = 15;
		gridLayout.marginBottom = 0;
		modulationtypesPanel.setLayout(gridLayout);
		modulationtypesPanel.setBackground(UIUtil.linkColor(
				modulationtypesPanel, "colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		modulationtypesPanel.setLayoutData(gridData);

		modulationTypeQPSK = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationTypeQPSK);
		modulationTypeQPSK.setBackground(UIUtil.linkColor(modulationTypeQPSK,
				"colorAppBG"));
		// The label comes from the enum's mtype string, upper-cased with the English locale so
		// that the result does not depend on the default locale.
		modulationTypeQPSK.setText(ModulationType.PSK_Q.getMtype().toUpperCase(
				Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationTypeQPSK.setLayoutData(gridData);
		modulationTypeQPSK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationTypeQPSK.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.PSK_Q);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.PSK_Q);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationType8PSK = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationType8PSK);
		modulationType8PSK.setBackground(UIUtil.linkColor(modulationType8PSK,
				"colorAppBG"));
		modulationType8PSK.setText(ModulationType.PSK_8.getMtype()
				.toUpperCase(Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationType8PSK.setLayoutData(gridData);
		modulationType8PSK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationType8PSK.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.PSK_8);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.PSK_8);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationTypeBPSK = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationTypeBPSK);
		modulationTypeBPSK.setBackground(UIUtil.linkColor(modulationTypeBPSK,
				"colorAppBG"));
		modulationTypeBPSK.setText(ModulationType.PSK_B.getMtype()
				.toUpperCase(Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationTypeBPSK.setLayoutData(gridData);
		modulationTypeBPSK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationTypeBPSK.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.PSK_B);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.PSK_B);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationTypeAPSK16 = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationTypeAPSK16);
		modulationTypeAPSK16.setBackground(UIUtil.linkColor(
				modulationTypeAPSK16, "colorAppBG"));
		modulationTypeAPSK16.setText(ModulationType.APSK_16.getMtype()
				.toUpperCase(Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationTypeAPSK16.setLayoutData(gridData);
		modulationTypeAPSK16.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationTypeAPSK16.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.APSK_16);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.APSK_16);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationTypeAPSK32 = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationTypeAPSK32);
		modulationTypeAPSK32.setBackground(UIUtil.linkColor(
				modulationTypeAPSK32, "colorAppBG"));
		modulationTypeAPSK32.setText(ModulationType.APSK_32.getMtype()
				.toUpperCase(Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationTypeAPSK32.setLayoutData(gridData);
		modulationTypeAPSK32.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationTypeAPSK32.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.APSK_32);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.APSK_32);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		modulationTypeQAM16 = new Button(modulationtypesPanel, SWT.CHECK);
		UIUtil.assignScaledFont(modulationTypeQAM16);
		modulationTypeQAM16.setBackground(UIUtil.linkColor(modulationTypeQAM16,
				"colorAppBG"));
		modulationTypeQAM16.setText(ModulationType.QAM_16.getMtype()
				.toUpperCase(Locale.ENGLISH));
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		modulationTypeQAM16.setLayoutData(gridData);
		modulationTypeQAM16.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (modulationTypeQAM16.getSelection()) {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.add(ModulationType.QAM_16);
				} else {
					DVB_S_ScanConfiguration.this.config.getModulationTypes()
							.remove(ModulationType.QAM_16);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Error correction:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = GridData.BEGINNING;
		label.setLayoutData(gridData);

		// The twelve FEC checkboxes fill a six-column sub-panel, two rows of six.
		Composite fecPanel = new Composite(titledPanel, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 6;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 3;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		fecPanel.setLayout(gridLayout);
		fecPanel.setBackground(UIUtil.linkColor(fecPanel, "colorAppBG"));
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		fecPanel.setLayoutData(gridData);

		fec12 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec12);
		fec12.setBackground(UIUtil.linkColor(fec12, "colorAppBG"));
		fec12.setText(ForwardErrorCorrection.ONE_TWO.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec12.setLayoutData(gridData);
		// Each FEC checkbox adds its rate to config's FEC set or removes it, then refreshes the
		// estimate. The estimate multiplies by the size of this set, so unticking every FEC makes
		// it zero.
		fec12.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec12.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.ONE_TWO);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.ONE_TWO);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec13 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec13);
		fec13.setBackground(UIUtil.linkColor(fec13, "colorAppBG"));
		fec13.setText(ForwardErrorCorrection.ONE_THREE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec13.setLayoutData(gridData);
		fec13.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec13.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.ONE_THREE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.ONE_THREE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec14 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec14);
		fec14.setBackground(UIUtil.linkColor(fec14, "colorAppBG"));
		fec14.setText(ForwardErrorCorrection.ONE_FOUR.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec14.setLayoutData(gridData);
		fec14.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec14.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.ONE_FOUR);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.ONE_FOUR);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec23 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec23);
		fec23.setBackground(UIUtil.linkColor(fec23, "colorAppBG"));
		fec23.setText(ForwardErrorCorrection.TWO_THREE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec23.setLayoutData(gridData);
		fec23.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec23.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.TWO_THREE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.TWO_THREE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec25 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec25);
		fec25.setBackground(UIUtil.linkColor(fec25, "colorAppBG"));
		fec25.setText(ForwardErrorCorrection.TWO_FIVE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec25.setLayoutData(gridData);
		fec25.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec25.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.TWO_FIVE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.TWO_FIVE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec34 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec34);
		fec34.setBackground(UIUtil.linkColor(fec34, "colorAppBG"));
		fec34.setText(ForwardErrorCorrection.THREE_FOUR.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec34.setLayoutData(gridData);
		fec34.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec34.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.THREE_FOUR);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.THREE_FOUR);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec35 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec35);
		fec35.setBackground(UIUtil.linkColor(fec35, "colorAppBG"));
		fec35.setText(ForwardErrorCorrection.THREE_FIVE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec35.setLayoutData(gridData);
		fec35.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec35.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.THREE_FIVE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.THREE_FIVE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec45 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec45);
		fec45.setBackground(UIUtil.linkColor(fec45, "colorAppBG"));
		fec45.setText(ForwardErrorCorrection.FOUR_FIVE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec45.setLayoutData(gridData);
		fec45.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec45.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.FOUR_FIVE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.FOUR_FIVE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec56 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec56);
		fec56.setBackground(UIUtil.linkColor(fec56, "colorAppBG"));
		fec56.setText(ForwardErrorCorrection.FIVE_SIX.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec56.setLayoutData(gridData);
		fec56.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec56.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.FIVE_SIX);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.FIVE_SIX);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec78 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec78);
		fec78.setBackground(UIUtil.linkColor(fec78, "colorAppBG"));
		fec78.setText(ForwardErrorCorrection.SEVEN_EIGHT.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec78.setLayoutData(gridData);
		fec78.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec78.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.SEVEN_EIGHT);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.SEVEN_EIGHT);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec89 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec89);
		fec89.setBackground(UIUtil.linkColor(fec89, "colorAppBG"));
		fec89.setText(ForwardErrorCorrection.EIGHT_NINE.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec89.setLayoutData(gridData);
		fec89.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec89.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.EIGHT_NINE);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.EIGHT_NINE);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		fec910 = new Button(fecPanel, SWT.CHECK);
		UIUtil.assignScaledFont(fec910);
		fec910.setBackground(UIUtil.linkColor(fec910, "colorAppBG"));
		fec910.setText(ForwardErrorCorrection.NINE_TEN.toString());
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		fec910.setLayoutData(gridData);
		fec910.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fec910.getSelection()) {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().add(
									ForwardErrorCorrection.NINE_TEN);
				} else {
					DVB_S_ScanConfiguration.this.config
							.getForwardErrorCorrectionTypes().remove(
									ForwardErrorCorrection.NINE_TEN);
				}
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Symbolrates:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		// This field has no modify listener. Its text is parsed into config only when the
		// combination estimate is computed and when the scan button is pressed.
		inputSymbolrates = new Text(titledPanel, SWT.SINGLE | SWT.BORDER);
		inputSymbolrates.setBackground(UIUtil.linkColor(inputSymbolrates,
				"colorTextfieldBG"));
		UIUtil.assignScaledFont(inputSymbolrates);
		inputSymbolrates
				.setToolTipText("Comma separated list with symbol rates [integer], Example: 22500, 27500");
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		inputSymbolrates.setLayoutData(gridData);

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Channel types:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		channelTV = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(channelTV);
		channelTV.setBackground(UIUtil.linkColor(channelTV, "colorAppBG"));
		channelTV.setText("TV");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		channelTV.setLayoutData(gridData);
		// The TV and Radio flags decide which found channels scanSatellite keeps. When both are
		// off the scan is rejected before it starts.
		channelTV.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setIncludeTVChannels(channelTV.getSelection());
				handleNumberOfTransponderCombinations();
			}
		});

		channelRadio = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(channelRadio);
		channelRadio
				.setBackground(UIUtil.linkColor(channelRadio, "colorAppBG"));
		channelRadio.setText("Radio");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		channelRadio.setLayoutData(gridData);
		channelRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setIncludeRadioChannels(channelRadio.getSelection());
				handleNumberOfTransponderCombinations();
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("");
		gridData = new GridData();
		gridData.verticalIndent = 10;
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		checkboxUseNITScanning = new Button(titledPanel, SWT.CHECK);
		UIUtil.assignScaledFont(checkboxUseNITScanning);
		checkboxUseNITScanning.setBackground(UIUtil.linkColor(
				checkboxUseNITScanning, "colorAppBG"));
		checkboxUseNITScanning.setText("Prefer network information over brute force");
		checkboxUseNITScanning.setToolTipText("All the brute force settings are only used to find a first DVB stream. Then the informations of this stream are used to determine other transponders and brute force scanning is stopped.");
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.verticalIndent = 10;
		checkboxUseNITScanning.setLayoutData(gridData);
		// This option does not change the estimate, so no refresh is triggered here.
		checkboxUseNITScanning.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setUseNITScanning(checkboxUseNITScanning.getSelection());
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Save channels as:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		comboSaveMode = new Combo(titledPanel, SWT.READ_ONLY);
		UIUtil.assignScaledFont(comboSaveMode);
		// Items are added in values() order, so an item's index is its constant's ordinal. The
		// selection listener and transferConfig2UI both depend on this.
		for (ChannelListSaveMode mode : ChannelListSaveMode.values()) {
			comboSaveMode.add(mode.getDescription());
		}
		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		comboSaveMode.setLayoutData(gridData);
		comboSaveMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mode = ChannelListSaveMode.values()[comboSaveMode
						.getSelectionIndex()];
			}
		});

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Source mapping:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = GridData.BEGINNING;
		label.setLayoutData(gridData);

		// Creates the per-frontend source combos. Its tuner-count rule decides how many rows the
		// area takes up.
		createSourceMappingArea(titledPanel);

		label = new Label(titledPanel, SWT.NONE);
		UIUtil.assignScaledFont(label);
		label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
		label.setText("Frontend selection:");
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.verticalIndent = 10;
		label.setLayoutData(gridData);

		// Index 0 is "<Auto>" and index n is frontend n, so the selection index is stored in
		// config unchanged: 0 means automatic, 1 to 8 means a fixed frontend.
		comboFrontendSelection = new Combo(titledPanel, SWT.READ_ONLY);
		UIUtil.assignScaledFont(comboFrontendSelection);
		comboFrontendSelection.add("<Auto>");
		for (int i = 0; i < noOfTunerFrontends; i++) {
			comboFrontendSelection.add(Integer.toString(i + 1));
		}
		comboFrontendSelection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DVB_S_ScanConfiguration.this.config
						.setFrontendSelection(comboFrontendSelection
								.getSelectionIndex());
			}
		});
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.verticalIndent = 10;
		comboFrontendSelection.setLayoutData(gridData);

		buttonScan = new Button(titledPanel, SWT.PUSH);
		UIUtil.assignScaledFont(buttonScan);
		buttonScan.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null or ended scanning thread means no scan is running (a rejected
				// configuration ends the thread without a scan), so the same button starts or
				// stops a scan.
				if (scanningThread == null || !scanningThread.isAlive()) {
					// Symbol rates are parsed again at this point because the text field has no
					// listener. Without this, a scan would use whatever the field held when the
					// estimate last ran.
					config.parseSymbolrates(inputSymbolrates.getText());
					startScanning(e.display);
				} else {
					stopScanning(e.display);
				}
			}
		});
		// The button starts as "Scan now!". startProgress switches it to the stop text, and
		// stopScanning switches it back.
		buttonScan.setText(BUTTON_TEXT_SCAN_NOW);
		buttonScan.setToolTipText("This can be a long term operation (>8h)");
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = SWT.END;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.verticalIndent = 10;
		buttonScan.setLayoutData(gridData);

		// Must come last: transferConfig2UI and the processSourceSettings call it makes touch
		// nearly every widget created above, including comboFrontendSelection and buttonScan, so
		// calling it earlier would meet null fields.
		useSatelliteConfiguration(comboSatellite.getText());

		return titledPanel;
	}

	/**
	 * Lays out one labelled combo per frontend in rows of four. Each row is a line of "Src n"
	 * captions followed by a line of combos. Each combo tells whether its source is ignored, forms
	 * its own group, or joins an earlier source's group.
	 */
	private void createSourceMappingArea(Composite titledPanel) {
		Composite srcPanel = new Composite(titledPanel, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		srcPanel.setLayout(gridLayout);
		srcPanel.setBackground(UIUtil.linkColor(srcPanel, "colorAppBG"));
		GridData gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		srcPanel.setLayoutData(gridData);
		// Indexed by 0-based frontend number: arrComboSources[0] is "Src 1".
		arrComboSources = new Combo[noOfTunerFrontends];
		int loopColumns = 4;
		// Read once and captured by every combo's computeSize override, so all combos use the same
		// cap. With a factor of 1.5 the cap is 112 pixels.
		final double factor = Configuration.getInstance().determineCurrent()
				.getFontScaleFactor();
		// Steps through the frontends four at a time. With 6 frontends the first pass handles
		// sources 1 to 4 and the second handles 5 and 6.
		for (int index = 0; index < noOfTunerFrontends; index += 4) {
			// Shrinks the last row: with 6 frontends the second pass gets loopColumns = 2.
			if (noOfTunerFrontends - index < 4) {
				loopColumns = noOfTunerFrontends - index;
			}
			for (int i = 0; i < loopColumns; i++) {
				Label label = new Label(srcPanel, SWT.NONE);
				UIUtil.assignScaledFont(label);
				label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
				label.setText("Src " + Integer.toString(index + i + 1));
				gridData = new GridData();
				// Rows after the first are pushed down by 5 pixels, since the panel's own vertical
				// spacing is 0.
				gridData.verticalIndent = (index >= 4 ? 5 : 0);
				gridData.horizontalSpan = 1;
				gridData.horizontalAlignment = SWT.CENTER;
				gridData.verticalAlignment = SWT.CENTER;
				label.setLayoutData(gridData);
			}
			// Empty filler labels pad a short caption row to four cells, so the combos that follow
			// start on a new grid row under their captions instead of filling the leftover cells.
			for (int i = loopColumns; i < 4; i++) {
				Label label = new Label(srcPanel, SWT.NONE);
				label.setBackground(UIUtil.linkColor(label, "colorAppBG"));
				gridData = new GridData();
				gridData.horizontalSpan = 1;
				gridData.horizontalAlignment = SWT.CENTER;
				gridData.verticalAlignment = SWT.CENTER;
				label.setLayoutData(gridData);
			}
			for (int i = 0; i < loopColumns; i++) {
				// Limits the width the combo asks for to the scaled maximum, so long item texts
				// cannot widen the equal-width columns. The full text of the selected item is
				// shown as a tooltip instead.
				Combo srcCombo = new Combo(srcPanel, SWT.READ_ONLY) {
					@Override
					public Point computeSize(int wHint, int hHint, boolean changed) {
						Point size = super.computeSize(wHint, hHint, changed);
						int maxWidth = (int) (COMBO_SRC_MAX_WIDTH * factor);
						if (size.x < maxWidth) {
							return size;
						} else {
							return new Point(maxWidth, size.y);
						}
					}

					// SWT refuses subclasses of its widgets unless checkSubclass is overridden.
					// Without this empty override, creating the anonymous Combo would throw.
					@Override
				    protected void checkSubclass() { }
				};
				srcCombo.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// A real selection updates the tooltip to the chosen item and rebuilds the
						// source groups in config.
						Combo dd = (Combo) e.widget;
						if (dd.getSelectionIndex() > -1) {
							dd.setToolTipText(dd.getItem(dd.getSelectionIndex()));
							processSourceSettings();
						}
					}
				});
				UIUtil.assignScaledFont(srcCombo);
				gridData = new GridData();
				gridData.horizontalSpan = 1;
				gridData.horizontalAlignment = GridData.FILL;
				gridData.verticalAlignment = SWT.CENTER;
				srcCombo.setLayoutData(gridData);
				arrComboSources[index + i] = srcCombo;
				// Item 0 is "Ignore", item 1 is "Separate", and item k+2 is "as Src k+1". Only
				// earlier sources are listed, so the combo for Src 3 offers "as Src 1" and "as Src
				// 2".
				srcCombo.add("Ignore");
				srcCombo.add("Separate");
				for (int j = 0; j < index + i; j++) {
					srcCombo.add("as Src " + Integer.toString(j + 1));
				}
				// Src 1 defaults to "Separate". Every later source n defaults to item n+1, which
				// reads "as Src n-1", the source just before it, so by default all sources chain
				// into one group led by Src 1.
				if (index + i == 0) {
					srcCombo.select(1);
				} else {
					srcCombo.select(index + i + 1);
				}
				srcCombo.setToolTipText(srcCombo.getItem(srcCombo.getSelectionIndex()));
			}
		}
	}

	/**
	 * Returns the source group that the source at currentComboIndex (0-based) ends up in, creating
	 * it when needed, or null when the chain ends at "Ignore". Groups are keyed in mapSources by
	 * the 1-based number of the source whose combo says "Separate". Every call also calls
	 * addSourceToGroup for this source on the group it finds.
	 */
	private SourceGroup findOrCreateResultingSourceGroup(
			Map<Integer, SourceGroup> mapSources, int currentComboIndex) {
		int selIndex = arrComboSources[currentComboIndex].getSelectionIndex();
		Integer src = Integer.valueOf(currentComboIndex + 1);
		// Item 1 is "Separate": this source starts its own group, keyed by its own number, or
		// reuses the group an earlier recursive call made for it.
		if (selIndex == 1) {
			// "Separate" selected, create new source group
			SourceGroup grp = mapSources.get(src);
			if (grp == null) {
				grp = new SourceGroup(src);
				mapSources.put(src, grp);
			} else { // group already created for this source
				grp.addSourceToGroup(src);
			}
			return grp;

		} else if (selIndex > 1) {
			// Item k+2 points at 0-based source k. A combo lists only earlier sources, so k is
			// always below currentComboIndex and the recursion always stops. For example, Src 3
			// set to "as Src 2" while Src 2 is "as Src 1" and Src 1 is "Separate" resolves to
			// group 1. If any source in the chain is "Ignore", the result is null and this source
			// is left out.
			SourceGroup grp = findOrCreateResultingSourceGroup(mapSources, selIndex - 2);
			if (grp != null) {
				grp.addSourceToGroup(src);
			}
			return grp;
		} else {
			// "Ignore" selected, ignore source
			return null;
		}
	}

	/**
	 * Rebuilds config's source groups from all the mapping combos, then adapts the frontend combo
	 * and the scan button to the number of groups that results.
	 */
	void processSourceSettings() {
		config.setSources(Collections.emptyList());
		Map<Integer, SourceGroup> mapSources = new HashMap<Integer, SourceGroup>();
		for (int i = 0; i < arrComboSources.length; i++) {
			// The loop goes through every combo, including ones already reached by recursion from
			// a later source.
			findOrCreateResultingSourceGroup(mapSources, i);
		}
		config.setSources(mapSources.values());
		handleNumberOfTransponderCombinations();

		// With several source groups, a single fixed frontend would not cover them all, so the
		// selection is forced back to "<Auto>" (index 0) both in config and in the combo.
		if (mapSources.size() > 1) {
			config.setFrontendSelection(0);
			comboFrontendSelection.select(0);
		}
		// The frontend combo can only be changed while there is at most one group. With every
		// source set to "Ignore" there are no groups, and the scan button is disabled because
		// nothing would be scanned.
		comboFrontendSelection.setEnabled(mapSources.size() < 2);
		buttonScan.setEnabled(!mapSources.isEmpty());
	}

	/**
	 * Fills config from the template whose title matches satelliteName, ignoring case, and then
	 * shows config in the widgets. A null name, or a name that matches no template such as
	 * "<Custom>", keeps config unchanged and only refreshes the widgets.
	 */
	private void useSatelliteConfiguration(String satelliteName) {
		if (satelliteName == null) {
			transferConfig2UI();
			return;
		}

		SatelliteTemplate satellite = null;
		for (SatelliteTemplate s : SatelliteTemplate.PREDEFINED_SATELLITES) {
			if (s.getTitle().equalsIgnoreCase(satelliteName)) {
				satellite = s;
				break;
			}
		}
		if (satellite == null) {
			transferConfig2UI();
			return;
		}

		// The supported systems are passed along, which limits the modulation systems the template
		// may set to those the tuner can receive.
		config.fillConfigurationFrom(satellite,
				supportedSatelliteModulationSystems);
		transferConfig2UI();
	}

	/**
	 * Copies every config value into its widget. Button.setSelection fires no selection listener
	 * in SWT, so the checkboxes do not write back into config here. The method ends by rebuilding
	 * the source groups, which also refreshes the estimate and the scan button state.
	 */
	private void transferConfig2UI() {
		comboFrontendSelection.select(config.getFrontendSelection());
		comboSaveMode.select(mode.ordinal());
		channelRadio.setSelection(config.isIncludeRadioChannels());
		channelTV.setSelection(config.isIncludeTVChannels());

		// Joins the symbol rates with ", ", giving for example "22500, 27500", the format the
		// tooltip describes and parseSymbolrates reads back.
		final StringBuilder buffer = new StringBuilder();
		for (Integer sr : config.getSymbolrates()) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(sr.toString());
		}
		this.inputSymbolrates.setText(buffer.toString());
		this.modulationDvbS2.setSelection(this.config.getModulationSystems()
				.contains(ModulationSystem.DVB_S2));
		// A modulation system the tuner cannot receive stays visible, with its tick taken from
		// config, but cannot be changed.
		this.modulationDvbS2
				.setEnabled(this.supportedSatelliteModulationSystems
						.contains(ModulationSystem.DVB_S2));
		this.modulationDvbS.setSelection(this.config.getModulationSystems()
				.contains(ModulationSystem.DVB_S));
		this.modulationDvbS
				.setEnabled(this.supportedSatelliteModulationSystems
						.contains(ModulationSystem.DVB_S));
		this.polarizationVertical.setSelection(this.config.getPolarisations()
				.contains(Polarisation.Vertical));
		this.polarizationHorizontal.setSelection(this.config.getPolarisations()
				.contains(Polarisation.Horizontal));
		this.transponderBandwidth.setSelection(this.config
				.getTransponderBandwidth());
		// Turns megahertz back into the spinners' tenths: 10700 becomes 107000, shown as 10700.0.
		this.freqUpper.setSelection((int) this.config.getFreqUpper() * 10);
		this.freqLower.setSelection((int) (this.config.getFreqLower() * 10.0));
		this.modulationTypeQPSK.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.PSK_Q));
		this.modulationType8PSK.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.PSK_8));
		this.modulationTypeBPSK.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.PSK_B));
		this.modulationTypeAPSK16.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.APSK_16));
		this.modulationTypeAPSK32.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.APSK_32));
		this.modulationTypeQAM16.setSelection(this.config.getModulationTypes()
				.contains(ModulationType.QAM_16));
		this.fec12.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.ONE_TWO));
		this.fec13.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.ONE_THREE));
		this.fec14.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.ONE_FOUR));
		this.fec23.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.TWO_THREE));
		this.fec25.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.TWO_FIVE));
		this.fec34.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.THREE_FOUR));
		this.fec35.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.THREE_FIVE));
		this.fec45.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.FOUR_FIVE));
		this.fec56.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.FIVE_SIX));
		this.fec78.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.SEVEN_EIGHT));
		this.fec89.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.EIGHT_NINE));
		this.fec910.setSelection(this.config.getForwardErrorCorrectionTypes()
				.contains(ForwardErrorCorrection.NINE_TEN));
		this.checkboxUseNITScanning.setSelection(this.config.isUseNITScanning());
		// Runs last, after all other widgets hold their values, so the estimate it triggers sees
		// the full configuration.
		processSourceSettings();
	}

	/**
	 * Estimates how many tuning attempts a brute-force scan would need and shows the count as an
	 * info, warning or error status. At most one estimate is shown in any 10-second window,
	 * because every checkbox click calls this.
	 */
	private void handleNumberOfTransponderCombinations() {
		final long currentTime = System.currentTimeMillis();
		// Changes made within 10 seconds of the last estimate shown are skipped without any
		// recount, so a burst of clicks produces only the first message.
		if (currentTime - lastNoOfTranspondersLogTime < 10 * 1000) {
			return;
		}

		final int noFecs = config.getForwardErrorCorrectionTypes().size();
		final int noModSys = config.getModulationSystems().size();
		final int noModTypes = config.getModulationTypes().size();
		final int noPols = config.getPolarisations().size();
		// Parses the free-text symbol rates so that the count reflects the current text, since the
		// field has no listener of its own.
		config.parseSymbolrates(inputSymbolrates.getText());
		final int noSRs = config.getSymbolrates().size();
		// Counts the frequencies from lower to upper in bandwidth steps, counting both ends. For
		// 10700 to 12700 MHz at 25 MHz that is 2000 / 25 + 1 = 81.
		final int noFreqs = (int) ((config.getFreqUpper() - config.getFreqLower())
				/ config.getTransponderBandwidth()) + 1;
		final int noSrcGroups = config.getSources().size();
		// Product of every dimension. For example, 2 FECs, 1 system, 1 type, 2 polarisations, 2
		// symbol rates, 81 frequencies and 1 source group give 2*1*1*2*2*81*1 = 648, which is
		// shown as info.
		final int noCombinations = noFecs * noModSys * noModTypes * noPols
				* noSRs * noFreqs * noSrcGroups;
		// If any dimension is empty the product is zero and nothing is shown. The timestamp is not
		// updated either, so the next change is estimated at once.
		if (noCombinations == 0) {
			return;
		}

		lastNoOfTranspondersLogTime = currentTime;
		// More than 100000 shows an error and more than 10000 a warning. Neither prevents the
		// scan; both are only advisory.
		if (noCombinations > 100000) {
			final Status status = new Status(IStatus.ERROR, "org.solbevo.upnp",
					"Estimated " + Integer.toString(noCombinations)
							+ " of transponder combinations to test... That's too much!");
			Activator.showStatus(status);
		} else if (noCombinations > 10000) {
			final Status status = new Status(IStatus.WARNING, "org.solbevo.upnp",
					"Estimated " + Integer.toString(noCombinations)
							+ " of transponder combinations to test... That's really a lot!");
			Activator.showStatus(status);
		} else {
			final Status status = new Status(IStatus.INFO, "org.solbevo.upnp",
					"Estimated " + Integer.toString(noCombinations)
							+ " of transponder combinations to test...");
			Activator.showStatus(status);
		}
	}

	/**
	 * Called on the UI thread by the stop button and by the finish job that scanSatellite
	 * schedules. It asks the scanner to stop, waits for the thread to end, clears the progress
	 * message and resets the button text. When scanningThread is already null it only resets the
	 * text.
	 */
	private void stopScanning(final Display display) {
		if (scanningThread != null) {
			scanningThread.stopScanner();
			int tries = 0;
			// Waits at most 100 × 50 ms = 5 seconds for the thread to notice the stop request. If
			// it is still alive after that it is dropped anyway, and the daemon thread finishes
			// later by itself.
			while (scanningThread.isAlive() && tries < 100) {
				++tries;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// ignore
				}
			}
			// Clears the owner's progress display through the thread's listener method before the
			// reference is dropped.
			this.scanningThread.setProgressMessage(0, "");
			scanningThread = null;
		}

		// The finish job can run after the panel is closed. The disposed check keeps setText from
		// being called on a disposed button.
		if (!buttonScan.isDisposed()) {
			buttonScan.setText(BUTTON_TEXT_SCAN_NOW);
		}
	}

	/**
	 * Always creates a new thread, because a Java Thread cannot be started twice. The click
	 * handler only calls this when no live scan exists.
	 */
	private void startScanning(Display display) {
		this.scanningThread = new ScannerThread(display);
		this.scanningThread.start();
	}

	/**
	 * Body of the scanning thread. It checks config and returns null for an unusable one, locks
	 * the UI, runs the scan over a unicast Sat>IP connection, keeps only channels of the selected
	 * kinds, and merges them with the stored list in Update mode. The result or null is returned
	 * to run(), which stores it in channels.
	 */
	private Collection<IChannel> scanSatellite(ScannerThread scanningThread) {
		final Display display = scanningThread.getDisplay();
		// Clears any previous result at once, so that save() cannot write an older list while this
		// scan runs.
		this.channels = null;

		// These checks run before startProgress, so a rejected configuration never disables the
		// controls; its thread just ends, and the next click on the scan button starts a new scan.
		if (!config.isIncludeRadioChannels() && !config.isIncludeTVChannels()) {
			LOG.log(Level.INFO, "No TV/Radio selected, nothing to scan");
			return null;
		}

		if (config.getModulationSystems().size() < 1) {
			LOG.log(Level.INFO, "No modulation system selected, nothing to scan");
			return null;
		}

		if (config.getPolarisations().size() < 1) {
			LOG.log(Level.INFO, "No polarizations selected, nothing to scan");
			final Status status = new Status(IStatus.WARNING, "org.solbevo.upnp",
					"No polarizations selected, nothing to scan");
			Activator.showStatus(status);
			return null;
		}

		if (config.getSymbolrates().size() < 1) {
			final Status status = new Status(IStatus.WARNING, "org.solbevo.upnp",
					"No symbol rates selected, nothing to scan");
			Activator.showStatus(status);
			LOG.log(Level.INFO, "No symbol rates selected, nothing to scan");
			return null;
		}

		if (config.getFreqUpper() < config.getFreqLower()) {
			final Status status = new Status(IStatus.WARNING, "org.solbevo.upnp",
					"Invalid frequency range");
			Activator.showStatus(status);
			LOG.log(Level.INFO, "Invalid frequency range");
			return null;
		}

		// Only reached once every check has passed. From here the finally block is certain to run,
		// so every disabled widget is always enabled again.
		scanningThread.startProgress();

		try {
			long startTime = System.currentTimeMillis();
			// Each scan opens its own unicast connection to the device.
			SatIPConnection connection = new SatIPConnection(device,
					SatIPConnection.SocketType.Unicast);
			SatelliteChannelScanner scanner = new SatelliteChannelScanner(
					connection, scanningThread);
			// Blocks for the whole scan. SatelliteChannelScanner reports progress and checks for
			// cancellation through scanningThread, which is its progress listener.
			Collection<IChannel> scannedPrograms = scanner.scan(config);
			long endTime = System.currentTimeMillis();

			StringBuilder buffer = new StringBuilder();
			buffer.append("Found following " + scannedPrograms.size()
					+ " programs in " + ((endTime - startTime) / 1000)
					+ " seconds:\n");
			List<IChannel> newPrograms = new ArrayList<IChannel>(
					scannedPrograms.size());
			// Each found program is logged at FINE level with its number, provider/name, Sat>IP
			// query and classification. Only programs classified as RADIO with Radio ticked, or as
			// TV with TV ticked, go on to newPrograms.
			for (IChannel program : scannedPrograms) {
				buffer.append(program.getProgramNumber()).append(" ");
				buffer.append(program.getProviderName()).append('/')
						.append(program.getProgramName());
				buffer.append(": ");
				String url = KnownChannelsAccessor
						.buildSatIPQuery(program);
				buffer.append(url);
				buffer.append(" -> ")
						.append(ServiceTypeClassification
								.determineFromServiceType(program
										.getServiceType())).append("\n");

				// The classification is worked out from the program's service type. A program
				// classified as neither RADIO nor TV is logged but never kept, whatever the
				// checkboxes say.
				if ((ServiceTypeClassification.determineFromServiceType(program
						.getServiceType()) == ServiceTypeClassification.RADIO && config
						.isIncludeRadioChannels())
						|| (ServiceTypeClassification
								.determineFromServiceType(program
										.getServiceType()) == ServiceTypeClassification.TV && config
								.isIncludeTVChannels())) {
					newPrograms.add(program);
				}
			}
			LOG.log(Level.FINE, buffer.toString());

			Collection<IChannel> allPrograms = null;
			// In Update mode new channels are merged into the stored list. If loading or merging
			// throws while a stored list exists, the scan fails so save() cannot overwrite that
			// list; without a stored list the new channels alone are used.
			if (this.mode == ChannelListSaveMode.Update) {
				try {
					Collection<IChannel> existingPrograms = this.knownChannels
							.loadChannels();
					allPrograms = mergeChannels(existingPrograms, newPrograms);
				} catch (Exception mergeException) {
					LOG.log(Level.SEVERE, "Could not load existing channels",
							mergeException);
					if (this.knownChannels.getChannelListConfigurationFile()
							.exists()) {
						throw mergeException;
					}
					allPrograms = newPrograms;
				}
			} else {
				allPrograms = newPrograms;
			}

			// Every exit from the try block runs the finally block, whether it returns a list,
			// returns null from the catch, or lets an exception escape.
			return allPrograms;
		} catch (Exception scanException) {
			// Any failure during connecting, scanning or merging is reported to the user and
			// logged, and the thread's result is null, so save() has nothing to write.
			final Status status = new Status(IStatus.ERROR, "org.solbevo.upnp",
					"Problem while searching for channels");
			Activator.showStatus(status);
			LOG.log(Level.SEVERE, "Problem while searching for channels",
					scanException);

			return null;
		} finally {
			// Re-enables the widgets and the dialog buttons, then schedules stopScanning on the UI
			// thread to reset the button text and release the thread reference. A scan that ends
			// by itself therefore leaves the UI in the same state as one that the user stops.
			scanningThread.stopProgress();

			// reset scanner state and button text on UI thread
			UIJob job = new UIJob(display, "finish scanning") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					DVB_S_ScanConfiguration.this.stopScanning(display);
					return Status.OK_STATUS;
				}
			};
			job.schedule(0);
		}
	}

	/**
	 * Writes the last scan's channels to the device's channel list file and then forgets them, so
	 * a second call does nothing until a new scan finishes. In New mode the list holds only the
	 * scan's channels, so the file's earlier contents are replaced.
	 */
	public void save() {
		if (channels == null || channels.isEmpty()) {
			return;
		}

		// A null or empty result, which comes from a rejected, failed or empty scan, never reaches
		// this point, so an existing file is not overwritten with an empty list.
		ChannelListReaderWriter writer = new ChannelListReaderWriter();
		File file = this.knownChannels.getChannelListConfigurationFile();
		writer.saveChannels(channels, file);
		channels = null;
	}

	/**
	 * Combines the stored and new channels keyed by program number. Stored channels come first and
	 * take precedence: a new channel whose number is already present is skipped. For example,
	 * stored {100 A} and new {100 B, 200 C} give {100 A, 200 C}.
	 */
	private Collection<IChannel> mergeChannels(Collection<IChannel> existingItems,
			Collection<IChannel> newItems) {
		Map<Integer, IChannel> mapChannels = new HashMap<Integer, IChannel>();
		// Among stored channels sharing a program number, the later one overwrites the earlier in
		// the map.
		for (IChannel channel : existingItems) {
			mapChannels.put(channel.getProgramNumber(), channel);
		}
		// Among new channels sharing a number, only the first is kept, since the second finds the
		// key already present.
		for (IChannel channel : newItems) {
			if (mapChannels.containsKey(channel.getProgramNumber())) {
				continue;
			}
			mapChannels.put(channel.getProgramNumber(), channel);
		}

		// The returned collection is the map's values view, so its order follows the HashMap and
		// not the order of either input list.
		return mapChannels.values();
	}
}
