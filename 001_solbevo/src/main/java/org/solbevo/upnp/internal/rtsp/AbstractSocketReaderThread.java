/*
 * Reads one RTSP response from a socket on a low-priority daemon thread, so the caller can send a
 * request and then collect the reply. run parses the status line, the headers and an optional body
 * into a map, then wraps it in an RTSPResponse or keeps the exception it hit. The caller starts
 * the thread and then calls receiveData, which polls mustWaitForReceiving until run has begun and
 * then blocks on the shared lock until parsing ends. isRunning has three states: null before run
 * starts, true while parsing, and false once parsing is done.
 */
package org.solbevo.upnp.internal.rtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractSocketReaderThread extends Thread{

    private static final Logger LOG = Logger.getLogger(AbstractSocketReaderThread.class.getName());


    /**
     * Appended after every body line and counted toward the body length, whatever terminator the
     * line really had.
     */
    protected static final String CRLF = "\r\n";

    /** helper for exception
     */
    private int checkCalls = 0;

    /**
     * run holds this monitor for the whole parse, and receiveData takes it afterwards, so the
     * result is read only after parsing has finished.
     */
    private final Object lock = new Object();

    private RTSPResponse response = null;
    private final Socket socket;

    /** indicates if thread is running
     */
    private volatile Boolean isRunning = null;
    /**
     * Any failure from run, kept so that receiveData can rethrow it on the caller's thread.
     */
    private Exception exception = null;
    /**
     * Kept so that receiveData can close it; closing a socket's input stream also closes the
     * socket.
     */
    private InputStream in = null;
    public AbstractSocketReaderThread(
        Socket socket,
        String threadname){
        super(threadname);
        // A daemon thread blocked on a silent socket does not stop the JVM from exiting.
        this.setDaemon(true);
        this.setPriority(MIN_PRIORITY);
        this.socket = socket;
    }

    @Override
    public final void run() {
        this.response = null;
        synchronized(this.lock){
            // Set only after the lock is held, so once a poller sees a non-null value,
            // receiveData's synchronized block has to wait for the parse to end.
            isRunning = true;
            try {
                this.in = socket.getInputStream();
                Map<String, Object> responseData = parseResponse(this.in);
                if (LOG.isLoggable(Level.FINER)){
                    StringBuilder b = new StringBuilder(
                            "RECEIVE:".concat(CRLF));
                    b.append("--------------------".concat(CRLF));
                    b.append(responseData.toString().concat(CRLF));
                    b.append("--------------------");
                    LOG.log(Level.FINER, b.toString());
                }
                this.response = new RTSPResponse(responseData);
            } catch(Exception e){
                // ResponseCodeException is caught here too, so that receiveData can rethrow it
                // unwrapped.
                exception = e;
            }
            isRunning = false;
        }
    }


    /** helper for exception
     */
    public boolean mustWaitForReceiving() throws IllegalStateException {
        // The count is never reset. After 1000 calls that still find run not started, roughly 5 s
        // of 5 ms sleeps, the call fails instead of spinning forever.
        ++checkCalls;
        if (isRunning == null){
            if (checkCalls > 1000){
                throw new IllegalStateException("Too long not running");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {}
            return true;
        }
        return false;
    }

    /**
     * True only while run is inside the parse.
     */
    protected final boolean isRunning(){
        if (isRunning == null || !isRunning){
            return false;
        }
        return true;
    }

    /**
     * Checks the status line, then stores each "Key: value" header until the blank line. If
     * Content-Length is at least 1, it reads body lines until that many characters are counted.
     * Example with Content-Length 11: "abc" counts 3+2=5, leaving 6, and "defg" counts 4+2=6,
     * leaving 0, so reading stops.
     */
    private static Map<String, Object> parseResponse(InputStream is) throws IOException, ResponseCodeException {
        Map<String, Object> map = new HashMap<String, Object>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        line = reader.readLine();
        checkStatusCode(line);
        boolean inBody = false;
        StringBuilder body = new StringBuilder();
        Integer bodyLength = null;
        int parsedBodyLength = 0;
        // Header lines are read whole; once in the body, each read is limited to the characters
        // still declared.
        while ((line = (inBody ? readBodyLine(reader, bodyLength - parsedBodyLength) : reader.readLine())) != null){
            if (line.isEmpty()){
                bodyLength = (Integer) map.get(RTSPReponseEntryType.ContentLength.getKey());
                // A missing header, zero, or an unparseable value (stored as -1 by buildValue)
                // means there is no body, so the loop ends at the blank line.
                if ((bodyLength == null) || (bodyLength < 1)){
                    break; // no body
                }
                inBody = true;
                continue;
            }
            if (!inBody){
                int index = line.indexOf(':');
                // A header line without a colon is logged and skipped, not treated as an error.
                if (index < 0){
                    LOG.log(Level.WARNING, "Invalid response line: ".concat(line));
                    continue;
                }
                String key = line.substring(0,index);
                // Only Content-Length gets a canonical key, so the lookup above finds it however
                // the server cased it; other keys keep the server's casing.
                if (RTSPReponseEntryType.ContentLength.getKey().equalsIgnoreCase(key)){
                    key = RTSPReponseEntryType.ContentLength.getKey();
                }
                String value = line.substring(index+1);
                if (value != null){
                    value = value.trim();
                }
                map.put(key, buildValue(key,value));
            } else {
                parsedBodyLength += line.length() + CRLF.length();
                body.append(line).append(CRLF);
                if ((bodyLength - parsedBodyLength) < 1){
                    break;
                }
            }
        }
        // The BODY entry exists only when body text was read, so getResponseBody returns null
        // otherwise.
        if (body.length() > 0){
            map.put(RTSPResponse.BODY, body.toString());
        }
        return map;
    }

    /**
     * Reads one line character by character without taking more than remaining characters. It
     * stops at \n, \r or \r\n, and returns null only when the stream ends before any character is
     * read.
     */
    private static String readBodyLine(BufferedReader reader, int remaining) throws IOException {
        StringBuilder b = new StringBuilder();
        int consumed = 0;
        while (consumed < remaining){
            int c = reader.read();
            if (c < 0){
                return (b.length() > 0) ? b.toString() : null;
            }
            consumed++;
            if (c == '\n'){
                return b.toString();
            }
            if (c == '\r'){
                if (consumed < remaining){
                    // Peeks at the character after \r; reset puts it back if it is not \n. The
                    // guard above keeps the peek inside the declared length.
                    reader.mark(1);
                    if (reader.read() != '\n'){
                        reader.reset();
                    }
                }
                return b.toString();
            }
            b.append((char) c);
        }
        return b.toString();
    }

    /**
     * Public becomes a list of method names and Content-Length becomes an Integer (-1 if not
     * numeric); every other header stays a string.
     */
    private static Object buildValue(String key, String value){
        if (RTSPReponseEntryType.Public.getKey().equals(key)){
            return parseList(value, ',');
        }
        if (RTSPReponseEntryType.ContentLength.getKey().equals(key)){
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    /**
     * Example: "OPTIONS, DESCRIBE,, PLAY" gives [OPTIONS, DESCRIBE, PLAY], since empty tokens and
     * whitespace-only tokens are dropped.
     */
    private static Collection<String> parseList(String list, char delimeter){
        LinkedList<String> result = new LinkedList<String>();
        StringTokenizer tokenizer = new StringTokenizer(list, Character.toString(delimeter));
        while (tokenizer.hasMoreTokens()){
            String element = tokenizer.nextToken().trim();
            if ((element != null) && (!element.isEmpty())){
                result.add(element);
            }
        }
        return result;
    }

    /**
     * "RTSP/1.0 200 OK" passes, while "RTSP/1.0 454 Session Not Found" throws
     * ResponseCodeException with 454. A missing or non-numeric code token ends in the generic
     * catch and is wrapped in an IOException.
     */
    private static void checkStatusCode(String line) throws IOException, ResponseCodeException {
        if ((line == null) || line.isEmpty()){
            throw new ProtocolException("Status line missed");
        }
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            tokenizer.nextToken(); // protocol
            String codeString = tokenizer.nextToken();
            int code = Integer.parseInt(codeString);
            if ((code < 200) || (code > 299)){
                throw new ResponseCodeException(code,
                    "No success response: ".concat(line));
            }
        }
        catch (ResponseCodeException ex) {
            throw ex;
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public RTSPResponse receiveData() throws IOException, ResponseCodeException{
        // Fails only when the thread was never started; a finished thread has a non-null
        // isRunning, so its result can still be collected.
        if (!this.isAlive() && (this.isRunning == null)){
            throw new IllegalStateException("you must start before");
        }
        while (mustWaitForReceiving()) {}
        synchronized (this.lock){
            try {
                // Closed in every case, even on failure, before the stored result or exception is
                // handed back.
                if (in != null){
                    this.in.close();
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "Couldn't close input stream for RTSP socket", e);
            }
            in = null;
            if (exception instanceof ResponseCodeException){
                throw (ResponseCodeException) exception;
            }
            if (exception != null){
                throw new IOException(exception);
            }
            return this.response;
        }
    }
}
