package com.garmeza.lib.parser;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.garmeza.lib.utils.Logs;

public class CssText {
    
    private String txt;
    private int align;
    private CssColor color;
    private CssFont font;
    private float opacity;
    private static final String TAG = CssText.class.getName();

    /**
     * Opacity is -1 until setOpacity is called, and color and font stay null until set, so readers
     * must handle both.
     */
    CssText() {
        txt = "";
        align = Gravity.CENTER;
        color = null;
        font = null;
        opacity = -1f;
    }
    
    /**
     * @return the txt
     */
    public String getText() {
        return txt;
    }
    /**
     * @param content the txt to set
     */
    public void setText(String content) {
        this.txt = content;
    }
    /**
     * @return the align
     */
    public int getAlign() {
        return align;
    }
    /**
     * @param malign the align to set
     */
    public void setAlign(String malign) {
    	if(malign.equalsIgnoreCase("center")) {
    		this.align = Gravity.CENTER;
    	} else if(malign.equalsIgnoreCase("left")) {
    		this.align = Gravity.LEFT;
    	}  else if(malign.equalsIgnoreCase("right")) {
    		this.align = Gravity.RIGHT;
    	}  else if(malign.equalsIgnoreCase("justify")) {
    		this.align = Gravity.LEFT;
    	} else {
    		this.align = Gravity.CENTER;
    	}
    }
    
    // Stores text-alignment values rather than gravity values
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setNewAlign(String malign) {
    	if(malign.equalsIgnoreCase("center")) {
    		this.align = View.TEXT_ALIGNMENT_CENTER;
    	} else if(malign.equalsIgnoreCase("left")) {
    		this.align = View.TEXT_ALIGNMENT_TEXT_START;
    	}  else if(malign.equalsIgnoreCase("right")) {
    		this.align = View.TEXT_ALIGNMENT_TEXT_END;
    	}  else if(malign.equalsIgnoreCase("justify")) {
    		this.align = View.TEXT_ALIGNMENT_TEXT_START;
    	} else {
    		this.align = View.TEXT_ALIGNMENT_CENTER;
    	}
    	Logs.e(TAG, "New way Alignemt " + this.align);
    }
    
    /**
     * @return the color
     */
    public CssColor getColor() {
        return color;
    }
    /**
     * @param color the color to set
     */
    public void setColor(CssColor color) {
        this.color = color;
    }
    /**
     * @return the font
     */
    public CssFont getFont() {
        return font;
    }
    /**
     * @param font the font to set
     */
    public void setFont(CssFont font) {
        this.font = font;
    }
    /**
     * @return the opacity
     */
    public float getOpacity() {
        return opacity;
    }
    /**
     * @param opacity the opacity to set
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
    
    
    
    
}
