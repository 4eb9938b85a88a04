/*
 * Wraps android.util.Log with a level filter. When a listener is registered, it also forwards each
 * emitted message to that listener and keeps the latest 25 for getBufferDump. Errors and warnings
 * always reach logcat. Info, debug and verbose pass only when LOG_LEVEL, fixed at class load, is
 * high enough. Messages logged before setLogCallback are neither forwarded nor buffered.
 */
package com.garmeza.lib.utils;

import android.os.Build;
import android.util.Log;

import com.garmeza.lib.window.observers.ILogData;

import java.util.Iterator;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class Logs {

    final static String TAG = Logs.class.getName();
    static final int WARN = 1;
    static final int INFO = 2;
    static final int DEBUG = 3;
    static final int VERB = 4;

    public static int LOG_LEVEL;
    /**
     * Holds at most 25 messages; adding a 26th evicts the oldest.
     */
    private static CircularFifoBuffer buf = new CircularFifoBuffer(25);
    private static ILogData logCallback = null;
    
    /**
     * On emulator product names every level logs (VERB). Elsewhere INFO still passes, but DEBUG
     * and VERB are dropped.
     */
    static
    {
        // emulator builds log verbosely
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            LOG_LEVEL = VERB;
        }
        else
        {
            LOG_LEVEL = INFO;   
        }
    }
    
    public static void e(String TAG, String message)
    {    	
        Log.e(TAG,message);
        logDataToBuffer(message);
    }
    
    public static void w(String TAG, String message)
    {
    	Log.w(TAG,message);
        logDataToBuffer(message);
    }
    
    public static void i(String TAG, String message)
    {
        if (LOG_LEVEL >= INFO)
        {
            Log.i(TAG,message);
            logDataToBuffer(message);
        }
    }
    
    public static void d(String TAG, String message)
    {
        if (LOG_LEVEL >= DEBUG)
        {
            Log.d(TAG,message);
            logDataToBuffer(message);
        }
    }
    
    public static void v(String TAG, String message)
    {
        if (LOG_LEVEL >= VERB)
        {
            Log.v(TAG,message);
            logDataToBuffer(message);
        }
    }
    
    private static void logDataToBuffer(String msg) 
    {
        // Buffering is gated on the callback as well, so with no listener getBufferDump returns an
        // empty string.
        if(logCallback != null)
        {
            // A throwing listener is caught here so the logging call never propagates the error.
            // The message is already in the buffer by then.
            try
            {
                buf.add(msg);
             logCallback.onLogEvent(msg);
            }
            catch (Exception e)
            {
                Log.e(TAG, "logDataToBuffer: Exception " + e.getMessage());
                e.printStackTrace();
            }
        }	
	}

	public static String getBufferDump()
    {
        String dump = "";
        StringBuilder sb = new StringBuilder(dump);

        try
        {
            String newLine = "\n";

            if(!buf.isEmpty())
            {
                Iterator iter = buf.iterator();
                while (iter.hasNext()) {
                    // Each entry is preceded by a newline, so messages a and b dump as "\na\nb",
                    // with a leading line break.
                    sb.append(newLine).append(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Logs: getBufferDump Error " + e.getMessage());
        }

        return sb.toString();
    }
    
    public static void setLogCallback(ILogData callback)
    {
        // Passing null stops both forwarding and buffering; entries already stored remain.
        logCallback = callback;
    }


}
