/*
 * Holds one named animation on a view: its keyframes, duration, delay, repeat count, and the
 * current keyframe and iteration indices. calculateAnimationDuration turns the keyframe
 * percentages into the time from the current keyframe to the next one.
 */
package com.garmeza.lib.render;

import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.List;

public class AnimationViewSet {
	private static String TAG = AnimationViewSet.class.getName();
	/**
	 * Index into keyframes; when it is at or past the end, calculateAnimationDuration returns 0.
	 */
	public int animationIndex = 0;
	public List<AnimationSetting> keyframes = new ArrayList<AnimationSetting>();
	public float duration = 0;
	public int iterationCount = 0;
	public int iterationIndex = 0;
	public float delay = 0;
	public String animationName = "";
	
	
	public float calculateAnimationDuration() {
		float animDurationSpan = 0;
		// duration between the current keyframe and the next one
		List<AnimationSetting> animationKeyframes = keyframes;
		int animIndex = animationIndex;
		if (animIndex < animationKeyframes.size()) {
			AnimationSetting anim1 = animationKeyframes.get(animIndex);
			// Percentages run 0 to 100, so 25 percent of a 2000 duration gives 500.
			float currentTime = (0.01f * anim1.percentage) * duration;
			float futureTime;
			
			// if there isn't a "next" frame, use the total duration
			if (animIndex + 1 < animationKeyframes.size()) {
				AnimationSetting anim2 = animationKeyframes.get(animIndex + 1);
				futureTime = (0.01f * anim2.percentage) * duration;

				LogPrint1("AnimationViewSet: calculateAnimationDuration: %.2f to %.2f = %.2f - %.2f = %.2f", anim1.percentage, anim2.percentage, futureTime, currentTime, futureTime - currentTime);
			}
			else
				futureTime = duration;

			animDurationSpan = futureTime - currentTime;
		}


		return animDurationSpan;
	}

	private void LogPrint(String str, Object... params) {
		if (Globals.debugAnimationLevel > 0) {
			Logs.v(TAG, String.format(str, params));
		}
	}
	
	private void LogPrint1(String str, Object... params) {
		// Prints only when debugAnimationLevel is above 1, one level more verbose than LogPrint.
		if (Globals.debugAnimationLevel > 1) {
			Logs.v(TAG, String.format(str, params));
		}
	}
}
