package com.garmeza.lib.render;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.github.jknack.css.CSSTransformParam;
import com.github.jknack.css.RuleCSSParameters;
import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSTransformEnumType;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives keyframe animations for a view tree. Each view whose Integer tag is a key in the
 * animation dictionary gets its own thread, and these threads meet at a shared start and finish
 * barrier. Tag 0 is the window's root view. It runs on a separate thread that also advances
 * keyframe indices and fires the callback.
 */
public class AnimationManager {
    private Map<Integer, AnimationView> animationDictionary = null;
    private Map<Integer, Boolean> animationThreadStatus = null;
    private Map<Integer, Thread> animationThreadMap = null;

    private Activity activityContext = null;

    private final String TAG = AnimationManager.class.getName();

    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    // Variable to exeecute framework specif callback events.
    private IAnimationManagerCallback callback = null;

    /**
     * Overloadable callbac to execute events based on animation start/finish.
     */
    public static interface IAnimationManagerCallback {
        public void onAnimationStart();
        public void onAnimationFinish();
    }

    /**
     * Must be called before animateAll. Every key starts as not ready, and the set of keys decides
     * how many threads each barrier waits for. A null map throws here.
     */
    public void setAnimationDictionary(Map<Integer, AnimationView> inputAnimDict) {
        animationDictionary = inputAnimDict;

        // Initialize the animationViewThreadStatus dictionary to false
        animationThreadStatus = new HashMap<Integer, Boolean>();
        for (Entry<Integer, AnimationView> entry : animationDictionary.entrySet()) {
            Integer key = entry.getKey();
            animationThreadStatus.put(key, false);
        }
    }

    /**
     * Every dictionary key must be true. Any key without a running thread keeps this false.
     */
    private boolean allAnimationThreadsReady() {
        // Iterate through all 'animationThreadStatus' to determine if
        // all the thrad statuses are 'true'
        for (Entry<Integer,Boolean> entry : animationThreadStatus.entrySet()) {
            Integer key = entry.getKey();
            Boolean value = entry.getValue();
            if( value == false ) {
                DebugLog("allAnimationThreadsReady: thread for view:%d isn't ready.", key);
                return false;
            }
        }

        return true;
    }

    /**
     * setValue on an entry is not a structural change, so updating during the loop is allowed.
     */
    private void resetAnimationThreadStatus() {
        for (Entry<Integer,Boolean> entry : animationThreadStatus.entrySet()) {
            Integer key = entry.getKey();
            Boolean value = entry.getValue();
            DebugLog("resetAnimationThreadStatus: reset for view:%d", key);
            entry.setValue(false);
        }
    }

    public void setActivityContext(Activity activity) {
        activityContext = activity;
    }

    /**
     * Moves every set of every view back to its first keyframe and first iteration, so the next
     * animateAll starts fresh and the root view takes the start path again.
     */
    public void resetAnimationState() {
        Iterator it = animationDictionary.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Entry) it.next();

            AnimationView animView = (AnimationView)pairs.getValue();
            DebugLog("resetAnimationState: " + pairs.getKey() + " = " + animView.cssElement.getName());

