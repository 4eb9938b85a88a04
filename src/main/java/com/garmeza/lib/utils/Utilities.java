/*
 * Holds two static helpers: one labels the current thread for log lines, the other drains an input
 * stream into a string.
 */
package com.garmeza.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the SDK's network, webview and rendering classes.
 */
public class Utilities {

	/**
	 * Names the calling thread for log lines, e.g. "[main id:1 priority:5]".
	 */
	public static String getThreadSignature() {
		Thread t = Thread.currentThread();
		return "[" + t.getName() + " id:" + t.getId() + " priority:" + t.getPriority() + "]";
	}

	/**
	 * Reads the whole stream as text in the given charset. Returns null when the stream holds
	 * nothing, which NetworkIO reports as an empty body.
	 */
	public static String readFully(InputStream inputStream, String charsetName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads in 4096-byte chunks until read returns -1 at the end of the stream; the stream is
		// not closed here, so the caller still owns it.
		while ((count = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.size() == 0 ? null : out.toString(charsetName);
	}
}
