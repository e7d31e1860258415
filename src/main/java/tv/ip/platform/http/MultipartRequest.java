/*
 * Uploads one file as a multipart form body built with MultipartEntityBuilder, as a Volley
 * request. buildMultipartEntity must fill mBuilder before the queue calls getBody, because the
 * body is produced from the builder on demand. Responses are parsed into an object that holds the
 * headers and the JSON payload. deliverResponse does nothing here, so a subclass, such as the one
 * in HttpJsonClient, overrides it to receive results.
 */
package tv.ip.platform.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class MultipartRequest<T> extends Request {
	
	/**
	 * Filled by buildMultipartEntity and built afresh each time getBody or a subclass needs the
	 * entity.
	 */
	protected MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	protected static final String PROTOCOL_CHARSET = "utf-8";

	public MultipartRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }
	
	/**
	 * A positive duration sends a "duration" part; otherwise the upload is flagged as "avatar".
	 * The MIME type comes from the file name through the URL-encoded path; an unknown one is sent
	 * as application/octet-stream.
	 */
	public void buildMultipartEntity(File file, long duration, boolean recordered, String boundary) {
		String filePath = file.getPath();
		
		FileNameMap fileNameMap = URLConnection.getFileNameMap();

        String contentType = fileNameMap.getContentTypeFor("file://" + URLEncoder.encode(filePath));

        Log.d("HTTP", "mime: "+contentType);

        mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        mBuilder.setLaxMode().setBoundary(boundary).setCharset(Charset.forName("UTF-8"));
        // One of duration and avatar is always sent; a duration of 15000, for example, sends the
        // text 15000.
        if (duration > 0)
            mBuilder.addTextBody("duration", String.format("%d", duration), ContentType.create("text/plain"));
        else
            mBuilder.addTextBody("avatar", "true", ContentType.create("text/plain"));

        // recordered adds one more text part, and the file part is added after all text parts.
        if (recordered)
            mBuilder.addTextBody("recordered", "true", ContentType.create("text/plain"));

        mBuilder.addBinaryBody("file", file, ContentType.create(contentType != null ? contentType : "application/octet-stream"), file.getName());

	}
	
	/**
	 * The entire entity, file included, is written into memory and logged. An IOException fails
	 * the request instead of sending the bytes written so far.
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       try {
          // multipart body
          mBuilder.build().writeTo(bos);
          Log.d("HTTP",bos.toString());
       } catch (IOException e) {
          VolleyLog.e(
             "IOException writing to ByteArrayOutputStream bos, building the multipart request.");
          throw new IllegalStateException(e);
       }

       return bos.toByteArray();
	}

	@Override
	protected void deliverResponse(Object response) {
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			JSONObject body = new JSONObject();
			JSONObject header = new JSONObject(response.headers);
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // An empty payload becomes a plain Object and text starting with '{' is parsed as an
            // object. Anything else is parsed as an array, so text that is not JSON fails as
            // ParseError.
            Object jsonBody = json.length() > 0 ? (json.startsWith("{")? new JSONObject(json): new JSONArray(json)) : new Object();

            body.put("header", header);
            body.put("body", jsonBody);
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
	}

}
