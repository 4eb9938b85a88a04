/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css.types;

/** Values of animation-timing-function; STEPS stands for steps(n). */
public enum CSSAnimationTimingFunctionEnumType {
    LINEAR, EASE, EASE_IN, EASE_OUT, EASE_IN_OUT, STEP_START, STEP_END, STEPS, CUBIC_BEZIER
}
