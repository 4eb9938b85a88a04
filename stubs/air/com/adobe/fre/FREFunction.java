/*
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): see FREExtension.
 */
package com.adobe.fre;

/** A native function that the runtime calls by its key with the ActionScript arguments. */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
