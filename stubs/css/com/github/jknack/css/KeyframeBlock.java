/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import java.util.ArrayList;

/** One @keyframes (or @-webkit-keyframes) block: its name and keyframes in declared order. */
public class KeyframeBlock {
    public String name;
    public ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>();
}
