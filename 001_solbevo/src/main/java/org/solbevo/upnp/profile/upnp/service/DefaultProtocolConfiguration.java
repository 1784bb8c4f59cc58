/*
 * Keeps two separate lists of protocol definitions, one for the server scope and one for the local
 * scope, both seeded from the same collection by initialize. addProtocol and removeProtocol change
 * whichever lists their scope arguments name, and getProtocols hands out read-only views of them.
 * The lists exist only after initialize, so it has to run before any other call; getProtocols
 * checks this and throws IllegalStateException.
 */
package org.solbevo.upnp.profile.upnp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.misc.ProtocolScope;

/**
 * Helper class helping to manage protocol information
 */
public class DefaultProtocolConfiguration implements IProtocolConfiguration {
	
	private List<ProtocolDefinition> localProtocols;
	private List<ProtocolDefinition> remoteProtocols;
	
	private boolean isInitialized = false;
	
	/**
	 * called to initialize the local and server based protocol definitions.
	 * @param protocolBase
	 */
	public void initialize(final Collection<ProtocolDefinition> protocolBase) {
		
		if (protocolBase == null) {
			throw new IllegalArgumentException("list of protocols missed");
		}
		
		// Each scope gets its own copy, so a later add or remove in one scope leaves the other
		// unchanged.
		this.localProtocols = new ArrayList<ProtocolDefinition>(protocolBase);
		this.remoteProtocols = new ArrayList<ProtocolDefinition>(protocolBase);
		
		this.isInitialized = true;
	}
	
	@Override
	public void addProtocol(final ProtocolDefinition protocol, final ProtocolScope... scopes) {
		
		// A null protocol or an empty scope list is ignored without error.
		if (scopes == null || scopes.length == 0 || protocol == null) {			
			return;
		}
		
		for (final ProtocolScope scope : scopes) {
			switch (scope) {
				case SERVER:
					addIfNotPresent(this.remoteProtocols, protocol);
					break;
				case LOCAL:
					addIfNotPresent(this.localProtocols, protocol);
					break;
				default:
					throw new UnsupportedOperationException(scope + " not supported");
			}
		}
	}
	
	private void addIfNotPresent(final List<ProtocolDefinition> list, final ProtocolDefinition protocol) {
		
		// Duplicates are detected with isIdentical, so adding the same definition twice leaves one
		// entry.
		for (final ProtocolDefinition present : list) {
			if (present.isIdentical(protocol)) {
				return;
			}
		}
		
		list.add(protocol);
	}
	
	@Override
	public void removeProtocol(final ProtocolDefinition protocol, final boolean affectAlsoCompatible, final ProtocolScope... scopes) {
		
		if (scopes == null || scopes.length == 0 || protocol == null) {			
			return;
		}
		
		for (final ProtocolScope scope : scopes) {
			switch (scope) {
				case SERVER:
					removeIfPresent(this.remoteProtocols, protocol, affectAlsoCompatible);
					break;
				case LOCAL:
					removeIfPresent(this.localProtocols, protocol, affectAlsoCompatible);
					break;
				default:
					throw new UnsupportedOperationException(scope + " not supported");
			}
		}
	}
	
	private void removeIfPresent(final List<ProtocolDefinition> list, final ProtocolDefinition protocol, final boolean compatibleCheck) {
		
		// Walks from the end so a removal never shifts entries not yet checked; with three entries
		// it checks indexes 2, 1, then 0.
		int i = list.size();
		
		while (i > 0) {
			
			final boolean isDeleteCandidate;
			
			if (compatibleCheck) {
				isDeleteCandidate = list.get(i - 1).isCompatible(protocol);
			} else {
				isDeleteCandidate = list.get(i - 1).isIdentical(protocol);
			}
			
			if (isDeleteCandidate) {
				
				list.remove(list.get(i-1));
				// Identical mode stops after the first match from the end, while compatible mode
				// keeps going and removes every match.
				if (!compatibleCheck) {
					return;
				}
			}
			
			i--;
		}
	}
	
	@Override
	public Collection<ProtocolDefinition> getProtocols(final ProtocolScope scope) {
		
		if (scope == null) {
			throw new IllegalArgumentException("Scope missed");
		}
		
		if (!this.isInitialized) {
			throw new IllegalStateException("Not initialized");
		}
		
		switch (scope) {

			case SERVER:
				// The view shows later additions and removals, but callers cannot modify it.
				return Collections.unmodifiableCollection(this.remoteProtocols);
			case LOCAL:
				return Collections.unmodifiableCollection(this.localProtocols);
			default:
				throw new UnsupportedOperationException(scope + " not supported");
		}				
	}
}
