/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSTransformEnumType;

/** One transform function and the values it sets. */
public class CSSTransformParam {
    public CSSTransformEnumType transformType;
    public NumberExpression rotate;
    public NumberExpression scaleX;
    public NumberExpression scaleY;
    public NumberExpression translateX;
    public NumberExpression translateY;
    public NumberExpression translate3dX;
    public NumberExpression translate3dY;

    public String toString(String prefix) {
        return prefix + RuleCSSParameters.describe(this, " ");
    }
}
