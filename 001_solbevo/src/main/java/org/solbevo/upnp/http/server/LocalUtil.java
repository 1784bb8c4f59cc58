package org.solbevo.upnp.http.server;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileFilter;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.FileExtension;

/**
 * Utility functions to support UPnP.
 *
 */
public class LocalUtil {
	
	/** HTTP request paramater self devised: needs to be appended to URI for image resource access */
	public static final String QUERY_PARAMETER_MIMETYPE = "mimetype";
	
	/** HTTP request paramater self devised: used on a container uri for an album art/thumbnail request */
	public static final String QUERY_PARAMETER_ALBUMART_REQUEST = "albumArt";
	
	/**
	 * Shared across calls; isSupportedJAudioTaggerFile only delegates to its accept method.
	 */
	private static final AudioFileFilter AUDIO_FILEFILER = new AudioFileFilter(false);
	private static final Logger LOG = Logger.getLogger(LocalUtil.class.getName());
	
    /**
     * Determines a DLNA media format profile for given handler/capability definition.
     * 
     * @param handler
     * @return null if valid attribute value cannoot be determined.
     */
    public static String determineDLNAMediaFormatProfileName(ProtocolDefinition handler) {
        if (handler == null) {
            return null;
        }
        String format = handler.getContentFormat();
        
        // The content format must not be null, because a switch on a null String throws
        // NullPointerException. Formats matched here take priority over the identity checks below.
        switch(format) {
        case "audio/mpeg":
            return "MP3";
        case "audio/ac3":
        	return "AC3";
        case "audio/flac":
        	return "FLAC";
        case "video/MP2T":
        	return "MP2T";
        case "audio/mp4":
        case "video/mp4":
        	return "AAC_ISO";
        case "audio/x-matroska":
        case "video/x-matroska":
        	return "MKV";
        }
        
        // These definitions are compared by identity, not by content format, so only the shared
        // constants match here.
        if (handler == ProtocolDefinition.PROTOCOL_OGG_AUDIO) {
            return "OGG";
        } else if (handler == ProtocolDefinition.PROTOCOL_WAX) {
            return "WAX";
        } else if (handler == ProtocolDefinition.PROTOCOL_WMA) {
            return "WMABASE";
        } else if (handler == ProtocolDefinition.PROTOCOL_JPEG) {
            return "JPEG_LRG";
        }
               
        // Last resort: the profile name the definition already carries in its DLNA parameters,
        // which may be null.
        return handler.getDLNAParameterValue("DLNA.ORG_PN");
    }
    
    /**
     * Determine the DLNA format profile field for the album art thumbnail resource.
     *  
     * @param mimeType
     * @return null, if valid value cannot be determines.
     */
    public static String determineDLNAThumnailFormatProfileIdForMimeType(String mimeType) {
        if (mimeType == null) {
            return null;            
        } else if ((mimeType.equalsIgnoreCase("image/jpeg")) || (mimeType.equalsIgnoreCase("image/jpg"))) {
            return "JPEG_TN";
        } else if (mimeType.equalsIgnoreCase("image/png")) {
            return "PNG_TN";
        }
        return null;
    }
	
    /**
     * Takes the given file and determines the 'handling' protocol definition object associated to the file type.<br/>
     * May return null if the protocol cannot be determined.
     * @param file
     * @return
     */
    public static ProtocolDefinition determineProtocol(File file) {
        
        org.solbevo.upnp.misc.FileExtension fileextension = org.solbevo.upnp.misc.FileExtension.determineExtension(file);
        // An unknown extension returns null without logging. Only recognised extensions that have
        // no mapping below reach the warning.
        if (fileextension == null) {
            return null;
        }
        
        switch(fileextension) {
        case AC3:
            return ProtocolDefinition.PROTOCOL_AC3_AUDIO;
        case MP3:
            return ProtocolDefinition.PROTOCOL_MPEG_AUDIO;
        case FLAC:
            return ProtocolDefinition.PROTOCOL_FLAC_AUDIO;
        case OGG:
            return ProtocolDefinition.PROTOCOL_OGG_AUDIO;
        case MP4:
            return ProtocolDefinition.PROTOCOL_MP4_VIDEO;
        case MKV:
            return ProtocolDefinition.PROTOCOL_MKV_VIDEO;
        case MPEG_TS:
            return ProtocolDefinition.PROTOCOL_MP2T;
        case JPG:
        case JPEG:
            return ProtocolDefinition.PROTOCOL_JPEG;
        case AVI:
        	return ProtocolDefinition.PROTOCOL_AVI;
        }
        
        LOG.log(Level.WARNING,"Unsupported file extension: "+file.getAbsolutePath());
        return null;
    }
    
