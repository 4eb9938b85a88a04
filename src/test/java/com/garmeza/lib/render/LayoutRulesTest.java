/*
 * Robolectric tests of the rules the native window is laid out and timed by. They cover
 * NativeFloating placement of left and right floats, and CssElement sizing from pixels and
 * percentages with right and bottom turned into left and top. They also cover the
 * GarmezaWindowParams defaults, ImageRender built on a worker thread, AnimationManager's finish
 * callback and window scaling, and the duration arithmetic of AnimationViewSet and AnimationView.
 * The element, floated and animation helpers build inputs from short strings and keyframe lists,
 * so each case fits in a line or two.
 */
package com.garmeza.lib.render;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeza.SdkRun;
import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.parser.GarmezaWindowParams;
import com.github.jknack.css.CSSTransformParam;
import com.github.jknack.css.RuleCSSParameters;
import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSTransformEnumType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sizing, placement and timing rules that the native window is built with. */
@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

    /**
     * Only width and height are set; the window size passed in is what percentages would resolve
     * against.
     */
    private static CssElement element(String name, String width, String height, int winWidth, int winHeight) {
        RuleCSSParameters css = new RuleCSSParameters();
        css.width = new NumberExpression(width);
        css.height = new NumberExpression(height);
        return new CssElement(name, css, winWidth, winHeight);
    }

    /**
     * Floats each element of a list such as "L150x40 R100x20" (side, width, height) and gives where
     * each one went: its left or right edge, and its top.
     */
    private static String floated(String elements) {
        // Floats are placed in a 320-wide area; the elements use pixel sizes, so the 320 by 200
        // window given to element does not change them.
        NativeFloating floating = new NativeFloating(320, 320);
        StringBuilder places = new StringBuilder();
        for (String spec : elements.split(" ")) {
            String[] size = spec.substring(1).split("x");
            CssElement css = element("#float", size[0] + "px", size[1] + "px", 320, 200);
            if (spec.startsWith("L")) {
                floating.handleLeftFloating(css);
                // For a right float getUpdatedRight is the float's left x: R100x20 alone gives 320
                // − 100 = 220.
                places.append(floating.getUpdatedLeft());
            } else {
                floating.handleRightFloating(css);
                places.append(floating.getUpdatedRight());
            }
            places.append(',').append(floating.getUpdatedTop()).append(' ');
        }
        return places.toString().trim();
    }

    /**
     * First list: L150x40 at 0,0; L150x50 at 150,0; L150x30 would end at 450 > 320, so it starts a
     * row at 50, the tallest height in the first row; R100x20 sits at 320 − 100 = 220 in that same
     * row, since 150 ≤ 220.
     */
    @Test
    public void floatsFillRowsAndOverflowToTheNextRow() {
        // Second list continues: L100x60 would end at 250, past 220, so it starts a row at 50 + 30
        // = 80; L100x90 goes to 100,80. R150x10 would start at 170, left of 200, so it goes to a
        // row at 80 + 90 = 170, and R100x20 goes to 170 − 100 = 70. L100x10 would end at 100, past
        // 70, so it starts a row at 170 + 20 = 190.
        assertEquals("0,0 150,0 0,50 220,50", floated("L150x40 L150x50 L150x30 R100x20"));
        // a float that would reach the other side's floats starts a new row, and each row ends
        // below its tallest float, whether left or right
        assertEquals("0,0 150,0 0,50 220,50 0,80 100,80 170,170 70,170 0,190",
                floated("L150x40 L150x50 L150x30 R100x20 L100x60 L100x90 R150x10 R100x20 L100x10"));
    }

    @Test
    public void imageRenderCanBeBuiltOffTheMainThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CssElement css = element("#badge", "60px", "60px", 320, 200);
        css.setBackground(new RuleCSSParameters());
        css.getBackground().setImageUrl("http://127.0.0.1:1/sprite.png");
        css.setImageView(new ImageView(app));
        // A throwable on the worker thread would not fail the test by itself, so it is stored and
        // checked after join; the render must also be attached to the element's background.
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread worker = new Thread(() -> {
            try {
                new ImageRender(css, app);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        worker.start();
        worker.join();
        assertNull(failure.get());
        assertNotNull(css.getBackground().getImageRender());
    }

    /**
     * Keyframes are spaced evenly by 100 × i / (n − 1), so two keyframes sit at 0 and 100; with a
     * single keyframe the float division is 0/0, which gives NaN.
     */
    private static AnimationView animation(float duration, RuleCSSParameters... keyframes) {
        AnimationViewSet set = new AnimationViewSet();
        set.duration = duration;
        set.iterationCount = 1;
        for (int i = 0; i < keyframes.length; i++) {
            AnimationSetting keyframe = new AnimationSetting();
            keyframe.percentage = 100f * i / (keyframes.length - 1);
            keyframe.cssParam = keyframes[i];
            set.keyframes.add(keyframe);
        }
        AnimationView view = new AnimationView();
        view.animationViewSetList.add(set);
        return view;
    }

    @Test
    public void animationFinishesOnceEveryViewHasFinished() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The tags match the dictionary's keys below, which is how each view is linked to its
        // AnimationView.
        root.setTag(0);
        View child = new View(activity);
        child.setTag(1);
        root.addView(child);
        activity.setContentView(root);

        // the child's one step scales it, which only the window can do, and it is done at once
        RuleCSSParameters scale = new RuleCSSParameters();
        CSSTransformParam transform = new CSSTransformParam();
        transform.transformType = CSSTransformEnumType.SCALE;
        transform.scaleX = new NumberExpression("2");
        transform.scaleY = new NumberExpression("2");
        scale.transforms.add(transform);
        Map<Integer, AnimationView> dictionary = new HashMap<Integer, AnimationView>();
        dictionary.put(0, animation(0.2f, new RuleCSSParameters(), new RuleCSSParameters()));
        // The child's 0.01 s animation is far shorter than the root's 0.2 s, and both are shorter
        // than the 300 ms sleep in onAnimationStart.
        dictionary.put(1, animation(0.01f, scale, new RuleCSSParameters()));
        AnimationManager manager = new AnimationManager();
        manager.setAnimationDictionary(dictionary);

        CountDownLatch finished = new CountDownLatch(1);
        // The test passes only if onAnimationFinish still fires once, after both views are done,
        // even though the child ends before the start callback returns.
        manager.animateAll(root, new AnimationManager.IAnimationManagerCallback() {
            @Override
            public void onAnimationStart() {
                // the child finishes while the root is still starting
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onAnimationFinish() {
                finished.countDown();
            }
        });
        SdkRun.waitFor("animation to finish", () -> finished.getCount() == 0);
    }

    @Test
    public void windowScaleStepsFromItsOriginByElapsedTime() throws Exception {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        WindowManager.LayoutParams origin = new WindowManager.LayoutParams();
        origin.width = 100;
        origin.height = 100;
        WindowManager.LayoutParams target = new WindowManager.LayoutParams();
        target.width = 200;
        target.height = 300;
        // an earlier step has already moved the window part of the way
        WindowManager.LayoutParams current = window.getAttributes();
        current.width = 125;
        current.height = 150;
        window.setAttributes(current);

        // The private step method is reached by reflection. The start time is 500 ms back, against
        // a duration of 1000, so the expected size is halfway from origin to target: 100 + 0.5 ×
        // 100 = 150 wide and 100 + 0.5 × 200 = 200 high. The 125 by 150 already on the window is
        // ignored, and the tolerances absorb clock drift.
        Method step = AnimationManager.class.getDeclaredMethod("animateWindowLinearInterpolationHandler", Window.class,
                WindowManager.LayoutParams.class, WindowManager.LayoutParams.class, float.class, float.class, float.class, long.class);
        step.setAccessible(true);
        step.invoke(new AnimationManager(), window, origin, target, 1000f, 500f, 62.5f, System.currentTimeMillis() - 500);
        assertEquals(150, window.getAttributes().width, 5);
        assertEquals(200, window.getAttributes().height, 10);
    }

    @Test
    public void childPercentagesFollowTheWindowAndRightBottomBecomeLeftTop() {
        // For a child, width 50% of 720 is 360 and height 25% of 400 is 100. right 40 gives left
        // 720 − 40 = 680, and bottom 10% of 400 is 40, which gives top 400 − 40 = 360. Only right
        // and bottom are flagged as set.
        RuleCSSParameters css = new RuleCSSParameters();
        css.width = new NumberExpression("50%");
        css.height = new NumberExpression("25%");
        css.right = new NumberExpression("40px");
        css.bottom = new NumberExpression("10%");
        CssElement child = new CssElement("#child", css, 720, 400);
        assertEquals(360, child.getWidth());
        assertEquals(100, child.getHeight());
        assertEquals(680, child.getLeft());
        assertEquals(40, child.getBottom());
        assertEquals(360, child.getTop());
        assertTrue(child.rightElementExist() && child.bottomElementExist());
        assertFalse(child.leftElementExist() || child.topElementExist());

        // The same rule named "body" is not resolved against the window: 50% gives 50 and top 10%
        // gives 10, and with no float the float value is an empty string.
        css.top = new NumberExpression("10%");
        css.bottom = null;
        css.right = null;
        CssElement body = new CssElement("body", css, 720, 400);
        assertEquals(50, body.getWidth());
        assertEquals(10, body.getTop());
        assertEquals("", body.getCssFloat());
    }

    @Test
    public void windowParamsFallBackToSixHundredByFourHundred() {
        // Before any body is set, top is −1 and there is no body element.
        GarmezaWindowParams params = new GarmezaWindowParams();
        assertEquals(-1, params.getTop());
        assertNull(params.getBodyElement());

        RuleCSSParameters css = new RuleCSSParameters();
        css.left = new NumberExpression("12px");
        // A body with no width or height, in a 0 by 0 window, falls back to 600 by 400, while its
        // left of 12 is kept and top becomes 0.
        params.setWindowDimensions(new CssElement("body", css, 0, 0));
        assertEquals(600, params.getWidth());
        assertEquals(400, params.getHeight());
        assertEquals(12, params.getLeft());
        assertEquals(0, params.getTop());

        // Explicit pixel sizes replace the fallback.
        params.setWindowDimensions(element("body", "300px", "90px", 0, 0));
        assertEquals(300, params.getWidth());
        assertEquals(90, params.getHeight());
    }

    @Test
    public void animationDurationsPerKeyframeAndInTotal() {
        AnimationViewSet steps = new AnimationViewSet();
        steps.duration = 1000;
        for (float percentage : new float[] { 25, 75 }) {
            AnimationSetting keyframe = new AnimationSetting();
            keyframe.percentage = percentage;
            steps.keyframes.add(keyframe);
        }
        // With keyframes at 25 and 75 and a duration of 1000, index 0 gives (75 − 25)% = 500,
        // index 1 gives (100 − 75)% = 250, and index 2 is past the last keyframe and gives 0.
        assertEquals(500, steps.calculateAnimationDuration(), 0.01);
        steps.animationIndex = 1;
        assertEquals(250, steps.calculateAnimationDuration(), 0.01);
        steps.animationIndex = 2;
        assertEquals(0, steps.calculateAnimationDuration(), 0);

        AnimationViewSet repeated = new AnimationViewSet();
        repeated.duration = 2;
        repeated.iterationCount = 3;
        repeated.delay = 0.5f;
        repeated.keyframes.add(new AnimationSetting());
        AnimationView view = new AnimationView();
        assertEquals(0, view.calculateAnimationDurationTotal(), 0);
        assertEquals(-1, view.findLastAnimationFrame());
        view.animationViewSetList.add(repeated);
        view.animationViewSetList.add(steps);
        // repeated gives 2 × 3 + 0.5 = 6.5; adding steps, whose iterationCount was left unset,
        // leaves that total unchanged. An empty view gives 0 and a last frame of −1, while with
        // two sets the last frame is 1.
        assertEquals(6.5f, view.calculateAnimationDurationTotal(), 0.001);
        assertEquals(1, view.findLastAnimationFrame());
        assertTrue(view.reachedLastAnimationFrame(2));
        // steps now stands at index 2, past its keyframes, and repeated at index 0, so the current
        // duration is 0 and the lowest current index is 0.
        assertEquals(0, view.calculateAnimationDuration(), 0);
        assertEquals(0, view.findCurrentMinAnimationIndex());
    }
}
