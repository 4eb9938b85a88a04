package com.garmeza.lib.observers;

//interface to send response back to webapp
public interface IGarmezaWebappResponseCallback {
    /**
     * Receives the response string that goes back to the webapp.
     */
    void onResponse(String response);
}
