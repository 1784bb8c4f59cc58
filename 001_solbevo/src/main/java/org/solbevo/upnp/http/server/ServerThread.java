/*
 * Accepts HTTP connections for local media on a server socket opened at construction and serves
 * each one on its own daemon worker thread. The constructor binds the socket to a free port, which
 * Server reads through the serversocket field to report the listening port. run builds one shared
 * HttpService whose registry sends every request to HttpFileHandler, then loops on accept and
 * hands each bound connection to a ConnectionThread. giveUp ends the accept loop by interrupting
 * the thread and closing the socket.
 */
package org.solbevo.upnp.http.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * The server thread based on http client
 *
 */
class ServerThread extends Thread {

	/**
	 * Opened in the constructor and closed only by giveUp; Server.getServerPort reads its local
	 * port while the server is running.
	 */
	final ServerSocket serversocket;

	/**
	 * Worker for a single accepted connection; all workers share the one HttpService built in run,
	 * and each gets its own HttpContext.
	 */
	static class ConnectionThread extends Thread {

		private final HttpService httpservice;
		private final HttpServerConnection conn;

		public ConnectionThread(HttpService httpservice, HttpServerConnection conn) {
			super(new StringBuilder("Client connection thread ").append(conn).toString());
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			this.httpservice = httpservice;
			this.conn = conn;
		}

		@Override
		public void run() {
			HttpContext context = new BasicHttpContext(null);
			try {
				// Keeps serving requests until the connection is closed or the worker is
				// interrupted.
				while (!interrupted() && conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (SocketException ex) {
				Server.LOG.log(Level.FINER,"Exception for socket while serving content as server: "+ex.getMessage());
			} catch (HttpException ex) {
				Server.LOG.log(Level.SEVERE,"Unrecoverable HTTP protocol violation",ex);
			} catch (Exception ex) {
				Server.LOG.log(Level.WARNING,"Exception while serving content as server: "+ex.getMessage());
			} finally {
				try {
					// Runs on every exit path, so the client socket is released even after an
					// exception; a failure while closing is ignored because the thread ends here
					// anyway.
					this.conn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}

	}

	/**
	 * A socket failure surfaces as IllegalStateException, which Server.start catches and logs,
	 * leaving no server thread stored.
	 */
	public ServerThread() throws IllegalStateException {
		super("Local UPnP Resource Thread");
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
		try {
			// Port 0 lets the operating system pick any free port, so the real port is known only
			// through getLocalPort.
			this.serversocket = new ServerSocket(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void run() {
		HttpParams params = new BasicHttpParams();
		// Socket read timeout is 50000 ms and the buffer is 8 * 1024 = 8192 bytes.
		params
				.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 50000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER, new StringBuilder("HttpComponents/1.1, eezUPnP, ").append(System.getProperty("os.name")).append("/").append(System.getProperty("os.version")).toString());

		BasicHttpProcessor httpproc = new BasicHttpProcessor();
		httpproc.addInterceptor(new ResponseDate());
		httpproc.addInterceptor(new ResponseServer());
		httpproc.addInterceptor(new ResponseContent());
		httpproc.addInterceptor(new ResponseConnControl());

		HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
		// The pattern "*" maps every request path to the same HttpFileHandler.
		reqistry.register("*", new HttpFileHandler());

		// With a no-reuse strategy, connections are not kept alive between requests.
		HttpService httpService = new HttpService(httpproc, new NoConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		httpService.setParams(params);
		httpService.setHandlerResolver(reqistry);
		Server.LOG.log(Level.FINE,"Listening on port " + this.serversocket.getLocalPort() + " for incoming request for media files on local computer");
		// The interrupt flag alone cannot wake a blocked accept; giveUp also closes the socket,
		// which makes accept throw.
		while (!Thread.interrupted()) {
			try {
				// Set up HTTP connection
				Socket socket = this.serversocket.accept();
				DefaultHttpServerConnection conn = new DefaultHttpServerConnection() {
					@Override
					public HttpRequest receiveRequestHeader() throws HttpException, IOException {
						return super.receiveRequestHeader();
					}

					@Override
					public void sendResponseHeader(HttpResponse response) throws HttpException, IOException {
						super.sendResponseHeader(response);
					}
				};
				conn.bind(socket, params);

				// Start worker thread
				Thread t = new ConnectionThread(httpService, conn);
				t.start();
			} catch (Exception e) {
				// Any exception from accept or binding ends the accept loop, and with it this
				// thread.
				break;
			}
		}
	}

	/**
	 * Writes the request line and headers to standard output, but only if the request has at least
	 * one header.
	 */
	static void debugHeader(HttpRequest request) {
		Header[] arrHeaders = request.getAllHeaders();
		if (arrHeaders != null && arrHeaders.length > 0) {
			System.out.println("\n<-- HEADERS Request");

			// only request
			if (request.getRequestLine() != null) {
				System.out.println(request.getRequestLine());
			}

			for (Header header : arrHeaders) {
				System.out.println(header.getName() + ": " + header.getValue());
			}
		}
	}

	static void debugHeader(HttpResponse response) {
		Header[] arrHeaders = response.getAllHeaders();
		if (arrHeaders != null && arrHeaders.length > 0) {
			System.out.println("--> HEADERS Response");

			if (response.getStatusLine() != null) {
				System.out.println(response.getStatusLine());
			}

			for (Header header : arrHeaders) {
				System.out.println(header.getName() + ": " + header.getValue());
			}
		}
	}

	/**
	 * Interrupts first so the loop check fails, then closes the socket to release a thread blocked
	 * in accept.
	 */
	void giveUp() {
		this.interrupt();
		try {
			if (!this.serversocket.isClosed()) {
				this.serversocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	
}
