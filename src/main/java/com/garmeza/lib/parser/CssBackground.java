package com.garmeza.lib.parser;

import android.graphics.Bitmap;

import com.garmeza.lib.render.ImageRender;
import com.garmeza.lib.utils.Logs;

/* This Class holds the DOM level properties related to Background.
 * They may be default or parsed from CSS file 
 */
public class CssBackground
{
    public static final String TAG = CssBackground.class.getName();
	private String imageUrl = null;
    private CssColor color = null;
    private Bitmap image = null;
    private Bitmap maskImage=null;
    private String maskUrl=null;
    /**
     * Boxed so that null means "not given in CSS". The getters report 0 for that case, and
     * hasBackgroundPositionOffset tells it apart from an explicit 0.
     */
    private Integer backgroundPositionX = null;
    private Integer backgroundPositionY = null;
    /**
     * Size of the owning element; it stays 0 until CssElement copies its width and height in.
     */
    private int parentWidth = 0;
    private int parentHeight = 0;
    private ImageRender imageRender = null;
    /**
     * Image starts fully opaque. Text opacity stays 0 until setTextOpacity runs.
     */
    private float imageOpacity = 1f;
    private float textOpacity;
    
    /**
     * Package-private constructor, so instances are built by the parser classes, as in
     * CssElement.setBackground.
     */
    CssBackground() {
    }
    
    /*Input: NONE 
	Output:Image URL 
	Description: Returns the URL of the background image*/
	public String getImageUrl() {
		return imageUrl;
	}
	
	
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	
	/*Input: NONE 
	Output:Color defined for background 
	Description: Returns the Color defined to fill in background*/
	
	
	public CssColor getColor() {
		return color;
	}
	
	/*Input: CssColor instance which has the rgb values 
	Output: NONE
	Description: Sets the color of the background*/
	public void setColor(CssColor color) {
		this.color = color;
	}
	
	
	/*Input: NONE 
	Output:Bitmap image object
	Description: Returns the Bitmap object if it has been set before*/
	public Bitmap getImage() {
		return image;
	}
	
	
	/*Input:Bitmap Image object 
	Output:NONE
	Description: Sets the bitmap image object directly instead of the URL*/
	
	void setDrawable(Bitmap mimage) {
		Logs.e(TAG,"Setting image ");
		image = mimage;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    public Bitmap getMaskImage() {
        return maskImage;
    }

    public void setMaskImage(Bitmap maskImage) {
        this.maskImage = maskImage;
    }

    public void setBackgroundPositionX(int backgroundImageOffsetX) {
        this.backgroundPositionX = backgroundImageOffsetX;

    }

    /**
     * An unset position reads as 0. Use hasBackgroundPositionOffset to tell it apart from an
     * explicit 0.
     */
    public int getBackgroundPositionX() {
        return backgroundPositionX != null ? backgroundPositionX : 0;
    }

    public void setBackgroundPositionY(int backgroundImageOffsetY) {
        this.backgroundPositionY = backgroundImageOffsetY;
    }

    public int getBackgroundPositionY() {
        return backgroundPositionY != null ? backgroundPositionY : 0;
    }

    /**
     * True if either axis was given, even when its value is 0.
     */
    public boolean hasBackgroundPositionOffset(){
        return backgroundPositionX != null || backgroundPositionY != null;
    }

    public void setParentWidth(int width){
        this.parentWidth = width;
    }

    public void setParentHeight(int height){
        this.parentHeight = height;
    }

    public int getParentWidth(){
        return this.parentWidth;
    }

    public int getParentHeight(){
        return this.parentHeight;
    }

    public void setImageRender(ImageRender inputImageRender) {
        imageRender = inputImageRender;
    }

    public ImageRender getImageRender() {
        return imageRender;
    }

    public float getImageOpacity() {
        return imageOpacity;
    }

    public void setImageOpacity(float opacity) {
        imageOpacity = opacity;
    }

    public void setTextOpacity(float opacity) {
        this.textOpacity = opacity;
    }

    public float getTextOpacity() {
        return this.textOpacity;
    }
}
