package org.solbevo.upnp.renderer.remote;

import java.rmi.RemoteException;
import java.util.logging.Level;

import org.solbevo.upnp.command.GetVolumeDBRange;
import org.solbevo.upnp.command.SetVolume;
import org.solbevo.upnp.command.SetVolumeDB;
import org.solbevo.upnp.renderer.IRendererEvent;
import org.solbevo.upnp.renderer.TypeRendererEvent;

/**
 * Volume controller, supports the volume controls: SetVolumeDB and SetVolume.
 */
class VolumeController {
  private final RemoteAudioPlayer player;
  private String instanceAVTransport;
  private final GetVolumeDBRange commandGetVolumeDBRange;
  private final SetVolumeDB commandSetVolumeDB;
  private final SetVolume commandSetVolume;
  // backup of last fetched volume information, minimum and maximum of DB values
  private int volumeMinDB = -1;
  private int volumeMaxDB = -1;
  private int volumeDB = -1;
  // backup of last fetched volume information, minimum and maximum of linear (non logarithmic) values
  private int volumeMin = 0;
  private int volumeMax = 100;
  private int volume = 0;

  public VolumeController(RemoteAudioPlayer player) throws InstantiationException {
    this.player = player;

    commandGetVolumeDBRange = new GetVolumeDBRange(player.getDevice());
    commandSetVolumeDB = new SetVolumeDB(player.getDevice());
    commandSetVolume = new SetVolume(player.getDevice());
  }

  /**
   * Setup the volume controller before data can be requested by GetVolumeDB or GetVolume.
   * @param instanceAVTransport having this instance create the volume controller
   * @throws RemoteException 
   */
  public void setup(String instanceAVTransport) throws RemoteException {
    // Must run before setVolume, since both set commands send this instance id.
    this.instanceAVTransport = instanceAVTransport;
    
    // we need the values of GetVolumeDBRange command when we measure the volume by DB scale
    if (commandGetVolumeDBRange.isCommandAvailable()) {
      // read current volume DB range from remote player
      int[] volumeRange = commandGetVolumeDBRange.process(instanceAVTransport);
      // Index 0 is the minimum and index 1 the maximum of the DB range.
      volumeMinDB = volumeRange[0];
      volumeMaxDB = volumeRange[1];
    }

    if (!commandSetVolume.isCommandAvailable()) {
      if (commandSetVolumeDB.isCommandAvailable()) {
        RemoteAudioPlayer.LOG.log(Level.FINE, "command SetVolume not available, use SetVolumeDB instead.");
        
        if (!commandGetVolumeDBRange.isCommandAvailable()) {
          RemoteAudioPlayer.LOG.log(Level.WARNING, "command SetVolumeDB for volume settings selected, but required GetVolumeDBRange command not available.");
        }
      } else {
        RemoteAudioPlayer.LOG.log(Level.INFO, "Volume setting not possible for " + player.getPlayerName());
      }
    } else {
      // The linear range comes from the limits the SetVolume command declares.
      volumeMin = commandSetVolume.getMinValue();
      volumeMax = commandSetVolume.getMaxValue();
    }
  }

