/*
 * Holds the context and the HTML and CSS source, and on each startRendering call builds a new set
 * of window parameters, renderer and parser for one pass. The parser is then given either the
 * string passed in, through parseReference, or the stored HTML and CSS, through parse. Call
 * setHtml and setCSS before startRendering(null) so that parse receives them. After destroy,
 * getGarmezaWindowParameters logs an error and returns null until the next pass.
 */
package com.garmeza.lib.parser;

import android.app.Activity;
import android.content.Context;

import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.render.NativeRender;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.webapp.callbacks.AchievementReachedCB;

public class NativeRenderManager {
	/**
	 * Static so that the static DebugLog can use it; it is also the tag for the error in
	 * getGarmezaWindowParameters.
	 */
	private static final String TAG = "Native Render Manager";
	private NativeParser parser;
	private NativeRender render;
	private GarmezaWindowParams windowParams;
	
	/**
	 * Used only when startRendering is given null; stays null unless setHtml is called.
	 */
	private String 	htmlStr = null;
	private String 	cssStr = null;
	private Context ctx = null;
	
	private Activity activityContext;
	
	public NativeRenderManager(Context cntx) {
		this.ctx = cntx;
		DebugLog("Parsemanager inited");
	}

	public NativeParser getNativeParser() {
		return parser;
	}

	public NativeRender getNativeRender() {
		return render;
	}
	
	public void setNativeParser(NativeParser parser) {
		this.parser = parser;
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public Activity getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(Activity activityContext) {
		this.activityContext = activityContext;
	}
	
	public void setHtml(String htmlStr)  {
		this.htmlStr = htmlStr;
	}
	
	public void setCSS(String cssStr) {
		this.cssStr = cssStr;
	}
	
	public void startRendering(String inputHtmlStr) {
		DebugLog("NativeRenderManager: startRendering");
		if(parser != null || render != null || windowParams != null)
		{
			// Clearing the old references first means that if a constructor below throws, the
			// previous pass's objects are no longer reachable through this manager.
			windowParams = null;
			parser = null;
			render = null;
		}
		
		// The renderer gets this exact GarmezaWindowParams instance, so the renderer and
		// getGarmezaWindowParameters share it. A new one per pass means nothing from the previous
		// pass is carried over.
		windowParams = new GarmezaWindowParams();
		render = new NativeRender(ctx, windowParams);
		// The parser receives only the context, not the window parameters that the renderer
		// shares.
		parser = new NativeParser(ctx);
		
		if(inputHtmlStr != null)
		{
			DebugLog("NativeRenderManager: startRendering: inputHtmlStr is valid");
			// A non-null argument takes priority, and the stored htmlStr and cssStr are ignored
			// for this pass.
			parser.parseReference(inputHtmlStr);
		}
		else
		{
			DebugLog("NativeRenderManager: startRendering: inputHtmlStr is null!");
			// The stored strings are passed exactly as set, and either one is null if its setter
			// was never called.
			parser.parse(htmlStr, cssStr);
		}
		
	}
	
	public void killParsing() {
		// Only drops the reference and does not stop any work already started; getNativeParser
		// then returns null.
		if(parser != null) {			
			parser = null;
		}
	}
	
	public void killRender() {
		if(render != null) {
			render = null;
		}
	}
	
	public void destroy()
	{
		killParsing();
		killRender();
		windowParams = null;
	}
	
	public GarmezaWindowParams getGarmezaWindowParameters() {
		if(windowParams == null)
		{
			// The null is still returned after logging, so every caller must check the result.
			Logs.e(TAG, "Window parameters structure is null, At this moment No action is taken !!!");
		}
		
		return windowParams;
	}
	
	/**
	 * Returns null whenever GarmezaManager is not running, so callers must handle null.
	 */
	public AchievementReachedCB getAchievementReachedCBHandler()
	{
		//
		// If we are not running, then ignore
		//
		if (!GarmezaManager.isRunning())
			return null;
		
		return GarmezaManager.getInstance().getGarmeza().getAchievementReachedCBHandler();
	}
	
	/**
	 * msg is a String.format pattern, and it is formatted only when debugRenderLevel is above 0,
	 * so a literal percent sign must be written as %%.
	 */
	private static void DebugLog (String msg, Object... args) {
		if (Globals.debugRenderLevel > 0) {
			Logs.v (TAG, String.format(msg, args));
		}
	}
	
}
