/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css.expression;

import com.github.jknack.css.Expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A number with its unit: 12px, -100px, 50%, 0.5, 2s, 200ms. */
public class NumberExpression extends Expression {

    public enum Unit {
        NONE, PX, PERCENTAGE, EM, S, MS, DEG
    }

    private static final Pattern NUMBER = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+))([a-zA-Z%]*)");

    private final Double number;
    private final Unit unit;

    public NumberExpression(String text) {
        super(text);
        Matcher m = NUMBER.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a number: " + text);
        }
        number = Double.valueOf(m.group(1));
        String suffix = m.group(2).toLowerCase();
        unit = suffix.isEmpty() ? Unit.NONE : suffix.equals("%") ? Unit.PERCENTAGE : unitOf(suffix);
    }

    private static Unit unitOf(String suffix) {
        for (Unit u : Unit.values()) {
            if (u.name().equalsIgnoreCase(suffix)) {
                return u;
            }
        }
        return Unit.NONE;
    }

    /** Whether the text is a number that this class reads. */
    public static boolean isNumber(String text) {
        return NUMBER.matcher(text.trim()).matches();
    }

    public Number number() {
        return number;
    }

    public Unit unit() {
        return unit;
    }
}
