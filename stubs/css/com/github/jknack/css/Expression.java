/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

/** One term of a declaration's value, as written. */
public class Expression {

    private final String text;

    public Expression(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
