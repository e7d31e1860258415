/*
 * Sends JSON requests to a configurable host through one Volley queue and hands the results to a
 * ResponseListener along with the caller's integer tag. Every request carries Accept, Content-Type
 * and User-Agent headers, plus an X-Sequence-Number built from a static counter. X-Authorization
 * is added once setAuthorizationHeader has run. Successful responses are wrapped into an object
 * with header and body entries before onSuccess; getErrorListener sorts failures into network, 4xx
 * and other errors. File uploads take the same route through MultipartRequest, with their own
 * headers and body, and the constructor publishes itself as the shared instance.
 */
package tv.ip.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonClient {
	private static final String TAG = "HTTP";

	/**
	 * Set by the most recent constructor call; getInstance returns null until one has run.
	 */
	protected static HttpJsonClient instance;

	private final RequestQueue queue;
	private final DefaultRetryPolicy retryPolicy;
	private String host;
	private String authorizationHeader;
	private String userAgent;

	/**
	 * Shared by all instances and incremented under the class lock, both in getHeaders and in
	 * generateHash.
	 */
	private static int sequenceNumber;
	
	private static String getBodyContentType() {
        return "application/json";
    }

	public static HttpJsonClient getInstance(){
		return instance;
	}

	public HttpJsonClient(Context context, String userAgent, String hostAddress) {
		host = hostAddress;
		this.userAgent = userAgent;


		queue = Volley.newRequestQueue(context);
		// A 30-second timeout and one retry; with multiplier 1.0, Volley doubles the timeout for
		// that retry to 60 seconds.
		retryPolicy = new DefaultRetryPolicy(30000, 1, 1.0f);


		instance = this;

	}

    public void setHost(String newHost) { this.host = newHost; }

	/**
	 * The header is SHA1 followed by the uppercase hex of the token's SHA-1 digest, so 20 bytes
	 * become 40 characters. The token is encoded with the platform default charset. A null token
	 * lands in the generic catch and leaves the previous header in place.
	 */
	public void setAuthorizationHeader(String token) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] result = digest.digest(token.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                sb.append(String.format("%02x",b));
            }
            this.authorizationHeader = String.format("SHA1 %s",sb.toString().toUpperCase());
        }catch (NoSuchAlgorithmException ex){Log.e(TAG,"Missing SHA-1 algorithm");}
        catch (Exception ex) {ex.printStackTrace();}
    }

	public void clearQueue(){
        // The filter accepts every request, so all pending requests are cancelled whatever their
        // tag.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

	private String request(int method, final String urlPattern, final Object jsonBody, final ResponseListener listener, final int tag) {
		return request(method, null, urlPattern, jsonBody, listener, tag);
	}


	/**
	 * Synchronized on the instance, so requests are built and queued one at a time. Returns the
	 * X-Sequence-Number that was sent, or an empty string when the URL is invalid and nothing is
	 * queued. A sequence number supplied by the caller is used as given.
	 */
	private synchronized <T> String request(int method, String sequenceNumber, final String urlPattern, final Object jsonBody, final ResponseListener<T> listener, final int tag) {
		final String url = createCompleteURL(host, urlPattern);
		if(url == null) return "";

		final Map<String, String> headers = getHeaders(sequenceNumber);

		Response.Listener<T> response = new Response.Listener<T>() {
			@SuppressWarnings("unchecked")
			public void onResponse(T jsonObject) {
				Log.d("http", "requestJsonObject: onResponse X-Sequence-Number: "+headers.get("X-Sequence-Number")+" response: "+jsonObject.toString());
				try {
					// A JSONException from the listener's own handling becomes onServerError, so a
					// failure to read the result is reported like a server fault.
					listener.onSuccess(jsonObject, tag);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "JSON decode error:\n" + jsonObject.toString());
					listener.onServerError(new ServerError());
				}
			}
		};
        // JSONObject and JSONArray bodies are both serialized with toString; GET and DELETE pass
        // null and send no body.
        String body = jsonBody == null ? null : jsonBody.toString();

		JsonRequest<T> jsonRequest = new JsonRequest<T>(method, url, body, response, getErrorListener(listener, tag)) {
			public Map<String, String> getHeaders() {
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return HttpJsonClient.getBodyContentType();
			}
			
			@Override
	        protected Response<T> parseNetworkResponse(NetworkResponse response) {
				// Every successful response becomes an object with the response headers under
				// header and the payload under body, whatever type T stands for.
				String contentLength = response.headers.get("Content-Length");
				JSONObject json = new JSONObject();
				JSONObject jsonHeader = new JSONObject(response.headers);
				try {
					json.put("header", jsonHeader);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty body, declared or not, skips parsing and yields an empty object under "body".
				if((contentLength != null && contentLength.equals("0")) || response.data.length == 0) {
					try {
						json.put("body", new JSONObject());
						return (Response<T>) Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

		        try {
		            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
		            
		            // Only the first character picks the parser: a payload that starts with a
		            // space or with plain text yields an empty body object.
		            switch (jsonString.charAt(0)) {
		            case '[':
		            	json.put("body", new JSONArray(jsonString));
			            break;
		            case '{':
		            	json.put("body", new JSONObject(jsonString));
		            	break;
		            default:
		            	json.put("body", new JSONObject());
		            }
		            
		            
		            
		            return (Response<T>) Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
		        } catch (ClassCastException e) {
		        	return Response.error(new ParseError(e));
		        } catch (UnsupportedEncodingException e) {
		            return Response.error(new ParseError(e));
		        } catch (JSONException je) {
		            return Response.error(new ParseError(je));
		        }
	        }
		};
		jsonRequest.setRetryPolicy(retryPolicy);
		// The listener is told the request started before the request is queued, so this call
		// comes before any response callback.
		listener.onRequestStarted(method, url, jsonBody, tag);
		Log.d("http", "requestJsonObject: X-Sequence-Number: "+headers.get("X-Sequence-Number") + " method: " + method + " url: " + url + " body: " + (jsonBody != null ? jsonBody.toString() : "") +  " tag: "+tag);

        queue.add(jsonRequest);

		return headers.get("X-Sequence-Number");
	}
	
	/**
	 * The upload gets a fresh sequence number and a 32-character boundary; the listener is told it
	 * started with an empty JSON body.
	 */
	public void requestMultipart(int method, final String urlPattern, File file, final long duration, final boolean recordered, final ResponseListener listener, final int tag) {
		final String url = createCompleteURL(host, urlPattern);
		if(url == null) return;
		MultipartRequest jsonRequest = new MultipartRequest(method, url, getErrorListener(listener, tag)) {
			public Map<String, String> getHeaders() {
				Map<String, String> mapHeaders = HttpJsonClient.this.getHeaders(null);
				// The JSON Content-Type is dropped so it does not compete with the multipart type,
				// boundary included, that getBodyContentType returns.
				if (mapHeaders.containsKey("Content-Type")) mapHeaders.remove("Content-Type");
				Log.d("http", "getHeaders: "+ mapHeaders);
				return mapHeaders;
			}

			@Override
            public String getBodyContentType() {
                // Builds the entity again only to read its content type, which carries the
                // boundary set in buildMultipartEntity.
                return mBuilder.build().getContentType().getValue();
            }
			
			@SuppressWarnings("unchecked")
			@Override
			protected void deliverResponse(Object jsonObject) {
				try {
	                listener.onSuccess(jsonObject, tag);
	            } catch (JSONException e) {
	                e.printStackTrace();
	                deliverError(new ServerError());
	            }
			}

		};
		
		jsonRequest.setRetryPolicy(retryPolicy);
		String boundary = HttpJsonClient.generateHash(32, false);
		jsonRequest.buildMultipartEntity(file, duration, recordered, boundary);
		listener.onRequestStarted(method, url, new JSONObject(), tag);
		queue.add(jsonRequest);
		
	}

	final Response.ErrorListener getErrorListener(final ResponseListener listener, final int tag){
       return  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
	            // log the status code when there is a response
	            try {
	                // With no response attached, this lookup throws; the exception is only printed
	                // and dispatch below still runs.
	                Log.d("HTTP", "onErrorResponse: " + error.networkResponse.statusCode);
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }

	            try {
	                // Connection failures go to onNetworkError, 4xx responses to onHttpError, and
	                // everything else, parse errors and 5xx included, to onServerError. onError
	                // follows in each case, and is also called from the catch if a callback
	                // throws.
	                if (error instanceof NetworkError) {
	                    listener.onNetworkError(error);
	                }
					else if (error.networkResponse != null && ((error.networkResponse.statusCode >= 400) && (error.networkResponse.statusCode < 500))) {
	                    listener.onHttpError(error, tag);
	                } else {
	                    listener.onServerError(error);
	                }
	                listener.onError(error, null, tag);
	            } catch (Exception ex) {
	                listener.onError(error, null, tag);
	            }
            }
        };
    }

    @SuppressLint("DefaultLocale")
    private Map<String, String> getHeaders(String sequenceNumber) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("User-Agent", userAgent);
		if(sequenceNumber == null)
			synchronized (HttpJsonClient.class) { // generateHash counts under this lock too
				// The counter is followed directly by the current time in milliseconds with no
				// separator, so counter 7 at 123456 ms gives 7123456.
				headers.put("X-Sequence-Number", String.format("%d%d", HttpJsonClient.sequenceNumber++, System.currentTimeMillis()));
			}
		else
			headers.put("X-Sequence-Number", sequenceNumber);

		if (this.authorizationHeader != null) headers.put("X-Authorization", this.authorizationHeader);

		return headers;
	}


	
	private String createCompleteURL(String host, String pattern) {
		// Spaces become '+', and host and pattern are joined with nothing in between. An invalid
		// result is logged and returned as null, which the callers take as a request not to send.
		String url = host + pattern.replace(' ', '+');
		if(! URLUtil.isValidUrl(url)) {
            Log.e(TAG, "Malformed URL: " + url);
            return null;
        }

        return url;
	}



	@SuppressLint("DefaultLocale")
	private static synchronized String generateHash(int length, boolean withSequence) {
		Random random = new Random();
		byte bytes[] = new byte[length];
		random.nextBytes(bytes);
        String result;
        result = Base64.encodeToString(bytes, Base64.DEFAULT);
        result = withSequence
                ? String.format("%d-%s", sequenceNumber++, result.toUpperCase().substring(0, length))
                : String.format("%s", result.toUpperCase().substring(0, length));
		
		return result;
	}

	


	/**
	 * Only get passes the sequence number back to its caller; the post, put, patch and delete
	 * helpers discard it.
	 */
	public String get(String urlPattern, ResponseListener listener, int tag) {
		return request(Request.Method.GET, urlPattern, null, listener, tag);
	}



	public void post(String urlPattern, JSONObject jsonBody, final ResponseListener listener, int tag) {
		request(Request.Method.POST, urlPattern, jsonBody, listener, tag);
	}


	/**
	 * Sends the given sequence number instead of generating a new one.
	 */
	public void post(String sequenceNumber,String urlPattern, JSONObject jsonBody, final ResponseListener listener, int tag) {
		request(Request.Method.POST, sequenceNumber, urlPattern, jsonBody, listener, tag);
	}
	
	public void post(String urlPattern, JSONArray jsonBody, final ResponseListener listener, int tag) {
		request(Request.Method.POST, urlPattern, jsonBody, listener, tag);
	}
	


	public void put(String urlPattern, JSONObject jsonBody, final ResponseListener listener, int tag) {
		request(Request.Method.PUT, urlPattern, jsonBody, listener, tag);
	}
	

	public void put(String urlPattern, JSONArray jsonBody, final ResponseListener listener, int tag) {
		request(Request.Method.PUT, urlPattern, jsonBody, listener, tag);
	}

	public void patch(String urlPattern, JSONObject body, final ResponseListener listener, int tag) {
		request(Request.Method.PATCH, urlPattern, body, listener, tag);
	}

	public void delete(String urlPattern, ResponseListener listener, int tag) {
		request(Request.Method.DELETE, urlPattern, null, listener, tag);
	}

}
