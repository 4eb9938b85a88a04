/*
 * Fixed SDK-wide values: web app and index endpoints, version strings, the HTTP timeout, and the
 * error and status tokens that other classes compare against.
 */
package com.garmeza.lib.utils;

public class GarmezaConstants {
	public static final String DEFAULT_WEBAPP_URL = "http://webapp.rewards.example/prod-default";

	public static final String SDK_VERSION = "2.1.20140808";
    public static final String DEFAULT_ERROR = "error_someproblem";
	public static final String TESTING_URL = "http://webapp.rewards.example/prod-43/index.html";


    public static final String INDEXJSON_URL = "http://webapp.rewards.example/index.json";
    public static final String INDEX_JSON_VERSION = "3.0";

    public static final boolean PRE_CACHE_REWARD_IMAGES_OPTION = true;

    public static final int HTTP_TIMEOUT = 10000;

    public static final String ERROR_JSON_NULL = "error_empty_json";
    public static final String ERROR_CONTENT_NULL = "error_empty_content";
    public static final String ERROR_401_OR_404 = "error_404_401_error";


    /**
     * Status tokens that report whether an index JSON fetch succeeded or failed.
     */
    public static final String INDEXJSON_SUCCESS = "success";
    public static final String INDEXJSON_FAIL = "fail";




}
