package org.solbevo.upnp.profile.upnp.service;

import org.solbevo.upnp.states.TransportState;

/**
 * Generic transport state tracking implementation
 */
public class TransportStateTracker {
	
	private TransportState currentState = null;
	/**
	 * -1 marks that switchToTransportState was never called.
	 */
	private long stateStart = -1;
	
	/**
	 * switches to the new state
	 * @param newState
	 */
	public final void switchToTransportState(final TransportState newState) {
		
		this.currentState = newState;
		// Wall-clock time, so a system clock change can make the reported duration jump or turn
		// negative.
		this.stateStart = System.currentTimeMillis();
	}
	
	/**
	 * 
	 * @return same as passed in parameters of {@link #switchToTransportState(TransportState)} calls, null if not yet used
	 */
	protected final TransportState getCurrentTransportState() {
		return this.currentState;
	}
	
	/**
	 * 
	 * @return milliseconds passed since call of last {@link #switchToTransportState(TransportState)} or -1 if not yet called
	 */
	protected final long getCurrentTransportStateDuration() {
		
		if (this.stateStart < 0) {
			return -1L;
		}
		
		return System.currentTimeMillis() - this.stateStart;
	}

	/**
	 * 
	 * @param state
	 * @return true if state indicates a stopped mode
	 */
	public boolean isStopped(final TransportState state) {
		
		// A null state is never stopped, playing or recording.
		if (TransportState.STOPPED == state) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param state
	 * @return true if state indicates a playing mode
	 */
	public boolean isPlaying(final TransportState state) {
		if (TransportState.PLAYING == state) {
			return true;
		}
		
		return false;
	}

	/**
	 * 
	 * @param state
	 * @return true if state indicates a recording mode
	 */
	public boolean isRecording(final TransportState state) {
		if (TransportState.RECORDING == state) {
			return true;
		}
		
		return false;
	}
}
