package org.solbevo.upnp.renderer.remote.upnp;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPResource;

/**
 * Changes local time progress, if it missing on remote side or is invalid.
 */
class DurationController
{
    
    private long durationTrack = -1L;
    
    /**
     * -1 means no reference sample yet. The next call then takes the reported time as the new
     * base.
     */
    private long lastTimeStamp = -1;
    private long lastAnnouncedPlayTime;

    // Not the playing duration itself, this undelying is paused also.
    private long calculatedStartTimeStamp;    
    private long timePaused = 0;

    private long counterOfInvalidDiffs = 0;
    
    private final IUPnPResource resource;
    
    
    
    
    public DurationController(IUPnPResource resource)
    {
        this.resource = resource;
        
        String duration = resource.getDuration();
        durationTrack = UPnPUtil.parseDurationToMillis(duration);
    }
    
    
    
    
    public IUPnPResource getResource()
    {
        return this.resource;
    }
    
    
    public long getCurrentTrackDurationInMillis()
    {
        return durationTrack;
    }
    
    
    /**
     * Clears pause time, the reference sample and the invalid counter, so the position after the
     * seek becomes the new base.
     */
    public void notifySeek(long newCurrentTime)
    {
        timePaused = 0;
        
        lastTimeStamp = -1;   
        
        counterOfInvalidDiffs = 0;
    }
    
    
    /** returns current corrected time. Notice it's correct after every call of this method! */
    public long calculateCorrectTime(long currentTime, boolean playerParamIsPlayingOrRecording)
    {
        if (lastTimeStamp < 0) 
        {
            lastAnnouncedPlayTime = currentTime;
            lastTimeStamp = System.currentTimeMillis();
            
            // The wall-clock time at which the position was 0. For example, now 100000 and
            // currentTime 20000 give 80000. At now 105000 the local play time is then 25000.
            calculatedStartTimeStamp = lastTimeStamp - currentTime;
            
            return currentTime; // first times, no values for correlation
        }
        else
        {
            final long now = System.currentTimeMillis();
            
            try
            {

                // try to recalculate

                long localPlayTime = now - calculatedStartTimeStamp;
                
                long announcedDiff = currentTime - lastAnnouncedPlayTime;
                
                long realTimeDiff = now - lastTimeStamp;
                
                //
    
                if (!playerParamIsPlayingOrRecording)
                {
                    // player isn't playing, increase time between ticks and compensate
                    timePaused += realTimeDiff;
                }
                
                //
                
                if (announcedDiff < 0 || Math.abs((localPlayTime - timePaused) - currentTime) > 3000) 
                {
                    // A report that goes backwards, or drifts more than 3000 ms from the local
                    // estimate minus pauses, is replaced by that estimate.
                    counterOfInvalidDiffs++;
                    
                    // The base is shifted only on the first inconsistency. The counter is cleared
                    // only by notifySeek().
                    if (counterOfInvalidDiffs == 1L)
                    {
                        // first time of inconsistence, correct base is getting new source...
                        calculatedStartTimeStamp -= announcedDiff;
                    }
                    
                    return localPlayTime - timePaused;
                }
                else
                {
                    return currentTime;
                }
                
            } 
            finally 
            {
                // Runs on both return paths, so the next call measures differences from this
                // sample.
                lastAnnouncedPlayTime = currentTime;
            
                //
                lastTimeStamp = now;
            }
        }
    }
    
}
