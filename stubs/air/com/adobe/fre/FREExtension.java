/*
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
 * It holds only what the extension in com.sysafen.lootsieane calls; the runtime itself is
 * not rebuilt.
 */
package com.adobe.fre;

/** What the runtime loads: it initializes the extension, asks it for contexts and disposes it. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
