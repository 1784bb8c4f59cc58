package org.solbevo.upnp.misc;

import org.solbevo.upnp.classes.IUPnPObject;

public interface IPlayerAdapter {

    /** Tells the player to start 
     * 
     */
    void startPlayingImmediately();

    /** Clears the playlist (i.e. current play state)
     * 
     */
    void clearPlaylist();
    
    /** Tells the player to add the given play item
     * 
     * @param playlistItem The context from the originate container.
     */
    void addToPlaylist(PlaylistItemContext playlistItem);
    
    /**
     * The participant supplies the objects to examine and is told the result of each step.
     */
    void findPlayableContent(IProgressParticipant<IUPnPObject, ProgressStepResult> progressParticipant);
}
