/*
 * Robolectric tests that feed one HTML page and one style block to the SDK's NativeRenderManager
 * and check what comes out. They check the window's size, position, padding, click handler and
 * body animation in GarmezaWindowParams, then each CssElement's size, color, images, text and
 * font. They also cover the stepped sprite keyframes and the getStuff listing. Each test calls
 * setHtml and setCSS before startRendering. setUp starts the SDK so GarmezaManager.getInstance()
 * has a manager, and tearDown destroys it.
 */
package com.garmeza.lib.parser;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.render.AnimationSetting;
import com.garmeza.lib.render.AnimationViewSet;
import com.github.jknack.css.CSSTransformParam;
import com.github.jknack.css.types.CSSTransformEnumType;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notification's HTML and CSS as NativeParser turns them into window params and elements. */
@RunWith(RobolectricTestRunner.class)
public class NativeParserTest {

    /**
     * Banner holds badge and title, and its onClick string becomes the window's click function;
     * the div with no rule is not expected among the rendered elements.
     */
    static final String HTML = "<html><body>\n"
            + "<div id=\"banner\" onClick=\"showWebView;exit\">\n"
            + "  <div id=\"badge\"></div>\n"
            + "  <div id=\"title\"><p class=\"title\">Level up</p></div>\n"
            + "</div>\n<div id=\"unstyled\"></div>\n</body></html>";

    /**
     * The body rule sizes and places the window: 400 by 100, 10 from the bottom, 30 from the
     * right; "padding: 4px 6px" means 4 at top and bottom and 6 at left and right.
     */
    static final String CSS = "<style>\n"
            + "body { width: 400px; height: 100px; bottom: 10px; right: 30px; padding: 4px 6px;"
            + " -webkit-animation: fade 2s 1; }\n"
            + "#banner { width: 100%; height: 50%; background-color: #1a2b3c; }\n"
            + "#badge { width: 60px; height: 60px; top: 10%; left: 5%; opacity: 0.5;"
            + " background-image: url(http://127.0.0.1:8/sprite.png); -webkit-mask-image: url(mask.png);"
            + " background-position: 0px 0px; animation: sprite 1s steps(4) 3; }\n"
            + "#title { width: 200px; height: 40px; right: 20px; bottom: 10px; float: left; padding: 2px; }\n"
            + "p.title { color: rgb(10, 20, 30); font-family: \"Courier\", monospace; font-size: 14px;"
            + " font-style: italic; font-weight: bold; text-align: right; }\n"
            + "@keyframes fade { from { opacity: 0 } to { opacity: 1; transform: translate(10px, -5px) scale(1.5) } }\n"
            + "@keyframes sprite { from { background-position: 20px 0px } to { background-position: -220px -60px } }\n"
            + "</style>";

    /**
     * A relative url such as mask.png is expected to resolve against this base, while an absolute
     * url is kept as written.
     */
    static final String PAGE_BASE = "https://webapp.rewardsdk.example/prod-default/";

