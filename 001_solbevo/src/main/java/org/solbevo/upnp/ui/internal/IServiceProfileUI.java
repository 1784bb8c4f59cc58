/*
 * Contract for a settings panel tied to one service profile: it builds widgets, reloads, resets
 * and saves values, and tells a controller when reload and OK may be enabled.
 */
package org.solbevo.upnp.ui.internal;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.solbevo.upnp.profile.IServiceProfile;

public interface IServiceProfileUI {
	void initialize(IUIStateController iUIStateController);

	void dispose();

	Control createControl(Composite parentControl);

	void save();

	void resetValues();

	void reloadValues();

	Class<? extends IServiceProfile> getProfileServiceClass();

	static interface IUIStateController {
		void controlReloadEnabling(boolean enable);

		void controlOKEnabling(boolean enable);
	}
}
