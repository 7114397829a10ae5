/*
 * Sends HTTP requests through Volley to the one URL fixed at construction. Each call creates the
 * instance's request queue if it is not there yet, builds a request typed by the callback it was
 * given (JSON array, JSON object or raw string), adds the token and app headers, and queues it;
 * the outcome arrives later through the callback's then or error. post and put send the given text
 * as the body. get and delete send no body. Overloads of the same method differ only in callback
 * type, so the compiler picks the parsing from the callback passed.
 */
package tordalio.service.android.drivers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tordalio.service.android.constants.Constants;

public class HttpRequest {

    private String url;
    private Context ctx;
    /**
     * Created on the first request and then reused for every later request made through this
     * instance.
     */
    private RequestQueue queue;

    public HttpRequest(Context ctx, String url) {

        this.url = url;
        this.ctx = ctx;

    }

    public void post(String data, String secret, HttpArrayCallback cb) {

        // Every method repeats this check, so whichever one runs first creates the queue.
        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        // The JSON argument is null and getBody supplies the bytes, so data is sent as given, not
        // parsed or checked as JSON. cb::then receives the parsed array and cb::error receives
        // failures.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> p = new HashMap<>();

                p.put("Content-Type", "application/json");
                // The secret goes in the x-access-token header; each request carries the value
                // passed to its own call.
                p.put("x-access-token", secret);
                // Read from a static that can be reassigned, so a change affects requests whose
                // headers are built after it.
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;

            }

            @Override
            public byte[] getBody() {

                // A null data sends no body; otherwise the text is UTF-8 encoded, so {"a":1}
                // becomes 7 bytes.
                return (data == null) ? null : data.getBytes(StandardCharsets.UTF_8);

            }

        };

        // Returns right away; the response is delivered to the callback later.
        queue.add(request);

    }

    /**
     * Callback for responses that must parse as a JSON array; a reply that does not parse comes to
     * error as a VolleyError.
     */
    public interface HttpArrayCallback {

        void then(JSONArray response);

        void error(VolleyError error);

    }

    /**
     * The body is sent the same way, but the reply reaches then as plain text without JSON
     * parsing.
     */
    public void post(String data, String secret, HttpStringCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        StringRequest request = new StringRequest(Request.Method.POST, url,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> p = new HashMap<>();

                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;

            }

            @Override
            public byte[] getBody() {

                return (data == null) ? null : data.getBytes(StandardCharsets.UTF_8);

            }

        };

        queue.add(request);

    }

    /**
     * Like the array post, but with the PUT method.
     */
    public void put(String data, String secret, HttpArrayCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.PUT, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> p = new HashMap<>();

                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;

            }

            @Override
            public byte[] getBody() {

                return (data == null) ? null : data.getBytes(StandardCharsets.UTF_8);

            }

        };

        queue.add(request);

    }

    /**
     * Callback that receives the raw response text.
     */
    public interface HttpStringCallback {

        void then(String response);

        void error(VolleyError error);

    }

    /**
     * Expects the reply to be a JSON object; anything else comes to error.
     */
    public void post(String data, String secret, HttpObjectCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> p = new HashMap<>();

                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;

            }

            @Override
            public byte[] getBody() {

                return (data == null) ? null : data.getBytes(StandardCharsets.UTF_8);

            }

        };

        queue.add(request);

    }

    /**
     * PUT that expects a JSON object in reply.
     */
    public void put(String data, String secret, HttpObjectCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> p = new HashMap<>();

                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;

            }

            @Override
            public byte[] getBody() {

                return (data == null) ? null : data.getBytes(StandardCharsets.UTF_8);

            }

        };

        queue.add(request);

    }

    /**
     * There is no getBody override here, so the GET sends no body; the Content-Type header is
     * still added.
     */
    public void get(String secret, HttpObjectCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = new HashMap<>();
                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;
            }

        };

        queue.add(request);

    }

    /**
     * GET whose reply must parse as a JSON array.
     */
    public void get(String secret, HttpArrayCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = new HashMap<>();
                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;
            }

        };

        queue.add(request);

    }

    /**
     * GET that hands back the reply as text.
     */
    public void get(String secret, HttpStringCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        StringRequest request = new StringRequest(Request.Method.GET, url,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = new HashMap<>();
                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;
            }

        };

        queue.add(request);

    }

    /**
     * DELETE with no body that expects a JSON object in reply.
     */
    public void delete(String secret, HttpObjectCallback cb) {

        if (queue == null) {

            queue = Volley.newRequestQueue(ctx);

        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                cb::then,
                cb::error) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = new HashMap<>();
                p.put("Content-Type", "application/json");
                p.put("x-access-token", secret);
                p.put("app", Constants.APP_FOR_HEADERS);

                return p;
            }

        };

        queue.add(request);

    }

    /**
     * Callback for replies parsed as a single JSON object.
     */
    public interface HttpObjectCallback {

        void then(JSONObject jsonObject);

        void error(VolleyError error);

    }

}
