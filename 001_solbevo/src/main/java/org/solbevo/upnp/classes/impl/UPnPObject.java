/*
 * Base for UPnP content objects that defers DIDL-Lite parsing until a parsed value is needed.
 * prepareContent stores an XML/DOM adapter together with the id, class and title, and marks the
 * object PREPARED. The first getter that calls checkInitialization runs the overridable initialize
 * on the DOM, caches the XML text, releases the adapter and moves to READY, or to INVALID if
 * parsing throws. A null lifecycle marks a parse in progress under the private lock. getProperty
 * and getProperties expose the title, the creator and, in debug runs, the UPnP class.
 */
package org.solbevo.upnp.classes.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.misc.IXMLDOMAdapter;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Base class for all UPnP entries.
 */
public abstract class UPnPObject extends AbstractBaseUPnPElement implements IUPnPObject {

	protected static final Logger LOG = Logger.getLogger(IUPnPObject.class.getName());

	private static final XPathExpression expressionObjectParentId;
	private static final XPathExpression expressionObjectRestricted;
	private static final XPathExpression expressionObjectCreator;
	static {
		XPath xpath = XPathUtil.getXPath();

		try {
			expressionObjectParentId = xpath.compile("@parentID");
			expressionObjectRestricted = xpath.compile("@restricted");
			expressionObjectCreator = xpath.compile("dc:creator/text()");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Error while preparing XPath expressions for parsing of Browse() command result", e);
		}
	}

	private boolean restricted = true;
	private Identifier id = null;
	private Identifier.ContainerIdentifier parentId = null;
	private String upnpClass = null;
	private String title = null;
	private String creator = null;

	private String xml = null;
	private IXMLDOMAdapter contentAdapter = null;
	/**
	 * Null means a parse is running inside checkInitialization; volatile so the unlocked fast path
	 * sees states written under the lock by other threads.
	 */
	private volatile LifecycleState lifecycle = LifecycleState.NEW;
	private final Object lock = new Object();

	@Override
	public LifecycleState getLifecycleState()
	{
		// Reports a parse in progress as PREPARED, so callers never receive null.
		if (lifecycle == null)
			return LifecycleState.PREPARED;
		return lifecycle;
	}

	/**
	 * Id, class and adapter are required, but title may be null; the current state is not checked,
	 * so this overwrites earlier data and resets the state to PREPARED.
	 */
	public final void prepareContent(IXMLDOMAdapter contentAdapter, Identifier id, String upnpClass, String title)
		throws IllegalArgumentException, IllegalStateException
	{
		if (contentAdapter == null || upnpClass == null || id == null)
			throw new IllegalArgumentException("XML object missing");

		this.contentAdapter = contentAdapter;
		this.id = id;
		this.upnpClass = upnpClass;
		this.title = title;
		this.lifecycle = LifecycleState.PREPARED;
	}

	protected void switchToInvalidState() throws IllegalStateException
	{
		if (lifecycle == LifecycleState.DISPOSED)
			throw new IllegalStateException("already disposed");

		// A parse in progress (null state) can be invalidated; checkInitialization then keeps
		// INVALID instead of setting READY.
		if (lifecycle != null && lifecycle.ordinal() < LifecycleState.PREPARED.ordinal())
			throw new IllegalStateException("Not prepared at least");

		lifecycle = LifecycleState.INVALID;
	}

	/**
	 * Checks if the object is already initialized.
	 */
	protected final void checkInitialization()
	{
		// Fast path without locking once the state is at or past READY in enum order.
		if (lifecycle != null && lifecycle.ordinal() >= LifecycleState.READY.ordinal())
			return;

		synchronized (lock)
		{
			// synchronized to avoid processing more than once
			if (lifecycle == null || contentAdapter == null)
				return;
			// Marks parsing in progress; a call from inside initialize on the same thread
			// re-enters the lock, sees null and returns instead of recursing.
			lifecycle = null;

			try
			{
				Node dom = contentAdapter.getDOM();
				initialize(dom);
				xml = contentAdapter.getXML();

				// check if already invalidated
				if (lifecycle == null)
					lifecycle = LifecycleState.READY;
			}
			catch (Exception ex)
			{
				LOG.log(Level.WARNING, "Problem initializing the UPnPObject '" + this.title + "'", ex);
				lifecycle = LifecycleState.INVALID;
			}
			finally
			{
				// The adapter is dropped on success and on failure alike, so parsing is tried at
				// most once; later calls on an INVALID object stop at the null-adapter check.
				contentAdapter = null;
			}
		}
	}

	/**
	 * This method is called to initialize the object with the retrieved data
	 * from the DIDL-Lite.
	 *
	 * @param dom allocated DOM object from which the information can be
	 * 			   retrieved from.
	 */
	protected void initialize(Node dom)
	{
		String parentIdString = XPathUtil.evaluateString(expressionObjectParentId, dom);
		// A parentID of -1 means no parent, so "0" yields a container id while "-1" or a missing
		// attribute yields null.
		if (parentIdString != null && !parentIdString.equals("-1"))
			parentId = new Identifier.ContainerIdentifier(parentIdString);
		else
			parentId = null;
		restricted = XPathUtil.evaluateBoolean(expressionObjectRestricted, dom);
		creator = XPathUtil.evaluateString(expressionObjectCreator, dom);
	}

	@Override
	public void dispose()
	{
		this.lifecycle = LifecycleState.DISPOSED;
		super.dispose();
	}

	@Override
	public String getCreator()
	{
		checkInitialization();
		return creator;
	}

	@Override
	public final String getUPnPCLass()
	{
		// Set by prepareContent, so no parsing is needed; the same holds for getId and getTitle.
		return upnpClass;
	}

	@Override
	public boolean isRestricted()
	{
		checkInitialization();
		return restricted;
	}

	@Override
	public <ID extends Identifier> ID getId()
	{
		// Unchecked cast to whatever identifier type the caller expects; a mismatch fails with
		// ClassCastException where the result is used.
		return (ID) id;
	}

	@Override
	public Identifier.ContainerIdentifier getSemanticContainerId()
	{
		checkInitialization();
		return parentId;
	}

	@Override
	public final String getTitle()
	{
		return title;
	}

	@Override
	public final String toXML()
	{
		checkInitialization();
		return xml;
	}

	@Override
	public Collection<IUPnPProperty> getProperties()
	{
		checkInitialization();
		Collection<IUPnPProperty> listProperties = new LinkedList<IUPnPProperty>();
		addPropertyIfNotNull(listProperties, "dc:title");
		addPropertyIfNotNull(listProperties, "dc:creator");
		// The UPnP class is listed only when the osgi.debug system property is set, though
		// getProperty answers it always.
		if (System.getProperty("osgi.debug") != null)
			addPropertyIfNotNull(listProperties, "upnp:class");
		return listProperties;
	}

	@Override
	public IUPnPProperty getProperty(String propertyName)
	{
		checkInitialization();
		if (propertyName == null)
			return null;
		if ("dc:title".equals(propertyName) && title != null)
			return new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, title);
		if ("dc:creator".equals(propertyName) && creator != null)
			return new StringUPnPProperty("dc:creator", Messages.UPnPObject_PropertyCreator, creator);
		if ("upnp:class".equals(propertyName) && upnpClass != null)
			return new StringUPnPProperty("upnp:class", "UPnP class", upnpClass);
		// Unknown names, and known ones whose value is null, give null; subclasses fall back to
		// this method.
		return null;
	}
}
