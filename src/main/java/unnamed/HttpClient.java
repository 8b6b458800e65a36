package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
	/**
	 * Read once at class load. When empty, connections go straight to the target host.
	 */
	public static String wapProxy = MainMidlet.core.settings.getAppProperty("WAPProxy");
	private HttpConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	public boolean cancelled = false;
	public boolean returnStream = false;
	/**
	 * Cancel takes stateLock and then connLock. Streams are opened under stateLock after checking
	 * cancelled, so a cancel cannot fall between the check and the open.
	 */
	private Object stateLock = new Object();
	private Object connLock = new Object();
	/**
	 * Flat name/value pairs; the size must be even or the last lookup goes out of range.
	 */
	public static Vector extraHeaders;
	/**
	 * Shared by all clients and keyed by host. Only the most recent Set-Cookie value per host is
	 * kept.
	 */
	private static Hashtable cookies = new Hashtable();

	public final void cancel() {
		synchronized (stateLock) {
			cancelled = true;
			closeStreams();
		}
	}

	/**
	 * Each close swallows its own error so the others still run. Fields are nulled, so a repeated
	 * call does nothing.
	 */
	public final void closeStreams() {
		synchronized (connLock) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (Exception e) {
				}
			}
			if (this.connection != null) {
				try {
					this.connection.close();
				} catch (Exception e) {
				}
			}
			inputStream = null;
			this.outputStream = null;
			this.connection = null;
		}
	}

	private static void applyHeaders(HttpConnection connection) throws java.io.IOException {
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("User-Agent", MainMidlet.core.settings.userAgent);
		connection.setRequestProperty("Connection", "Close");
		if (extraHeaders != null) {
			for (int i = 0; i < extraHeaders.size(); i += 2) {
				connection.setRequestProperty((String) extraHeaders.elementAt(i),
						(String) extraHeaders.elementAt(i + 1));
			}
		}
	}

	public final Object request(String url, String method,
			Hashtable requestHeaders, Object body, Hashtable responseHeaders) {
		// Verify url validity.
		if (url != null && url.startsWith("http://")) {
			// Extract host name from url.
			int startOfHost = "http://".length();
			int endOfHost = url.indexOf('/', startOfHost);
			// a URL without a path ends with its host
			if (endOfHost < 0) {
				endOfHost = url.length();
			}
			String host = url.substring(startOfHost, endOfHost);

			// Extract resource path from url.
			String path = url.substring(endOfHost);

			// Reset the cancel flag.
			cancelled = false;

			// Open connection.
			return requestWithRetry(wapProxy, host, path, method,
					requestHeaders, body, responseHeaders);
		}
		return null;
	}
	
	private Object requestWithRetry(String wapProxy, String serverName, String resourcePath, String requestMethod, Hashtable requestHeaders, Object body, Hashtable responseHeaders) {
		// Request the data from server.
		cancelled = false;
		Object data = doRequest(wapProxy, serverName, resourcePath, requestMethod, requestHeaders, body,
				responseHeaders);
		
		// If response from the mobile carrier
		if (data instanceof byte[] && data != null && ((byte[]) data).length >= 10) {
			data = retryOnCarrierPage(wapProxy, serverName, resourcePath, requestMethod, requestHeaders, body,
					responseHeaders, data);
		}
		return data;
	}
	
	private Object retryOnCarrierPage(String wapProxy, String serverName,
			String resourcePath, String requestMethod, Hashtable requestHeaders, Object body,
			Hashtable responseHeaders, Object data) {
		// Look for WML tag.
		byte[] bytes = (byte[]) data;
		String wml = StringUtil.fromBytes(bytes, 0, Math.min(4096,
				bytes.length));
		final String tag = "<wml>";
		if (StringUtil.indexOf(wml, tag, 0) >= 0) {						
			// Wait a bit and resend request.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				// Ignore.
			}
			data = doRequest(wapProxy, serverName, resourcePath, requestMethod, requestHeaders, body,
					responseHeaders);
		}
		return data;
	}

	/**
	 * Synchronized so one request runs per client at a time. cancel() uses separate locks and can
	 * still interrupt.
	 */
	private synchronized Object doRequest(String wapProxy, String serverName,
			String resourcePath, String requestMethod, Hashtable requestHeaders, Object body, Hashtable responseHeaders) {		
		{
			try {
				// Download request.
				final String httpProtocol = "http://";
				// With a WAP proxy the URL points at the proxy, and the real host is sent in
				// X-Online-Host.
				String host = StringUtil.isEmpty(wapProxy) ? serverName : wapProxy;
				String url = httpProtocol + host + resourcePath;
				long timeStart = System.currentTimeMillis();
				MainMidlet.core.log("request: " + url);

				synchronized (stateLock) {
					if (cancelled) {
						return null;
					}
				}

				// Up to 4 attempts to open the connection; the last failure is rethrown.
				int retryCount = 4;

				while (true) {
					try {
						if (MainMidlet.core.proxy != null) {
							connection = (HttpConnection) MainMidlet.core.proxy.openConnection();
						} else {
							String urlParams = UrlBuilder.build(url);
							connection = (HttpConnection) Connector.open(urlParams, Connector.READ_WRITE, true);
						}
						break;
					} catch (Exception exception) {
						MainMidlet.core.log("HC.C: " + exception + " " + url);
						if (--retryCount <= 0) {
							throw exception;
						}
					}
				}
				connection.setRequestMethod(requestMethod);
				applyHeaders(connection);
				
				{
					String cookie;
					if (!StringUtil.isEmpty(cookie = (String) cookies.get(serverName))) {
						connection.setRequestProperty("Cookie", cookie);
					}
				}

				if (!StringUtil.isEmpty(wapProxy)) {
					connection.setRequestProperty("X-Online-Host", serverName);
				}

				// Caller headers are set last, so they override the defaults and the cookie.
				if (requestHeaders != null) {
					Enumeration keys = requestHeaders.keys();

					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = (String) requestHeaders.get(key);
						connection.setRequestProperty(key, value);
					}
				}

				// Write data to server if request has a body.
				byte[] bodyBytes = null;
				if (body instanceof byte[]) {
					bodyBytes = (byte[]) body;
				} else if (body instanceof Body) {
					bodyBytes = ((Body) body).b;
				}

				// Length-prefixed bodies carry 4 extra bytes.
				int requestLength = bodyBytes == null ? 0 : bodyBytes.length;
				if (body instanceof Body && bodyBytes != null) {
					requestLength += 4;
				}

				// Post request length beforehand.
				if (requestMethod.equals("POST")) {
					connection.setRequestProperty("Content-Length",
							String.valueOf(requestLength));
					MainMidlet.core.log("ReqLen: " + requestLength, true);
				}

				if (bodyBytes != null) {
					synchronized (stateLock) {
						if (cancelled) {
							this.closeStreams();
							return null;
						}
						this.outputStream = connection.openOutputStream();
					}

					// Send request prefix.
					if (body instanceof Body) {
						IoUtil.writeLength(this.outputStream, bodyBytes.length);
					}
					this.outputStream.write(bodyBytes);
				}

				// Receive response.
				this.connection.getResponseCode();
				int headerIndex = 0;
				String headerValue;
				// Header reading stops at the first missing value.
				while ((headerValue = this.connection.getHeaderField(headerIndex)) != null) {
					String headerName = this.connection.getHeaderFieldKey(headerIndex++);
					if (StringUtil.equalsIgnoreCase("Set-Cookie", headerName)) {
						cookies.put(serverName, headerValue);
					}
					// copy into headers
					if (responseHeaders != null) {
						responseHeaders.put(headerName, headerValue);
					}
				}

				// The connection stays open; the caller must release it through closeStreams().
				if (returnStream) {
					return connection.openInputStream();
				}

				byte[] data;
				// Parse data from input stream.
				int dataLength = (int) connection.getLength();
				// A known length is read in one go. An unknown length is read byte by byte until
				// end of stream.
				if (dataLength > 0) {
					// Allocate a correct-sized buffer.
					data = new byte[dataLength];

					// Load raw data from input stream.
					synchronized (stateLock) {
						if (cancelled) {
							this.closeStreams();
							return null;
						}
						this.inputStream = this.connection.openDataInputStream();
					}
					((DataInputStream) this.inputStream).readFully(data);
				} else {
					// Allocate a dynamic buffer.
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

					// Load raw data from input stream.
					synchronized (stateLock) {
						if (cancelled) {
							this.closeStreams();
							return null;
						}
						this.inputStream = this.connection.openInputStream();
					}
					int b;
					while ((b = this.inputStream.read()) >= 0) {
						dataStream.write(b);
					}
					data = dataStream.toByteArray();
				}

				// Log timing information.
				long timeTaken = System.currentTimeMillis() - timeStart;
				MainMidlet.core.log("resp[" + timeTaken + " ms]: " + data.length + " bytes", true);

				closeStreams();

				// Return parsed data.
				return data;
			} catch (Throwable error) {
				// Detect security exception.
				MainMidlet.core.log("HC.SH: " + error);
				this.closeStreams();
				// A permission failure shows a message and returns null; every other error is
				// rethrown unchanged.
				if (error instanceof SecurityException) {
					BaseScreen.player.currentScreen.showMessage(LocalizedText.localize("Connection failed. Please restart the application and give it permission to access network."), 1);
					return null;
				}
				else {
					throw sneakyThrow(error);
				}
			}
		}

	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
