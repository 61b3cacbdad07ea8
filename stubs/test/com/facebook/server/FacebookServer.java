package com.facebook.server;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Facebook's servers. A web page, shown by the SDK in a dialog, is answered by
 * answerPage with the redirect that the page ends with. The Graph API answers in-process over
 * https, from s_Tokens: each access token maps to its user's { id, name, granted permissions... }.
 * It answers GET me and me/permissions, and a batch POST of such GETs; an unknown token is refused.
 */
public class FacebookServer extends HttpURLConnection {

	public static final Map<String, String[]> s_Tokens = new HashMap<String, String[]>();
	private static boolean s_Installed = false;

	private final ByteArrayOutputStream m_Body = new ByteArrayOutputStream();
	private int 	m_Code;
	private String 	m_Answer = null;

	public static synchronized void install() {
		if (s_Installed == false) {
			s_Installed = true;
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) {
					return new FacebookServer(url);
				}
			} : null);
		}
	}

	private static WebView page() {
		return ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
	}

	/** The address of the page shown in the latest dialog. */
	public static String pageUrl() {
		return Shadows.shadowOf(page()).getLastLoadedUrl();
	}

	public static void answerPage(String redirect) {
		Shadows.shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), redirect);
	}

	private FacebookServer(URL url) {
		super(url);
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public OutputStream getOutputStream() {
		return m_Body;
	}

	@Override
	public InputStream getErrorStream() {
		// Gives the answer for every code, where HttpURLConnection gives null when the request did
		// not fail.
		return new ByteArrayInputStream(m_Answer.getBytes());
	}

	@Override
	public InputStream getInputStream() {
		getResponseCode();
		// Returns the body even for 400 and 500. A standard HttpURLConnection throws an
		// IOException for those and leaves the body to getErrorStream.
		return getErrorStream();
	}

	@Override
	public int getResponseCode() {
		try {
			if (m_Answer == null && "POST".equals(method)) {
				InputStream body = new ByteArrayInputStream(m_Body.toByteArray());
				if ("gzip".equals(getRequestProperty("Content-Encoding"))) {
					body = new GZIPInputStream(body);
				}
				JSONArray batch = new JSONArray(Uri.parse("?" + new String(body.readAllBytes())).getQueryParameter("batch"));
				JSONArray answers = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					String answer = get(Uri.parse("/" + batch.getJSONObject(i).getString("relative_url")));
					answers.put(new JSONObject().put("code", m_Code).put("body", answer));
				}
				m_Code 		= 200;
				m_Answer 	= answers.toString();
			}
			else if (m_Answer == null) {
				m_Answer = get(Uri.parse(url.toString()));
			}
		}
		catch (Exception e) {
			m_Code 		= 500;
			m_Answer 	= "{\"error\":{\"message\":\"" + e + "\"}}";
		}
		return m_Code;
	}

	/** Answers a GET by its path and access token, and sets m_Code. */
	private String get(Uri uri) throws Exception {
		String[] user = s_Tokens.get(uri.getQueryParameter("access_token"));
		String path = uri.getPath().replaceFirst("^/v[0-9.]+", "");
		m_Code = 200;
		if (user != null && path.equals("/me")) {
			return new JSONObject().put("id", user[0]).put("name", user[1]).toString();
		}
		if (user != null && path.equals("/me/permissions")) {
			JSONArray data = new JSONArray();
			for (String permission : Arrays.copyOfRange(user, 2, user.length)) {
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
			}
			return new JSONObject().put("data", data).toString();
		}
		m_Code = 400;
		return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
	}
}
