package org.solbevo.satip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.solbevo.satip.dvb.ProgramStreamDefinition;
import org.solbevo.upnp.Activator;

/**
 * Reads/Writes saved channel definitions to a file in our proprietary XML format.
 *
 */
public class ChannelListReaderWriter {

	/** Logger */
	private static final Logger LOG = Logger.getLogger( ChannelListReaderWriter.class.getName() );

	/** Channel root container */
	private static final String ROOT_CONTAINER_NODE_CHANNELS           = "channels";

	/** Channel root container version */
	private static final String ROOT_CONTAINER_NODE_CHANNELS_ATTRIBUTE_VERSION = "version";
	
	/** Channel node */
	private static final String NODE_CHANNEL                           = "channel";
	
	/** Streams child node in channels container */
	private static final String CHILD_CONTAINER_NODE_STREAMS           = "streams";

	/** Child within streams node in channels container */
	private static final String CHILD_NODE_STREAM                      = "stream";
	
	/** Service type in channels container */
	private static final String ATTRIBUTE_SERVICETYPE                  = "servicetype";
	
	/** Stream type in channels container */
	private static final String ATTRIBUTE_STREAMTYPE                   = "type";

	/** Elementary PID in channels container */
	private static final String ATTRIBUTE_ELEMENTARYPID                = "pid";

	/** Provider in channels container */
	private static final String ELEMENT_PROVIDER                       = "provider";

	/** Program name in channels container */
	private static final String ELEMENT_NAME                           = "name";
	
	/** Program number in channels container */
	private static final String ELEMENT_NUMBER                         = "number";
	
	/** Query part in channels container */
	private static final String ELEMENT_QUERY                          = "querypart";

	/** Sources element in channels container */
	private static final String ELEMENT_SOURCES                        = "srcs";
	
	/** File format version */
	private static final int FORMAT_VERSION = 2;

	/**
	 * Implementation of {@link IChannel} based on content
	 * read from channel file
	 * 
	 */
	private static class ConfiguredChannel implements IChannel {

		/**
		 * When built by parseChannels, providerName and programName may be null, but streams and
		 * sources are always non-empty.
		 */
		private final String providerName;
		private final String programName;
		private final int programNumber;
		private final String queryPart;
		private final int serviceType;
		private final Collection<IStream> streams;
		private final int[] sources;

		/**
		 * Constructor.
		 */
		public ConfiguredChannel( final int programNumber,
								  final String provider,
							      final String name, 
								  final String queryPart, 
							      final int serviceType,
							      final Collection<IStream> streams,
							      final int[] sources ) {
			this.programNumber = programNumber;
			this.providerName = provider;
			this.programName = name;
			this.queryPart = queryPart;
			this.serviceType = serviceType;
			this.streams = streams;
			this.sources = sources;
		}

		@Override
		public int[] getProvidingSources() {
			// Returns the stored array itself, so a caller changing it changes this channel.
			return sources;
		}
		
		@Override
		public String getProgramName() {
			return programName;
		}
		
		@Override
		public String getProviderName() {
			return providerName;
		}
		
		@Override
		public int getProgramNumber() {
			return programNumber;
		}
		
		@Override
		public String getPartialQueryPart() {
			return queryPart;
		}
		
		@Override
		public int getServiceType() {
			return serviceType;
		}

		@Override
		public Collection<IStream> getStreamDefinitions() {
			return streams;
		}
	}

