/*
 * Groups every animation set attached to one view or window and answers questions across them: the
 * lowest current keyframe index, the smallest keyframe count, whether a given index has hit the
 * end of any set, the shortest time until a set's next keyframe, and the longest total running
 * time. The methods read each set's animationIndex, keyframes, duration, delay and iterationCount
 * and change none of them.
 */
package com.garmeza.lib.render;

import android.view.View;
import android.view.Window;

import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.List;

public class AnimationView {
	private static String TAG = AnimationView.class.getName();
	public List<AnimationViewSet>		animationViewSetList = new ArrayList<AnimationViewSet>();
	public View view = null;
	public Window window = null;
	public CssElement cssElement = null;
	
	
	public int findCurrentMinAnimationIndex()
	{
		// -1 is returned when there are no sets; otherwise the result is the smallest
		// animationIndex, for example sets at indices 2 and 3 give 2.
		int minAnimIndex = -1;

		for(int animationSet=0; animationSet<animationViewSetList.size(); ++animationSet) {
			AnimationViewSet animViewSet = animationViewSetList.get(animationSet);
			List<AnimationSetting> keyframes = animViewSet.keyframes;
			int animIndex = animViewSet.animationIndex;
			if (minAnimIndex == -1)
				minAnimIndex = animIndex;
			else
				minAnimIndex = Math.min(minAnimIndex, animIndex);
			
			DebugLog("AnimationView[%d][%d] keyframes: %d", view!=null ? view.getTag() : -1, animIndex, keyframes.size());
		}

		return minAnimIndex;
	}
	
	public int findLastAnimationFrame()
	{
		// The result is the smallest keyframe count, not an index; sets with 4 and 6 keyframes
		// give 4, and no sets gives -1.
		int minAnimIndex = -1;

		for(int animationSet=0; animationSet<animationViewSetList.size(); ++animationSet) {
			AnimationViewSet animViewSet = animationViewSetList.get(animationSet);
			List<AnimationSetting> keyframes = animViewSet.keyframes;
			if (minAnimIndex == -1)
				minAnimIndex = keyframes.size();
			else
				minAnimIndex = Math.min(minAnimIndex, keyframes.size());
		}

		return minAnimIndex;
	}
	
	/**
	 * Returns true as soon as any single set has exactly animIndex keyframes, meaning the index is
	 * one past its last frame; sets with more frames do not hold it back.
	 */
	public boolean reachedLastAnimationFrame(int animIndex)
	{
		boolean reachedLastFrame = false;
		
		for(int animationSet=0; animationSet<animationViewSetList.size(); ++animationSet) {
			AnimationViewSet animViewSet = animationViewSetList.get(animationSet);
			List<AnimationSetting> keyframes = animViewSet.keyframes;
			// Equality only: an index beyond a set's size does not count as reaching the end.
			if (animIndex==keyframes.size())
			{
				reachedLastFrame = true;
				break;
			}
		}
		
		return reachedLastFrame;
	}
	
	public float calculateAnimationDuration() {
		float animDurationSpan = 0;
		
		//get the global duration for the animation
		if (animationViewSetList.size() > 0)
		{
			AnimationViewSet animViewSet = animationViewSetList.get(0);
			// Starting from the first set's full duration caps the result at that value; with no
			// sets the result stays 0.
			animDurationSpan = animViewSet.duration;
		}
		
		// for each animation setting, see if the duration between 
		// the current frame and next frame is the smallest for the entire animation set
		for (int animationSet = 0; animationSet < animationViewSetList.size(); ++animationSet) {
			AnimationViewSet animViewSet = animationViewSetList.get(animationSet);
			// Example: first set duration 1000 with 250 to its next keyframe, second set 400,
			// gives 250; a set whose index is past its keyframes returns 0 and pulls the minimum
			// to 0.
			animDurationSpan = Math.min(animDurationSpan, animViewSet.calculateAnimationDuration());
		}


		return animDurationSpan;
	}
	
	public float calculateAnimationDurationTotal() {
		float animDuration = 0;
		
		//Start from the delay of the first animation
		if (animationViewSetList.size() > 0)
		{
			AnimationViewSet animViewSet = animationViewSetList.get(0);
			// Seeding with the first set's delay means a set with iterationCount 0 still counts
			// its delay.
			animDuration = animViewSet.delay;
		}
		
		// For each animation setting, see if the duration for that animation is large than any other animation in the set
		for (int animationSet = 0; animationSet < animationViewSetList.size(); ++animationSet) {
			AnimationViewSet animViewSet = animationViewSetList.get(animationSet);
			// Example: sets {1000 x 2, delay 100} and {1500 x 1, delay 0} give max(2100, 1500) =
			// 2100.
			animDuration = Math.max(animDuration, (animViewSet.duration * animViewSet.iterationCount) + animViewSet.delay);	
		}
		
		return animDuration;
	}
	
	
	private void DebugLog(String str, Object... params) {
		if (Globals.debugAnimationLevel > 0) {
			Logs.v(TAG, String.format(str, params));
		}
	}
}
