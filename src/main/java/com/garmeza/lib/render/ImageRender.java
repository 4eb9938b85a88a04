/*
 * Loads a CSS background image, and an optional mask, with Picasso, combines them and shows the
 * result in the element's ImageView using the background's opacity and position offset. The
 * constructor starts both downloads, either directly on the main thread or posted through the
 * view. Each Picasso target stores its bitmap and calls start, which draws only once every
 * required bitmap is present, so whichever load finishes second triggers the first render. The
 * update methods change CssBackground state and call start again. Drawing is posted to the view
 * thread, where the result is set on the view and stored on the CssElement.
 */
package com.garmeza.lib.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.garmeza.lib.parser.CssBackground;
import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;
import com.garmeza.lib.utils.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageRender 
{
	private final String TAG = ImageRender.class.getName();
	private Context ctx = null;
	private ImageView view = null;
	/**
	 * Set from whether each URL is non-null; they decide which bitmaps start and queryImagesLoaded
	 * wait for.
	 */
	boolean bgexist = true,maskexist=true;
	private CssBackground bg = null;
	private Bitmap image = null;
    private Bitmap maskImage = null;
    private String imageurl = null, maskurl = null;
    Handler handler = new Handler(Looper.getMainLooper());
    private CssElement css;

    /**
     * The element must already have a background, because bg is dereferenced without a null check.
     */
    ImageRender(CssElement inputCssBg, Context ct)
    {
    	image = null;
    	maskImage = null;
    	this.css = inputCssBg;
    	view = inputCssBg.getImageView();
    	bg = css.getBackground();
    	imageurl=bg.getImageUrl(); 
    	maskurl=bg.getMaskUrl(); 
    	bgexist= bg.getImageUrl()==null?false:true;
    	
        maskexist= bg.getMaskUrl()==null?false:true;
    	ctx = ct;
    	if(bgexist)
    	{
    		DebugLog("Downloading Bg Image from %s", imageurl); 
    		// Picasso requires into() to be called on the main thread, so callers on other threads
    		// post the request through the view instead.
    		if (Looper.getMainLooper().equals(Looper.myLooper())) {
				Picasso.with(this.ctx)
						.load(imageurl)
						.into(imageBMTarget);
			} else {
				// Not on the UI thread: queue the load on the view's UI thread
				DebugLog("ImageRender called from non ui thread: %s", Utilities.getThreadSignature());
				view.post(new Runnable() {
					@Override
					public void run() {
						Picasso.with(ctx)
								.load(imageurl)
								.into(imageBMTarget);
					}
				});
			}
    	}
    	if(maskexist)
    	{ 
    		DebugLog("Downloading Mask Image from %s", maskurl);

			if (Looper.getMainLooper().equals(Looper.myLooper())) {
				Picasso.with(ctx)
						.load(maskurl)
						.into(maskBMTarget);
			} else {
				// Not on the UI thread: queue the load on the view's UI thread
				DebugLog("ImageRender called from non ui thread: %s", Utilities.getThreadSignature());
				view.post(new Runnable() {
					@Override
					public void run() {
						Picasso.with(ctx)
								.load(maskurl)
								.into(maskBMTarget);
					}
				});
			}
    	}
    	// Registers itself on the background so that code holding only the CssBackground, such as
    	// OpacityRendering, can reach this renderer.
    	bg.setImageRender(this);
    }

    private void render(final Bitmap bm)
    {
    	// Posted because ImageView changes must happen on the UI thread; drawImageOpacity runs
    	// there as well.
    	view.post(new Runnable()
		{
			@Override
			public void run() 
			{
				Bitmap result = drawImageOpacity(bm);
				view.setImageBitmap(result);
				css.setRenderedBitmap(result);
				if(result != null) {
					DebugLog("Rendered ");
				}
				else {
					Logs.e(TAG, "Couldnt Render Image not loaded ?? ");
				}
			}
		});
    }
    
    private void start()
    {
    	// Nothing is drawn while a required bitmap is missing, and nothing at all when there is no
    	// background URL, even if a mask exists.
    	if(!maskexist && bgexist && image!=null)
	    {
			DebugLog("ImageRender[%s]: start: bg image will be rendered without mask", imageurl);
	    	// With a position offset, only a parent-sized window of the image is shown, cut out by
	    	// slice.
	    	if(bg.hasBackgroundPositionOffset() == true)
	    	{
	    		Bitmap slicedBitmap = slice(image);
	    		render(slicedBitmap);
	    	}
	    	else
	    	{
	    		render(image);
	    	}
	    }	
	    else if(maskexist && bgexist && image!=null && maskImage!=null)
	    {    	
			DebugLog("ImageRender[%s]: start: bg image will be rendered WITH mask", imageurl);
	    	Bitmap bitmap = applyMaskImage();
	    	if(bg.hasBackgroundPositionOffset() == true)
	    	{
	    		Bitmap slicedBitmap = slice(bitmap);
	    		render(slicedBitmap);
	    	}
	    	else
	    	{
	    		render(bitmap);
	    	}
	    }
    }
    
    
    private Bitmap applyMaskImage() 
    {
    	DebugLog("ImageRender: merge");
    	Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			options.inMutable = true;
		}
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = image;
        // Canvas needs a mutable bitmap; a mutable source is drawn on directly, so image itself
        // then holds the masked pixels, while an immutable one is copied first.
        if(source.isMutable())
        	bitmap = source;
        else
        	bitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        bitmap.setHasAlpha(true);
        Bitmap mask = maskImage; 
        DebugLog("ImageRender: css:%dx%d image: %dx%d maskImage: %dx%d", css.getWidth(), css.getHeight(), bitmap.getWidth(), bitmap.getHeight(), mask.getWidth(), mask.getHeight());
       
       if(!bg.hasBackgroundPositionOffset()) {
	        // Scales to exactly the element's size when either side is larger, without keeping the
	        // aspect ratio: 400x300 into 200x200 becomes 200x200. Offset images skip this so that
	        // slice sees the full image.
	        if(bitmap.getWidth() > css.getWidth() || bitmap.getHeight() > css.getHeight()) {
	        	bitmap = Bitmap.createScaledBitmap(bitmap, css.getWidth(), css.getHeight(), false);
	        }
	        
	        if(mask.getWidth() > css.getWidth() || mask.getHeight() > css.getHeight()) {
	        	mask = Bitmap.createScaledBitmap(mask, css.getWidth(), css.getHeight(), false);
	        }
       }
       
        Canvas mCanvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // DST_IN keeps the image pixels only where the mask is opaque, multiplying the image alpha
        // by the mask alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (bg.getImageOpacity()!=1.0f) {
        	// The opacity is applied as the mask paint's alpha: 0.5 gives round(127.5) = 128,
        	// halving the alpha that is kept.
        	int op = Math.round(255.0f * bg.getImageOpacity());
        	paint.setAlpha(op);
        }
        // Drawn at the origin, so a mask smaller than the image leaves the uncovered area
        // transparent.
        mCanvas.drawBitmap(mask, 0, 0, paint);  	
        DebugLog("ImageRender: Successful masking");
        return bitmap;
    }
	
    private Bitmap slice(Bitmap bmSource)
	{
		// Example: position (100, 50) with a 200x150 parent copies source pixels 100 to 300 across
		// and 50 to 200 down into a 200x150 bitmap.
		int xStartBG = bg.getBackgroundPositionX();
		int yStartBG = bg.getBackgroundPositionY();

		int frameWidth = bg.getParentWidth();
    	int frameHeight = bg.getParentHeight();
		
		DebugLog("ImageRender: slice: width:%d height:%d", frameWidth, frameHeight);
		
		
		Bitmap bmTarget = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmTarget);

		// Define the rectangles
		Rect src = new Rect(xStartBG,yStartBG,xStartBG+frameWidth,yStartBG+frameHeight);
		Rect dst = new Rect(0,0,frameWidth,frameHeight);
		
		// copy from the source bitmap computed dimensions to the target dimensions
		c.drawBitmap(bmSource,src,dst,null);
		return bmTarget;
	}
	
    public void updateBackgroundOffset(int xStartBG, int yStartBG)
    {
    	
    	bg.setBackgroundPositionX(xStartBG);
    	bg.setBackgroundPositionY(yStartBG);
    	// start redraws immediately when the bitmaps are loaded; otherwise the new value is used
    	// when the last load arrives.
    	this.start();
    }
    
    public void updateBackgroundOffsetX(int xStartBG)
    {
    	bg.setBackgroundPositionX(xStartBG);
    	this.start();
    }
    
    public void updateBackgroundOffsetY(int yStartBG)
    {
    	bg.setBackgroundPositionY(yStartBG);
    	this.start();
    }
    
    public void updateBackgroundOpacity( float opacity)
    {
    	bg.setImageOpacity(opacity);
    	this.start();
    }
	
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public void setMaskImage(Bitmap maskImage) {
		this.maskImage = maskImage;
	}
	
	/**
	 * Returns true when neither URL was set, since there is nothing to wait for.
	 */
	public boolean queryImagesLoaded() {
		if(bgexist && image == null) {
			DebugLog("ImageRender: queryImagesLoaded: waiting for bg image: %s", imageurl);
			return false;
		}
		else if(maskexist && maskImage == null) {
			DebugLog("ImageRender: queryImagesLoaded: waiting for mask image: %s", maskurl);
			return false;
		}
		return true;
	}
	
	private Bitmap drawImageOpacity(Bitmap src) {
		Bitmap transBitmap = src;
		int width = src.getWidth();
		int height = src.getHeight();

		// With a mask, opacity was already applied in applyMaskImage, so src is returned
		// unchanged.
		if(maskImage == null)
		{
			DebugLog("ImageRender: drawImageOpacity: %f", bg.getImageOpacity());
			transBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(transBitmap);
			canvas.drawARGB(0x00, 0, 0, 0);
			// config paint
			final Paint paint = new Paint();
			// Example: opacity 0.25 gives round(63.75) = 64, and the source is drawn at that alpha
			// onto a transparent bitmap.
			int op = Math.round(255.0f * bg.getImageOpacity());
			paint.setAlpha(op);
			canvas.drawBitmap(src, 0, 0, paint);
		}

		return transBitmap;
	}
	
	private void DebugLog (String msg, Object... args) {
		if (Globals.debugRenderLevel > 0) {
			Logs.v (TAG, String.format(msg, args));
		}
	}
	
	/**
	 * Kept as fields so the targets stay reachable as long as this object does; Picasso keeps only
	 * weak references to its targets.
	 */
	private Target imageBMTarget = new Target() {

		@Override
		public void onBitmapFailed(Drawable d) {
			// Only logs: image stays null, so start never renders and queryImagesLoaded keeps
			// returning false.
			Logs.e(TAG,"Orig Bitmap failure !!!!");

			if (d == null)
				Logs.e(TAG,"Orig Bitmap null !!!!");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
		{
			DebugLog("ImageRender: Target: onBitmapLoaded: w:%d h:%d", bitmap.getWidth(), bitmap.getHeight());
			image = bitmap;
			start();
		}
	};

	
	private Target maskBMTarget = new Target() {

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// A failed mask blocks rendering the same way, because start waits for the mask
			// whenever its URL was set.
			Logs.e(TAG,"Mask Bitmap failure !!!!");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
		{
			DebugLog("ImageRender: Target: onBitmapLoaded(mask): w:%d h:%d", bitmap.getWidth(), bitmap.getHeight());
			maskImage = bitmap;
			start();
		}
	};
}
