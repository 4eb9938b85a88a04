/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSAnimationTimingFunctionEnumType;

/** One animation of a rule; duration and delay are in seconds. */
public class CSSAnimationParam {
    public String animationName;
    public NumberExpression animationDurationNum;
    public NumberExpression animationDelay;
    public NumberExpression animationIterationCount;
    public CSSAnimationTimingFunctionEnumType animationTimingFunction;
    public NumberExpression animationStepsNum;

    @Override
    public String toString() {
        return animationName + " " + animationDurationNum + " " + animationTimingFunction
                + (animationStepsNum != null ? "(" + animationStepsNum + ")" : "") + " " + animationDelay
                + " " + animationIterationCount;
    }
}
