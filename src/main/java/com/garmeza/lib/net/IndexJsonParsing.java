/*
 * Fetches an index JSON document from a fixed address on a background task, reads the webapp URL
 * stored under a version key, and passes it to the manager singleton's start. start checks
 * connectivity, fetch uses a static flag to skip a second fetch while one is running, and SendTask
 * sets that flag before its background GET and clears it on the main thread when the result
 * arrives. Each completed fetch ends in jsonLookup. A failed request, an error-like reply,
 * unparsable JSON or a missing key all fall back to a default webapp URL.
 */
package com.garmeza.lib.net;

import android.os.AsyncTask;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.GarmezaConstants;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  The class communicates with server and extract out the index file , which basically is
 *  an index to get the right version of SDK. This proces is called whenever Garmeza SDK is started.
 * 
 */

public class IndexJsonParsing {

    protected static final String TAG = "IndexJsonParsing";

    /**
     * Static, so every instance shares it. onPreExecute sets it and onPostExecute clears it, and
     * fetch reads it to decide whether to start a task.
     */
    private static boolean isIndexFetchRunning = false;

    /**
     * Creating a new instance clears the shared flag even while another instance's task is still
     * running.
     */
    public IndexJsonParsing() {

        isIndexFetchRunning = false;
    }

    public void start() {

        // When offline, nothing is fetched and the manager is never started from here.
        if (!NetworkIO.isConnected()) {
            Logs.e( TAG, "Internet not available .Garmeza is not going to start!! Abort" );
        }
        else {
            DebugLog( "Garmeza initiating Index json parsing" );
            fetch( "https://webapp.rewardsdk.example/index.json" );
        }

    }

    private void fetch( String URL ) {

        // Connectivity is checked again because fetch can be reached separately from start's
        // check.
        if (NetworkIO.isConnected() && !isIndexFetchRunning) {
            AsyncTask( URL );
        }

    }

    private void jsonLookup( String json ) {

        try {
            String webappURL;

            // A null argument is how failure arrives here: from onPostExecute on the fail marker,
            // or from the catch below.
            if (json == null) {
                webappURL = "https://webapp.rewardsdk.example/prod-default";
                DebugLog( "IndexJsonParsing: jsonLookup: json is null! using default webappURL:%s", webappURL );
            }
            else {
                JSONObject jObject = new JSONObject( json );
                // If key "3.0" is missing or the text is not JSON, a JSONException goes to the
                // catch, which falls back to the default webapp URL.
                webappURL = jObject.getString( GarmezaConstants.INDEX_JSON_VERSION );
                DebugLog( "IndexJsonParsing: jsonLookup: %s => webappURL:%s", GarmezaConstants.INDEX_JSON_VERSION, webappURL );
                if (webappURL == null) {
                    webappURL = "https://webapp.rewardsdk.example/prod-default";
                    DebugLog( "IndexJsonParsing: jsonLookup: %s failed, using default webappURL:%s", GarmezaConstants.INDEX_JSON_VERSION, webappURL );
                }
            }

            // The check matches the text anywhere in the URL. A URL ending in /app becomes
            // /app/index.html, while one that already holds /index.html is left as it is.
            if (webappURL.indexOf( "/index.html" ) == -1) {
                webappURL = webappURL.concat( "/index.html" );
            }
            DebugLog( "IndexJsonParsing: current webapp url %s", webappURL );
            GarmezaManager.getInstance().start( webappURL );
        }
        catch (JSONException e) {
            // The retry passes null, which takes the default branch without parsing, so it cannot
            // throw JSONException again.
            e.printStackTrace();
            jsonLookup( null );
        }

    }

    private void AsyncTask( String URL ) {

        // Each call builds a new SendTask, since an AsyncTask instance can be executed only once.
        new SendTask().execute( URL );
    }

    private class SendTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {

            isIndexFetchRunning = true;
        }

        @Override
        public void onPostExecute( String jsonLog ) {

            isIndexFetchRunning = false;
            // The value returned by doInBackground is either a response body or the fail marker,
            // and it is never null.
            if (!jsonLog.equals( GarmezaConstants.INDEXJSON_FAIL )) {
                jsonLookup( jsonLog );
            }
            else {
                // error 
                jsonLookup( null );
            }

        }

        @Override
        protected String doInBackground( String... url ) {

            try {
                // get returns either the body or one of its marker strings. Any reply containing
                // the text "error", whether a marker or real content, is treated as failure.
                String status = NetworkIO.get( url[0] );
                DebugLog( "index json return status %s", status );
                if (!status.contains( "error" )) {
                    return status;
                }
            } catch (Exception e) {
            }
            // Reached on an error-like reply and on any exception from get, which is swallowed
            // without logging.
            return GarmezaConstants.INDEXJSON_FAIL;
        }

    }
    
    private void DebugLog( String msg, Object... args ) {
        if (Globals.debugLevel > 0) {
            Logs.v( TAG, String.format( msg, args ) );
        }
    }

}
