/*
 * Settings panel for the AV transport service profile with one checkbox for suppressing track
 * metadata. createControl builds a three-column grid whose first row is a separator, a centred
 * title and a separator, with the checkbox on the full row below. Ticking the box writes to the
 * wrapped profile at once; reloadValues and resetValues read the profile back into the checkbox,
 * and save persists it. createControl must run before reloadValues or resetValues, since both use
 * the checkbox it creates.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.profile.IServiceProfile;
import org.solbevo.upnp.profile.UserConfigurableWrapperProfile;
import org.solbevo.upnp.ui.UIUtil;

class ServiceProfileUI_AVTransport implements IServiceProfileUI {

	/**
	 * Holds the edited values; the checkbox writes to it directly, and save, reload and reset are
	 * passed on to it.
	 */
	private final UserConfigurableWrapperProfile serviceProfile;
	/**
	 * Null until createControl runs.
	 */
	private Button buttonAVTransportURIFormat = null;

	public ServiceProfileUI_AVTransport(UserConfigurableWrapperProfile serviceProfile) {
		this.serviceProfile = serviceProfile;
	}

	/**
	 * This panel never changes the reload or OK enabling, so the controller is not kept.
	 */
	public void initialize(IUIStateController iUIStateController) {
		//NOP
	}

	public Control createControl(Composite parentControl) {
		Composite panelContent = new Composite(parentControl, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns make the separator, title, separator header row.
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginBottom = 0;
		panelContent.setLayout(gridLayout);
		panelContent.setBackground(UIUtil.linkColor(panelContent, "colorAppBG")); //$NON-NLS-1$
		
		Label labelSeparator1_1 = new Label(panelContent, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparator1_1.setBackground(UIUtil.linkColor(labelSeparator1_1, "colorAppBG")); //$NON-NLS-1$
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		// Keeps each separator at least 10 pixels wide when the title leaves little room.
		gridData.minimumWidth = 10;
		labelSeparator1_1.setLayoutData(gridData);
		Label labelText1 = new Label(panelContent, SWT.CENTER);
		UIUtil.assignScaledFont(labelText1);
		labelText1.setText(Messages.ServiceProfileUI_AVTransport_ServiceTypeTitle);
		labelText1.setBackground(UIUtil.linkColor(labelText1, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.verticalAlignment = GridData.CENTER;
		labelText1.setLayoutData(gridData);
		Label labelSeparator1_2 = new Label(panelContent, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparator1_2.setBackground(UIUtil.linkColor(labelSeparator1_2, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.minimumWidth = 10;
		labelSeparator1_2.setLayoutData(gridData);

		buttonAVTransportURIFormat = new Button(panelContent, SWT.CHECK);
		UIUtil.assignScaledFont(buttonAVTransportURIFormat);
		buttonAVTransportURIFormat.setText(Messages.ServiceProfileUI_AVTransport_CheckboxSuppressMetadataText);
		buttonAVTransportURIFormat.setToolTipText(Messages.ServiceProfileUI_AVTransport_CheckboxSuppressMetadataTooltip);
		buttonAVTransportURIFormat.setBackground(UIUtil.linkColor(buttonAVTransportURIFormat, "colorAppBG")); //$NON-NLS-1$
		buttonAVTransportURIFormat.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Every toggle goes straight to the profile, so the change is held there before
				// save is called.
				boolean state = ((Button) event.getSource()).getSelection();
				serviceProfile.setSuppressTrackMetadata(state);
			}

		});
		gridData = new GridData();
		// Spans all three columns so the checkbox gets a row of its own.
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.FILL;
		buttonAVTransportURIFormat.setLayoutData(gridData);
		return panelContent;
	}

	public void reloadValues() {
		// The profile reloads first, so the checkbox shows the stored value rather than one edited
		// since.
		serviceProfile.reload();
		boolean suppressMetaData = serviceProfile.isSuppressTrackMetadata();
		buttonAVTransportURIFormat.setSelection(suppressMetaData);
	}

	public void resetValues() {
		// Reset changes only the profile; the following reload shows the reset value in the
		// checkbox.
		serviceProfile.reset();
		reloadValues();
	}

	public Class<? extends IServiceProfile> getProfileServiceClass() {
		return serviceProfile.getProfileServiceClass();
	}

	public void save() {
		serviceProfile.save();
	}

	/**
	 * Nothing to release; the widgets are disposed with their parent.
	 */
	public void dispose() {
	}

}