	public static boolean isSupportedJAudioTaggerFile(File file) {
		
		
		if (!AUDIO_FILEFILER.accept(file)) {
			return false;
		} else {
			return true;
		}
	
	}

	/**
	 * Audio file types to stream
	 * @param file
	 * @return
	 */
	public static boolean isSupportedAudioStreamingFile(File file) {
		if (FileExtension.AC3.hasExtension(file)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Image file types to stream
	 * @param file
	 * @return
	 */
	public static boolean isSupportedImageStreamingFile(File file) {
		if (FileExtension.JPG.hasExtension(file)){
			return true;
		} else if (FileExtension.JPEG.hasExtension(file)) {
		    return true;
		} else {
			return false;
		}
	}

	/**
	 * Video file types to stream
	 * @param file
	 * @return
	 */
	public static boolean isSupportedVideoStreamingFile(File file) {
		if (FileExtension.MKV.hasExtension(file)){
			return true;
		} else if (FileExtension.MP4.hasExtension(file)) {
			return true;
		} else if (FileExtension.MPEG_TS.hasExtension(file)) {
			return true;
        } else if (FileExtension.AVI.hasExtension(file)) {
            return true;
        } else {
			return false;
		}
	}

	/**
	 * Determine if the given file is a support media file
	 * of any type 
	 * @param file
	 * @return
	 */
	public static boolean isSupportedFile(File file) {
		
		// This stops at the first check that accepts the file, so a file the tagger filter accepts
		// is never tested against the streaming lists.
		if (isSupportedJAudioTaggerFile(file)) {
			return true;
		} else if (isSupportedAudioStreamingFile(file)) {
			return true;
		} else if (isSupportedVideoStreamingFile(file)) {
			return true;
		} else if (isSupportedImageStreamingFile(file)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	public static URI buildAccessURI(URI uriBase, String fragment, QueryParameter...queryParameters) {
		
		if (queryParameters == null || queryParameters.length == 0) {
			if (fragment == null || fragment.length()<1) {
				// With no parameters and no fragment, the base is returned as is, even when it is
				// null.
				return uriBase;
			} else {
				return URI.create(uriBase.toString().concat("#").concat(fragment));
			}
		} else {
			StringBuilder buffer = new StringBuilder();
			buffer.append(uriBase.toString());
			buffer.append('?');
			for (int i=0; i<queryParameters.length; ++i) {				
				if (queryParameters[i].getKey() == null) {
					continue;
				}
				if (queryParameters[i].getKey().contains(":") || queryParameters[i].getKey().contains("=")) {
					LOG.log(Level.WARNING, "Problem building access uri for "+uriBase+", contains unsupported character ':','=' in key "+queryParameters[i].getKey());
					continue;
				}
				if ((queryParameters[i].getValue() != null) && (queryParameters[i].getValue().contains(":") || queryParameters[i].getValue().contains("="))) {
					LOG.log(Level.WARNING, "Problem building access uri for "+uriBase+", contains unsupported character(s) ':','=' in key/value "+queryParameters[i].getKey()+"/"+queryParameters[i].getValue());
					continue;
				}
				if (i > 0) {
					buffer.append(':');
				}				
				buffer.append(queryParameters[i].getKey());
				if (queryParameters[i].getValue() != null) {
					buffer.append('=');
					buffer.append(queryParameters[i].getValue());
				}
			}
			if (fragment != null && fragment.length()>0) {
				buffer.append('#');
				buffer.append(fragment);
			}
			// URI.create throws IllegalArgumentException if the joined text is not valid URI
			// syntax, for example when a value contains a space.
			return URI.create(buffer.toString());
		}
				
	}
	
    /**
     * Content description to serve HTTP GET/HEADER requests
     */
    public static class ContentDescription {
    	
    	/** content type value (e.g. jpeg) or null, if content type header should not be sent */
    	public String contentType = null;
    	
    	/** headers to associate with the content of the http services HTTP response. Never null */
        public final Map<String,String> mapHeaders = new HashMap<String,String>();
           
    }	
	
}
