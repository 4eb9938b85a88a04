/*
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): see FREExtension.
 */
package com.adobe.fre;

/** An ActionScript value passed to a native function; this stand-in carries strings only. */
public class FREObject {

    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    /** Made by the runtime from an ActionScript String. */
    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    /**
     * Never throws, unlike AIR's getAsString, which throws FRETypeMismatchException and others.
     */
    public String getAsString() {
        return value;
    }
}