	/**
	 * Check if file format is valid.
	 * @param doc Document
	 * @return <code>true</code> if everything is fine - <code>false</code> otherwise
	 */
    private boolean isValidFileFormat( Document doc ) {
        // Counts every <channels> element in the document, nested ones included. Exactly one is
        // accepted.
        NodeList nodeChannels = doc.getElementsByTagName( ROOT_CONTAINER_NODE_CHANNELS );
        if( nodeChannels.getLength() < 1 ) {
        	LOG.log( Level.SEVERE, "No root node <" + ROOT_CONTAINER_NODE_CHANNELS + "> found" );
        	return false;
        }
        if( nodeChannels.getLength() > 1 ) { // more then 1 means file garbled 
        	LOG.log( Level.SEVERE, "Too many root nodes <" + ROOT_CONTAINER_NODE_CHANNELS + "> found" );
        	return false;
        }
        Node nodeRoot = nodeChannels.item( 0 );
        Node versionNode = nodeRoot.getAttributes().getNamedItemNS( null, ROOT_CONTAINER_NODE_CHANNELS_ATTRIBUTE_VERSION );
        // A missing or non-numeric version attribute parses to -1 and is rejected like any other
        // mismatch.
        int version = parseInteger( versionNode );
        if( version != FORMAT_VERSION ) {
        	// other (older) formats are not parsed
        	LOG.log( Level.SEVERE, "Unsupported (old?) channel file version " + version + " found, actual is " + FORMAT_VERSION );
        	return false;
        }
        return true;
    }
    
