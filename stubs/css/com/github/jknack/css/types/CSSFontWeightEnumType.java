/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css.types;

/** Keywords of font-weight. */
public enum CSSFontWeightEnumType {
    NORMAL, BOLD, BOLDER, LIGHTER
}
