/*
 * Applies one opacity value to three visual parts of a CSS element: its parent layout background,
 * its text colour and its background image, called in that order by applywith. The image step goes
 * through the ImageRender found on the background at construction time, so a renderer attached to
 * the background later is not reached.
 */
package com.garmeza.lib.parser;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeza.lib.render.ImageRender;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

public class OpacityRendering {
	CssElement css;

	private static final String TAG = OpacityRendering.class.getName();
	
	ImageRender imageRender = null;
	
	OpacityRendering(CssElement css)
	{
		this.css = css;

		if(css.getBackground() != null) {
			// Captured once; if the background is absent now, imageRender stays null and
			// renderImageOpacity does nothing.
			imageRender = css.getBackground().getImageRender();
		}
	}
	
	public void applywith(float opacity)
	{
		renderLayoutOpacity(opacity);
		renderTextOpacity(opacity);
		renderImageOpacity(opacity);
	}
	
	/**
	 * TargetApi(JELLY_BEAN) permits the setBackground call. The SDK check keeps older devices on
	 * setBackgroundDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void renderLayoutOpacity(float opacity)
	{
		LinearLayout ll = css.getParentLayout();
		CssBackground bg = css.getBackground();
		if(ll!=null && bg != null)
		{
			// The layout's colour, drawable and resource are all cleared, so the faded look comes
			// only from the image and text layers drawn above it.
			ll.setBackgroundColor(Color.TRANSPARENT);
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	//Remove the background drawable for pre jellybean
	        	ll.setBackgroundDrawable(null);
	        } else {
	        	//Remove the background drawable for jellybean and newer
	        	ll.setBackground(null);
	        }
			
			// Resource id 0 removes any background resource that setBackgroundResource might
			// otherwise reapply.
			ll.setBackgroundResource(0);
		}
		else
		{
			DebugLog("OpacityRendering: This Div Element doesnt have Background element");
		}
	}
	
	public void renderTextOpacity(float opacity)
	{
		TextView textView = css.getTextView();
		CssText txtElement = css.getTextelement();
		if(textView!=null && txtElement!=null)
		{
			CssColor color = txtElement.getColor();
			if(color==null) {
				// With no colour set, a fresh CssColor still carries the opacity, so the text is
				// faded from that default base colour.
				color = new CssColor();
			}
			color.setOpacity(opacity);
			// setOpacity comes before getArgb, so the ARGB value given to the view already
			// reflects the new opacity.
			textView.setTextColor(color.getArgb());
		}
		else
		{
			DebugLog("OpacityRendering: This Div Element doesnt have Text element");
		}
	}
	
	public void renderImageOpacity(float opacity)
	{
		if(imageRender != null) {
			// ImageRender stores the value on the background and redraws only once the bitmaps it
			// needs have loaded.
			imageRender.updateBackgroundOpacity(opacity);
		}
	}
	
	private void DebugLog (String msg, Object... args) {
		if (Globals.debugLevel > 0) {
			Logs.v (TAG, String.format(msg, args));
		}
	}

}
