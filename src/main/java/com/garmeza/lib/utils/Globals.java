/*
 * Process-wide debug switches that other classes read directly, plus a logging-level enum that
 * setLogLevel maps onto them. After setLogLevel, each switch is 0 (off) or 1 (on). DISABLED and
 * VERBOSE set all five switches at once. Each ENABLE_ or DISABLE_ value changes only its own
 * switch and leaves the rest as they were.
 */
package com.garmeza.lib.utils;

import android.annotation.SuppressLint;

public class Globals {
	public static int debugLevel = 0;
	public static int debugJavascriptLevel = 0;
	public static int debugParserLevel = 0;
	public static int debugRenderLevel = 0;
	public static int debugAnimationLevel = 0;
	public static boolean webview_persistance_mode = true;

	static public enum GARMEZA_LOGGING_LEVEL {
		DISABLED, VERBOSE, ENABLE_BASIC_LOGGING, ENABLE_JAVASCRIPT_LOGGING, ENABLE_PARSER_LOGGING, ENABLE_RENDER_LOGGING, ENABLE_ANIMATION_LOGGING, DISABLE_BASIC_LOGGING, DISABLE_JAVASCRIPT_LOGGING, DISABLE_PARSER_LOGGING, DISABLE_RENDER_LOGGING, DISABLE_ANIMATION_LOGGING;

		@SuppressLint("DefaultLocale")
		public String toString() {
			String s = super.toString();
			// Keeps the first character and lower-cases the rest, so ENABLE_BASIC_LOGGING prints
			// as Enable_basic_logging. The lint suppression covers toLowerCase using the default
			// locale.
			return s.substring(0, 1) + s.substring(1).toLowerCase();
		}
	};

	/**
	 * setLogLevel sets the debug log levels for different parts of the sdk
	 * 
	 * @param loglevel
	 */
	public static void setLogLevel(GARMEZA_LOGGING_LEVEL loglevel) {
		// Switching on a null loglevel throws NullPointerException, so callers must pass a real
		// value.
		switch (loglevel) {
		case DISABLED:
			debugLevel = 0;
			debugJavascriptLevel = 0;
			debugParserLevel = 0;
			debugRenderLevel = 0;
			debugAnimationLevel = 0;
			break;
		case VERBOSE:
			debugLevel = 1;
			debugJavascriptLevel = 1;
			debugParserLevel = 1;
			debugRenderLevel = 1;
			debugAnimationLevel = 1;
			break;
		case ENABLE_BASIC_LOGGING:
			debugLevel = 1;
			break;
		case ENABLE_JAVASCRIPT_LOGGING:
			debugJavascriptLevel = 1;
			break;
		case ENABLE_PARSER_LOGGING:
			debugParserLevel = 1;
			break;
		case ENABLE_RENDER_LOGGING:
			debugRenderLevel = 1;
			break;
		case ENABLE_ANIMATION_LOGGING:
			debugAnimationLevel = 1;
			break;
		case DISABLE_BASIC_LOGGING:
			debugLevel = 0;
			break;
		case DISABLE_JAVASCRIPT_LOGGING:
			debugJavascriptLevel = 0;
			break;
		case DISABLE_PARSER_LOGGING:
			debugParserLevel = 0;
			break;
		case DISABLE_RENDER_LOGGING:
			debugRenderLevel = 0;
			break;
		case DISABLE_ANIMATION_LOGGING:
			debugAnimationLevel = 0;
			break;
		}
	}
}
