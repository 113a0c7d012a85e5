/*
 * Guards a wrapped DefaultHttpClient: every execute overload first checks the connection policy
 * against ActiveNetworkState and throws ConnectException when the network is not allowed, and only
 * then delegates. The constructor reads proxy and timeout settings from the "global.network"
 * storage. On API 16 through 20 it also wraps the https socket factory so that new sockets enable
 * only non-SSL protocols. Three of the overloads log request and response sizes when tracing is
 * on. release must be called to drop the network observer, and finalize calls it as a last resort.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.debug.LeakTracer;

public class CommonHttpClient implements HttpClient {

	/**
	 * Selects the rule in isNetworkAllowed: 1 allows only Wi-Fi, 2 refuses roaming, and any other
	 * value, including the default 0, allows any connected network.
	 */
	protected final int connectionPolicy;
	
	/**
	 * Created per client and registered as an observer in its own constructor; it stays registered
	 * until release.
	 */
	protected final ActiveNetworkState networkState;
	
	/**
	 * Holds every request, parameter, credential and scheme change; this class adds only the
	 * policy check and logging.
	 */
	protected final DefaultHttpClient client;
	
	public CommonHttpClient(Context context) {
		// Policy 0 falls into the default branch of isNetworkAllowed, so any connected network is
		// allowed.
		this(context, 0);
	}
	
	public CommonHttpClient(Context context, int policy) {
		connectionPolicy = policy;		
		networkState = new ActiveNetworkState(context);
		client = new DefaultHttpClient();
		
		// Must run after client is assigned, because it writes client params and the scheme
		// registry; its failures are caught inside, so construction still succeeds.
		loadSettings(context);
		
		LeakTracer.track(this, "CommonHttpClient");
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	/**
	 * After this the cached network state is no longer marked stale on changes, so later execute
	 * calls keep judging against the last network info read.
	 */
	public void release() {
		networkState.unregister();
	}	
		
	public void setProxy(String hostname, int port, String username, 
						String password) {
		// Sets the proxy as the default route for every request sent through this client.
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost(hostname, port));
		
		// Credentials are registered only when both username and password are non-empty, and they
		// apply only to this proxy host and port.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			client.getCredentialsProvider().setCredentials(
					new AuthScope(hostname, port),
					new UsernamePasswordCredentials(username, password));
		}
	}
	
	public void setConnectTimeout(int milliseconds) {
		// Value in milliseconds; loadSettings calls this only for a stored value above 0.
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, milliseconds);
	}
	
	public void setSocketTimeout(int milliseconds) {
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, milliseconds);
	}
	
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// The check runs before any I/O, so no connection is attempted. ConnectException is an
		// IOException, so callers see it like a failed connect.
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		
		// The response is logged only if client.execute returns; when it throws, only the request
		// line is logged.
		logRequest(request.getURI(), request);
		HttpResponse response = client.execute(request);		
		logResponse(request.getURI(), response);
		
		return response;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		
		logRequest(request.getURI(), request);
		HttpResponse response = client.execute(request, context);
		logResponse(request.getURI(), response);
		
		return response;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		// This overload passes straight through without logging.
		return client.execute(target, request);
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		// The handler overloads return the handler's result rather than an HttpResponse, so
		// logResponse has nothing to take.
		return client.execute(request, responseHandler);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		
		logRequest(target, request);
		HttpResponse response = client.execute(target, request, context);
		logResponse(target, response);
		
		return response;
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		return client.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		return client.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {
		if(!isNetworkAllowed()) {
			throw new ConnectException("Network is unavailable.");
		}
		return client.execute(target, request, responseHandler, context);
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}
	
    protected void loadSettings(Context context) {
    	try {
	    	// Any exception here, including a failed cast or missing storage, goes to the catch
	    	// below. Settings applied before the failure stay in place, so the proxy may be set
	    	// while the timeouts are not.
	    	Storage storage = (Storage) new StorageManagerDelegate(context)
	    		.getStorage("global.network");
	    	String proxy_host = storage.getString("proxy_host", null);
	    	// The port defaults to 0 when it is not stored; user and password may be null, which
	    	// skips the credentials.
	    	if (!TextUtils.isEmpty(proxy_host)) {
	    		setProxy(proxy_host, storage.getInt("proxy_port", 0),
						storage.getString("proxy_user", null), 
						storage.getString("proxy_pwd", null));
	    	}
	    	
	    	// The default -1 marks a missing value; 0 and negative values are also ignored, which
	    	// keeps the library default.
	    	int conn_timeout = storage.getInt("conn_timeout", -1);
	    	if(conn_timeout > 0) {
	    		setConnectTimeout(conn_timeout);
	    	}
	    	
	    	int so_timeout = storage.getInt("so_timeout", -1);
	    	if(so_timeout > 0) {
	    		setSocketTimeout(so_timeout);
	    	}
	    	
	    	// Enable all supported TLS protocols on HTTPS sockets
	    	int version = Build.VERSION.SDK_INT;
	    	// Covers API 16 up to 20 inclusive. The registered https scheme is replaced by one
	    	// that wraps its current factory on port 443. A factory that is not a
	    	// LayeredSocketFactory raises ClassCastException, which the catch below absorbs.
	    	if ( version >= Build.VERSION_CODES.JELLY_BEAN && version < Build.VERSION_CODES.LOLLIPOP) {
			    SchemeRegistry registry = getConnectionManager().getSchemeRegistry();
			    Scheme current = registry.get("https");
			    Scheme updated = new Scheme("https", new TlsSocketFactory
			    		((LayeredSocketFactory)current.getSocketFactory()), 443);
			    registry.register(updated);
	    	}
    	} catch (Exception e) {
    		DebugLog.warnThrowable("CommonHttpClient", "onInitialize()", e);
    	}
    }
	
    /**
     * Connectivity is checked first, so a disconnected device is refused under every policy.
     * Example: connected on mobile data with policy 1, isWifi is false, so allowed stays false and
     * execute throws.
     */
    protected boolean isNetworkAllowed() {
		boolean allowed = false;
		if (networkState.isConnected()) {
			switch (connectionPolicy) {
			case 1: // Wi-Fi only
				if (networkState.isWifi()) {
					allowed = true;
				}
				break;
			case 2: // no roaming
				if (!networkState.isRoaming()) {
					allowed = true;
				}
				break;
			default:
				allowed = true;
				break;
			}
		}
		
		return allowed;
	}
    
    /**
     * The length stays 0 for requests without an entity. getContentLength reports -1 when the
     * length is unknown, so -1 can appear in the log.
     */
    protected static void logRequest(URI uri, HttpRequest request) {
		if (NetworkTracer.isTracingEnabled()) {
			long length = 0;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (null != entity) {
					length = entity.getContentLength();
				}
			}
			
			StringBuilder builder = new StringBuilder()
				.append("Request[apache]: (")
				.append(length)
				.append(") to (")
				.append(uri.toASCIIString())
				.append(").");
			DebugLog.info("CommonHttpClient", builder.toString());
		}
	}
    
    /**
     * Logs only the target's scheme, host and port from HttpHost.toURI, not the request path.
     */
    protected static void logRequest(HttpHost target, HttpRequest request) {
		if (NetworkTracer.isTracingEnabled()) {
			long length = 0;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (null != entity) {
					length = entity.getContentLength();
				}
			}
			
			StringBuilder builder = new StringBuilder()
				.append("Request[apache]: (")
				.append(length)
				.append(") to (")
				.append(target.toURI())
				.append(").");
			DebugLog.info("CommonHttpClient", builder.toString());
		}
	}
    
    protected static void logResponse(URI uri, HttpResponse response) {
		if (NetworkTracer.isTracingEnabled()) {
			HttpEntity entity = response.getEntity();
			long length = 0;
			if (null != entity) {
				length = entity.getContentLength();
			}
			
			StatusLine statusLine = response.getStatusLine();
			StringBuilder builder = new StringBuilder()
				.append("Response[apache]: (")
				.append(length)
				.append(", ")
				.append(null != statusLine ? statusLine.getStatusCode() : statusLine)
				.append(") from (")
				.append(uri.toASCIIString())
				.append(").");
			
			DebugLog.info("CommonHttpClient", builder.toString());
		}
	}
    
    protected static void logResponse(HttpHost target, HttpResponse response) {
		if (NetworkTracer.isTracingEnabled()) {
			HttpEntity entity = response.getEntity();
			long length = 0;
			if (null != entity) {
				length = entity.getContentLength();
			}
			
			StatusLine statusLine = response.getStatusLine();
			StringBuilder builder = new StringBuilder()
				.append("Response[apache]: (")
				.append(length)
				.append(", ")
				.append(null != statusLine ? statusLine.getStatusCode() : statusLine)
				.append(") from (")
				.append(target.toURI())
				.append(").");
			DebugLog.info("CommonHttpClient", builder.toString());
		}
	}
    
    /**
     * Forwards every call to the wrapped factory and only adjusts the enabled protocols on sockets
     * returned by the two createSocket methods.
     */
    private static final class TlsSocketFactory implements LayeredSocketFactory {

    	private final LayeredSocketFactory delegate;
    	    	
    	public TlsSocketFactory(LayeredSocketFactory factory) {
    		delegate = factory;
		}
    	
		@Override
		public Socket connectSocket(Socket sock, String host, int port,
				InetAddress localAddress, int localPort, HttpParams params) throws IOException {
			
			return delegate.connectSocket(
					sock, host, port, localAddress, localPort, params);
		}

		@Override
		public Socket createSocket() throws IOException {
			Socket socket = delegate.createSocket();
			enableTlsProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, 
								boolean autoClose) throws IOException {
			Socket s = delegate.createSocket(socket, host, port, autoClose);
			enableTlsProtocols(s);
			
			return s;
		}

		/**
		 * Keeps each supported protocol whose name does not start with "SSL". Example: supported
		 * {SSLv3, TLSv1, TLSv1.2} becomes enabled {TLSv1, TLSv1.2}. Plain sockets, and an empty
		 * result, leave the socket unchanged.
		 */
		private static void enableTlsProtocols(Socket socket) {
			if (socket instanceof SSLSocket) {
				SSLSocket ssl = (SSLSocket) socket;
				List<String> protocols = new ArrayList<String>();
				for (String protocol : ssl.getSupportedProtocols()) {
					if (protocol != null && !protocol.startsWith("SSL")) {
						protocols.add(protocol);
					}
				}
				if (!protocols.isEmpty()) {
					ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
				}
			}
		}

		@Override
		public boolean isSecure(Socket socket) {
			return delegate.isSecure(socket);
		}
	}
}
