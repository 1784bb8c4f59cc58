/*
 * Lists the media file extensions the program knows and finds the matching entry for a file name
 * or a protocol definition. File names are compared in lower case against the dotted extension, so
 * "Track.MP3" matches MP3. Both lookups return null when nothing matches.
 */
package org.solbevo.upnp.misc;

import java.io.File;
import java.util.Locale;

import org.solbevo.upnp.ProtocolDefinition;

public enum FileExtension {
    
    AC3("ac3"),
    MP3("mp3"),
    FLAC("flac"),
    OGG("ogg"),
    MP4("mp4"),
    MKV("mkv"),
    MPEG_TS("ts"),
    JPG("jpg"),
    JPEG("jpeg"),
    PNG("png"), 
    GIF("gif"),
    AVI("avi");
    
    private final String extension;
    
    private FileExtension(String extension){
        // Stored in lower case so that comparisons against lower-cased file names work.
        this.extension = extension.toLowerCase(Locale.US);
    }
    
    
    /**
     * 
     * @return the extension including the point, e.g. ".mp3"
     */
    public String getExtension(){
        return ".".concat(this.extension);
    }
    
    public boolean hasExtension(File file){
        if (file == null){
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(this.getExtension());            
    }
    
    /**
     * 
     * @param file
     * @return null if the file has no known extension, i.e. the extension described in {@link FileExtension}.
     */
    public static FileExtension determineExtension(File file){
        if (file == null){
            return null;
        }
        String name = file.getName().toLowerCase(Locale.US);
        // Entries are tried in declaration order and the first suffix match wins; for example
        // "clip.mp4" returns MP4.
        for (final FileExtension extension : values()){
            if (name.endsWith(extension.getExtension())){
                return extension;
            }
        }
        return null;
    }
    
    /**
     * Definitions are tried in a fixed order and the first compatible one decides. Video and audio
     * variants of MKV and MP4 map to the same extension, and any other protocol yields null.
     */
    public static FileExtension determineExtension(ProtocolDefinition protocol){
        if (protocol == null){
            return null;
        }
        if (ProtocolDefinition.PROTOCOL_AC3_AUDIO.isCompatible(protocol)){
            return AC3;
        }
        if (ProtocolDefinition.PROTOCOL_FLAC_AUDIO.isCompatible(protocol)){
            return FLAC;
        }
        if (ProtocolDefinition.PROTOCOL_MKV_VIDEO.isCompatible(protocol)){
            return MKV;
        }
        if (ProtocolDefinition.PROTOCOL_MKV_AUDIO.isCompatible(protocol)){
            return MKV;
        }    
        if (ProtocolDefinition.PROTOCOL_MP4_VIDEO.isCompatible(protocol)){
            return MP4;
        }
        if (ProtocolDefinition.PROTOCOL_MP4_AUDIO.isCompatible(protocol)){
            return MP4;
        }
        if (ProtocolDefinition.PROTOCOL_MPEG_AUDIO.isCompatible(protocol)){
            return MP3;
        }
        if (ProtocolDefinition.PROTOCOL_OGG_AUDIO.isCompatible(protocol)){
            return OGG;
        }
        return null;
    }
            
}
