/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import java.util.ArrayList;
import java.util.List;

/** A style rule: its selectors as written and the parameters its declarations set. */
public class Rule {

    /** A selector as written, e.g. body, #banner or p.title. */
    public static class Selector {
        private final String name;

        Selector(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }

    final List<Selector> selectors = new ArrayList<Selector>();
    public RuleCSSParameters cssParameters = new RuleCSSParameters();

    public Selector first() {
        return selectors.get(0);
    }
}
