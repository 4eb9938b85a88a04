/*
 * Pairs keyframe CSS parameters with a time value, where AnimationSetting uses a percentage.
 */
package com.garmeza.lib.render;

import com.github.jknack.css.RuleCSSParameters;

public class AnimationUnrolledKeyframe {
	public float animationTime;
	public RuleCSSParameters cssParam = null;
}
