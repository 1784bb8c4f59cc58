/*
 * Wraps a resolved JmDNS service record as an ICommonDevice, turning its TXT properties into
 * model, friendly name, hardware identifier, vendor text, access restriction, encryption,
 * transport and audio details. The constructor and updateServiceInfo choose a parser by service
 * type, and that parser fills a private ParsedInfo holder that most getters read from. A record
 * whose type has no parser, or that lacks the model property, makes construction throw. Port and
 * address come from the stored ServiceInfo and the InetAddress passed in, not from the parsed
 * properties.
 */
package org.solbevo.bonjour;

import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.jmdns.ServiceInfo;

import org.solbevo.common.DeviceIcon;
import org.solbevo.common.ICommonDevice;

public class BonjourDevice implements ICommonDevice {

    /** the type of service that device provides */
    private final BonjourServiceType serviceType;

    /** the JmDNS service info of the Bonjour device. */
    private ServiceInfo serviceInfo = null;

    /** other Bonjour device relevant properties parsed from the service info */
    private ParsedInfo parsedInfo = null;

    /** the IP address of the device */
    private InetAddress deviceAddress = null;

    /**
     * serviceType is assigned before updateServiceInfo because the switch there reads it; the same
     * exceptions propagate out of the constructor.
     */
    public BonjourDevice(final BonjourServiceType serviceType, final ServiceInfo serviceInfo, final InetAddress deviceAddress) {
        this.serviceType = serviceType;
        updateServiceInfo(serviceInfo, deviceAddress);
    }

