/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import java.util.ArrayDeque;
import java.util.Deque;

/** A parsed style sheet: its style rules and its @keyframes blocks, in source order. */
public class StyleSheet {

    private final Deque<Rule> rules = new ArrayDeque<Rule>();
    private final Deque<KeyframeBlock> keyframeBlocks = new ArrayDeque<KeyframeBlock>();

    public Deque<Rule> getRules() {
        return rules;
    }

    public Deque<KeyframeBlock> getKeyframeBlocks() {
        return keyframeBlocks;
    }
}
