package org.solbevo.upnp.renderer.remote.upnp;

import java.rmi.RemoteException;
import java.util.logging.Level;

import org.solbevo.upnp.command.GetVolumeDBRange;
import org.solbevo.upnp.command.SetVolume;
import org.solbevo.upnp.command.SetVolumeDB;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.TypeRendererEvent;

/**
 * Volume controller.
 * 
 */
class VolumeController {

	/**
	 * Callbacks and the SetVolume range all come from this player's device.
	 */
	private final UPnPRemotePlayer player;

	private String instanceAVTransport;

	private final GetVolumeDBRange commandGetVolumeDBRange;

	private final SetVolumeDB commandSetVolumeDB;

	private final SetVolume commandSetVolume;

	// DB volumes. -1 means not set or not supported
	private int volumeMinDB = -1;

	private int volumeMaxDB = -1;

	private int volumeDB = -1;

	// Linear volumes, default range 0 to 100
	private int volumeMin = 0;

	private int volumeMax = 100;

	private int volume = 0;

	public VolumeController(final UPnPRemotePlayer player)
			throws InstantiationException {
		this.player = player;
		commandGetVolumeDBRange = new GetVolumeDBRange(player.getDevice());
		commandSetVolumeDB = new SetVolumeDB(player.getDevice());
		commandSetVolume = new SetVolume(player.getDevice());
	}

	/**
	 * Must run before setVolume, because it stores the transport instance that every later command
	 * is sent to.
	 */
	public void setup(final String instanceAVTransport) throws RemoteException {
		this.instanceAVTransport = instanceAVTransport;
		// The DB range is read first so that DB setting can be judged below and in
		// isVolumeDBSettingAvailable.
		if (commandGetVolumeDBRange.isCommandAvailable()) {
			int[] arrVolumeRange = commandGetVolumeDBRange
					.process(instanceAVTransport);
			volumeMinDB = arrVolumeRange[0];
			volumeMaxDB = arrVolumeRange[1];
		}

		if (!commandSetVolume.isCommandAvailable()) {
			if (commandSetVolumeDB.isCommandAvailable()) {
				UPnPRemotePlayer.LOG
						.log(Level.FINE,
								"command SetVolume not available, use SetVolumeDB instead.");

				
				if(!commandGetVolumeDBRange.isCommandAvailable()) {
					UPnPRemotePlayer.LOG
					.log(Level.WARNING,
							"command SetVolumeDB for volume settings selected, but required GetVolumeDBRange command not available.");
				}
			} else {
				UPnPRemotePlayer.LOG.log(Level.INFO,
						"Volume setting not possible for "
								+ player.getPlayerName());
			}
		} else {
			// update values just for sure
			volumeMin = commandSetVolume.getMinValue();
			volumeMax = commandSetVolume.getMaxValue();
		}
	}

	/**
	 * Updates the volume in DB.
	 * 
	 * @param newValue
	 */
	void updateGetVolumeDB(final int newValue) {
		// Listeners are notified only when the value actually changes.
		if (volumeDB == newValue)
			return;

		volumeDB = newValue;
		player.fireStateChange(new TypeRendererEvent(
				IRendererEvent.EventType.UPDATE_VOLUME_CURRENT));
	}

	/**
	 * Update the linear volume attributes
	 * 
	 * @param newValue
	 * @param newMin
	 * @param newMax
	 */
	void updateGetVolume(final int newValue, final int newMin, final int newMax) {
		// range is only taken over from devices with DLNA capability
		if (player.getDevice().getDeviceCapability("dlna:X_DLNADOC") != null) {
			volumeMin = newMin;
			volumeMax = newMax;
		}

		if (volume == newValue)
			return;

		volume = newValue;
		player.fireStateChange(new TypeRendererEvent(
				IRendererEvent.EventType.UPDATE_VOLUME_CURRENT));
	}

	/**
	 * Default implementation requires defining min/max values and therefor an
	 * active connection to the device.
	 * 
	 * @return true if one of the two volume setting methods is available.
	 */
	public boolean isVolumeSettingAvailable() {
		if (isVolumeLinearSettingAvailable())
			return true;
		return isVolumeDBSettingAvailable();
	}

	public boolean isVolumeDBSettingAvailable() {
		// Also true while both are still -1, that is, when the DB range was never read.
		if (volumeMinDB == volumeMaxDB)
			return false;

		if (commandSetVolumeDB.isCommandAvailable() && commandGetVolumeDBRange.isCommandAvailable()) {
			return true;
		}
		return false;
	}

	public boolean isVolumeLinearSettingAvailable() {
		if (!commandSetVolume.isCommandAvailable())
			return false;

		// An empty or inverted range would make the division in getVolume fail or give nonsense.
		if(volumeMax <= volumeMin)
			return false;
		
		return true;
	}

	/**
	 * Default implementation requires defining min/max values and the current
	 * volume and therefor an active connection to the device.
	 * 
	 * @return volume between 0 and 100
	 */
	public int getVolume() {
		if (isVolumeLinearSettingAvailable()) {
			// Integer division; for example, volume 25 with range 0 to 50 gives 25 * 100 / 50 =
			// 50.
			return ((volume - volumeMin) * 100) / (volumeMax - volumeMin);
		}

		if (isVolumeDBSettingAvailable()) {
			// For example, a range of -100 to 0 with current -25 gives 75 * 100 / 100 = 75.
			return ((volumeDB - volumeMinDB) * 100) / (volumeMaxDB - volumeMinDB);
		}

		return 0;
	}

	/**
	 * Default implementation requires defining min/max values and the current
	 * volume and therefor an active connection to the device.
	 * 
	 * @param volume
	 *            between 0 and 100
	 * @return true if successful
	 */
	public boolean setVolume(final int volume) {
		// Out-of-range input is rejected without contacting the device.
		if (volume < 0 || volume > 100) {
			return false;
		}

		// Linear SetVolume is preferred, and SetVolumeDB is used only when it is absent.
		if (commandSetVolume.isCommandAvailable()) {
			return changeVolume(volume);
		}

		if (isVolumeDBSettingAvailable()) {
			return changeVolumeDB(volume);
		}

		return false;
	}

	private boolean changeVolume(final int volume) {
		int scaledValue = volume;
		
		// scale to the device range for devices without DLNA capability
		if (player.getDevice().getDeviceCapability("dlna:X_DLNADOC") == null 
				&& (volumeMin != 0 || volumeMax != 100)) {
			// For example, range 0 to 50 with volume 60 gives 60 * 50 / 100 = 30.
			scaledValue = (volume * (volumeMax - volumeMin)) / 100 + volumeMin;
		}
		
		try {
			return commandSetVolume.process(instanceAVTransport,
					scaledValue);
		} catch (RemoteException e) {
			return false;
		}
	}

	private boolean changeVolumeDB(final int volume) {
		// For example, range -100 to 0 with volume 75 gives -75 + -100... that is, 75 * 100 / 100
		// - 100 = -25; integer division truncates.
		int valueDB = (((volumeMaxDB - volumeMinDB) * volume) / 100) + volumeMinDB;
		try {
			commandSetVolumeDB.process(instanceAVTransport, valueDB);
			// Reports success whenever no RemoteException was thrown.
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

}
