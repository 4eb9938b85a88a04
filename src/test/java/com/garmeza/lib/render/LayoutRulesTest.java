package com.garmeza.lib.render;

import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.parser.GarmezaWindowParams;
import com.github.jknack.css.RuleCSSParameters;
import com.github.jknack.css.expression.NumberExpression;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sizing, placement and timing rules that the native window is built with. */
@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

    private static CssElement element(String name, String width, String height, int winWidth, int winHeight) {
        RuleCSSParameters css = new RuleCSSParameters();
        css.width = new NumberExpression(width);
        css.height = new NumberExpression(height);
        return new CssElement(name, css, winWidth, winHeight);
    }

    @Test
    public void floatsFillRowsAndOverflowToTheNextRow() {
        NativeFloating floating = new NativeFloating(320, 320);
        StringBuilder places = new StringBuilder();
        for (String height : new String[] { "40px", "50px", "30px" }) {
            floating.handleLeftFloating(element("#left", "150px", height, 320, 200));
            places.append(floating.getUpdatedLeft()).append(',').append(floating.getUpdatedTop()).append(' ');
        }
        floating.handleRightFloating(element("#right", "100px", "20px", 320, 200));
        places.append(floating.getUpdatedRight()).append(',').append(floating.getUpdatedTop());
        assertEquals("0,0 150,0 0,50 220,50", places.toString());
    }

    @Test
    public void childPercentagesFollowTheWindowAndRightBottomBecomeLeftTop() {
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
        GarmezaWindowParams params = new GarmezaWindowParams();
        assertEquals(-1, params.getTop());
        assertNull(params.getBodyElement());

        RuleCSSParameters css = new RuleCSSParameters();
        css.left = new NumberExpression("12px");
        params.setWindowDimensions(new CssElement("body", css, 0, 0));
        assertEquals(600, params.getWidth());
        assertEquals(400, params.getHeight());
        assertEquals(12, params.getLeft());
        assertEquals(0, params.getTop());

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
        assertEquals(6.5f, view.calculateAnimationDurationTotal(), 0.001);
        assertEquals(1, view.findLastAnimationFrame());
        assertTrue(view.reachedLastAnimationFrame(2));
        assertEquals(0, view.calculateAnimationDuration(), 0);
        assertEquals(0, view.findCurrentMinAnimationIndex());
    }
}
