/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

/** A keyword value such as text-align: center or font-weight: bold. */
public class CSSKeywordParam {

    private final String keyword;

    CSSKeywordParam(String keyword) {
        this.keyword = keyword;
    }

    public String param() {
        return keyword;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
