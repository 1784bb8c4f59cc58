package org.solbevo.upnp.classes.impl;

import java.io.File;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.misc.IURISource;

/**
 * Generic implementation of resources.
 * 
 * Used files as the source.
 */
public class LocalGenericStreamResource extends StreamResource
{
    
    /**
     * -1 marks every numeric field as unknown until a setter supplies a value.
     */
    private int noChannels = -1;
    private long sampleRate = -1;
    private long bitrate = -1;
    private boolean isVbr = false;
    private long size = -1;

    /**
     * Create a new resources based on the given file.
     * The given file is used as the source of this resource.
     * @param file
     *            source file
     * @throws IllegalArgumentException
     */
    public LocalGenericStreamResource(File file) throws IllegalArgumentException
    {
        // determine protocol of the file
        super(new FileURISource(file), LocalUtil.determineProtocol(file));
        // The size is read once here, so later growth of the file is not reflected. File.length
        // returns 0 for a missing file.
        this.size = file.length();
    }
    
    /**
     * Constructor of this stream resource.
     * @param uriSource URI source
     * @param protocol protocol definition
     * @throws IllegalArgumentException
     */
    protected LocalGenericStreamResource(IURISource uriSource, ProtocolDefinition protocol)
            throws IllegalArgumentException
    {
        super(uriSource, protocol);
        // Non-file sources start with an unknown size until setSize is called.
        this.size = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPResource#getSize()
     */
    public long getSize()
    {
        return this.size;
    }
    
    /**
     * Set the given size.
     * @param size size of the resource.
     */
    protected void setSize(long size)
    {
        this.size = size;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPResource#getBitrate()
     */
    public long getBitrate()
    {
        return this.bitrate;
    }
    
      /**
     * Set Bitrates of Audio/Video.
     * @param bitrate Bitrate
     */
    protected void setBitrate(long bitrate)
    {
        this.bitrate = bitrate;
    }
    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPResource#getSampleFrequency()
     */
    public long getSampleFrequency()
    {
        return this.sampleRate;
    }
    /**
     * Set sample frequency in Hz.
     * @param sampleRate sample frequency
     */
    public void setSampleFrequency(long sampleRate)
    {
        // Unlike the other setters this one is public, so code outside the class can change the
        // sample rate.
        this.sampleRate = sampleRate;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPResource#getNrAudioChannels()
     */
    public int getNrAudioChannels()
    {
        return this.noChannels;
    }
    /**
     * Set number of audio channels.
     * @param noChannels number of audio channels
     */
    protected void setNrAudioChannels(int noChannels)
    {
        this.noChannels = noChannels;
    }
    

	
	@Override
	protected boolean isVBR() {
		// Stays false unless setVbr is called.
		return this.isVbr;
	}
	
	/**
	 * Set the given VBR flag.
	 * @param isVbr flag if stream is VBR
	 */
	protected void setVbr(boolean isVbr)
	{
		this.isVbr = isVbr;
	}
    
    
}
