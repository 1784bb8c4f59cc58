/*
 * Settings panel for the connection service profile: a titled header row, a label, a grey restart
 * hint with an info icon, and a multi-line text area for custom mime types. The text reaches the
 * wrapped profile when the area loses focus; reloadValues fills it from the profile, showing null
 * as empty; resetValues resets the profile and reloads; save persists the profile. The info icon
 * is created here and disposed together with its label. createControl must run before reloadValues
 * or resetValues.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.profile.IServiceProfile;
import org.solbevo.upnp.profile.UserConfigurableWrapperProfile;
import org.solbevo.upnp.ui.UIUtil;

class ServiceProfileUI_Connection implements IServiceProfileUI {

	private final UserConfigurableWrapperProfile serviceProfile;
	private Text textareaMimetypes = null;
	private CLabel labelTextWarning = null;
	/**
	 * Image created in createControl and owned by this panel; the dispose listener on its label
	 * frees it.
	 */
	private Image iconInfo = null;

	public ServiceProfileUI_Connection(UserConfigurableWrapperProfile serviceProfile) {
		this.serviceProfile = serviceProfile;
	}

	public void initialize(IUIStateController iUIStateController) {
		//NOP
	}

	public Control createControl(Composite parentControl) {
		Composite panelContent = new Composite(parentControl, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns give the separator, title, separator header; every later row spans all
		// three.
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
		
		Label labelSeparator2_1 = new Label(panelContent, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparator2_1.setBackground(UIUtil.linkColor(labelSeparator2_1, "colorAppBG")); //$NON-NLS-1$
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		// At least 10 pixels per separator, whatever the width of the title.
		gridData.minimumWidth = 10;
		labelSeparator2_1.setLayoutData(gridData);
		Label labelText2 = new Label(panelContent, SWT.CENTER);
		UIUtil.assignScaledFont(labelText2);
		labelText2.setText(Messages.ServiceProfileUI_Connection_ServiceTypeTitle);
		labelText2.setBackground(UIUtil.linkColor(labelText2, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.verticalAlignment = GridData.CENTER;
		labelText2.setLayoutData(gridData);
		Label labelSeparator2 = new Label(panelContent, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparator2.setBackground(UIUtil.linkColor(labelSeparator2, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.minimumWidth = 10;
		labelSeparator2.setLayoutData(gridData);
		Label labelText3 = new Label(panelContent, SWT.LEFT);
		UIUtil.assignScaledFont(labelText3);
		labelText3.setText(Messages.ServiceProfileUI_Connection_LabelCustomMimetypesText);
		labelText3.setBackground(UIUtil.linkColor(labelText3, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		// Span 3 puts the label on its own row, left-aligned.
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.END;
		labelText3.setLayoutData(gridData);

		labelTextWarning = new CLabel(panelContent, SWT.LEFT);
		UIUtil.assignScaledFont(labelTextWarning);
		// Grey system colour sets the hint apart; system colours are owned by the display and must
		// not be disposed.
		labelTextWarning.setForeground(panelContent.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		// createImage(false) returns null instead of a default image when loading fails.
		iconInfo = UIUtil.imageDescriptorFromPlugin("org.solbevo.upnp", "/icons/information.png").createImage(false); //$NON-NLS-1$ //$NON-NLS-2$
		labelTextWarning.setImage(iconInfo);
		labelTextWarning.setText(Messages.ServiceProfileUI_Connection_LabelRestartHintText);
		labelTextWarning.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				// Frees the icon when the label goes away, since SWT images are not released with
				// the widgets showing them.
				iconInfo.dispose();
			}

		});
		labelTextWarning.setBackground(UIUtil.linkColor(labelTextWarning, "colorAppBG")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.END;
		labelTextWarning.setLayoutData(gridData);

		textareaMimetypes = new Text(panelContent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		UIUtil.assignScaledFont(textareaMimetypes);
		textareaMimetypes.setToolTipText(Messages.ServiceProfileUI_Connection_TextAreaMimetypesTooltip);
		textareaMimetypes.setBackground(UIUtil.linkColor(textareaMimetypes, "colorAppBG")); //$NON-NLS-1$
		textareaMimetypes.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent event) {
				// Only focus loss pushes the text to the profile, so edits in an area that still
				// has focus are not yet in the profile.
				String text = ((Text) event.getSource()).getText();
				serviceProfile.setCustomMimetypes(text);
			}

		});
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		// Height hint of 50 pixels; longer text scrolls vertically.
		gridData.heightHint = 50;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		textareaMimetypes.setLayoutData(gridData);
		return panelContent;
	}

	public void reloadValues() {
		// Reloads the stored value first; null becomes an empty string because Text.setText
		// rejects null.
		serviceProfile.reload();
		String text = serviceProfile.getCustomMimetypes();
		if (text == null) {
			text = ""; //$NON-NLS-1$
		}
		textareaMimetypes.setText(text);
	}

	public void resetValues() {
		// Resets the profile, then shows the reset value through reloadValues.
		serviceProfile.reset();
		reloadValues();
	}

	public void save() {
		serviceProfile.save();
	}

	public Class<? extends IServiceProfile> getProfileServiceClass() {
		return serviceProfile.getProfileServiceClass();
	}

	/**
	 * Nothing to free here; the icon is released by the label's dispose listener.
	 */
	public void dispose() {
	}

}
