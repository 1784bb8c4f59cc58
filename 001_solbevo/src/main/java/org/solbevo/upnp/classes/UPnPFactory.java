package org.solbevo.upnp.classes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solbevo.upnp.classes.impl.Album;
import org.solbevo.upnp.classes.impl.AudioItem;
import org.solbevo.upnp.classes.impl.Container;
import org.solbevo.upnp.classes.impl.Genre;
import org.solbevo.upnp.classes.impl.ImageItem;
import org.solbevo.upnp.classes.impl.Item;
import org.solbevo.upnp.classes.impl.MusicAlbum;
import org.solbevo.upnp.classes.impl.MusicArtist;
import org.solbevo.upnp.classes.impl.MusicGenre;
import org.solbevo.upnp.classes.impl.MusicTrack;
import org.solbevo.upnp.classes.impl.Person;
import org.solbevo.upnp.classes.impl.PlayList;
import org.solbevo.upnp.classes.impl.UPnPObject;
import org.solbevo.upnp.classes.impl.VideoItem;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.command.misc.UPnPNamespace;
import org.solbevo.upnp.misc.IXMLDOMAdapter;
import org.solbevo.upnp.misc.Identifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Creates the UPnP objects from DIDL-Lite. The upnp:class selects the implementation; an unknown
 * class falls back to its nearest known parent class. The objects are only prepared, their
 * details are parsed on first access.
 */
public final class UPnPFactory {

	private static final Map<String, Supplier<UPnPObject>> MAP_CLASSES = new HashMap<String, Supplier<UPnPObject>>();
	static {
		MAP_CLASSES.put("object.item", Item::new);
		MAP_CLASSES.put("object.item.audioItem", AudioItem::new);
		MAP_CLASSES.put("object.item.audioItem.musicTrack", MusicTrack::new);
		MAP_CLASSES.put("object.item.imageItem", ImageItem::new);
		MAP_CLASSES.put("object.item.videoItem", VideoItem::new);
		MAP_CLASSES.put("object.container", Container::new);
		MAP_CLASSES.put("object.container.album", Album::new);
		MAP_CLASSES.put("object.container.album.musicAlbum", MusicAlbum::new);
		MAP_CLASSES.put("object.container.genre", Genre::new);
		MAP_CLASSES.put("object.container.genre.musicGenre", MusicGenre::new);
		MAP_CLASSES.put("object.container.person", Person::new);
		MAP_CLASSES.put("object.container.person.musicArtist", MusicArtist::new);
		MAP_CLASSES.put("object.container.playlistContainer", PlayList::new);
	}

	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
	static {
		FACTORY.setNamespaceAware(true);
		// documents come from the network, so DTDs and with them external entities are refused
		try {
			FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private UPnPFactory() {
	}

	/**
	 * Parses the items and containers of a DIDL-Lite document, in document order. The DIDL-Lite
	 * namespace must not be the default namespace (see {@link CommandUtil#correctDIDLHeader(String)}),
	 * as the objects look for their res elements without namespace.
	 */
	public static Collection<IUPnPObject> parseObjects(String xml) throws Exception {
		Element root = parse(xml).getDocumentElement();
		Collection<IUPnPObject> result = new ArrayList<IUPnPObject>();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!isObjectElement(node))
				continue;
			// Each object gets a document of its own, so it can be parsed later from any thread.
			Document document = FACTORY.newDocumentBuilder().newDocument();
			Element element = (Element) document.appendChild(document.importNode(node, true));

			String upnpClass = childText(element, UPnPNamespace.NS_UPNP, "class");
			UPnPObject object = create(upnpClass);
			if (object == null) {
				// no known class at all: the element name tells item or container
				upnpClass = "object." + element.getLocalName();
				object = create(upnpClass);
			}
			result.add(prepare(object, element.getAttribute("id"), upnpClass,
					childText(element, UPnPNamespace.NS_DC, "title"), new DIDLAdapter(element, null)));
		}
		return result;
	}

	/**
	 * Creates an object from stored values; the DIDL-Lite document (as given by
	 * {@link IUPnPObject#toXML()}) is parsed on first access.
	 *
	 * @return <code>null</code> if no implementation is known for the class.
	 */
	public static IUPnPObject createObject(String id, String title, String upnpClass, String xml) {
		UPnPObject object = create(upnpClass);
		if (object == null)
			return null;
		return prepare(object, id, upnpClass, title, new DIDLAdapter(null, xml));
	}

	private static UPnPObject create(String upnpClass) {
		for (String name = upnpClass; name != null; name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : null) {
			Supplier<UPnPObject> constructor = MAP_CLASSES.get(name);
			if (constructor != null)
				return constructor.get();
		}
		return null;
	}

	private static IUPnPObject prepare(UPnPObject object, String id, String upnpClass, String title, IXMLDOMAdapter adapter) {
		Identifier identifier = object instanceof IUPnPContainer ? new Identifier.ContainerIdentifier(id) : new Identifier(id);
		object.prepareContent(adapter, identifier, upnpClass, title);
		return object;
	}

	private static Document parse(String xml) throws Exception {
		return FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static boolean isObjectElement(Node node) {
		return node.getNodeType() == Node.ELEMENT_NODE
				&& ("item".equals(node.getLocalName()) || "container".equals(node.getLocalName()));
	}

	private static String childText(Element element, String namespace, String localName) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName()))
				return node.getTextContent();
		return null;
	}

	/**
	 * Holds the element of one object or its DIDL-Lite document; the missing one is built on
	 * request.
	 */
	private static final class DIDLAdapter implements IXMLDOMAdapter {
		private Element element;
		private String xml;

		DIDLAdapter(Element element, String xml) {
			this.element = element;
			this.xml = xml;
		}

		@Override
		public Node getDOM() throws RuntimeException {
			if (element == null) {
				try {
					Element root = parse(CommandUtil.correctDIDLHeader(xml)).getDocumentElement();
					for (Node node = root.getFirstChild(); element == null && node != null; node = node.getNextSibling())
						if (isObjectElement(node))
							element = (Element) node;
				}
				catch (Exception ex) {
					throw new RuntimeException("Cannot parse DIDL-Lite", ex);
				}
			}
			return element;
		}

		@Override
		public String getXML() throws RuntimeException {
			if (xml == null) {
				LSSerializer serializer = ((DOMImplementationLS) element.getOwnerDocument().getImplementation()).createLSSerializer();
				serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
				xml = CommandUtil.convertXMLToDIDL(serializer.writeToString(element));
			}
			return xml;
		}
	}
}
