/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

/** A url(...) value. */
public class CSSURLParam {

    private final String url;

    CSSURLParam(String url) {
        this.url = url;
    }

    /** The text inside url(). */
    public String parseURL() {
        return url;
    }

    @Override
    public String toString() {
        return "url(" + url + ")";
    }
}
