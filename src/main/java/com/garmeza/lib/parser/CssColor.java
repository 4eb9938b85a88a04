/*
 * Holds one color as separate red, green and blue ints plus an alpha that starts at 255 (opaque).
 * A flag is turned on by any component setter and turned off only by setColorExist. getRgb packs
 * just the three components, while getArgb also packs alpha.
 */
package com.garmeza.lib.parser;

import android.graphics.Color;

/*
    This class holds a color read from the CSS file.*/


public class CssColor
{
	private int red;
	private int green;
	private int blue;
    private int alpha;
	private boolean colorExist;
	
	CssColor() {
		colorExist=false;
        alpha=255;
	}
	
	/*Input: NONE
	Output:RED color value*/
	public int getRed() {
		return red;
	}	
	
	public void setRed(int red) {
		this.colorExist=true;
		this.red = red;
	}
	
	/*Input: NONE
	Output:GREEN color value*/
	public int getGreen() {
		return green;
	}
	
	public void setGreen(int green) {
		this.colorExist=true;
		this.green = green;
	}
	
	
	/*Input: NONE
	Output:BLUE color value*/
	public int getBlue() {
		return blue;
	}
		
	public void setBlue(int blue) {	
		this.colorExist=true;
		this.blue = blue;
	}
            
	    
    public int getRgb() {	        
        return Color.rgb(red, green, blue);
    }

    public int getAlpha() {
        return alpha;
    }

    public void setOpacity(int alpha) {
        this.alpha = alpha;
    }

    public float getOpacity() {
        return alpha / 255.0f;
    }

    /**
     * Scales a 0..1 fraction to 0..255 and rounds: 0.4 gives 102, and getOpacity then returns
     * 102/255 = 0.4. An int argument goes to the overload above, which stores alpha unscaled.
     */
    public void setOpacity(float f) {
        int op = Math.round(255f * f);
        this.alpha = op;
    }

    public int getArgb() {
        return Color.argb(alpha, red, green, blue);
    }

	public boolean isColorExist() {
		return colorExist;		
	}

	public void setColorExist(boolean colorExist) {
		this.colorExist = colorExist;
	}
	
	
    
}