  /**
   * Update DB value.
   * @param value
   */
  void updateGetVolumeDB(int value) {
    // if value did not change, don't send event notification
    // So, updating slider occurs only 1 time!
    if (volumeDB == value) {
      return;
    }

    volumeDB = value;
    // The linear and DB updates fire the same event type.
    player.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_VOLUME_CURRENT));
  }

  void updateGetVolume(int value, int min, int max) {
    // adjust volume range only for DLNA devices
    if (player.getDevice().isDLNA()) {
      volumeMin = min;
      volumeMax = max;
    }

    // if value did not change, don't send event notification
    // So, updating slider occurs only 1 time!
    if (volume == value) {
      return;
    }

    volume = value;
    player.fireStateChange(new TypeRendererEvent(IRendererEvent.EventType.UPDATE_VOLUME_CURRENT));
  }

  public boolean isVolumeSettingAvailable() {
    if (isVolumeLinearSettingAvailable()) {
      return true;
    }

    return isVolumeDBSettingAvailable();
  }

  public boolean isVolumeDBSettingAvailable() {
    // using commands for setting/getting of volume value in DB not possible, unsupported by remote player
    if (volumeMinDB == volumeMaxDB) {
      return false;
    }

    // we need now the commands: SetVolumeDB and GetVolumeDBRange
    if (!commandSetVolumeDB.isCommandAvailable() || !commandGetVolumeDBRange.isCommandAvailable()) {
      return false;
    }

    // Using commands SetVolumeDB and GetVolumeDBRange possible for measuring volume DB scale.
    // In this case we try now to control the volume over DB scale settings.
    return true;
  }

  public boolean isVolumeLinearSettingAvailable() {
    // Command SetVolume not available
    if (!commandSetVolume.isCommandAvailable()) {
      return false;
    }

    // no usable volume range
    if (volumeMax <= volumeMin) {
      return false;
    }

    return true;
  }

  /**
   * Returns current value of the volume.
   * It maps the volume min. and max. range to values 0..100 to the slider.
   * 
   * @return value of the volume depending on controlmode setting.
   *        Returns 0 when volume setting is not available.
   */
  public int getVolume() {
    // using (and favoring) linear volume scale (values from GetVolumeInfo command)
    if (isVolumeLinearSettingAvailable()) {
      // With range 0..50 and volume 25, the result is 25 * 100 / 50 = 50. Integer division
      // truncates.
      return (volume - volumeMin) * 100 / (volumeMax - volumeMin);
    }

    // linear volume setting not available, try decibel scale volume setting
    if (isVolumeDBSettingAvailable()) {
      // With range -80..0 dB and volumeDB -20, the result is 60 * 100 / 80 = 75.
      return (volumeDB - volumeMinDB) * 100 / (volumeMaxDB - volumeMinDB);
    }

    return 0;
  }

  /**
   * @param value value of the volume in range 0..100.
   * @return true when setting of volume on remote device was successful.
   */
  public boolean setVolume(int value) {
    // Out-of-range values are rejected without contacting the device.
    if ((value < 0) || (value > 100)) {
      return false;
    }

    // SetVolumeDB is used only with the range that getVolume uses as well.
    if (commandSetVolume.isCommandAvailable()) {
      return changeVolume(value);
    } else if (isVolumeDBSettingAvailable()) {
      return changeVolumeDB(value);
    }

    return false;
  }

  /**
   * Set the value for the volume on remote device by using the linear scale.
   * 
   * @param value
   * @return true when successful
   */
  private boolean changeVolume(int value) {
    int scaledValue = value;

    // scale up only not DLNA devices with min != 0 or max != 100
    if (!player.getDevice().isDLNA()) {
      if ((volumeMin != 0) || (volumeMax != 100)) {
        // scale up to the possible range
        scaledValue = volumeMin + (value * (volumeMax - volumeMin) / 100);
      }
    }

    // process the SetVolume command for the remote audio player
    try {
      return commandSetVolume.process(instanceAVTransport, scaledValue);
    } catch (RemoteException e) {
      return false;
    }
  }

  /**
   * Set the value for the volume on remote device by using the DB scale.
   * 
   * @return true when successful
   */
  private boolean changeVolumeDB(int value) {
    // With range -80..0 dB, a value of 75 gives -80 + 80 * 75 / 100 = -20. If the range was never
    // read (-1/-1), the result is always -1.
    int valueDB = volumeMinDB + ((volumeMaxDB - volumeMinDB) * value / 100);
    try {
      // The command's result is not checked. Only a RemoteException reports failure.
      commandSetVolumeDB.process(instanceAVTransport, valueDB);
      return true;
    } catch (RemoteException e) {
      return false;
    }
  }
}
