package org.solbevo.upnp.http.server;

public class DLNAInfoEncoder {

    private final String profileMediaFormat;
    private final boolean[] arrParameterBits = new boolean[32];
    private OperationMode operationMode = null;
    private TransferMode transferMode = null;

    /**
     * 
     * @param profileMediaFormat
     *            like the upper-case name of a org.solbevo.upnp.misc.FileExtension, or a DLNA media format profile name
     */
    public DLNAInfoEncoder(String profileMediaFormat) {
        this.profileMediaFormat = profileMediaFormat;
        arrParameterBits[20] = true;
        arrParameterBits[21] = true;
        this.setTransferMode(TransferMode.Background);
        this.setFullAccessFlag(OperationMode.FullRandomAccess_ByteBasedSeek);
    }

    public void setFullAccessFlag(OperationMode mode) {
        switch (mode) {
        case FullRandomAccess_ByteBasedSeek:
            // full random access over the content
            arrParameterBits[29] = false;
            break;
        case LimitedRandomAccess_ByteBasedSeek:
            // a limited random access over the content
            arrParameterBits[29] = true;
            break;
        default:
            throw new UnsupportedOperationException("operation mode not supported");
        }
        this.operationMode = mode;
    }

    public void setTransferMode(TransferMode mode) {
        switch (mode) {
        case Streaming:
            arrParameterBits[24] = true; // streaming mode
            arrParameterBits[23] = false; // interactive mode
            arrParameterBits[22] = true; // background mode
            break;
        case Interactive:
            arrParameterBits[24] = false; // streaming mode
            arrParameterBits[23] = true; // interactive mode
            arrParameterBits[22] = true; // background mode
            break;
        case Background:
            arrParameterBits[24] = false; // streaming mode
            arrParameterBits[23] = false; // interactive mode
            arrParameterBits[22] = true; // background mode
            break;
        default:
            throw new UnsupportedOperationException();
        }
        this.transferMode = mode;
    }

    public TransferMode getTransferMode() {
        return this.transferMode;
    }

    /**
     * Simple encoding for now
     * 
     * @return encoded and filled-up string
     */
    @SuppressWarnings("boxing")
    public String toDLNAContentFeatures() throws IllegalStateException {
        StringBuilder buffer = new StringBuilder();
        // profile name
        buffer.append("DLNA.ORG_PN");
        buffer.append('=');
        if (this.profileMediaFormat != null) {
            buffer.append(this.profileMediaFormat);
        } else {
            buffer.append("UNKNOWN");
        }
        buffer.append(';');

        // DLNA.ORG_OP
        if (this.operationMode == OperationMode.FullRandomAccess_ByteBasedSeek) {
            buffer.append("DLNA.ORG_OP");
            buffer.append('=');
            buffer.append("01");
            buffer.append(';');
        }

        // DLNA.ORG_FLAGS
        this.validateFlags();
        buffer.append("DLNA.ORG_FLAGS");
        buffer.append('=');
        char[] bits = new char[32]; // conversion for natural bit order (write "most significant"
        // bit on the left of a line)
        for (int i = 0; i < this.arrParameterBits.length; i++) {
            bits[31 - i] = this.arrParameterBits[i] ? '1' : '0';
        }
        String bitString = new String(bits);
        long value = Long.parseLong(bitString, 2);
        String hexString = Long.toHexString(value);
        for (int i = 0; i < 8 - hexString.length(); i++) {
            buffer.append('0');
        }
        buffer.append(hexString);
        buffer.append("000000000000000000000000");
        return buffer.toString();
    }

    /**
     * Does not guarantee correctness in a common sense. Checks implementation constraints only.
     */
    private void validateFlags() throws IllegalStateException {
        if (!this.arrParameterBits[24] && !this.arrParameterBits[23] && !this.arrParameterBits[22]) {
            throw new IllegalStateException("At least one transfer mode must be set");
        }
        if (this.arrParameterBits.length != 32) {
            throw new IllegalStateException("Developer error");
        }
    }

    public static enum TransferMode {
        Streaming, Interactive, Background;
    }

    public static enum OperationMode {
        FullRandomAccess_ByteBasedSeek, LimitedRandomAccess_ByteBasedSeek;
    }
}
