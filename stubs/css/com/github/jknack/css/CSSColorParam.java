/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import com.github.jknack.css.expression.NumberExpression;

/**
 * A colour: rgb()/rgba() fills the channels, #rgb and #rrggbb fill colorHex and the channels.
 */
public class CSSColorParam {

    /** A colour written in hex. */
    public static class HexColor {
        private final int rgb;

        HexColor(String hex) {
            String digits = hex.substring(1);
            if (digits.length() == 3) {
                digits = "" + digits.charAt(0) + digits.charAt(0) + digits.charAt(1) + digits.charAt(1)
                        + digits.charAt(2) + digits.charAt(2);
            }
            if (digits.length() != 6) {
                throw new IllegalArgumentException("not a hex colour: " + hex);
            }
            rgb = Integer.parseInt(digits, 16);
        }

        public int red() {
            return (rgb >> 16) & 0xff;
        }

        public int green() {
            return (rgb >> 8) & 0xff;
        }

        public int blue() {
            return rgb & 0xff;
        }
    }

    public NumberExpression colorR;
    public NumberExpression colorG;
    public NumberExpression colorB;
    public HexColor colorHex;

    static CSSColorParam fromHex(String hex) {
        CSSColorParam color = new CSSColorParam();
        color.colorHex = new HexColor(hex);
        color.setChannels(String.valueOf(color.colorHex.red()), String.valueOf(color.colorHex.green()),
                String.valueOf(color.colorHex.blue()));
        return color;
    }

    static CSSColorParam fromRgb(String red, String green, String blue) {
        CSSColorParam color = new CSSColorParam();
        color.setChannels(red, green, blue);
        return color;
    }

    private void setChannels(String red, String green, String blue) {
        colorR = new NumberExpression(red);
        colorG = new NumberExpression(green);
        colorB = new NumberExpression(blue);
    }

    @Override
    public String toString() {
        return "rgb(" + colorR + "," + colorG + "," + colorB + ")";
    }
}
