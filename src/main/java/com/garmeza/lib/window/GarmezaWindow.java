/*
 * A Dialog that shows a natively rendered banner built from HTML and CSS. The constructor has the
 * shared NativeRenderManager render the markup and keeps the resulting NativeRender and window
 * parameters. onCreate sizes and positions the dialog from the body element, lets the render lay
 * out its sections into a RelativeLayout container, and then waits in the background for images
 * before running animations. Finished animations, a click or a back press call killme, which stops
 * animations and dismisses; dismiss in turn destroys the render manager. A failure during
 * construction sets goDead through killme, and onCreate checks it first so the dialog closes
 * before touching the null render.
 */
package com.garmeza.lib.window;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garmeza.Garmeza;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.parser.GarmezaWindowParams;
import com.garmeza.lib.parser.NativeRenderManager;
import com.garmeza.lib.render.AnimationManager;
import com.garmeza.lib.render.NativeRender;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

public class GarmezaWindow extends Dialog implements View.OnClickListener {

    private static final String TAG = "DialogWindow";

    private NativeRender render;
    NativeRenderManager renderManager;

    public Activity activityContext;
    private GarmezaWindowParams lwParams;

    private Window window;

    AnimationManager animationManager = null;
    RelativeLayout container = null;
    /**
     * Runs loadWindow, which lays the render's sections out again into the existing container; it
     * relies on onCreate having already set container and window.
     */
    Handler handler = new Handler();
    Runnable r = new Runnable() {

        @Override
        public void run() {
            DebugLog("GarmezaWindow: runnable thread");
            loadWindow();
        }
    };
    /**
     * Set by killme and never reset. onCreate reads it to abort when construction failed.
     */
    boolean goDead = false;

    // ==============================================
    // Constructors
    // ==============================================

    /**
     * Garmeza Window
     * @param actContext
     * @param inputHtmlReference
     */
    public GarmezaWindow(Activity actContext,String inputHtmlReference) {
        // Rendering is started before the render and window parameters are read from the manager,
        // in the same order as the other constructor.
        super(actContext);

        activityContext = actContext;

        if (GarmezaManager.isRunning()) {

            DebugLog("GarmezaWindow: Garmeza running get the parse manager");
            renderManager = GarmezaManager.getInstance().getNativeRenderManager();
            renderManager.startRendering(inputHtmlReference);
            render = renderManager.getNativeRender();
            lwParams = renderManager.getGarmezaWindowParameters();
            animationManager = new AnimationManager();

        } else {
            Logs.e(TAG, "Garmeza not running");
            killme();
        }

        DebugLog("Garmeza window");
    }


