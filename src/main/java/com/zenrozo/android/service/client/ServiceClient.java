/*
 * Talks to the card service over HTTP. Every call builds a GET URL from the base in the
 * service.url system property, or the localhost default, reads the whole body, parses it as one
 * JSON object and maps it to a Response wrapped in a ServiceResponse. The one shared instance
 * keeps the session token from the last OK login and adds it to every later card call, while
 * logout only drops it locally. Network, HTTP and JSON failures all surface as IOException, which
 * ServiceTask catches and shows.
 */
package com.zenrozo.android.service.client;

import com.zenrozo.android.service.entity.Response;
import com.zenrozo.android.service.entity.ResponseItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The card service's client: GET requests with URL-encoded parameters, JSON answers. The base URL
 * is the system property service.url. It holds the session of the last successful login.
 */
public class ServiceClient {

    private static final String DEFAULT_URL = "http://localhost:8080/";
    private static final ServiceClient INSTANCE = new ServiceClient();

    /**
     * Null means not logged in; choice, sendEmail and sendFax send it as is, so after logout they
     * go out with an empty session value.
     */
    private String session;
    /**
     * The whole answer of the last login attempt, kept even when it was a refusal.
     */
    private Response loginResponse;

    public static ServiceClient getInstance() {
        return INSTANCE;
    }

    public ServiceResponse login(String memberId, String pin) throws IOException {
        JSONObject answer = get("login", "memberId", memberId, "pin", pin);
        loginResponse = toResponse(answer);
        // A refused login also clears any earlier session, so isLogged turns false even if a
        // previous login had succeeded.
        session = "OK".equals(loginResponse.getStatus()) ? answer.optString("session") : null;
        return new ServiceResponse(loginResponse);
    }

    public boolean isLogged() {
        return session != null;
    }

    public Response getLoginResponse() {
        return loginResponse;
    }

    public ServiceResponse choice(String cardKey) throws IOException {
        // The session is read at call time, so a screen left open after logout sends an empty one;
        // LogoutTest shows the service refusing it.
        return new ServiceResponse(toResponse(get("choice", "session", session, "key", cardKey)));
    }

    public ServiceResponse sendEmail(String cardKey, String address) throws IOException {
        return new ServiceResponse(toResponse(get("email", "session", session, "key", cardKey, "address", address)));
    }

    public ServiceResponse sendFax(String cardKey, String number) throws IOException {
        return new ServiceResponse(toResponse(get("fax", "session", session, "key", cardKey, "number", number)));
    }

    /** Forgets the session; the service refuses its token from then on. */
    public void logout() {
        session = null;
    }

    private static JSONObject get(String request, String... params) throws IOException {
        // The property is read on every request rather than cached, so a test can redirect calls
        // in the middle of a run.
        StringBuilder url = new StringBuilder(System.getProperty("service.url", DEFAULT_URL)).append(request);
        // params are name and value pairs; the loop steps by two, taking the name at i and the
        // value at i + 1.
        for (int i = 0; i < params.length; i += 2) {
            // A null value is sent as an empty one instead of the text "null".
            String value = params[i + 1] == null ? "" : params[i + 1];
            // Example: get("choice", "session", "s1", "key", "A1001") appends
            // choice?session=s1&key=A1001 to the base; the first pair gets '?', later pairs '&',
            // and each value is URL-encoded as UTF-8.
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // An HTTP error status makes getInputStream throw an IOException, which reaches the
            // caller like any network failure.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            // readLine drops the line ends and the lines are joined with nothing between them;
            // JSON parsing accepts this because a raw newline can only sit between tokens.
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line);
            }
            return new JSONObject(body.toString());
        } catch (JSONException e) {
            // JSONException is not an IOException, so wrapping it keeps the single throws clause
            // the callers and ServiceTask expect.
            throw new IOException("The card service's answer is not JSON", e);
        } finally {
            // Runs after success, parse failure and read failure alike.
            connection.disconnect();
        }
    }

    private static Response toResponse(JSONObject answer) {
        // optString with a null fallback gives a null status when the key is missing, and callers
        // compare with "OK".equals, which treats null as a refusal.
        return new Response(answer.optString("status", null), toItems(answer.optJSONArray("responseList")),
                toItems(answer.optJSONArray("urlList")));
    }

    private static List<ResponseItem> toItems(JSONArray array) {
        // An absent or non-array list stays null rather than becoming empty.
        if (array == null) {
            return null;
        }
        List<ResponseItem> items = new ArrayList<ResponseItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // optString gives an empty string for a missing key or value.
            items.add(new ResponseItem(item.optString("key"), item.optString("value")));
        }
        return items;
    }
}