	/**
	 * Create channel configured from channel file
	 * @param url to file to read channels from
	 * @return List with all configured channels
	 * @throws RuntimeException in case of any error
	 */
	public Collection <IChannel> parseChannels( final URL url ) throws RuntimeException {
		Collection<IChannel> channels = new LinkedList <>();
		InputStream is = null;
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware( true );
			// don't resolve external entities or DTDs
			domFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			domFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			domFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			domFactory.setExpandEntityReferences( false );
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			is = url.openStream();
			Document doc = builder.parse( is );
            
            // An invalid file is reported to the user and yields an empty list, not an exception.
            if( !isValidFileFormat( doc ) ) {
            	Activator.showStatus( new Status( IStatus.WARNING, "org.solbevo.upnp", "Couldn't load channel list, beause not valid" ) );
            	return channels;
            }
            
            // Finds <channel> elements at any depth, in document order. i also counts channels
            // that get skipped, so logged positions match the file.
            NodeList nodeChannels = doc.getElementsByTagName( NODE_CHANNEL );
            for( int i = 0; i < nodeChannels.getLength(); i++ ) {
            	Node nodeChannel = nodeChannels.item( i );
            	NodeList nodeChannelElements = nodeChannel.getChildNodes();
            	// servicetype is optional and becomes -1 when missing or not a number.
            	int serviceType = parseInteger( nodeChannel.getAttributes().getNamedItemNS( null, ATTRIBUTE_SERVICETYPE ) );
            	String providerName = null;
            	String programName = null;
            	int programNumber = -1;
            	String queryPart = null;
            	Collection <IStream> streams = null;
            	int[] sources = null;
            	// Non-element children such as whitespace text match no case. A repeated element
            	// overwrites the earlier value.
            	for( int j = 0; j < nodeChannelElements.getLength(); j++ ) {
            		Node nodeElement = nodeChannelElements.item( j );
            		switch( nodeElement.getNodeName() ) {
            		case ELEMENT_NUMBER :
            			programNumber = parseInteger( nodeElement );
            			break;
            		case ELEMENT_PROVIDER :
            			providerName = nodeElement.getTextContent();
            			break;
            		case ELEMENT_NAME :
            			programName = nodeElement.getTextContent();
            			break;
            		case ELEMENT_QUERY :
            			queryPart = nodeElement.getTextContent();
            			break;
            		case CHILD_CONTAINER_NODE_STREAMS :
            			streams = parseStreams( nodeElement.getChildNodes(), i );
            			break;
            		case ELEMENT_SOURCES :
            			sources = parseSources( nodeElement.getTextContent() );
            			break;
            		}
            	}
            	// A channel needs a number of 0 or more, a non-empty query part, at least one
            	// valid stream and at least one parsed source. Provider and name may be missing.
            	// Incomplete channels are logged and skipped, and the rest still load.
            	if( programNumber < 0 || 
            		queryPart == null || queryPart.isEmpty() ||
            		streams == null || streams.isEmpty() 
            	  ||sources == null ) {
            		LOG.log( Level.WARNING,
            				 "Channel list at " + url +
            				 " contains incomplete channel description at position " + i + 
            				 "(" + programNumber + "/" + programName + ")" );
            		continue;
            	}
            	ConfiguredChannel channel =
            		new ConfiguredChannel( programNumber, providerName, programName, queryPart, serviceType, streams, sources );
            	channels.add( channel );
            }
		} catch( FileNotFoundException e ) {
			// file was not there - empty list
		}
		catch( IOException | SAXException | ParserConfigurationException | java.lang.NumberFormatException ex ) {
			// Any other read or parse failure aborts the whole load, and the channels parsed so
			// far are discarded.
			throw new RuntimeException( ex );
		} finally {
			try {
				if( is != null ) is.close();
			} catch( IOException e ) { } // ignore
		}
		return channels;
	}

	/**
	 * Make a collection of integers out of the given String 
	 * @param srcList String to parse
	 * @return Array with decoded integers or <code>null</code> if none could be decoded
	 */
	private int[] parseSources( final String srcList ) {
		// Example: "1,x,,3" gives {1, 3}. "1, 2" gives {1}, because parseInt doesn't trim the
		// space before 2.
		List<Integer> listSources = new LinkedList<>();
    	StringTokenizer tokenizer = new StringTokenizer( srcList, "," );
    	while( tokenizer.hasMoreTokens() ) {
    		String sV = tokenizer.nextToken();
    		if( sV == null || sV.isEmpty() ) continue;
			try {
				int iV = Integer.parseInt( sV );
				listSources.add( iV );
			} catch( java.lang.NumberFormatException nfe ) {
				// ignore
			}
    	}
    	// Null rather than an empty array, so parseChannels rejects the channel.
    	if( listSources.isEmpty() ) {
    		return null;
    	}
    	int[] sources = new int[ listSources.size() ];
    	for( int i = 0; i < listSources.size(); i++ ) {
    		sources[ i ] = listSources.get( i ).intValue();
    	}
    	return sources;
	}

	/**
	 * Parse a list of streams from given node list
	 * @param streamElements {@link NodeList} to decode {@link IStream} from
	 * @param channelIndex Index of this channel within channel list 
	 * @return Collection with {@link IStream} definitions - empty (never <code>null</code>), 
	 *         if nothing could be parsed
	 */
	private Collection <IStream> parseStreams( final NodeList streamElements, final int channelIndex ) {
		Collection <IStream> streams = new LinkedList<>();
		for( int j = 0; j < streamElements.getLength(); j++ ) {
			Node streamType = null;
			Node pid = null;
			Node nodeElement = streamElements.item( j );
			// Only <stream> children count. Other nodes, including whitespace text, are passed
			// over.
			switch( nodeElement.getNodeName() ) {
			case CHILD_NODE_STREAM :
				streamType = nodeElement.getAttributes().getNamedItemNS( null, ATTRIBUTE_STREAMTYPE );
				pid = nodeElement.getAttributes().getNamedItemNS( null, ATTRIBUTE_ELEMENTARYPID );
				if( streamType == null || pid == null ) {
					LOG.log( Level.WARNING, 
							 "Channel with invalid stream definition " +
							 "(missing value) at position " + channelIndex );
					// This continue moves to the next child of the loop. A bad stream is dropped,
					// but the channel keeps its other streams.
					continue;
				}
				// otherwise - we're good
				int iStreamType = parseInteger( streamType );
				int iPID = parseInteger( pid );
				if( iStreamType < 0 || iPID < 0 ) {
					LOG.log( Level.WARNING, 
							 "Channel with invalid stream definition " +
							 "(invalid value) at position " + channelIndex );
					continue;
				}
				streams.add( new ProgramStreamDefinition( iStreamType, iPID ) );
				break;
			}
		}
		return streams;
	}

	/**
	 * Parse given node as integer
	 * @param attribute {@link Node} to decode as integer
	 * @return Integer or -1 if failed to parse
	 */
    private int parseInteger( final Node attribute ) {
		// -1 doubles as the failure value, so callers treat any negative result as missing. Text
		// is not trimmed, so "<number> 5 </number>" also gives -1.
		if( attribute == null ) return -1;
		String value = attribute.getTextContent();
		if( value == null ) return -1;
		try {
			return Integer.parseInt( value );
		} catch( Exception ex ) {
			return -1;
		}
	}

	/**
	 * Write given channel list to file.
	 * @param channels Collection with channels to write
	 * @param toFile File to write to
	 * @throws RuntimeException in case of any error
	 * @throws IllegalArgumentException in case file is not a file, but a directory 
	 */
    public void saveChannels( final Collection<? extends IChannel> channels, final File toFile ) throws RuntimeException {
    	// Checked before the XML is built or the file is touched.
    	if( toFile.isDirectory() ) {
    		throw new IllegalArgumentException( "Given file " + toFile.getName() + " is a directory" );
    	}
		// The whole document is built in memory first. The file is opened, and thereby truncated,
		// only afterwards, so a failure while building leaves an existing file as it was.
		StringBuilder buffer = new StringBuilder();
		buffer.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" ).append( "\n" );
		buffer.append( "<" + ROOT_CONTAINER_NODE_CHANNELS + " " + ROOT_CONTAINER_NODE_CHANNELS_ATTRIBUTE_VERSION + "=\"" +  Integer.toString( FORMAT_VERSION ) + "\">" ).append( "\n" );
		for( IChannel channel : channels ) {
			buffer.append( " <channel " + ATTRIBUTE_SERVICETYPE + "=\"" + channel.getServiceType() + "\"" + ">" ).append( "\n" );
			buffer.append( "  <" + ELEMENT_NUMBER + ">" ).append( channel.getProgramNumber() ).append( "</" + ELEMENT_NUMBER + ">" ).append( "\n" ) ;
			// Null provider and name are written as empty CDATA, so they read back as "" rather
			// than null.
			buffer.append( "  <" + ELEMENT_PROVIDER + "><![CDATA[" ).append( channel.getProviderName() != null ? channel.getProviderName() : "" ).append( "]]></" + ELEMENT_PROVIDER + ">" ).append( "\n" );
			buffer.append( "  <" + ELEMENT_NAME + "><![CDATA[" ).append( channel.getProgramName() != null ? channel.getProgramName() : "" ).append( "]]></" + ELEMENT_NAME + ">" ).append( "\n" );
			buffer.append( "  <" + ELEMENT_QUERY + "><![CDATA[" ).append( channel.getPartialQueryPart() ).append( "]]></" + ELEMENT_QUERY + ">" ).append( "\n" );
			// Joins the sources with commas in the form parseSources reads, e.g. {1, 3} gives
			// "1,3". The array must not be empty, or get() throws NoSuchElementException.
			String strOfInts = 
				Arrays.
				stream( channel.getProvidingSources() ).
				mapToObj( String::valueOf ).
				reduce( ( a, b ) -> a.concat( "," ).concat( b ) ).
				get();
			buffer.append( "  <" + ELEMENT_SOURCES + ">" ).append( strOfInts ).append( "</" + ELEMENT_SOURCES + ">" ).append( "\n" );
			buffer.append( "  <" + CHILD_CONTAINER_NODE_STREAMS + ">" ).append( "\n" );
			for( IStream stream : channel.getStreamDefinitions() ) {
				// Negative type or pid values are written as they are, but parseStreams skips them
				// on load.
				buffer.append( "   <" + CHILD_NODE_STREAM + " " + ATTRIBUTE_STREAMTYPE + "=\"" + stream.getStreamType() + "\" " + ATTRIBUTE_ELEMENTARYPID + "=\"" + stream.getElementaryPID() + "\"" + "/>" ).append( "\n" );
			}
			buffer.append( "  </" + CHILD_CONTAINER_NODE_STREAMS + ">" ).append( "\n" );
			buffer.append( " </channel>" ).append( "\n" );
		}
		buffer.append( "</" + ROOT_CONTAINER_NODE_CHANNELS + ">" );
		BufferedWriter writer = null;
		try {
			// write in the encoding declared in the XML header
			writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( toFile ), StandardCharsets.UTF_8 ) );
			writer.write( buffer.toString() );
			writer.flush();
		} catch( IOException e ) {
			throw new RuntimeException( e );
		} finally {
			try {
				// Closing flushes the buffered writer. Without it the file could stay empty or
				// partial.
				if( writer != null ) writer.close();
			} catch( IOException e ) { }
		}
	}
}