    /**
     * Garmeza Window
     * @param actContext
     * @param htmlStr
     * @param cssStr
     */
    public GarmezaWindow(Activity actContext,String htmlStr,String cssStr) {
        // A null manager, HTML or CSS calls killme and returns, leaving render, lwParams and
        // animationManager null. goDead then stops onCreate before any of them is used.
        super(actContext);

        activityContext = actContext;

        if (GarmezaManager.isRunning()) {

            DebugLog("GarmezaWindow: Garmeza running get the parse manager");
            renderManager = GarmezaManager.getInstance().getNativeRenderManager();
            if(renderManager == null){
                Logs.e(TAG, "Render Manager is not initiated properly, commiting suicide");
                killme();
                return;
            }
            if(cssStr == null || htmlStr == null){
                Logs.e(TAG, "CSS and HTML are invalids, Cant go on like this ,So commiting suicide");
                killme();
                return;
            }
            // HTML and CSS are set before startRendering(null), and the parameters and render are
            // read only after it.
            renderManager.setHtml(htmlStr);
            renderManager.setCSS(cssStr);
            renderManager.startRendering(null);
            lwParams = renderManager.getGarmezaWindowParameters();
            render = renderManager.getNativeRender();
            animationManager = new AnimationManager();

        } else {
            Logs.e(TAG, "Garmeza not running");
            killme();
        }

        DebugLog("Garmeza window");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog("GarmezaWindow: onCreate");
        // Must come first, because after a failed constructor render and animationManager are
        // null.
        if (goDead) {
            Logs.e(TAG, "Something is not right. So dont continue, go and kill yourself!!");
            killme();
            dismiss();
            return;
        }

        /// setting Main Window
        if (!createMainWindow()) {
            Logs.e(TAG, "Something is not right. So dont continue, go and kill yourself!!");
            killme();
            dismiss();
            return;
        }
        // The container is set by createMainWindow, so this guards a true return that left no
        // layout.
        if (container == null) {

            Logs.e(TAG, "WTF Main Layout is Null. So dont continue. This shouldnt happen. Some thing is wrong!!");
            killme();
            dismiss();
            return;
        }

        // The sections are laid out before the animation setup, which takes its dictionary from
        // the same render.
        render.LayoutWindowSections(container, window);
        animationManager.setAnimationDictionary(render.getAnimationDictionary());
        animationManager.resetAnimationState();
        animationManager.setActivityContext(activityContext);

        // A tap anywhere in the banner container goes to onClick.
        container.setOnClickListener(this);

        /* wait for all images to finish loading and then run the animations.
         * if the images are still not loaded after the timeout, an error is logged
         * and nothing is animated.
         */
        class WaitForImageLoadTask extends AsyncTask<String, Void, String> {

            int totalTries = 0;
            /**
             * Polls up to timeOutTries times, one second apart, so the wait is at most about 10
             * seconds. For example, if 3 images finish after 2.5 seconds, checks at 0, 1, 2 and 3
             * seconds stop the loop with totalTries at 3.
             */
            int timeOutTries = 10; /* seconds */

            @Override
            protected String doInBackground(String... params) {

                /* keep trying until it times out. */
                int waitingForImageCount = 0;

                // Checked once before the loop, so no sleep happens when every image is already
                // loaded.
                waitingForImageCount = render.queryImagesLeftToLoad();

                while (totalTries < timeOutTries && waitingForImageCount > 0) {

                    DebugLog("GarmezaWindow: WaitForImageLoadTask: waiting for %d images[%d/%d]...", waitingForImageCount, totalTries, timeOutTries);

                    /* sleep for one second then recheck */
                    try {
                        // Sleeps on the AsyncTask's background thread, so the main thread is not
                        // blocked while waiting.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    waitingForImageCount = render.queryImagesLeftToLoad();

                    totalTries++;
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                /* close the window once the animations have finished */
                class AnimationManagerCallback implements AnimationManager.IAnimationManagerCallback {
                    @Override
                    public void onAnimationStart() {}

                    @Override
                    public void onAnimationFinish() {
                        // The window closes itself once animateAll reports that every animation
                        // has ended.
                        killme();
                    }
                }

                AnimationManagerCallback callback = new AnimationManagerCallback();

                // Runs on the main thread after the wait. If images are still missing, it returns
                // without animating, so nothing in this task closes the window.
                if(!render.queryAllImagesLoaded()){
                    Logs.e(TAG, "GarmezaWindow: " + "WaitForImageLoadTask timeout ERROR!");
                    // TODO: Handle time OUT!
                    return;
                }

                animationManager.animateAll(container, callback);
            }
        }
        new WaitForImageLoadTask().execute("");

        DebugLog(" oncreate end "+render.getCssElementList().size());
    }

    /**
     * hideBannerAfterTime.
     * Closes this window after the given time.
     *
     * @param time the time in seconds
     */
    private void hideBannerAfterTime(float time) {

        // time is in seconds and becomes milliseconds through the cast, so 2.5 becomes 2500 and
        // any fraction of a millisecond is dropped.
        DebugLog("GarmezaWindow: hideBannerAfterTime: " + time);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                killme();
                return;
            }
        }, (long) (time * 1000));
    }

    /**
     * load window sections
     */
    void loadWindow() {
        DebugLog("GarmezaWindow: loadWindow");
        // Assumes container and window were already set by createMainWindow.
        render.LayoutWindowSections(container, window);
    }

    /**
     * create the main window.
     * only called from the main thread
     *
     * @return
     */
    private boolean createMainWindow() {

        DebugLog("GarmezaWindow: createMainWindow");

        /* set main layout */
        CssElement bodyElem = render.getWindowParams().getBodyElement();

        // A missing body element makes onCreate kill and dismiss the dialog.
        if (bodyElem == null) {
            Logs.e(TAG, "Body Element is Null WTF man. This shouldnt happen. Well what can you do,blame it on alex's parser!.");
            return false;
        }

        // Set the size of the window
        int BODY_H = bodyElem.getHeight();
        int BODY_W = bodyElem.getWidth();
        // A zero height or width falls back to 400 or 600. For example, width 0 and height 250
        // give a 600 by 250 window.
        if (BODY_H == 0)
            BODY_H = 400;
        if (BODY_W == 0)
            BODY_W = 600;

        window = getWindow();
        // Must come before setContentView below, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // NOT_TOUCH_MODAL lets touches outside the banner reach the activity behind it. DIM_BEHIND
        // combined with a dim amount of 0 leaves that activity undimmed, and LAYOUT_NO_LIMITS lets
        // the window extend past the screen edges.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setDimAmount(0f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        DebugLog("Body Width :"+BODY_W+" BodyHeight : "+BODY_H);
        // Sizes the dialog window to the body box in pixels.
        window.setLayout(BODY_W, BODY_H);

        // Sets gravity and offsets on the window attributes before the content view is installed.
        positionThisWindow(bodyElem);

        // Create the container layout
        container = new RelativeLayout(activityContext);
        container.setPadding(bodyElem.getPaddingLeft(), bodyElem.getPaddingTop(), bodyElem.getPaddingRight(), bodyElem.getPaddingBottom());
        // The container fills the body box minus its padding. For example, a width of 600 with 10
        // left and 20 right padding gives 570.
        int containerW = BODY_W - bodyElem.getPaddingLeft() - bodyElem.getPaddingRight();
        int containerH = BODY_H - bodyElem.getPaddingTop() - bodyElem.getPaddingBottom();

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(containerW, containerH);
        container.setLayoutParams(rp);
        container.setBackgroundColor(Color.TRANSPARENT);

        window.setContentView(container);
        return true;
    }


    private void setDimensions() {

        // Writes the full display size into lwParams as its width and height.
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        lwParams.setWidth(width);
        lwParams.setHeight(height);

    }

    /**
     * Position this WINDOW!
     * Note: that this function ONLY positions the actual WINDOW (eg. it's Xpos & Ypos). This is
     * not the same as positioning any of the elements inside the window.
     *
     * TODO: The code contained in this function is very similar to code in positionElement()
     * take a look there to get a hint as to how things should work. Also see strategy design pattern.
     *
     * @param bodyElem
     */
    void positionThisWindow(CssElement bodyElem) {

        // x comes from lwParams left or right, while y comes from the body element's own top or
        // bottom.
        int top = lwParams.getTop();
        int bottom = lwParams.getBottom();
        int right = lwParams.getRight();
        int left = lwParams.getLeft();

        DebugLog("GarmezaWindow: positionThisWindow: " +
                "Left  "+left+" Top  "+top+" Right  "+right+" Bottom  "+bottom);
        int gravity;

        // note: setting gravity to Gravity.LEFT alone doesnt work as exptected (ie. align content to the left)
        // It looks like the top/bottom and left/right gravitys need to be used when applying.

        int x = 0, y = 0;

        // Vertical placement picks top first, then bottom, else centre; horizontal placement picks
        // left, then right, else centre. The offsets act from the chosen edge, or from the centre
        // for centred gravity, so with RIGHT the x value counts inward from the right edge.
        if (bodyElem.topElementExist()) {
            gravity = Gravity.TOP;
            y = bodyElem.getTop();

            if (bodyElem.leftElementExist()) {
                gravity = gravity | Gravity.LEFT;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: top, left x:"+x+" y:"+y);

            } else if (bodyElem.rightElementExist()) {
                gravity = gravity | Gravity.RIGHT;
                x = right;
                DebugLog("GarmezaWindow: positionThisWindow: top, right x:"+x+" y:"+y);

            } else { // centered horizontally
                gravity = gravity | Gravity.CENTER_HORIZONTAL;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: top, center x:"+x+" y:"+y);
            }

        } else if (bodyElem.bottomElementExist()) {
            gravity = Gravity.BOTTOM;
            y = bodyElem.getBottom();

            if (bodyElem.leftElementExist()) {
                gravity = gravity | Gravity.LEFT;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: bottom, left x:"+x+" y:"+y);

            } else if (bodyElem.rightElementExist()) {
                gravity = gravity | Gravity.RIGHT;
                x = right;
                DebugLog("GarmezaWindow: positionThisWindow: bottom, right x:"+x+" y:"+y);

            } else {
                gravity = gravity | Gravity.CENTER_HORIZONTAL;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: bottom, center x:"+x+" y:"+y);
            }

        } else  { //centered vertically
            gravity = Gravity.CENTER_VERTICAL;
            y = bodyElem.getTop();

            if (bodyElem.leftElementExist()) {
                gravity = gravity | Gravity.LEFT;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: center, left x:"+x+" y:"+y);

            } else if (bodyElem.rightElementExist()) {
                gravity = gravity | Gravity.RIGHT;
                x = right;
                DebugLog("GarmezaWindow: positionThisWindow: center, right x:"+x+" y:"+y);

            } else {
                gravity = gravity | Gravity.CENTER_HORIZONTAL;
                x = left;
                DebugLog("GarmezaWindow: positionThisWindow: center, center x:"+x+" y:"+y);
            }
        }



        // Padding is added to both offsets whatever the gravity. For example, with right 20 and
        // paddingLeft 5, x is 25 measured from the right edge.
        x += bodyElem.getPaddingLeft();
        y += bodyElem.getPaddingTop();

        // set everything
        android.view.WindowManager.LayoutParams wmlp = window.getAttributes();

        wmlp.gravity = gravity;
        // The values are written directly into the attribute object returned by getAttributes.
        wmlp.x=x; wmlp.y=y;
    }


    @Override
    public void onClick(View v) {

        // The achievement handler is told about the expand before the running check, so it fires
        // even when Garmeza is stopped.
        if(renderManager.getAchievementReachedCBHandler() != null){
            renderManager.getAchievementReachedCBHandler().onexpand();
        }
        // TODO go to ShowTO deeplink and desitroy the object

        if (!GarmezaManager.isRunning()) {
            Logs.e(TAG, "Garmeza not running");
            return;
        }
        // TODO: onClick() needs to be heavily tested!
        // function needs to be called with proper input param structure,jus test it

        if (lwParams.getOnClickFunction() != null && lwParams.getOnClickFunction().length() > 0) {
            String commands = lwParams.getOnClickFunction();

            // call JS function
            DebugLog("GarmezaWindow: onClick: %s", commands);
            GarmezaManager.getInstance().getGarmeza().callJS(commands);

        } else {
            DebugLog("GarmezaWindow: onClick: directly calling ");
            Garmeza.showWebView(activityContext);

        }

        // The banner always closes after a handled click; the only early return is the not-running
        // case above.
        killme();

    }

    @Override
    public void dismiss() {
        // Tears down the render manager before the dialog closes. renderManager is null when the
        // manager lookup failed.
        if (renderManager != null) {
            renderManager.destroy();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Stops animations and dismisses before the default back handling runs.
        killme();
        super.onBackPressed();
    }

    private void killme()
    {
        if (animationManager != null) { animationManager.stopAllAnimations(); }
        // During construction the dialog is not yet showing, so there only goDead takes effect and
        // onCreate does the dismissing.
        if (this.isShowing() == true) { this.dismiss(); }
        goDead = true;
    }


    private static void DebugLog(String msg, Object... args)
    {
        // Gated by debugRenderLevel, so render logging is switched separately from the webview
        // logs.
        if (Globals.debugRenderLevel > 0) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

    private void DebugLog1(String msg, Object... args)
    {
        if (Globals.debugRenderLevel > 1) {
            Logs.v(TAG, String.format(msg, args));
        }
    }


}
