/*
 * Builds one query string from the parameters. For POST it is written as the body; otherwise it is
 * appended to the URL. The whole response is then read and parsed into a JSONObject. Any failure
 * along the way is logged and turned into null, so callers must check the result.
 */
package com.ralroro.thepariksitcentral.ParsingTask;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends form-encoded parameters by POST or GET and parses the answer as a JSON object. Blocking:
 * call it off the main thread.
 */
public class JSONParser {
    private static final String TAG = "JSONParser";

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined with '&' and both names and values are URL-encoded, so {"q":"a
                // b"} becomes q=a+b; HashMap order decides the order of pairs.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            // The comparison is case-sensitive: anything other than exactly POST, such as post, is
            // sent as GET.
            if (method.equals("POST")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                String fullUrl = query.length() > 0 ? url + "?" + query : url;
                connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                connection.setRequestMethod("GET");
            }
            // Connecting and reading each wait at most 15 seconds before throwing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            if (method.equals("POST")) {
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }

            // An HTTP error status makes getInputStream throw, which ends in the null return.
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            // Lines are rejoined with newlines; a body that is not a JSON object throws here.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