    @Before
    public void setUp() {
        SdkRun.start();
    }

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    @Test
    public void notificationBecomesWindowParamsAndElements() {
        NativeRenderManager manager = GarmezaManager.getInstance().getNativeRenderManager();
        manager.setHtml(HTML);
        manager.setCSS(CSS);
        manager.startRendering(null);

        GarmezaWindowParams params = manager.getGarmezaWindowParameters();
        // These values come from the body rule, not from any div.
        assertEquals(400, params.getWidth());
        assertEquals(100, params.getHeight());
        assertEquals(10, params.getBottom());
        assertEquals(30, params.getRight());
        assertEquals("showWebView;exit", params.getOnClickFunction());
        CssElement body = params.getBodyElement();
        assertTrue(body.bottomElementExist() && body.rightElementExist());
        assertEquals(6, body.getPaddingLeft());
        assertEquals(4, body.getPaddingBottom());
        // Keyframe 0 is "from" and keyframe 1 is "to"; "2s" gives a duration of 2.0. Only "to" has
        // transforms, kept in the order written: translate first, then scale.
        List<AnimationSetting> fade = body.getAnimationView().animationViewSetList.get(0).keyframes;
        assertEquals(2.0f, body.getAnimationView().animationViewSetList.get(0).duration, 0);
        assertEquals(1.0f, fade.get(1).cssParam.opacity.number().floatValue(), 0);
        assertEquals(0, fade.get(0).cssParam.transforms.size());
        CSSTransformParam translate = fade.get(1).cssParam.transforms.get(0);
        assertEquals(CSSTransformEnumType.TRANSLATE, translate.transformType);
        // translate(10px, -5px) gives translateY -5, and the single-value scale(1.5) gives scaleY
        // 1.5.
        assertEquals(-5, translate.translateY.number().intValue());
        assertEquals(1.5f, fade.get(1).cssParam.transforms.get(1).scaleY.number().floatValue(), 0);

        List<CssElement> elements = manager.getNativeRender().getCssElementList();
        // Three elements in document order: banner, badge, title.
        assertEquals(3, elements.size());
        CssElement banner = elements.get(0);
        assertEquals("#banner", banner.getName());
        // Percentages resolve against the window: 100% of 400 is 400, and 50% of 100 is 50.
        assertEquals(400, banner.getWidth());
        assertEquals(50, banner.getHeight());
        // The hex color becomes an opaque ARGB value with alpha 255.
        assertEquals(Color.argb(255, 0x1a, 0x2b, 0x3c), banner.getBackground().getColor().getArgb());
        assertEquals(2, banner.getChildDivElements().size());

        CssElement badge = elements.get(1);
        // top 10% of 100 is 10 and left 5% of 400 is 20; the badge's opacity goes to the
        // background image's opacity.
        assertEquals(10, badge.getTop());
        assertEquals(20, badge.getLeft());
        assertEquals("http://127.0.0.1:8/sprite.png", badge.getBackground().getImageUrl());
        assertEquals(PAGE_BASE + "mask.png", badge.getBackground().getMaskUrl());
        assertEquals(0.5f, badge.getBackground().getImageOpacity(), 0);

        CssElement title = elements.get(2);
        // right and bottom turn into left and top as window size minus offset, without subtracting
        // the element's size: 400 − 20 = 380 and 100 − 10 = 90.
        assertEquals(380, title.getLeft());
        assertEquals(90, title.getTop());
        assertEquals("left", title.getCssFloat());
        assertEquals(2, title.getPaddingTop());
        CssText text = title.getTextelement();
        assertEquals("Level up", text.getText());
        // text-align: right gives Gravity.RIGHT here, but setNewAlign maps "left" and "right" to
        // View text-alignment constants instead, so getAlign returns a different kind of value
        // after it is called.
        assertEquals(Gravity.RIGHT, text.getAlign());
        assertEquals(Color.rgb(10, 20, 30), text.getColor().getArgb());
        // font-family "Courier", monospace gives MONOSPACE; italic plus bold gives BOLD_ITALIC.
        assertEquals(Typeface.MONOSPACE, text.getFont().getFontFamily());
        assertEquals(Typeface.BOLD_ITALIC, text.getFont().getFontStyle());
        assertEquals(14f, text.getFont().getFontsize(), 0);

        text.setNewAlign("left");
        assertEquals(View.TEXT_ALIGNMENT_TEXT_START, text.getAlign());
        text.setNewAlign("right");
        assertEquals(View.TEXT_ALIGNMENT_TEXT_END, text.getAlign());
    }

    @Test
    public void stepsAnimationGetsInterpolatedKeyframes() {
        NativeRenderManager manager = GarmezaManager.getInstance().getNativeRenderManager();
        manager.setHtml(HTML);
        manager.setCSS(CSS);
        manager.startRendering(null);

        AnimationViewSet sprite = manager.getNativeRender().getCssElementList().get(1)
                .getAnimationView().animationViewSetList.get(0);
        assertEquals("sprite", sprite.animationName);
        assertEquals(3, sprite.iterationCount);
        StringBuilder frames = new StringBuilder();
        for (AnimationSetting frame : sprite.keyframes) {
            frames.append((int) frame.percentage).append(':')
                    .append(frame.cssParam.backgroundPositionX.number().intValue()).append(',')
                    .append(frame.cssParam.backgroundPositionY.number().intValue()).append(' ');
        }
        // steps(4) turns two keyframes into five, at 0, 25, 50, 75 and 100 percent. x moves (−220
        // − 20) / 4 = −60 per step, from 20 to −40, −100, −160 and −220; y moves −60 / 4 = −15 per
        // step, down to −60. The trailing "3" becomes iterationCount.
        assertEquals("0:20,0 25:-40,-15 50:-100,-30 75:-160,-45 100:-220,-60 ", frames.toString());
    }

    @Test
    public void getStuffListsImagesAndTextOfTheElements() throws Exception {
        // a window was rendered before, so the parser finds a render
        NativeRenderManager manager = GarmezaManager.getInstance().getNativeRenderManager();
        manager.setHtml(HTML);
        manager.setCSS(CSS);
        manager.startRendering(null);
        // A fresh NativeParser over the same page gives getStuff, a JSON array of single-key
        // objects.
        NativeParser parser = new NativeParser(RuntimeEnvironment.getApplication());
        parser.parse(HTML, CSS);

        JSONArray stuff = new JSONArray(parser.getStuff());
        // The TreeMap sorts the keys, so the comparison does not depend on the array's order; each
        // key is the element name plus the kind of entry.
        Map<String, String> entries = new TreeMap<String, String>();
        for (int i = 0; i < stuff.length(); i++) {
            String key = stuff.getJSONObject(i).keys().next();
            entries.put(key, stuff.getJSONObject(i).getString(key));
        }
        assertEquals("{#badge imageurl=http://127.0.0.1:8/sprite.png, #badge maskurl=" + PAGE_BASE
                + "mask.png, #title textelement=Level up}", entries.toString());

        NativeParser withoutStyle = new NativeParser(RuntimeEnvironment.getApplication());
        // CSS with no style block yields an empty array.
        withoutStyle.parse(HTML, "<p>no style</p>");
        assertEquals("[]", withoutStyle.getStuff());
    }
}
