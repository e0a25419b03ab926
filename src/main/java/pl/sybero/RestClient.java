/*
 * Fetches JSON from a server by GET or form-encoded POST, wraps the parsed body under a "data"
 * key, and can keep each response body as a file in the app cache folder. The public get/post
 * methods turn arguments into a map, then makeRequest or makePostRequest build a URL that also
 * serves as cache key and return a fresh cache file's contents if one exists. Otherwise
 * makeHttpRequest or makeHttpPostRequest send the request on the one shared client, write the body
 * to the cache, and repeat the request at the Location of a 301 or 302. Checked failures are
 * printed and turn into a null result.
 */
package pl.sybero;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.melbeno.utils.Debug;
import com.melbeno.utils.Streams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient {

	// A run points this at another server with -Drestclient.base_url=...; read once, when the
	// class loads.
	public static final String BASE_URL = System.getProperty("restclient.base_url",
			"https://www.dailynews.example/jsonapi/");

	/**
	 * Set once in the constructor; every cache file lies directly in this folder, named by the hex
	 * MD5 of its request URL.
	 */
	private File cacheFolder=null;
	/**
	 * One client for this object's life, shared by every GET and POST it sends.
	 */
	private final HttpClient httpClient;

	public RestClient(Context c) {
		cacheFolder=c.getCacheDir();
		// The string passed here is sent as the User-Agent of every request.
		httpClient=	AndroidHttpClient.newInstance("DailyNews Android");
		

		
	}

	/**
	 * Params come in key/value pairs at even/odd indexes, so the count must be even; e.g.
	 * ("page","2","q","x") becomes {page=2, q=x}, and a repeated key keeps its last value. A
	 * TreeMap sorts the keys, so the same pairs in any order build the same URL and hit the same
	 * cache file.
	 */
	public final JSONArray getArray(final String url, final long cacheTime,
			final String... params) {
		final TreeMap<String, String> paramsMap =

		new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}

		return getArray(url, paramsMap, cacheTime);
	}

	public final JSONObject getObject(final String url, final long cacheTime,
			final String... params) {
		final TreeMap<String, String> paramsMap =

		new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}

		return getObject(url, paramsMap, cacheTime);
	}

	/**
	 * ".json" is appended to the path; if "data" holds an object or plain value instead of an
	 * array, getJSONArray throws, and the result is null.
	 */
	public final JSONArray getArray(final String url,
			final Map<String, String> params, final long cacheTime) {
		final JSONObject data =

		makeRequest(url + ".json", params, cacheTime);
		if (data != null) {
			try {
				return data.getJSONArray("data");
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unwraps "data" as an object; a top-level array or value in the response gives null.
	 */
	public final JSONObject getObject(final String url,
			final Map<String, String> params, final long cacheTime) {
		final JSONObject data =

		makeRequest(url + ".json", params, cacheTime);
		if (data != null) {
			try {
				return data.getJSONObject("data");
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	
	/**
	 * Same pairing and sorting as getArray, but the pairs become a POST form body.
	 */
	public final JSONObject postObject(final String url, final long cacheTime,
			final String... params) {
		final TreeMap<String, String> paramsMap =

		new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}

		return postObject(url, paramsMap, cacheTime);
	}

	public final JSONArray postArray(final String url, final long cacheTime,
			final String... params) {
		final TreeMap<String, String> paramsMap =

		new TreeMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}

		return postArray(url, paramsMap, cacheTime);
	}
	
	
	/**
	 * Like getArray, but the parameters travel in a POST body rather than the query string.
	 */
	public final JSONArray postArray(final String url,
			final Map<String, String> params, final long cacheTime) {
		final JSONObject data =

		makePostRequest(url + ".json", params, cacheTime);
		if (data != null) {
			try {
				return data.getJSONArray("data");
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final JSONObject postObject(final String url,
			final Map<String, String> params, final long cacheTime) {
		final JSONObject data =

		makePostRequest(url + ".json", params, cacheTime);
		if (data != null) {
			try {
				return data.getJSONObject("data");
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Builds the form body and a cache key, answers from a fresh cache file if there is one, and
	 * otherwise sends the POST.
	 */
	private JSONObject makePostRequest(String path,final Map<String, String> givenParams,final long cacheTime) {
		try {
			 Map<String, String> params=givenParams;
			if (params == null) {
				params = new HashMap<String, String>();
			}

			// Values are not URL-encoded here, unlike in makeRequest; the string only feeds the
			// cache key and debug log.
			final StringBuilder dataStringBuffer = new StringBuilder();
			
// These pairs become the request body and are encoded when the entity is built.
final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			final Iterator<Map.Entry<String, String>> iterator = params
					.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<String, String> entry = iterator.next();
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				
				dataStringBuffer.append(entry.getKey());
				dataStringBuffer.append("=");
				dataStringBuffer.append(entry.getValue());

				

				// "&" goes only between entries, so {a=1, b=2} gives "a=1&b=2" and no params leave
				// the key ending in "?".
				if (iterator.hasNext()) {
					dataStringBuffer.append("&");

				}

			}
			// the full URL with parameters only serves as the cache key
			final String url = BASE_URL + path + "?" + dataStringBuffer;
			Debug.debug("RestClient", url);

			if (cacheTime > 0) {
				InputStream temp = null;
				try {
					// cache file is named after the MD5 hash of the request URL
					final File cacheFile = new File(cacheFolder, new BigInteger(
							1, MessageDigest.getInstance("MD5").digest(url

							.getBytes())).toString(16));
					// cacheTime is in milliseconds: with 60000, a file last written 30000 ms ago
					// passes because its mtime is at or after now minus 60000, while one written
					// 90000 ms ago is refetched.
					if (cacheFile.exists()
							&& cacheFile.lastModified() >= (System
									.currentTimeMillis() - cacheTime)) {
						temp = new FileInputStream(cacheFile);
						final ByteArrayOutputStream tmp = new 
								ByteArrayOutputStream(8192);
						Streams.copy(temp, tmp);
						// A cache file that is not valid JSON throws JSONException, which escapes
						// the inner handlers to the outer catch, so the method returns null
						// without trying the network.
						final Object data = new JSONTokener(tmp.toString())
								.nextValue();
						final JSONObject rsp = new JSONObject();
						rsp.put("data", data);
						return rsp;
					}

				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					if (temp != null) {
						temp.close();
					}
				}
			}
				
			
			
			// The form body is UTF-8 encoded; the same entity object is reused if the POST is
			// redirected.
			final UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(nvps,"utf-8");

			
			// The POST goes to BASE_URL plus path with no query; the full url is passed only as
			// the cache key.
			return makeHttpPostRequest(path, cacheTime, requestEntity, url);
		}

		catch (final JSONException ex) {
			ex.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	
	}

	/**
	 * Sends the POST, caches and parses a 200 body, and on 301/302 calls itself with the Location.
	 */
	private JSONObject makeHttpPostRequest(final String path,
			final long cacheTime, final UrlEncodedFormEntity requestEntity,
			final String cacheKey) throws URISyntaxException, IOException,
			JSONException {
		// A relative path is taken under BASE_URL; an absolute one, as a redirect's Location, as it is.
		Log.d("makeHttpPostRequest",new URI(BASE_URL).resolve(path).toString());

		final HttpPost httpPost = new HttpPost(new URI(BASE_URL).resolve(path));
		
		httpPost.setEntity(requestEntity);
	    // Adds gzip to Accept-Encoding; getUngzippedContent below inflates the body only when the
	    // server compressed it.
	    AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
		   
				
		final HttpResponse httpResponse = httpClient.execute(httpPost);
	
		JSONObject rsp = null;
		// Only a 200 with a body is parsed; any other status except a redirect leaves rsp null.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
				&& httpResponse.getEntity() != null) {
		 
			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
final ByteArrayOutputStream tmp = new 
		ByteArrayOutputStream(8192);
Streams.copy(is, tmp);
			is.close();

			// The raw body is written to the cache before it is parsed, overwriting any older file
			// of that name.
			if (cacheTime > 0) {
				OutputStream temp = null;
				try {
					// BigInteger drops leading zero digits, so a name can be shorter than 32 hex
					// characters; reader and writer hash the same way, so names still match.
					final File cacheFile = new File(cacheFolder, new BigInteger(
							1, MessageDigest.getInstance("MD5").digest(cacheKey

							.getBytes())).toString(16));
					temp = new FileOutputStream(cacheFile, false);
					temp.write(tmp.toByteArray());	

				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					if (temp != null) {
						temp.close();
					}
				}
			}
			

			Debug.debug("RESPONSEXX: "+tmp.toString());
			

			// nextValue gives whatever the top-level value is (object, array, string or number),
			// so callers unwrap "data" with the type they expect.
			final Object data = new JSONTokener(tmp.toString()).nextValue();
			

			rsp = new JSONObject();
			rsp.put("data", data);
		} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
				|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			// The redirect body is drained before the new request so the shared client's
			// connection is freed.
			if (httpResponse.getEntity()!=null) {
				httpResponse.getEntity().consumeContent();
			}
			try {
				// the request is repeated at the Location, which also becomes the cache key
				final String location = httpResponse.getHeaders("Location")[0].getValue();
				// A redirect without a Location header throws here; the catch prints it, and the
				// method returns null.
				return makeHttpPostRequest(location, cacheTime, requestEntity, location);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// Releases the connection for the remaining cases; on the 200 path the content was already
		// read to the end.
		if (httpResponse.getEntity()!=null) {
			httpResponse.getEntity().consumeContent();
		}
		
		return rsp;
	}

	

	/**
	 * Builds the query string, answers from a fresh cache file if there is one, and otherwise
	 * sends a GET to the full URL.
	 */
	private JSONObject makeRequest(String path,
			final Map<String, String> givenParams, final long cacheTime) {
		try {
			 Map<String, String> params=givenParams;
			if (params == null) {
				params = new HashMap<String, String>();
			}

			final StringBuilder dataStringBuffer = new StringBuilder();
			if (params != null) {
				final Iterator<Map.Entry<String, String>> iterator = params
						.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry<String, String> entry = iterator.next();
					// Dots are stripped from keys, e.g. "user.id" becomes "userid", while values
					// keep theirs.
					dataStringBuffer.append(entry.getKey().replace(".", ""));
					dataStringBuffer.append("=");
					try {
						try {
							// Values are UTF-8 URL-encoded, e.g. "a b&c" becomes "a+b%26c", so
							// they cannot split the query.
							dataStringBuffer.append(URLEncoder.encode(entry.getValue(), "utf-8"));
						} catch (final UnsupportedEncodingException e) {
// Falls back to the platform default encoding if UTF-8 is not supported.
dataStringBuffer.append(URLEncoder.encode(entry.getValue()));
						}
					}catch (final NullPointerException e) {
						// a null value is sent as an empty parameter
					}

					if (iterator.hasNext()) {
						dataStringBuffer.append("&");

					}

				}
			}
			// This full URL is both what is requested and the cache key.
			final String url = BASE_URL + path + "?" + dataStringBuffer;
			// Building the URI checks the syntax; a malformed URL throws URISyntaxException, so
			// the method returns null before touching cache or network.
			Log.d("HTTP_URI", new URI(url).toString());

			if (cacheTime > 0) {
				InputStream temp = null;
				try {
					// cache file is named after the MD5 hash of the request URL
					final File cacheFile = new File(cacheFolder, new BigInteger(
							1, MessageDigest.getInstance("MD5").digest(url

							.getBytes())).toString(16));
					if (cacheFile.exists()
							&& cacheFile.lastModified() >= (System
									.currentTimeMillis() - cacheTime)) {
						temp = new FileInputStream(cacheFile);
						final ByteArrayOutputStream tmp = new 
								ByteArrayOutputStream(8192);
						Streams.copy(temp, tmp);
						final Object data = new JSONTokener(tmp.toString())
								.nextValue();
						final JSONObject rsp = new JSONObject();
						rsp.put("data", data);
						return rsp;
					}

				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					if (temp != null) {
						temp.close();
					}
				}
			}
				
			

			// The same url string is passed on so the network response is cached under the key
			// checked above.
			return makeHttpRequest(url, cacheTime);
		}

		catch (final JSONException ex) {
			ex.printStackTrace();
		} catch (final IOException ex) {
			ex.printStackTrace();
		} catch (final URISyntaxException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the GET, caches and parses a 200 body under the given URL, and follows 301/302 by
	 * calling itself.
	 */
	private JSONObject makeHttpRequest(final String url, final long cacheTime)
			throws URISyntaxException, IOException, JSONException {

		Log.d("makeHttpRequest",new URI(url).toString());
		final HttpGet httpget = new HttpGet(new URI(url));
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpget);
		   
		JSONObject rsp = null;
	
		final HttpResponse httpResponse = httpClient
				.execute(httpget);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
				&& httpResponse.getEntity() != null) {
		 
			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
final ByteArrayOutputStream tmp = new 
		ByteArrayOutputStream(8192);
Streams.copy(is, tmp);
			is.close();

			// Cached under the URL actually requested, so after a redirect the body is stored
			// under the Location rather than the first URL.
			if (cacheTime > 0) {
				OutputStream temp = null;
				try {
					final File cacheFile = new File(cacheFolder, new BigInteger(
							1, MessageDigest.getInstance("MD5").digest(url

							.getBytes())).toString(16));
					temp = new FileOutputStream(cacheFile, false);
					temp.write(tmp.toByteArray());	

				} catch (final NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					if (temp != null) {
						temp.close();
					}
				}
			}
			

			Debug.debug("RESPONSEXX: "+tmp.toString());
			

			final Object data = new JSONTokener(tmp.toString()).nextValue();
			

			rsp = new JSONObject();
			rsp.put("data", data);
			// Releases the connection once the body has been fully read.
			httpResponse.getEntity().consumeContent();
		} else {
			// Consumed first, so a redirect's retry does not wait on this response's connection.
			if (httpResponse.getEntity()!=null) {
				httpResponse.getEntity().consumeContent();
			}
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
					|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				try {
					// A missing Location header throws here; the catch prints it, and the method
					// returns null.
					return makeHttpRequest(httpResponse.getHeaders("Location")[0].getValue(), cacheTime);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return rsp;
	}
	
	
	  /**
	   * An inner class, so an instance needs an enclosing RestClient; it makes TLS sockets from
	   * its own SSLContext rather than the parent's.
	   */
	  public class TrustSSLSocketFactory extends SSLSocketFactory {
	        /**
	         * getInstance can throw NoSuchAlgorithmException during field setup, which is why the
	         * constructor declares it.
	         */
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	 
	        public TrustSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	            super(truststore);
	 
	            // certificates are checked against the given trust store (or the system one if null)
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init(truststore);
	 
	            // Null key managers mean no client certificate is offered; null randomness uses
	            // the default source.
	            sslContext.init(null, tmf.getTrustManagers(), null);
	        }
	 
	        /**
	         * Layers TLS over an already connected socket, as when tunnelling through a proxy, and
	         * checks the certificate's host name as the parent does.
	         */
	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	            getHostnameVerifier().verify(host, sslSocket);
	            return sslSocket;
	        }
	 
	        /**
	         * An unconnected socket from the same context, so direct connections use the same
	         * trust managers as tunnelled ones.
	         */
	        @Override
	        public Socket createSocket() throws IOException {
	            return sslContext.getSocketFactory().createSocket();
	        }
	    }

}
