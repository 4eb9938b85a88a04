/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import com.github.jknack.css.expression.NumberExpression;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The values that a rule's or keyframe's declarations set; a value not set is null. */
public class RuleCSSParameters implements Cloneable {
    public NumberExpression width;
    public NumberExpression height;
    public NumberExpression top;
    public NumberExpression bottom;
    public NumberExpression left;
    public NumberExpression right;
    public NumberExpression paddingTop;
    public NumberExpression paddingBottom;
    public NumberExpression paddingLeft;
    public NumberExpression paddingRight;
    public NumberExpression opacity;
    public NumberExpression backgroundPositionX;
    public NumberExpression backgroundPositionY;
    public NumberExpression fontSize;
    public String cssFloat;
    public String fontFamily;
    /** serif, sans-serif or monospace, from the font-family list. */
    public String genericFontFamily;
    public String fontVariant;
    public CSSKeywordParam textAlign;
    public CSSKeywordParam fontStyle;
    public CSSKeywordParam fontWeight;
    public CSSColorParam backgroundColor;
    public CSSColorParam color;
    public CSSURLParam backgroundImage;
    public CSSURLParam webkitMaskImage;
    public List<CSSAnimationParam> animations = new ArrayList<CSSAnimationParam>();
    public List<CSSTransformParam> transforms = new ArrayList<CSSTransformParam>();

    /** A copy whose fields and lists can be changed without touching this one. */
    public RuleCSSParameters copy() {
        try {
            RuleCSSParameters copy = (RuleCSSParameters) super.clone();
            copy.animations = new ArrayList<CSSAnimationParam>(animations);
            copy.transforms = new ArrayList<CSSTransformParam>(transforms);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** One line per value set, each starting with prefix. */
    public String toString(String prefix) {
        String lines = describe(this, "\n" + prefix);
        return lines.isEmpty() ? lines : lines.substring(1);
    }

    /** "name: value" for each public field of the object that is set, joined by separator. */
    static String describe(Object object, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(object);
                if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    sb.append(separator).append(field.getName()).append(": ").append(value);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return sb.toString();
    }
}
