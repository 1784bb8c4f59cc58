package org.solbevo.satip.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ProtocolException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles a response of a SAT>IP RTSP server. It parses the response and
 * provides access to the encoded data.
 */
public class RTSPResponse
{
	/**
	 * Maps response header names to their keys in the parsed map. Lookups are case-sensitive
	 * because the map keys are the header names exactly as they appear in the response.
	 */
	private static enum ReponseEntries
	{
		/** List of supported methods. */
		Public( "Public" ),
		/** String containing the session id and an optional timeout setting. */
		Session( "Session" ),
		/** Encoded stream startup and scrambling information. */
		StreamId( "com.ses.streamID" ),
		/** Client-port and server-port values. */
		Transport( "Transport" ),
		/** Command sequence for correlation. */
		CSeq( "CSeq" );

		private final String key;

		private ReponseEntries( String key )
		{
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}
	}

	private static final Logger LOG = Logger.getLogger( SatIPConnection.class.getName() );

	/** Separator of the entries of a header value. */
	private static final char ENTRY_SEPARATOR = ';';
	/** RegEx pattern to read the timeout information from the session header. */
	private static final Pattern PATTERN_TIMEOUT = Pattern.compile( "timeout=([0-9]*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
	/** Key of the message body. */
	private static final String BODY = "#Body#";
	/** Collection with the response header entries and the body. */
	private final Map<String, Object> responseData;

	/**
	 * Analyzes the given server response and fills the internal data
	 * collection.
	 * @param responseValue Response string.
	 * @exception IOException Thrown, if a I/O problem occurs.
	 */
	RTSPResponse( String responseValue ) throws IOException
	{
		responseData = parseResponse( responseValue );
	}

	/**
	 * Reads and determines the timeout value indicated by the server for
	 * the new session.
	 *
	 * @return Timeout in seconds, or -1 if no timeout value is found.
	 */
	public int determineSessionTimeout()
	{
		final String sessionValue = (String) responseData.get( ReponseEntries.Session.getKey() );

		if( sessionValue == null ) {
			return -1;
		}
		// For a value such as "1234;timeout=60" this yields 60. A missing Session header or
		// missing timeout gives -1.
		final Matcher matcher = PATTERN_TIMEOUT.matcher( sessionValue );
		if( matcher.find() == false ) {
			return -1;
		}

		final String timeout = matcher.group( 1 );
		try {
			return Integer.parseInt( timeout );
		} catch( NumberFormatException e ) {
			return -1;
		}
	}

	/**
	 * Reads and determines the session id provided by the current response.
	 * @return Session id.
	 */
	public String determineSessionId()
	{
		final String sessionValue = (String) responseData.get( ReponseEntries.Session.getKey() );
		if( sessionValue == null ) {
			return null;
		}

		// Cuts at the last ';', so " 1234;timeout=60" gives " 1234". With no ';', or ';' as the
		// first character, the whole value is returned.
		final int indexEnd = sessionValue.lastIndexOf( ';' );
		if( indexEnd < 1 ) {
			return sessionValue;
		}
		return sessionValue.substring( 0, indexEnd );
	}

	/**
	 * Reads the streamId provided by the given response.
	 *
	 * @return Stream id for the response channel.
	 */
	public String determineStreamId()
	{
		return (String) responseData.get( ReponseEntries.StreamId.getKey() );
	}

	/**
	 * Retrieves the body (if any) of the response.
	 *
	 * @return Response body.
	 */
	public String getResponseBody()
	{
		return (String) responseData.get( BODY );
	}

	/**
	 * Parses the given response and fills a HashMap with the header lines
	 * and stores the body (if any) as entry with key {@link #BODY}.
	 *
	 * @param data Data string sent by the RTSP server.
	 * @return HashMap containing the header information and the body (if any)
	 * of the parsed response.
	 * @exception ProtocolException Thrown if the status line of the response
	 * is missing.
	 * @exception IOException Thrown if the status code of the response cannot
	 * be determined or does not indicate success.
	 */
	private static Map<String, Object> parseResponse( String data ) throws IOException
	{
		final Map<String, Object> map = new HashMap<>();

		// A null response gives an empty map. All getters then return null, and the timeout is -1.
		if( data == null ) {
			return map;
		}
		final BufferedReader rdr = new BufferedReader( new StringReader( data ) );
		String line = rdr.readLine();
		// The status line is checked before any header is read, so a failed response never yields
		// a map.
		checkStatusCode( line );

		// Determine the rest of the response.
		boolean inBody = false;
		final StringBuilder body = new StringBuilder();
		String value;

		while( (line = rdr.readLine()) != null ) {
			// The first empty line ends the header. Empty lines inside the body are dropped, and
			// the remaining body lines are rejoined with CRLF.
			if( line.isEmpty() ) {
				// Empty line => Beginn of body.
				inBody = true;
				continue;
			}

			if( inBody == false ) {
				int index = line.indexOf( ':' );
				if( index < 0 ) {
					LOG.log( Level.WARNING, "Invalid response line: " + line );
					continue;
				}
				// The value is trimmed but the key is not, so "Session: 1234;timeout=60" stores
				// "1234;timeout=60". A repeated header replaces the earlier
				// one.
				final String key = line.substring( 0, index );
				value = line.substring( index + 1 ).trim();
				map.put( key, buildValue( key, value ) );
			} else {
				body.append( line ).append( "\r\n" );
			}
		}
		if( body.length() > 0 ) {
			map.put( BODY, body.toString() );
		}

		return map;
	}

	/**
	 * Builds an appropriate value string or collection based on the type of the
	 * field.
	 * @param key Key of the field.
	 * @param value Value.
	 * @return Converted value.
	 */
	private static Object buildValue( String key, String value )
	{
		if( ReponseEntries.Public.getKey().equals( key ) ) {
			return parseList( value, ',' );
		}
		return value;
	}

	private static Collection<String> parseList( String list, char delimeter )
	{
		final LinkedList<String> result = new LinkedList<>();

		// StringTokenizer merges consecutive delimiters and does not trim, so "OPTIONS,,SETUP,
		// PLAY" gives "OPTIONS", "SETUP", " PLAY".
		final StringTokenizer tokenizer = new StringTokenizer( list, Character.toString( delimeter ) );
		while( tokenizer.hasMoreTokens() ) {
			final String element = tokenizer.nextToken();
			if( (element == null) || element.isEmpty() ) {
				// Ignore empty values.
				continue;
			}
			result.add( element );
		}
		return result;
	}

	/**
	 * Checks the status code in the given line.
	 * @param line Line with <Version> <StatusCode> <Message>.
	 * @throws ProtocolException Thrown if the status line is empty.
	 * @throws IOException Thrown if the status code cannot be determined or
	 * the RTSP request was not successful.
	 */
	private static void checkStatusCode( String line ) throws IOException
	{
		// Check the status code.
		if( (line == null) || (line.isEmpty()) ) {
			throw new ProtocolException( "Status line missed" );
		}

		try {
			final StringTokenizer tokenizer = new StringTokenizer( line, " " );
			tokenizer.nextToken(); // Version
			final String codeString = tokenizer.nextToken();
			final int code = Integer.parseInt( codeString );
			// Only 2xx codes count as success. For example, "RTSP/1.0 454 Session Not Found"
			// throws.
			if( (code < 200) || (code > 299) ) {
				throw new IOException( "No success response: " + line );
			}
			return;
		} catch( IOException exc ) {
			throw exc;
		} catch( Exception exc ) {
			// Re-throw exception as IOException
			throw new IOException( exc );
		}
	}
}
