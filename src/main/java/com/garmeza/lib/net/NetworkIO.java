/*
 * Static HTTP helpers built on the Apache HttpClient bundled with Android, plus a connectivity
 * check. get sends a GET and returns either the UTF-8 body or one of several marker strings.
 * Because an HTTP error status throws no exception, callers must tell the two kinds of result
 * apart by value. send and DynamicSend request the index address by POST and by GET, and they only
 * report success or log. createHttpClient builds a client with http and https schemes, no
 * redirects, shared timeouts and a thread-safe pool, and createHttpParams supplies those settings.
 * isConnected asks the app's ConnectivityManager, reached through the manager singleton.
 */
package com.garmeza.lib.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.utils.GarmezaConstants;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkIO {

    private final String TAG = "Garmeza NetworkIO";


    /**
     * Throws on a bad URI or a transport failure. Each call uses a fresh default client without
     * the params from createHttpParams.
     */
    public static String get( String URL ) throws IllegalStateException, IOException, URISyntaxException {

        HttpClient client = new DefaultHttpClient();

        HttpGet request = new HttpGet();
        request.setURI( new URI( URL ) );

        HttpResponse response = client.execute( request );
        HttpEntity ent = response.getEntity();
        // The entity stream is opened before the status is checked, so it is fetched for every
        // status.
        InputStream content = response.getEntity().getContent();

        String s;
        switch (response.getStatusLine().getStatusCode()) {
            // Only a 200 reply yields the body. A null stream becomes ERROR_CONTENT_NULL, and a
            // null result from readFully becomes ERROR_JSON_NULL.
            case HttpStatus.SC_OK:
                if (content != null) {
                    /* Read as a big string, consumes the content */
                    String json;
                    json = Utilities.readFully( content, "UTF-8" );
                    if (json == null)
                        s = GarmezaConstants.ERROR_JSON_NULL;
                    else {
                        s = json;
                    }
                }
                else
                    s = GarmezaConstants.ERROR_CONTENT_NULL;
                break;
            // 401 and 404 share one marker, so callers cannot tell them apart.
            case HttpStatus.SC_NOT_FOUND:
            case HttpStatus.SC_UNAUTHORIZED:
                s = GarmezaConstants.ERROR_401_OR_404;
                break;
            default:
                // Reads and discards any remaining body so the connection can be released.
                ent.consumeContent();
                s = GarmezaConstants.DEFAULT_ERROR;
                break;
        }
        return s;

    }

    /**
     * Returns true only for a 200 reply whose body reads as a non-null string. The body is then
     * discarded, and checked exceptions reach the caller.
     */
    public static boolean send() throws IllegalCharsetNameException, UnsupportedCharsetException, ClientProtocolException, IOException {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter( CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1 );
        HttpPost httpost = new HttpPost( "https://webapp.rewardsdk.example/index.json" );

        HttpResponse response = httpclient.execute( httpost );

        HttpEntity ent = response.getEntity();
        boolean b;
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                // toString reads the whole entity, which also consumes it.
                String s = EntityUtils.toString( ent );
                if (s != null)
                    b = true;
                else
                    b = false;
                break;
            default:
                ent.consumeContent();
                b = false;
                break;
        }
        return b;

    }

    final static public DefaultHttpClient createHttpClient() {

        // The registry maps each scheme name to its socket factory and default port: 80 for http
        // and 443 for https.
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        SSLSocketFactory sslf = SSLSocketFactory.getSocketFactory();
        // Register the "http" and "https" protocol schemes, they are
        // required by the default operator to look up socket factories.
        supportedSchemes.register( new Scheme( "http", sf, 80 ) );
        supportedSchemes.register( new Scheme( "https", sslf, 443 ) );

        HttpParams httpParams = createHttpParams();
        // With redirects off, a 3xx reply reaches the caller as it is instead of being followed.
        HttpClientParams.setRedirecting( httpParams, false );

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager( httpParams, supportedSchemes );
        return new DefaultHttpClient( ccm, httpParams );

    }

    final static private HttpParams createHttpParams() {

        final HttpParams params = new BasicHttpParams();
        // Stale checking is off, so a pooled connection is not probed before reuse. This saves a
        // round trip, but a request may land on a connection the server has already closed.
        HttpConnectionParams.setStaleCheckingEnabled( params, false );
        // HTTP_TIMEOUT is used both for connecting and for each socket read, in milliseconds.
        HttpConnectionParams.setConnectionTimeout( params, GarmezaConstants.HTTP_TIMEOUT );
        HttpConnectionParams.setSoTimeout( params, GarmezaConstants.HTTP_TIMEOUT );
        HttpConnectionParams.setSocketBufferSize( params, 8192 );

        return params;
    }

    /**
     * Fetches the index and discards it. Nothing is returned, and every exception is caught and
     * logged.
     */
    public static void DynamicSend() {

        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpRequestBase request = null;
            String url = "https://webapp.rewardsdk.example/index.json";

            request = new HttpGet( url );
            HttpResponse response = httpclient.execute( request );

            HttpEntity ent = response.getEntity();
            InputStream content = ent.getContent();

            // Only a 200 reply has its body read. A null stream or a null body logs and returns
            // before consumeContent runs.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    if (content != null) {
                        /* Read as a big string, consumes the content */
                        String s;
                        s = Utilities.readFully( content, "UTF-8" );
                        if (s == null) {
                            Logs.e( "NetWorkIO", "HTTP index.Json Response is null" );
                            return;
                        }
                    }
                    else {
                        Logs.e( "NetWorkIO", "conttent is null  " );
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Reached after a successful read or after any other status, and it releases whatever
            // body remains.
            ent.consumeContent();

        } catch (Exception e) {

            Logs.e( "[GET REQUEST]", "Network exception" + e );

        }

    }

    /**
     * Function which checks network connectivity.
     * 
     * @return boolean indicating whether a network connection currently exist or not.
     */

    public static final boolean isConnected() {

        // Needs the manager singleton to already hold the application, since the package manager
        // and system services come from it.
        GarmezaManager lm = GarmezaManager.getInstance();
        PackageManager pm = lm.getApp().getPackageManager();
        boolean connected = false;

        // Without the ACCESS_NETWORK_STATE permission this reports false, even when the device is
        // online.
        if (pm.checkPermission( Manifest.permission.ACCESS_NETWORK_STATE, lm.getApp().getPackageName() ) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) lm.getApp().getSystemService( Context.CONNECTIVITY_SERVICE );
            if (cm != null) {
                // Every network is scanned, not only the active one. Only networks whose type name
                // is WIFI or MOBILE, in any case, count when they are both connected and
                // available.
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase( "WIFI" ))
                        if (ni.isConnected() && ni.isAvailable())
                            connected = true;
                    if (ni.getTypeName().equalsIgnoreCase( "MOBILE" ))
                        if (ni.isConnected() && ni.isAvailable())
                            connected = true;
                }
            }
        }
        return connected;
    }

}
