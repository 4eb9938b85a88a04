/*
 * Holds shared static constants: web app and index addresses, an HTTP timeout, an image
 * pre-caching switch, the SDK version, and status and error codes.
 */
package com.garmeza.utils;

public class GarmezaConstants {

	public static final String DEFAULT_WEBAPP_URL = "https://webapp.rewards.example/prod-default";
	/**
	 * The same address as the default web app, with "/index.html" appended.
	 */
	public static final String TESTING_URL = "https://webapp.rewards.example/prod-default/index.html";

	public static final String INDEXJSON_URL = "https://webapp.rewards.example/index.json";
	public static final int HTTP_TIMEOUT = 10000;
	public static final boolean PRE_CACHE_REWARD_IMAGES_OPTION = true;
	public static final String SDK_VERSION = "3.0";

	// Define Constants.
	public static final String INDEXJSON_SUCCESS = "success";
	public static final String INDEXJSON_FAIL = "fail";
	/**
	 * Error codes below are distinct strings, so each failure case stays distinguishable.
	 */
	public static final String DEFAULT_ERROR = "error_someproblem";
	public static final String ERROR_401_OR_404 = "error_404_401_error";
	public static final String ERROR_JSON_NULL = "error_empty_json";
	public static final String ERROR_CONTENT_NULL = "error_empty_content";
}
