/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One keyframe: its percentage (from is 0, to is 100), its declarations and their parameters. */
public class Keyframe {
    public int percentage;
    public Map<String, List<Expression>> properties = new LinkedHashMap<String, List<Expression>>();
    public RuleCSSParameters cssParameters = new RuleCSSParameters();
}
