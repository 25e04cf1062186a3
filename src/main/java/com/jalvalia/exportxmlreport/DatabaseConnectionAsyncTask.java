/*
 * Posts a fixed set of form parameters to an HTTPS endpoint on a background thread and returns
 * either the response body or an error text. The constructor fills params with five pairs, and
 * addParams can append more before the task runs. doInBackground gets the body from getQuery,
 * writes it, then reads the reply line by line. The same string is stored in the result field and
 * returned to AsyncTask.
 */
package com.jalvalia.exportxmlreport;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

class DatabaseConnectionAsyncTask extends AsyncTask<Void,Void,String>{

    /**
     * Name/value pairs in the order they are sent; a list rather than a map, so a repeated key is
     * sent twice.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, String>> params;
    String result;

    DatabaseConnectionAsyncTask(){
        params = new ArrayList< AbstractMap.SimpleEntry<String, String>>();
        addParams("DatabaseParam1", "443");
        addParams("DatabaseParam2", "DATABASE_PARAM_2_PLACEHOLDER");
        addParams("DatabaseParam3", "DATABASE_PARAM_3_PLACEHOLDER");
        addParams("DatabaseParam4", "ecrbluetooth");
        addParams("DatabaseParam5", "ecr");
        result = "";

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the UI thread. The request body is written and closed before the response stream is
     * opened, because the body has to be sent before the server's answer can be read.
     */
    @Override
    protected String doInBackground(Void... params) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://reports.example/Z3le4Ch0k.php");
            conn = (HttpsURLConnection) url.openConnection();
            //optional default is GET
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery());
            writer.flush();
            writer.close();
            conn.connect();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            // Each line gets a trailing newline, so a one-line reply "OK" comes back as "OK\n".
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            result = total.toString();
        } catch (UnknownHostException e) {
            // An unresolvable host is reported as no connection rather than by its exception name.
            result = "Error no internet connection.";
        } catch (Exception e) {
            // Any other failure yields only the exception class name, not its message; this
            // includes an HTTP error status, which getInputStream raises as an exception.
            result = "Exception: " + e.getClass().getName();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Joins the pairs with '&' as key=value, both parts URL-encoded as UTF-8; for example ("a
     * b","x&y") becomes a+b=x%26y. An empty list gives an empty string.
     */
    private String getQuery() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(AbstractMap.SimpleEntry<String, String> pair : params){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Appends without replacing an existing key; calls must come before execute, since
     * doInBackground reads the list.
     */
    void addParams(String key, String value){
        params.add(new AbstractMap.SimpleEntry<String,String>(key,value));
    }

}