    /**
     * Replaces the stored record and address and parses again; a null serviceInfo is rejected
     * before any field changes, while a null deviceAddress is accepted and only fails later in
     * getDeviceAddress.
     */
    void updateServiceInfo(final ServiceInfo serviceInfo, final InetAddress deviceAddress) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("service info required");
        }
        this.serviceInfo = serviceInfo;
        this.deviceAddress = deviceAddress;
        // Only RAOP and AirPlay have parsers; the default branch covers any further enum constant.
        switch (serviceType) {
            case RAOP:
                parsedInfo = parseRaop(serviceInfo);
                break;
            case AirPlay:
                parsedInfo = parseAirplay(serviceInfo);
                break;
            default:
                parsedInfo = null;
                break;
        }
        // Both a parser returning null (model key absent) and the default branch end here as
        // UnsupportedOperationException.
        if (parsedInfo == null) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reads the "model" key and splits it at the last comma, so "Box5,1" gives name "Box5" and
     * number "1", and "Box5" alone gives a null number. Access counts as restricted only when "pw"
     * is present and not "0" (case-insensitive).
     */
    private static ParsedInfo parseAirplay(final ServiceInfo serviceInfo) {
        // detect the device model
        final String model = serviceInfo.getPropertyString("model");
        if (model == null) {
            return null;
        }
        final ParsedInfo parsedInfo = new ParsedInfo();
        final int index = model.lastIndexOf(',');
        if (index < 0) {
            parsedInfo.modelName = model;
            parsedInfo.modelNumber = null;
        } else {
            parsedInfo.modelName = model.substring(0, index);
            parsedInfo.modelNumber = model.substring(index + 1);
        }
        parsedInfo.friendlyName = serviceInfo.getName();
        // mac address and vendor information
        final String deviceId = serviceInfo.getPropertyString("deviceid");
        // Colons are stripped before building the identifier, so "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF"; without "deviceid" the identifier stays null.
        parsedInfo.macAddress = deviceId == null ? null : new HardwareIdentifier(deviceId.replace(":", ""));
        // String concatenation turns a null identifier or a missing "srcvers" into the text "null"
        // inside the vendor string rather than failing.
        parsedInfo.vendorInformation = parsedInfo.macAddress + ", v" + serviceInfo.getPropertyString("srcvers") + ", " + BonjourServiceType.AirPlay.getServiceTypeTitle();
        // access restriction
        parsedInfo.isAccessRestricted = serviceInfo.getPropertyString("pw") != null && !"0".equalsIgnoreCase(serviceInfo.getPropertyString("pw"));
        // AirPlay leaves transport Unknown, encryption types empty and audioInfo null, the
        // ParsedInfo defaults.
        return parsedInfo;
    }

    /**
     * Uses the "am" key for the model, split the same way as for AirPlay. Access is restricted
     * when "pw" is anything but "false", including absent, and also when the "et" list lacks code
     * 0, so a record without "et" is always restricted.
     */
    private static ParsedInfo parseRaop(final ServiceInfo serviceInfo) {
        // detect the device
        final String model = serviceInfo.getPropertyString("am");
        if (model == null) {
            return null;
        }
        final ParsedInfo parsedInfo = new ParsedInfo();
        final int index = model.lastIndexOf(',');
        if (index < 0) {
            parsedInfo.modelName = model;
            parsedInfo.modelNumber = null;
        } else {
            parsedInfo.modelName = model.substring(0, index);
            parsedInfo.modelNumber = model.substring(index + 1);
        }
        final String serviceName = serviceInfo.getName();
        // service name consists of the mac address followed by an @ and the
        // friendly device name; without separator the whole name is the friendly name
        final int indexName = serviceName.lastIndexOf("@");
        // Splits at the last '@' only when at least one character follows it:
        // "AABBCCDDEEFF@Kitchen" gives friendly name "Kitchen" and identifier "AABBCCDDEEFF",
        // while "Kitchen@" keeps the whole name and a null identifier; a leading '@' builds the
        // identifier from an empty string.
        if (indexName > -1 && indexName + 1 < serviceName.length()) {
            parsedInfo.friendlyName = serviceName.substring(indexName + 1);
            parsedInfo.macAddress = new HardwareIdentifier(serviceName.substring(0, indexName).replace(":", ""));
        } else {
            parsedInfo.friendlyName = serviceName;
            parsedInfo.macAddress = null;
        }
        // vendor information is a simple combination of am, version and service type title
        parsedInfo.vendorInformation = serviceInfo.getPropertyString("am") + ", v" + serviceInfo.getPropertyString("vs") + ", " + BonjourServiceType.RAOP.getServiceTypeTitle();
        // password employed/restricted?
        parsedInfo.isAccessRestricted = !"false".equalsIgnoreCase(serviceInfo.getPropertyString("pw"));
        // detect encryption
        parsedInfo.supportedEncryptionTypes = parseEncryptionTypes(serviceInfo.getPropertyString("et"));
        // without the NoEncryption type among the encryption types the device is restricted as well
        parsedInfo.isAccessRestricted = parsedInfo.isAccessRestricted || !parsedInfo.supportedEncryptionTypes.contains(EncryptionType.NoEncryption);
        // detect the transport type
        if ("UDP".equalsIgnoreCase(serviceInfo.getPropertyString("tp"))) {
            // "tp" is matched case-insensitively; any other value or a missing key keeps the
            // Unknown default.
            parsedInfo.transportType = TransportType.UDP;
        } else if ("TCP".equalsIgnoreCase(serviceInfo.getPropertyString("tp"))) {
            parsedInfo.transportType = TransportType.TCP;
        }
        // audio features
        parsedInfo.audioInfo = parseAudioInfo(serviceInfo);
        // audioInfo is null when any of "ch", "sr" or "ss" is missing or not an integer.
        return parsedInfo;
    }

    /**
     * Maps comma-separated "et" codes to constants in order, keeping duplicates: "0,3,5" gives
     * NoEncryption, FairPlay, FairPlaySAPv25. Code 2 and other unlisted numbers are logged and
     * skipped, and null or empty input returns the shared immutable empty list.
     */
    private static Collection<EncryptionType> parseEncryptionTypes(final String types) {
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        // StringTokenizer returns no empty tokens, so "0,,1" yields just "0" and "1".
        final StringTokenizer tokenizer = new StringTokenizer(types, ",");
        final List<EncryptionType> ets = new LinkedList<>();
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if (token == null || token.isEmpty()) {
                continue;
            }
            // The try sits inside the loop so one bad token, such as " 1" with a space, is logged
            // and skipped while later tokens are still read.
            try {
                final int value = Integer.parseInt(token);
                switch (value) {
                    case 0: {
                        ets.add(EncryptionType.NoEncryption);
                        break;
                    }
                    case 1: {
                        ets.add(EncryptionType.RSA);
                        break;
                    }
                    case 3: {
                        ets.add(EncryptionType.FairPlay);
                        break;
                    }
                    case 4: {
                        ets.add(EncryptionType.MFiSAP);
                        break;
                    }
                    case 5: {
                        ets.add(EncryptionType.FairPlaySAPv25);
                        break;
                    }
                    default: {
                        // something is wrong
                        BonjourDiscoveryManager.LOG.log(Level.WARNING, "Unknown encryption type: " + token);
                    }
                }
            } catch (NumberFormatException e) {
                BonjourDiscoveryManager.LOG.log(Level.WARNING, "Couldn't parse encryption type from input: " + types, e);
            }
        }
        return ets;
    }

    /**
     * Codecs are parsed first but discarded if a number fails; parseInt on a missing key throws
     * NumberFormatException too, so a record with ch=2, sr=44100 and no "ss" returns null.
     */
    private static AudioInfo parseAudioInfo(final ServiceInfo serviceInfo) {
        final Collection<AudioCodec> codecs = parseAudioCodecs(serviceInfo.getPropertyString("cn"));
        try {
            final int channels = Integer.parseInt(serviceInfo.getPropertyString("ch"));
            final int sampleRate = Integer.parseInt(serviceInfo.getPropertyString("sr"));
            final int sampleSize = Integer.parseInt(serviceInfo.getPropertyString("ss"));
            return new AudioInfo(channels, sampleRate, sampleSize, codecs);
        } catch (NumberFormatException e) {
            BonjourDiscoveryManager.LOG.log(Level.WARNING, "Couldn't parse audio value", e);
            return null;
        }
    }

    /**
     * Same tokenizing scheme as the encryption list: "0,1" gives PCM and AppleLossless, while
     * codes above 3 are logged and skipped.
     */
    private static Collection<AudioCodec> parseAudioCodecs(final String types) {
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        final StringTokenizer tokenizer = new StringTokenizer(types, ",");
        final List<AudioCodec> codecs = new LinkedList<>();
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if (token == null || token.isEmpty()) {
                continue;
            }
            try {
                final int value = Integer.parseInt(token);
                switch (value) {
                    case 0: {
                        codecs.add(AudioCodec.PCM);
                        break;
                    }
                    case 1: {
                        codecs.add(AudioCodec.AppleLossless);
                        break;
                    }
                    case 2: {
                        codecs.add(AudioCodec.AAC);
                        break;
                    }
                    case 3: {
                        codecs.add(AudioCodec.AAC_ELD);
                        break;
                    }
                    default: {
                        // something is wrong
                        BonjourDiscoveryManager.LOG.log(Level.WARNING, "Unknown codec type: " + token);
                    }
                }
            } catch (NumberFormatException e) {
                BonjourDiscoveryManager.LOG.log(Level.WARNING, "Couldn't parse codec type from input: " + types, e);
            }
        }
        return codecs;
    }

    @Override
    public String getFriendlyName() {
        return parsedInfo.friendlyName;
    }

    @Override
    public String getModelName() {
        return parsedInfo.modelName;
    }

    @Override
    public String getModelNumber() {
        return parsedInfo.modelNumber;
    }

    @Override
    public String getModelURL() {
        // not supported
        return null;
    }

    @Override
    public String getSerialNumber() {
        // not supported
        return null;
    }

    @Override
    public String getModelDescription() {
        if (isAccessRestricted()) {
            return "Password protected device is not supported!";
        }
        return getDeviceAddress().getHostAddress() + ":" + Integer.toString(getDevicePort());
    }

    @Override
    public String getManufacturer() {
        // no such information
        return null;
    }

    @Override
    public URL getManufacturerURL() {
        // no such information
        return null;
    }

    @Override
    public URL getPresentationURL() {
        // no such information
        return null;
    }

    @Override
    public String getDeviceType() {
        return serviceType.getServiceTypeTitle();
    }

    @Override
    public InetAddress getDeviceAddress() {
        // Fails loudly instead of returning null, so callers such as getModelDescription never
        // format a missing address.
        if (deviceAddress == null) {
            throw new IllegalStateException("No device address available");
        }
        return deviceAddress;
    }

    public HardwareIdentifier getDeviceHardwareIdentifier() {
        return parsedInfo.macAddress;
    }

    /**
     * The port comes from the resolved SRV data in ServiceInfo, not from any TXT property.
     */
    public int getDevicePort() {
        return serviceInfo.getPort();
    }

    @Override
    public Collection<DeviceIcon> getDeviceIcons() {
        // not supported
        return null;
    }

    @Override
    public String getVendorFirmware() {
        return parsedInfo.vendorInformation;
    }

    public BonjourServiceType getServiceType() {
        return serviceType;
    }

    /**
     * Returns the immutable empty list for AirPlay records or an absent "et"; otherwise the list
     * built by parseEncryptionTypes.
     */
    public Collection<EncryptionType> getSupportedEncryptionTypes() {
        return parsedInfo.supportedEncryptionTypes;
    }

    public boolean isAccessRestricted() {
        return parsedInfo.isAccessRestricted;
    }

    public TransportType getTransportType() {
        return parsedInfo.transportType;
    }

    public AudioInfo getAudioInfo() {
        return parsedInfo.audioInfo;
    }

    /**
     * Only the service type appears, so two devices of the same type print identically.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("BonjourDevice [serviceType=");
        builder.append(serviceType);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Encapsulates audio information of a device.
     */
    public static class AudioInfo {
        private final int channels;
        private final int sampleRate;
        private final int sampleSize;
        private final Collection<AudioCodec> codecs;

        public AudioInfo(final int channels, final int sampleRate, final int sampleSize, final Collection<AudioCodec> codecs) {
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.sampleSize = sampleSize;
            this.codecs = codecs;
        }

        public int getChannels() {
            return channels;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getSampleSize() {
            return sampleSize;
        }

        public Collection<AudioCodec> getCodecs() {
            return codecs;
        }

        /**
         * Linear scan; enum constants are compared by identity.
         */
        public boolean isCodecSupported(final AudioCodec codec) {
            for (AudioCodec c : codecs) {
                if (c == codec) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Properties parsed from a device's service information.
     */
    private static class ParsedInfo {
        private String modelName = null;
        private String friendlyName = null;
        private String modelNumber = null;
        private HardwareIdentifier macAddress = null;
        private String vendorInformation = null;
        private boolean isAccessRestricted = false;
        /**
         * Stays Unknown for AirPlay records and for RAOP records whose "tp" is neither UDP nor
         * TCP.
         */
        private TransportType transportType = TransportType.Unknown;
        /**
         * Starts as the immutable empty list, which parseRaop replaces and parseAirplay leaves.
         */
        private Collection<EncryptionType> supportedEncryptionTypes = Collections.emptyList();
        private AudioInfo audioInfo = null;
    }

    /**
     * Type of audio codec
     */
    public static enum AudioCodec {
        /**
         * Declaration order matches "cn" codes 0 to 3, but parseAudioCodecs maps each code in an
         * explicit switch, so reordering does not change parsing.
         */
        PCM, AppleLossless, AAC, AAC_ELD
    }

    /**
     * Type of encryption of the device.
     */
    public static enum EncryptionType {
        /**
         * These constants do not line up with "et" codes (there is no code 2), which is why
         * parseEncryptionTypes maps each code explicitly.
         */
        NoEncryption, RSA, FairPlay, MFiSAP, FairPlaySAPv25
    }

    /**
     * The transport type of a device.
     */
    public static enum TransportType {
        UDP, TCP, Unknown
    }
}
