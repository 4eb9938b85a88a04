/*
 * One keyframe: its position as a percentage of the duration, and the CSS parameters applied at
 * that point.
 */
package com.garmeza.lib.render;

import com.github.jknack.css.RuleCSSParameters;

public class AnimationSetting {
	public float percentage=0;
	public RuleCSSParameters cssParam = null;
}
