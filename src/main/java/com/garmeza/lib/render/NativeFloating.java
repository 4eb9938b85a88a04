package com.garmeza.lib.render;

import com.garmeza.lib.parser.CssElement;

/**
 * Places floated elements in rows: left floats fill from 0 rightwards, right floats fill from the
 * window width leftwards. An element that cannot fit starts a new row.
 */
public class NativeFloating {
	private static final String TAG = "NativeFloating";
	private int currentLeft = 0;
	private int nextLeft = 0;
	private int nextTop = 0;
	private int currentTop = 0;
	int windowFrameWidth;
	int windowFrameHeight;
	private int currentRight;

	private int nextRight;
	
	NativeFloating(int winWidth, int winHeight)
	{
		windowFrameWidth = winWidth;
		windowFrameHeight = winHeight;
		currentRight = winWidth;
		currentTop = 0;
		currentLeft = 0;
		nextLeft = 0;
		nextRight = winWidth;
		nextTop = 0;
	}
	
	public void handleLeftFloating(CssElement css)
	{
		currentLeft = nextLeft;
		// The element fits when it ends before the right floats, or inside the window when there
		// are none. In a 320-wide window with nextLeft 200, a 150-wide element reaches 350, so it
		// starts a new row. The row ends below its tallest element.
		if(((currentLeft + css.getWidth()) <= nextRight)
				&& (currentLeft != nextRight))
		{
			if(currentTop + css.getHeight() > nextTop) {
				nextTop = currentTop + css.getHeight(); 
			}
		}
		else
		{
			handleFloatingOverflow(css);
		}
		nextLeft = currentLeft + css.getWidth();
	}
	
	public void handleRightFloating(CssElement css)
	{
		currentRight = nextRight; 
		if ( ((currentRight-css.getWidth()) >= nextLeft)
				&& (currentRight != nextLeft))
		{
			if(currentTop + css.getHeight() > nextTop) {
				nextTop = currentTop + css.getHeight(); 
			}
		}
		else
		{
			handleFloatingOverflow(css);
		}
		
		// The element sits at currentRight minus its width, and that position becomes the edge for
		// the next right float.
		currentRight = currentRight - css.getWidth();
		nextRight = currentRight;
	}
	
	/**
	 * Starts a new row at nextTop, resets both horizontal edges, and raises nextTop by this
	 * element's height.
	 */
	private void handleFloatingOverflow(CssElement css)
	{
		currentTop = nextTop;
		nextTop = nextTop + css.getHeight();
		
		currentRight = windowFrameWidth;
		nextRight = windowFrameWidth;
		currentLeft = 0;
		nextLeft = 0;
	}
	
	public int getUpdatedTop()
	{
		return currentTop;
	}
	
	public int getUpdatedLeft()
	{
		return currentLeft;
	}
	
	public int getUpdatedRight()
	{
		return currentRight;
	}
}