            for( int animationSet = 0; animationSet < animView.animationViewSetList.size(); animationSet++ ) {
                AnimationViewSet animViewSet = animView.animationViewSetList.get(animationSet);
                animViewSet.animationIndex = 0;
                animViewSet.iterationIndex = 0;
            }
        }
    }

    private void animateAllChildrenOfView(final View view, int depth) {
        String prefix = "";
        if( depth > 0 ) {
            for( int i = 0; i < depth; i++ ) {
                prefix += "\t";
            }
        }

        if( view == null ) {
            Logs.e(TAG, "animateView: ERROR: view is invalid!");
            return;
        }

        if( view.getTag() == null ) {
            Logs.e(TAG, "animateView: ERROR: view TAG is invalid!");
            return;
        }

        // Retrieve the AnimationView object from the animationDictionary
        Integer searchTag = (Integer)view.getTag();
        AnimationView animView = animationDictionary.get(searchTag);
        // Returning here skips this view's whole subtree. Children of an untagged or unknown view
        // get no thread.
        if( animView == null ) {
            WarnLog("animateAllChildrenOfView: ERROR: animationDictionary doesn't contain key: %s", searchTag);
            return;
        }

        // Process animations on the current view, only if it isn't the
        // visual top-most DecorView (that would be bad)
        if( view != null && (Integer)view.getTag() != 0 ) {
            DebugLog("%s animateAllChildrenOfView: %s tag:%d", prefix, view.getClass().getName(),
                     (Integer)view.getTag());

            Runnable animated = new Runnable() {
                public void run() {
                    animateView(view);
                }
            };
            Thread childViewThread = new Thread(animated);

            // add a new entry to the animtionThreadSet
            childViewThread.start();
            // Threads are keyed by view tag. A repeated tag replaces the earlier entry, and
            // stopAllAnimations then reaches only the last thread for that tag.
            animationThreadMap.put((Integer)view.getTag(), childViewThread);
        }

        if( view instanceof ViewGroup ) {
            ViewGroup containerViewGroup = (ViewGroup)view;

            // Iterate through all child objects of the given view and execute
            // the keyframe animation sequence for each child.
            for( int index = 0; index < containerViewGroup.getChildCount(); index++ ) {
                View containerView = containerViewGroup.getChildAt(index);
                animateAllChildrenOfView(containerView, depth + 1);
            } // end Iterate through child views in the view container
        } // end if( view instanceof ViewGroup )
    }

    private void animateView(final View view) {
        if( view == null ) {
            Logs.e(TAG, "animateView: ERROR: view is invalid!");
            return;
        }

        if( view.getTag() == null ) {
            Logs.e(TAG, "animateView: ERROR: view TAG is invalid!");
            return;
        }

        // Retrieve the AnimationView object from the animationDictionary
        Integer searchTag = (Integer)view.getTag();
        AnimationView animView = animationDictionary.get(searchTag);
        if( animView == null ) {
            Logs.e(TAG, "animateView: ERROR: animationDictionary doesn't contain key: " + searchTag);
            return;
        }

        // First convert the keyframe/iteration hierarchical representation of the animView data
        // into a linear array of 'keyframes' that represent changes that must be applied at
        // various time intervals in a sorted order.
        DebugLog1("animateView viewTag:%d animationViewSetList.size:%d", (Integer)view.getTag(),
                  animView.animationViewSetList.size());
        // Each set adds iterationCount × (keyframes − 1) entries, spaced by duration and starting
        // at delay. The last keyframe of a set is never emitted, so a set with fewer than two
        // keyframes adds nothing. Example: delay 0.5, duration 1.0, three keyframes and
        // iterationCount 2 give entries at 0.5, 1.5, 2.5 and 3.5 s, taken from keyframes 0, 1, 0,
        // 1.
        List<AnimationUnrolledKeyframe> unrolledAnimationList = new ArrayList<AnimationUnrolledKeyframe>();

        // Loop through all animations in the current AnimationView
        // a 'View' can have multiple concurrent animations being applied at any given time
        for( int animationSet = 0; animationSet < animView.animationViewSetList.size(); animationSet++ ) {
            // Retrieve the AnimationViewSet that contains the details of the current animation set
            AnimationViewSet animViewSet = animView.animationViewSetList.get(animationSet);
            List<AnimationSetting> animationKeyframes = animViewSet.keyframes;
            DebugLog1("animateView viewTag:%d animationViewSet[%d] %s",
                      (Integer)view.getTag(), animationSet, animViewSet.animationName);

            // Start the time at 'animViewSet.delay' and mark all keyframes with timestamps
            // and add the new data to a data structure representing all animations by time index.
            float animationTime = animViewSet.delay;

            // Generate the various keyframe/times based on the number of iterations this animation will perform
            for( int iterationIndex = 0; iterationIndex < animViewSet.iterationCount; iterationIndex++ ) {
                // Generate all timestamped 'keyframes' at keyfram duration offsets for the current iteration
                for( int animIndex = 0; animIndex < (animationKeyframes.size() - 1); animIndex++ ) {
                    DebugLog1("animateView ParseAnimation viewTag:%d set:%d keyframe:%d/%d iteration:%d/%d time:%.2fs",
                              (Integer)view.getTag(), animationSet, animIndex,
                              animationKeyframes.size(), iterationIndex, animViewSet.iterationCount,
                              animationTime);

                    // Generate a new entry in the unrolledAnimation list
                    AnimationUnrolledKeyframe unrolledKeyframe = new AnimationUnrolledKeyframe();
                    unrolledKeyframe.animationTime = animationTime;

                    // copy the 'cssParams' data from the current animation keyframe
                    AnimationSetting animSetting = animViewSet.keyframes.get(animIndex);
                    // aggregateSortedAnimationUnrolledKeyframes later overwrites fields of this
                    // cssParam, so it must not be the keyframe's own parameter object.
                    unrolledKeyframe.cssParam = animSetting.cssParam.copy();

                    // increment the animationTime based on the duration of each keyframe
                    animationTime += animViewSet.duration;

                    // add the unrolledKeyframe array
                    unrolledAnimationList.add(unrolledKeyframe);
                } // end for loop on animation keyframes
            } // end for loop on animation iterations
        } // end for loop on all current animations

        // sort the list of unrolled keyframes based on their 'animationTime' index
        List<AnimationUnrolledKeyframe> sortedUnrolledAnimationList =
                sortAnimationUnrolledKeyframes(unrolledAnimationList);

        DebugLog("animateView viewTag:%d unrolledAnimationList keyframes:%d",
                (Integer)view.getTag(), unrolledAnimationList.size());
        DebugLog("animateView viewTag:%d sorted keyframes:%d",
                (Integer)view.getTag(), sortedUnrolledAnimationList.size());

        // find the minimum/maximum animation time in the list
        float minAnimationTimeSec = 0.00f;
        float maxAnimationTimeSec = 0.00f;
        if( sortedUnrolledAnimationList.size() > 0 ) {
            minAnimationTimeSec = sortedUnrolledAnimationList.get(0).animationTime;
            maxAnimationTimeSec = sortedUnrolledAnimationList.get(sortedUnrolledAnimationList.size() - 1).animationTime;
        }

        DebugLog1("animateView minAnimationTime:%.2f", minAnimationTimeSec);
        DebugLog1("animateView maxAnimationTime:%.2f", maxAnimationTimeSec);

        // Iterate through the unrolled keyframes and aggregate animations that are below a certain timedelta
        List<AnimationUnrolledKeyframe> aggregatedUnrolledAnimationList =
                aggregateSortedAnimationUnrolledKeyframes(sortedUnrolledAnimationList);

        // Initialize the animationTimeSec and nextAnimationTime with the minimum and maximum respectively
        float animationTimeSec = minAnimationTimeSec;
        float nextAnimationTimeSec = maxAnimationTimeSec;
        int unrolledAnimationsPerformed = 0;
        boolean completedFinalAnimation = false;

        // 'syncAnimationThreads' marks the current animation as 'ready'
        DebugLog("animateView: thread for view %d is ready", view.getTag());
        // Start barrier. This view's thread waits here until every dictionary key, the root view
        // included, has reported ready.
        if( syncAnimationThreads(view) == false ) {
            return;
        }

        DebugLog("animateView viewTag:%d START keyframes:%d", (Integer)view.getTag(), aggregatedUnrolledAnimationList.size());

        // Start the timer on the animation sequence and iterate the lists and
        // apply keyframe render events only when the animationTime changes
        long startTimeMSec = System.currentTimeMillis();
        if( aggregatedUnrolledAnimationList.size() > 0 ) {
            while( (unrolledAnimationsPerformed <= aggregatedUnrolledAnimationList.size()
                 && completedFinalAnimation == false) ) {
                DebugLog1("animateView: animate waiting for next time index");

                // Check the elapsed time. If it is lower than the current animation time,
                // sleep until that time is reached.
                long elapsedTimeMSec = System.currentTimeMillis() - startTimeMSec;
                // Sleeps until an absolute offset from startTimeMSec rather than for a fixed gap,
                // so late wake-ups don't pile up. Example: animationTimeSec 1.5 and 1200 ms
                // elapsed gives a 300 ms sleep. The loop re-checks because sleep can end early.
                while( elapsedTimeMSec < (animationTimeSec * 1000.0f) ) {
                    float sleepTimeMSec = ((animationTimeSec * 1000.0f) - elapsedTimeMSec);
                    long sleepTimeLong = (long)sleepTimeMSec;
                    try {
                        Thread.sleep(sleepTimeLong);
                    }
                    catch( InterruptedException e ) {
                        DebugLog("animateView viewTag:%d thread interrupted at %d", (Integer)view.getTag(),
                                unrolledAnimationsPerformed);
                        // An interrupt ends the thread at once, without marking it ready or
                        // reaching the finish barrier.
                        return;
                    }

                    elapsedTimeMSec = System.currentTimeMillis() - startTimeMSec;
                }

                // Iterate through all the unrolledAnimationKeyframe array and apply all
                // transformations and parameters necessary
                for( int unrolledIndex = 0; unrolledIndex < aggregatedUnrolledAnimationList.size(); unrolledIndex++ ) {
                    AnimationUnrolledKeyframe unrolledKeyframe = aggregatedUnrolledAnimationList.get(unrolledIndex);

                    // Only animate valid unrolledKeyframe array indices
                    if( unrolledKeyframe.animationTime == animationTimeSec ) {
                        String prefixStr = String.format("animateView[%d] animate unrolledKeyframe[%d] time:%.2fs ",
                                                        (Integer)view.getTag(), unrolledIndex, unrolledKeyframe.animationTime);
                        DebugLog(prefixStr);
                        // Set 0 is always passed, whatever set the entry came from. Only its
                        // animationIndex is read downstream, to choose between a jump and an
                        // interpolation.
                        animateKeyframeWithCSSParam(unrolledKeyframe.cssParam, view, animView,
                                animView.animationViewSetList.get(0), prefixStr);
                    }
                } // end for loop on all unrolledKeyframe's

                // Determine what the next animationTime should be by scanning the unrolledAnimationList for
                // an index that holds a value just above the current animationTime
                for( int unrolledIndex = 0; unrolledIndex < aggregatedUnrolledAnimationList.size(); unrolledIndex++ ) {
                    AnimationUnrolledKeyframe unrolledKeyframe = aggregatedUnrolledAnimationList.get(unrolledIndex);
                    // Keeps the smallest time strictly above the current one. Example: times 0.5,
                    // 1.5, 1.5, 2.5 with current 0.5 give 1.5.
                    if( unrolledKeyframe.animationTime > animationTimeSec
                            && unrolledKeyframe.animationTime <= nextAnimationTimeSec ) {
                        nextAnimationTimeSec = unrolledKeyframe.animationTime;
                    }
                } // end for loop on all unrolledKeyframe's
                DebugLog1("animateView keyframe:%d nextAnimationTime:%.2f", unrolledAnimationsPerformed,
                        nextAnimationTimeSec);

                // Do a final check on the animationTimeSec vs. maximumAnimationTime, indicating
                // that we performed the final animation step
                if( animationTimeSec == maxAnimationTimeSec ) {
                    completedFinalAnimation = true;
                }
                else {
                    // Plug the nextAnimationTimeSec into the animationTime
                    // and reset 'nextAnimationTimeSec'
                    animationTimeSec = nextAnimationTimeSec;
                    nextAnimationTimeSec = maxAnimationTimeSec;
                }

                unrolledAnimationsPerformed++;
            } // end while loop on animationTimeSec calculation

        } // end check on aggregatedUnrolledAnimationList size having a count > 0
        else {
            DebugLog("animateView[" + view.getTag() + "] has no animations.");
        }

        // Force the thread to stop and wait for other threads
        DebugLog("animateView[" + view.getTag() + "] FINISHED");
        // Finish barrier. The root view's onAnimationFinish fires only once every view has
        // arrived here.
        syncAnimationThreads(view);
    }

    private List<AnimationUnrolledKeyframe> aggregateSortedAnimationUnrolledKeyframes(
            List<AnimationUnrolledKeyframe> sortedUnrolledAnimationList) {

        List<AnimationUnrolledKeyframe> unrolledAnimationList = new ArrayList<AnimationUnrolledKeyframe>();

        DebugLog1("animateView aggregate unrolledKeyframes:%d", sortedUnrolledAnimationList.size());
        int unrolledIndex = 0;

        // Iterate through all the 'unrolledKeyframes' and find
        // any that are below a certain time delta of each other
        while( unrolledIndex < sortedUnrolledAnimationList.size() ) {
            AnimationUnrolledKeyframe unrolledKeyframe = sortedUnrolledAnimationList.get(unrolledIndex);
            DebugLog1("animateView aggregate unrolledKeyframe[%d] time:%.2f x:%d y:%d", unrolledIndex,
                      unrolledKeyframe.animationTime,
                      unrolledKeyframe.cssParam.backgroundPositionX != null ?
                      unrolledKeyframe.cssParam.backgroundPositionX.number().intValue() : -1,
                      unrolledKeyframe.cssParam.backgroundPositionY != null ?
                      unrolledKeyframe.cssParam.backgroundPositionY.number().intValue() : -1);

            // Determine if the next keyframe has a time delta below a certain threshold
            if( unrolledIndex < (sortedUnrolledAnimationList.size() - 1) ) {
                int unrolledIndex2 = (unrolledIndex + 1);
                AnimationUnrolledKeyframe unrolledKeyframe2 = sortedUnrolledAnimationList.get(unrolledIndex2);

                // Check the blocks for duplicate occurrences
                if( (unrolledKeyframe2.animationTime - unrolledKeyframe.animationTime) < 0.01f ) {
                    // Update the 'unrolledKeyframe' block with timestamps from 'unrolledKeyframe2'
                    if( unrolledKeyframe2.cssParam.backgroundPositionX != null )
                        unrolledKeyframe.cssParam.backgroundPositionX = unrolledKeyframe2.cssParam.backgroundPositionX;
                    if( unrolledKeyframe2.cssParam.backgroundPositionY != null )
                        unrolledKeyframe.cssParam.backgroundPositionY = unrolledKeyframe2.cssParam.backgroundPositionY;
                    if( unrolledKeyframe2.cssParam.opacity != null )
                        unrolledKeyframe.cssParam.opacity = unrolledKeyframe2.cssParam.opacity;

                    DebugLog1("animateView aggregate unrolledKeyframe2[%d] duplicate time:%.2f x:%d y:%d opacity:%f", unrolledIndex2,
                              unrolledKeyframe2.animationTime,
                              unrolledKeyframe2.cssParam.backgroundPositionX != null ?
                              unrolledKeyframe2.cssParam.backgroundPositionX.number().intValue() : -1,
                              unrolledKeyframe2.cssParam.backgroundPositionY != null ?
                              unrolledKeyframe2.cssParam.backgroundPositionY.number().intValue() : -1,
                              unrolledKeyframe2.cssParam.opacity != null ?
                        unrolledKeyframe2.cssParam.opacity.number().floatValue() : -1.00f);

                    // Add the current 'unrolledKeyframe' to the new aggregated list
                    unrolledAnimationList.add(unrolledKeyframe);

                    // Increment the index by an additional +1 to skip 'unrolledKeyframe2'
                    // because it has been merged into 'unrolledKeyframe'
                    unrolledIndex++;
                } // end check on time delta between the two blocks
                else {
                    // Just add the current 'unrolledKeyframe' to the new aggregated list
                    unrolledAnimationList.add(unrolledKeyframe);
                }
            }
            else {
                // Just add the current 'unrolledKeyframe' to the new aggregated list
                unrolledAnimationList.add(unrolledKeyframe);
            }

            // Increment the outer unrolledKeyframe referenced index
            unrolledIndex++;
        }

        // Returns the aggregated list
        return unrolledAnimationList;
    }

    private List<AnimationUnrolledKeyframe> sortAnimationUnrolledKeyframes(
            List<AnimationUnrolledKeyframe> unsortedAnimationUnrolledKeyframes) {

        List<AnimationUnrolledKeyframe> sortedAnimationUnrolledKeyframes
                = new ArrayList<AnimationUnrolledKeyframe>();

        // Sort in place with Collections.sort() by ascending 'animationTime'
        Collections.sort(unsortedAnimationUnrolledKeyframes, new Comparator<AnimationUnrolledKeyframe>() {
            @Override
            public int compare(AnimationUnrolledKeyframe kf0, AnimationUnrolledKeyframe kf1) {
                return kf0.animationTime == kf1.animationTime ? 0 :
                        kf0.animationTime < kf1.animationTime ? -1 : 1;
            }
        });

        // The returned list is new but holds the same keyframe objects.
        sortedAnimationUnrolledKeyframes.addAll(unsortedAnimationUnrolledKeyframes);
        return sortedAnimationUnrolledKeyframes;
    }

    /**
     * The root view should carry tag 0. Its thread is stored under key 0 so stopAllAnimations can
     * reach it, and children are launched afterwards by the recursive walk.
     */
    public void animateAll(final View view, IAnimationManagerCallback inputCallback) {
        // Initialize the globa callback reference
        this.callback = inputCallback;

        // Launch a new animation thread for each view and
        // then recurse into the views child elements.
        animationThreadMap = new HashMap<Integer, Thread>();

        // Launch a new animation thread on the root Window view
        Runnable animated = new Runnable() {
            public void run() {
                animateParentView(view);
            }
        };
        Thread parentThread = new Thread(animated);
        parentThread.start();
        animationThreadMap.put(0, parentThread);

        // Start the recursive animation thread chain
        animateAllChildrenOfView(view, 0);
    }

    /**
     * Interrupting ends a thread's sleep or barrier wait, and that thread then returns. Does
     * nothing before animateAll has created the map.
     */
    public void stopAllAnimations() {
        DebugLog("AnimationManger: stopAllAnimations");
        // Iterate through all entires in the animationThreadMap and
        // call the 'interrupt' method of the Threads to forcefully
        // cause them to break out of their animation loops
        if( animationThreadMap != null ) {
            for (Entry<Integer, Thread> entry : animationThreadMap.entrySet()) {
                Integer key = entry.getKey();
                Thread animationThread = entry.getValue();

                DebugLog("AnimationManger: stopAllAnimations: stopping thread for view:%d", key);
                animationThread.interrupt();
            }
        }
    }

    /**
     * Marks the given thread as ready and executes a thread synchronization lock
     * until the other threads are ready too, to allow them to catch up. This is to
     * prevent animations from getting out of sync. Marking and checking happen under
     * the lock, so the last thread to arrive always finds the others waiting; it clears
     * all statuses for the next barrier before it releases them.
     * @return true on successfull sync, false when an exception occurs indicating
     * that your should stop the animation thread prematurely.
     */
    private boolean syncAnimationThreads(View view) {
        lock.lock();
        try {
            animationThreadStatus.put((Integer)view.getTag(), true);
            if( allAnimationThreadsReady() == false ) {
                // Block until all other animation threads are idle.
                // No timeout. If some dictionary key never gets a thread that reaches this
                // barrier, the waiting threads stay blocked until they are interrupted.
                condition.await();
            }
            else {
                // The other threads are waiting on this thread to complete
                // so signal to all these threads to resume execution.
                resetAnimationThreadStatus();
                condition.signalAll();
            }
        }
        catch(InterruptedException e) {
            DebugLog("syncAnimationThreads viewTag:%d thread interrupted", (Integer)view.getTag());
            return false;
        }
        finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Animates the root parent view of the animation sequence and is
     * executed within the background thread that manages render changes
     * to the root Window window. Note: parentView has a tag value of 0000
     * @param view Root view window the is the parent of all animation views
     * within the activity.
     */
    private void animateParentView(final View view) {
        if( view == null ) {
            Logs.e(TAG, "animateParentView: ERROR: view is invalid!");
            return;
        }

        if( view.getTag() == null ) {
            Logs.e(TAG, "animateParentView: ERROR: view TAG is invalid!");
            return;
        }

        // Retrieve the AnimationView object from the animationDictionary
        Integer searchTag = (Integer)view.getTag();
        AnimationView animView = animationDictionary.get(searchTag);
        if( animView == null ) {
            Logs.e(TAG, "animateParentView: ERROR: animationDictionary doesn't contain key: " + searchTag);
            return;
        }

        // check if this AnimationView contains animations
        if( animView.animationViewSetList.size() > 0 ) {
            // Find the current 'animationIndex' of the current keyframe animation
            int animIndex = animView.findCurrentMinAnimationIndex();
            int lastAnimIndex = animView.findLastAnimationFrame();

            // Check the keyframe 'animationIndex' for 0, indicating the
            // start of the animation sequence
            if( animIndex == 0) {
                // 'syncAnimationThreads' marks the current animation as 'ready'
                DebugLog("animateParentView: thread for view %d is ready", view.getTag());
                if( syncAnimationThreads(view) == false ) {
                    return;
                }

                // Fire off the onAnimationStart callback for the overloadable callback method
                if( callback != null ) {
                    callback.onAnimationStart();
                }

                DebugLog("animateParentView[%d][%d] START keyframes:xx", (Integer)view.getTag(), animIndex);
            }

            // Get the timestamp of the current time.
            long startTimeMSec = System.currentTimeMillis();

            // Running total of the keyframe durations already played, in seconds
            float masterTimeSec = 0.00f;

            // Loop through the animation keyframes and execute the appropriate animation
            // for the time duration and then sync the thread and allow other views to catch up
            while( animIndex < lastAnimIndex ) {
                // Determine the animation duration for the current keyframe
                float animDurationSpanSec = animView.calculateAnimationDuration();
                float animDurationMSec = (animDurationSpanSec * 1000.0f);
                DebugLog("animateParentView[%d][%d] time%.2f sec duration:%.2f sec", (Integer)view.getTag(),
                        animIndex, masterTimeSec, animDurationSpanSec);

                // Transfer the animation loop pointer to the 'post'
                // method of the parent view to give focus back to the
                // GUI event thread and animate the child element.
                view.post(new Runnable() {
                    public void run() {
                        animateViewKeyframe(view, 1);
                    }
                });

                // Check the elapsed time to determine if we should sleep the
                // animation thread at the given keyframe or not
                long elapsedTimeMSec = System.currentTimeMillis() - startTimeMSec;
                float elapsedTimeSec = elapsedTimeMSec / 1000.0f;
                if( elapsedTimeSec < (masterTimeSec + animDurationSpanSec) ) {
                    float sleepTimeSec = (masterTimeSec + animDurationSpanSec - elapsedTimeSec);
                    long sleepTimeLong = (long)(sleepTimeSec * 1000.0f);
                    try {
                        Thread.sleep(sleepTimeLong);
                    }
                    catch( InterruptedException e ) {
                        DebugLog("animateParentView viewTag:%d thread interrupted at %d", (Integer)view.getTag(),
                                animIndex);
                        return;
                    }
                }

                // Increment the master animation duration counter and find
                // the current lowest 'animationIndex' for the next iteration
                masterTimeSec += animDurationSpanSec;
                animIndex = animView.findCurrentMinAnimationIndex();
            } // end while loop on animIndex

            // Check if the 'animIndex' is at the end, indicating that this
            // root window animation has ended
            if( animIndex >= lastAnimIndex ) {
                DebugLog("animateParentView[" + view.getTag() + "][" + animIndex + "] FINISHED");
                syncAnimationThreads(view);

                if( callback != null ) {
                    callback.onAnimationFinish();
                }
            }
        } // end check on animationViewSetList size
        else {
            Logs.e(TAG, "animateParentView: ERROR: animateParentView AnimationView for key: " +
                    searchTag + " doesn't have animations!");
        }
    }

    private void animateViewKeyframe(View view, int depth) {
        // Retrieve the AnimationView object from the animationDictionary
        Integer searchTag = (Integer)view.getTag();
        AnimationView animView = animationDictionary.get(searchTag);
        if( animView != null ) {
            // Build the animation prefix string for this view branch level
            String space = "";
            for( int i = 0; i < depth; i++ ) {
                space += "\t";
            }

            if( animView.animationViewSetList.size() > 0 ) {
                // Handle processing for animations on the current view
                for( int animationSet = 0; animationSet < animView.animationViewSetList.size(); animationSet++ ) {
                    // Retrieve the AnimationViewSet that contains the details of the current animation set
                    AnimationViewSet animViewSet = animView.animationViewSetList.get(animationSet);
                    List<AnimationSetting> keyframes = animViewSet.keyframes;
                    int animIndex = animViewSet.animationIndex;

                    DebugLog("%sanimateViewKeyframe[%d][%d] keyframes:%d", space, view.getTag(), animIndex, keyframes.size());

                    // A set whose index has reached its keyframe count is finished and is skipped.
                    // Other sets keep advancing. resetAnimationState moves every set back to 0.
                    if( animIndex != keyframes.size() ) {
                        // Retrieve the AnimateSetting object and process it
                        AnimationSetting anim = keyframes.get(animIndex);

                        // Process the animation on the current child element
                        animateKeyframe(anim, view, animView, animViewSet, depth + 1);

                        // Increment the index of the keyframe incase this animation loops on completion
                        animIndex++;
                        animViewSet.animationIndex = animIndex;
                    } // end check on animIndex not equal to keyframes count
                } // end for loop in currentD animations
            } // end check on animationViewSetList size
            else {
                Logs.e(TAG, space + "animateViewKeyframe[" + view.getTag()
                        + "]: ERROR: animateViewKeyframe AnimationView for key: " +
                        searchTag + " doesn't have animations!");
            }
        } // end if( animView != null )
        else {
            Logs.e(TAG, "animateViewKeyframe: ERROR: animationDictionary doesn't contain key: " + searchTag);
        }
    }

    private void animateKeyframe(AnimationSetting anim, View currentView, AnimationView animView,
                                 AnimationViewSet animViewSet, int depth) {
        // Build the animation prefix string for this view branch level
        String space = "";
        for( int i = 0; i < depth; i++ ) {
            space += "\t";
        }
        String prefix = String.format("%sanimateKeyframe[%d][%.1f] ", space,
                                      (Integer)currentView.getTag(), anim.percentage);

        animateKeyframeWithCSSParam(anim.cssParam, currentView, animView, animViewSet, prefix);
    }

    private void animateKeyframeWithCSSParam(RuleCSSParameters cssParam, View currentView, AnimationView animView,
                                 AnimationViewSet animViewSet, String prefix) {
        // top/left, scale and translate are applied to the window layout params,
        // which exist only for the DecorView (tag 0) with a valid window.

        boolean haveWindowParentTransforms = false;
        WindowManager.LayoutParams wmlp = null;
        WindowManager.LayoutParams targetLayoutParams = null;

        // Check for valid parent window layout if we are animating the DecorView
        if( ((Integer)currentView.getTag()) == 0 && animView.window != null ) {
            wmlp = animView.window.getAttributes();
            targetLayoutParams = new WindowManager.LayoutParams();
            targetLayoutParams.copyFrom(wmlp);
        }

        if(cssParam.top != null || cssParam.left != null ) {
            // check the position of the CSSPosition
            if( ((Integer)currentView.getTag()) == 0 && animView.window != null ) {
                // Adjust the layout params
                if(cssParam.top != null) {
                    // TODO: scale according to density
                    targetLayoutParams.y = cssParam.top.number().intValue();
                    DebugLog("%stop:%d", prefix, targetLayoutParams.y);
                    haveWindowParentTransforms = true;
                }
                if(cssParam.left != null) {
                    targetLayoutParams.x = cssParam.left.number().intValue();
                    DebugLog("%sleft:%d", prefix, targetLayoutParams.x);
                    haveWindowParentTransforms = true;
                }
            } // end check on DecorView
        } // end check on top/left specification

        // Check the CSSParameter 'transform' parameter/param array
        if( cssParam.transforms.size() > 0 ) {
            for( int transIndex = 0; transIndex < cssParam.transforms.size(); transIndex++ ) {
                CSSTransformParam cssTransParam = cssParam.transforms.get(transIndex);

                // create a string description of the transform parameters
                String typeStr = cssTransParam.toString("");
                DebugLog("%stransform[%d]: %s", prefix, transIndex, typeStr);

                // Loop through each parameter and determine what action to apply
                int tx = 0, ty = 0;
                float sx = 1.00f, sy = 1.00f;

                // Check the transform types and apply the correct operation
                if( cssTransParam.transformType == CSSTransformEnumType.ROTATE ) {
                    // Rotation is only logged, it isn't applied
                    float degrees = cssTransParam.rotate.number().floatValue();
                    DebugLog("%srotate:%f", prefix, degrees);
                }
                if( (cssTransParam.transformType == CSSTransformEnumType.SCALE ||
                        cssTransParam.transformType == CSSTransformEnumType.SCALE_X) && targetLayoutParams != null ) {
                    // Extract the scale X factor
                    sx = cssTransParam.scaleX.number().floatValue();
                    haveWindowParentTransforms = true;
                }
                if( (cssTransParam.transformType == CSSTransformEnumType.SCALE ||
                        cssTransParam.transformType == CSSTransformEnumType.SCALE_Y) && targetLayoutParams != null ) {
                    // Extract the scale Y factor
                    sy = cssTransParam.scaleY.number().floatValue();
                    haveWindowParentTransforms = true;
                }

                // Scale and translate have their most logical representation in the WindowManager
                // Animator, apply the Window view params if we are within the top view
                if( cssTransParam.transformType == CSSTransformEnumType.TRANSLATE ||
                        cssTransParam.transformType == CSSTransformEnumType.TRANSLATE_3D ||
                        cssTransParam.transformType == CSSTransformEnumType.TRANSLATE_X ) {

                    if( ((Integer)currentView.getTag()) == 0 && animView.window != null) {
                        if( cssTransParam.translateX != null ) {
                            // adjust the translate vector according to the view dimensions
                            if( cssTransParam.translateX.unit() == NumberExpression.Unit.PERCENTAGE ) {
                                int frameWidth = wmlp.width;
                                // Percentages are taken of the current window size. Example:
                                // translateX 25% on a width of 400 gives tx 100.
                                tx = (int) (cssTransParam.translateX.number().floatValue() * 0.01f * frameWidth);
                                DebugLog("%stransform[%d] translateX %d", prefix, transIndex, tx);
                            } else if( cssTransParam.translateX.unit() == NumberExpression.Unit.PX ) {
                                tx = cssTransParam.translateX.number().intValue();
                                DebugLog("%stransform[%d] translateX %d", prefix, transIndex, tx);
                            }

                            haveWindowParentTransforms = true;
                        }

                        if( cssTransParam.translate3dX != null ) {
                            // adjust the translate vector according to the view dimensions
                            if( cssTransParam.translate3dX.unit() == NumberExpression.Unit.PERCENTAGE ) {
                                int frameWidth = wmlp.width;
                                tx = (int) (cssTransParam.translate3dX.number().floatValue() * 0.01f * frameWidth);
                                DebugLog("%stransform[%d] translate3dX %d", prefix, transIndex, tx);
                            } else if( cssTransParam.translate3dX.unit() == NumberExpression.Unit.PX ) {
                                tx = cssTransParam.translate3dX.number().intValue();
                                DebugLog("%stransform[%d] translate3dX %d", prefix, transIndex, tx);
                            }

                            haveWindowParentTransforms = true;
                        }
                    }
                }

                if( cssTransParam.transformType == CSSTransformEnumType.TRANSLATE ||
                        cssTransParam.transformType == CSSTransformEnumType.TRANSLATE_3D ||
                        cssTransParam.transformType == CSSTransformEnumType.TRANSLATE_Y ) {

                    if( ((Integer)currentView.getTag()) == 0 && animView.window != null ) {
                        if( cssTransParam.translateY != null ) {
                            if( cssTransParam.translateY.unit() == NumberExpression.Unit.PERCENTAGE ) {
                                int frameHeight = wmlp.height;
                                ty = (int) (cssTransParam.translateY.number().floatValue() * 0.01f * frameHeight);
                                DebugLog("%stransform[%d] translateY %d", prefix, transIndex, ty);
                            } else if( cssTransParam.translateY.unit() == NumberExpression.Unit.PX ) {
                                ty = cssTransParam.translateY.number().intValue();
                                DebugLog("%stransform[%d] translateY %d", prefix, transIndex, ty);
                            }

                            haveWindowParentTransforms = true;
                        }

                        if( cssTransParam.translate3dY != null ) {
                            if( cssTransParam.translate3dY.unit() == NumberExpression.Unit.PERCENTAGE ) {
                                int frameHeight = wmlp.height;
                                ty = (int) (cssTransParam.translate3dY.number().floatValue() * 0.01f * frameHeight);
                                DebugLog("%stransform[%d] translate3dY %d", prefix, transIndex, ty);
                            } else if( cssTransParam.translate3dY.unit() == NumberExpression.Unit.PX ) {
                                ty = cssTransParam.translate3dY.number().intValue();
                                DebugLog("%stransform[%d] translate3dY %d", prefix, transIndex, ty);
                            }

                            haveWindowParentTransforms = true;
                        }
                    }
                }

                if( cssTransParam.transformType == CSSTransformEnumType.SKEW ) {

                }

                // Apply the new 'sx', 'sy', 'tx' and 'ty' values to the LayoutParam
                // TODO: set the x0 and y0 origins on the layout params?
                if( sx != 1.00f || sy != 1.00f ) {
                    DebugLog("%stransform[%d] scale:%f x %f", prefix, transIndex, sx, sy);
                    if( sx != 1.00f ) {
                        // Scaling is computed from the current window size, not from
                        // targetLayoutParams. If several scale transforms appear in one list, the
                        // last one wins instead of compounding. Translations, by contrast, add up
                        // with +=.
                        targetLayoutParams.width = (int) (wmlp.width * sx);
                    }
                    if( sy != 1.00f ) {
                        targetLayoutParams.height = (int) (wmlp.height * sy);
                    }
                }
                if( tx != 0 || ty != 0 ) {
                    // apply the top/left based on the gravity rules
                    DebugLog("%stransform[%d] translate:%d x %d frame:", prefix, transIndex, tx, ty);
                    if( tx != 0 ) {
                        // left gravity goes +, right -, center +
                        if ((wmlp.gravity & Gravity.LEFT) == Gravity.LEFT)
                            targetLayoutParams.x += tx;
                        else if ((wmlp.gravity & Gravity.RIGHT) == Gravity.RIGHT)
                            targetLayoutParams.x -= tx;
                        else if ((wmlp.gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL)
                            targetLayoutParams.x += tx;
                    }
                    if( ty != 0 ) {
                        // top gravity goes +, bottom -, center +
                        if ((wmlp.gravity & Gravity.TOP) == Gravity.TOP)
                            targetLayoutParams.y += ty;
                        else if ((wmlp.gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
                            targetLayoutParams.y -= ty;
                        else if ((wmlp.gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL)
                            targetLayoutParams.y += ty;
                    }
                }

            } // end for loop on transforms
        } // end check on transforms size

        if( targetLayoutParams != null) {
            DebugLog("%stargetLayoutParams: x:%d y:%d width:%d height:%d",
                    prefix, targetLayoutParams.x, targetLayoutParams.y,
                    targetLayoutParams.width, targetLayoutParams.height);
        }

        // If we have top/left, scale or translate params that should be executed, we know we are
        // dealing with the top most decor view, so execute a Android linear interpolation
        // to animate the position over the current animationDuration
        if( haveWindowParentTransforms ) {
            // On the first keyframe the window jumps straight to the target. Later keyframes move
            // there smoothly over the keyframe's duration.
            if( animViewSet.animationIndex == 0 ) {
                animView.window.setAttributes(targetLayoutParams);
            }
            else {
                // Determine the animation duration and generate a shallow copy of
                // the param object prior to animation.
                float animationDurationSec = animView.calculateAnimationDuration();
                WindowManager.LayoutParams originLayoutParams = new WindowManager.LayoutParams();
                originLayoutParams.copyFrom(wmlp);

                // Steps of 62.5 ms give about 16 window updates per second. Example: a 1.0 s
                // keyframe gets around 16 steps. The start is read from the window's current
                // attributes, so each move begins where the last one left off.
                animateWindowLinearInterpolation(animView.window, originLayoutParams,
                        targetLayoutParams, (animationDurationSec * 1000.0f), 0.00f, 62.5f);
            }
        }

        // Check the 'backgroundPositionX' and 'backgroundPositionY' properties in the 'cssParam'
        if( cssParam.backgroundPositionX != null && cssParam.backgroundPositionY != null ) {
            // Offsets are passed negated. Example: a background position of 120 px becomes −120.
            int offsetX = cssParam.backgroundPositionX.number().intValue() * -1;
            int offsetY = cssParam.backgroundPositionY.number().intValue() * -1;

            // Retrieve the ImageRender object associated to the background and tell
            // it to update the current image draw offset.
            animView.cssElement.getBackground().getImageRender().updateBackgroundOffset(offsetX, offsetY);

            DebugLog("%sbackgroundPositionXY: %d %d", prefix, offsetX, offsetY);
        }
        else if( cssParam.backgroundPositionX != null ) {
            int offsetX = cssParam.backgroundPositionX.number().intValue() * -1;

            // Retrieve the ImageRender object associated to the background and tell
            // it to update the current image draw offset
            animView.cssElement.getBackground().getImageRender().updateBackgroundOffsetX(offsetX);

            DebugLog("%sbackgroundPositionX: %d", prefix, offsetX);
        }
        else if( cssParam.backgroundPositionY != null ) {
            int offsetY = cssParam.backgroundPositionY.number().intValue() * -1;

            // Retrieve the ImageRender object associated to the background and tell
            // it to update the current image draw offset
            animView.cssElement.getBackground().getImageRender().updateBackgroundOffsetY(offsetY);

            DebugLog("%sbackgroundPositionY: %d", prefix, offsetY);
        }

        // Check the 'cssParam' params for an opacity parameter
        if( cssParam.opacity != null ) {
            final float opacity = cssParam.opacity.number().floatValue();
            DebugLog("%sopacity: %f", prefix, opacity);
            // Rendering is posted so it runs on the view's UI thread. Playback threads also call
            // this method.
            currentView.post(new Runnable() {
                public void run() {
                    animView.cssElement.renderWithOpacity(opacity);
                }
            });
        }
    }

    private void animateWindowLinearInterpolation(final Window window, final WindowManager.LayoutParams originLayoutParams,
            final WindowManager.LayoutParams targetLayoutParams, final float durationMSec,
                                                  final float currentDurationMSec, final float stepDurationMSec) {
        // startTime anchors progress to wall-clock time. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the UI thread
        // reached through post.
        final long startTime = System.currentTimeMillis();
        // Schedule a new animateWindowLinearInterpolationHandler handler
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateWindowLinearInterpolationHandler(window, originLayoutParams, targetLayoutParams,
                        durationMSec, (currentDurationMSec + stepDurationMSec), stepDurationMSec, startTime);
            }
        }, (int)stepDurationMSec);
    }

    private void animateWindowLinearInterpolationHandler(final Window window, final WindowManager.LayoutParams originLayoutParams,
            final WindowManager.LayoutParams targetLayoutParams, final float durationMSec,
            final float currentDurationMSec, final float stepDurationMSec, final long startTime) {

        // Animate the current step in the animation
        WindowManager.LayoutParams wmlp = window.getAttributes();
        DebugLog1("animateWindowLinearInterpolation: currentDuration:%.1f x:%d y:%d", currentDurationMSec, wmlp.x, wmlp.y);

        // Determine the percentage step change in the target parameters and
        // update each parameter accordingly
        long timeNow = System.currentTimeMillis();
        // Progress is elapsed time over duration, not a step count, so late callbacks catch up.
        // Example: 250 ms into a 1000 ms move from x 0 to x 100 gives 0.25 and x 25.
        float percentChange = (timeNow - startTime) / durationMSec;
        // Below 1.0 the window moves part of the way and the next step is scheduled. Otherwise the
        // final branch snaps to the target and stops rescheduling.
        if( percentChange < 1.0 ) {
            // calculate the delta for the current property
            int yDiff = (targetLayoutParams.y - originLayoutParams.y);
            if( yDiff != 0 ) {
                wmlp.y = originLayoutParams.y + (int)((float)yDiff * percentChange);
            }

            int xDiff = (targetLayoutParams.x - originLayoutParams.x);
            if( xDiff != 0 ) {
                wmlp.x = originLayoutParams.x + (int)((float)xDiff * percentChange);
                DebugLog1("animateWindowLinearInterpolation: percChange:%.2f xDiff:%d xStep:%d", percentChange, xDiff, wmlp.x);
            }

            int wDiff = (targetLayoutParams.width - originLayoutParams.width);
            if( wDiff != 0 ) {
                wmlp.width = originLayoutParams.width + (int)((float)wDiff * percentChange);
            }

            int hDiff = (targetLayoutParams.height - originLayoutParams.height);
            if( hDiff != 0 ) {
                wmlp.height = originLayoutParams.height + (int)((float)hDiff * percentChange);
            }

            // Update the Window animation parameters
            if( xDiff != 0 || yDiff != 0 || wDiff != 0 || hDiff != 0 ) {
                // setAttributes is skipped when nothing differs, to avoid re-laying out the window
                // on idle steps.
                window.setAttributes(wmlp);
            }

            // Schedule a new animateWindowLinearInterpolationHandler handler
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateWindowLinearInterpolationHandler(window, originLayoutParams, targetLayoutParams,
                            durationMSec, (currentDurationMSec + stepDurationMSec), stepDurationMSec, startTime);
                }
            }, (long)stepDurationMSec);
        } // end check on range [0.00f - 1.00f] (exclusive upper range)
        else {
            // The animation is completed, set the Windows final params
            int yDiff = (targetLayoutParams.y - wmlp.y);
            if( yDiff != 0 ) {
                wmlp.y = targetLayoutParams.y;
            }

            int xDiff = (targetLayoutParams.x - wmlp.x);
            if( xDiff != 0 ) {
                wmlp.x = targetLayoutParams.x;
            }

            int wDiff = (targetLayoutParams.width - wmlp.width);
            if( wDiff != 0 ) {
                wmlp.width = targetLayoutParams.width;
            }

            int hDiff = (targetLayoutParams.height - wmlp.height);
            if( hDiff != 0 ) {
                wmlp.height = targetLayoutParams.height;
            }

            // Update the Window animation parameters
            if( xDiff != 0 || yDiff != 0 || wDiff != 0 || hDiff != 0 ) {
                window.setAttributes(wmlp);
            }

            DebugLog1("animateWindowLinearInterpolation: finished animation at timediff:%d", (timeNow - startTime));
        }
    }

    /**
     * Enabled when debugAnimationLevel is 1 or more. DebugLog1 needs 2 or more, and the message is
     * formatted only when logging is enabled.
     */
    private void DebugLog(String msg, Object ...args) {
        if( Globals.debugAnimationLevel > 0 )
            Logs.v(TAG, String.format(msg, args));
    }

    private void DebugLog1(String msg, Object ...args) {
        if( Globals.debugAnimationLevel > 1 )
            Logs.v(TAG, String.format(msg, args));
    }

    private void WarnLog(String msg, Object ...args) {
        if( Globals.debugAnimationLevel > 0 )
            Logs.w(TAG, String.format(msg, args));
    }
}
