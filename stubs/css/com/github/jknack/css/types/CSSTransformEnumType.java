/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css.types;

/** The transform functions, one per function name. */
public enum CSSTransformEnumType {
    ROTATE, SCALE, SCALE_X, SCALE_Y, TRANSLATE, TRANSLATE_X, TRANSLATE_Y, TRANSLATE_3D, SKEW
}
