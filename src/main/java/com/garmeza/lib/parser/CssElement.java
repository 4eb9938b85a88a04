/*
 * Builds one layout node from a parsed CSS rule. The constructor converts size and offset values
 * to pixels against the window size and turns bottom and right into top and left offsets. It then
 * builds a CssBackground from the same rule. Text, font and text color come later through
 * setViewText, which creates the CssText on its first call. Callers link child nodes through
 * addThisChild and store here the Android views, rendered bitmap and animation view made for the
 * node.
 */
package com.garmeza.lib.parser;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.jknack.css.RuleCSSParameters;
import com.github.jknack.css.expression.NumberExpression;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.render.AnimationView;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.List;

/* This Class is created to store the parameters which are set just by using
 * pure CSS. One to one mapping of the parameters specified in the DOM element */

public class CssElement
{

	public String getName() {
		return tagName;
	}

	public void setName(String name) {
		this.tagName = name;
	}

	private String tagName;
	private int height;
	private int width;
	private int top;
    private int left;
    private int bottom;
    private int right;
    private String cssFloat = "";
    private int paddingBottom;
    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;
    private String position;
    private List<CssElement> childDivs;
    private boolean isParentElemt;
    private boolean topExist =false;
    private boolean leftExist =false;
    private boolean bottomExist =false;
    private boolean rightExist =false;
    private static final String TAG="CSSELement";
    
    private LinearLayout parentLayout = null;
    private ImageView imageView = null;
    private TextView textView = null;
    private AnimationView animView = null;
    private Bitmap renderedBitmap = null;    

    private CssBackground bg;
    private CssText txtElement;
    

	
    /**
     * Leaves the child list, background and text null, unlike the public constructor. addThisChild
     * needs setChildDivElements first, and getBackground returns null until setBackground runs.
     */
    CssElement() {
        tagName = "";
        height=0;
        width=0;
        top=0;
        left=0;
        bottom=0;
        right=0;
        cssFloat="";
        paddingBottom=0;
        paddingTop=0;
        paddingLeft=0;
        paddingRight=0;
	}
	
	
	
	/**
	 * winWidth and winHeight are the window size used for percentage values and for converting
	 * bottom and right. For the element named "body" (any case), every value keeps its raw number,
	 * percentage or not.
	 */
	public CssElement (String inputName, RuleCSSParameters cssParameters,int winWidth,int winHeight) {
        childDivs = new ArrayList<CssElement>();
        tagName =inputName;		
		//If the element is body ,no need to change the co-ordinates
		boolean childElement= !tagName.equalsIgnoreCase("body");		 

         
        // A width percentage on a child scales by winWidth with integer math: 50% of 1080 gives
        // (50*1080)/100 = 540. Math.abs turns -10% into 108 instead of -108. Any other unit keeps
        // the number alone.
        if (null!=cssParameters.width) {
            if (!childElement || !cssParameters.width.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
                this.width=cssParameters.width.number().intValue();
            } else { // child element with percentage units
                this.width=Math.abs((cssParameters.width.number().intValue()*winWidth)/100);
                DebugLog1("Child element %s Width adjusted to %d", tagName, this.width);
            }
		
		
        }
            
             
		// Height, top and bottom percentages scale by winHeight instead of winWidth.
		if (null!=cssParameters.height) {
            if (!childElement || !cssParameters.height.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
                this.height=cssParameters.height.number().intValue();
            } else {
                this.height=Math.abs((cssParameters.height.number().intValue()*winHeight)/100);
                DebugLog1("Childelement "+tagName+ " Height adjusted to "+this.height);
            }
        }
		
		 if (null!=cssParameters.top) {
             if (!childElement || !cssParameters.top.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
                 this.top=cssParameters.top.number().intValue();
             } else {
                 this.top=Math.abs((cssParameters.top.number().intValue()*winHeight)/100);	
                 DebugLog1("Childelement "+tagName+ " top adjusted to "+this.top);
             }
             topExist=true;
         }
		 
		 // Bottom is stored and then turned into a top offset from the window's top edge:
		 // winHeight 1920 and bottom 100 give top 1820. This replaces any top read above, and
		 // topExist keeps whatever state it already had.
		 if (cssParameters.bottom!=null) {
			 if (!childElement || !cssParameters.bottom.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
				 this.bottom=cssParameters.bottom.number().intValue();
			 } else {
                 this.bottom= Math.abs((cssParameters.bottom.number().intValue()*winHeight)/100);
                 DebugLog1("Childelement "+tagName+ " Bottomelement length adjusted to "+this.bottom);
			 }
			//convert the bottom offset into a top offset
	         this.top=(winHeight-this.bottom);
	         DebugLog1("Childelement "+tagName+ " bottomMargin adjusted as topMargin "+this.top);
			 this.bottomExist =true;
		 }
		 
		 if (null!=cssParameters.left) {
             if (!childElement || !cssParameters.left.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
                 this.left= cssParameters.left.number().intValue();
             } else {
                 this.left=Math.abs((cssParameters.left.number().intValue()*winWidth)/100);
                 DebugLog1("Childelement "+tagName+ " left adjusted to "+this.left);
             }

             leftExist=true;             		
         }

        // Right works the same way against the width: winWidth 1080 and right 200 give left 880.
        // This replaces any left read above; rightExist, not leftExist, marks this case.
        if (cssParameters.right!=null) {
            if (!childElement || !cssParameters.right.unit().toString().equalsIgnoreCase(String.valueOf(NumberExpression.Unit.PERCENTAGE))) {
        	    this.right = cssParameters.right.number().intValue();
            } else {
                this.right=Math.abs((cssParameters.right.number().intValue()*winWidth)/100);
            }

            this.left=(winWidth-right);

            DebugLog1("Childelement "+tagName+ " rightMargin adjusted as leftMargin "+this.left);
             rightExist =true;
         }

		 if (null!=cssParameters.cssFloat) {
             this.cssFloat= cssParameters.cssFloat.toString();
			//"none" and "inherit" are treated as "left"
             if (this.cssFloat.equalsIgnoreCase("none") || this.cssFloat.equalsIgnoreCase("inherit"))
                 this.cssFloat= "left";
         }
			

		 /* getting the padding properties*/
		 if (null!=cssParameters.paddingTop) {
            	  // Padding always takes the number as given; percentage units are not scaled by
            	  // the window.
            	  this.paddingTop=cssParameters.paddingTop.number().intValue();
             } 
		 
		 if (null!=cssParameters.paddingBottom) {
        	  this.paddingBottom=cssParameters.paddingBottom.number().intValue();
         }
		 
		 if (null!=cssParameters.paddingLeft) {
        	  this.paddingLeft=cssParameters.paddingLeft.number().intValue();
         } 
		 
		if (null!=cssParameters.paddingRight) {
       	  this.paddingRight=cssParameters.paddingRight.number().intValue();
        }

        // Runs last so that the background's parent size gets the final width and height computed
        // above.
        this.setBackground(cssParameters);
        DebugLog("\t CSSElement: top:"+this.top+" bottom:"+this.bottom+" left:"+this.left+" right:"+this.right);
	}
	
	
	public CssBackground getBackground() {
		return bg;
	}
	
	//Use the CSS background color if present, otherwise a transparent one
	public void setBackgroundColor(RuleCSSParameters cssParameters) {
		if (null!=cssParameters.backgroundColor) {
			// The component setters mark colorExist true, and alpha stays at its default of 255.
			CssColor bc = new CssColor();
			bc.setBlue(cssParameters.backgroundColor.colorB.number().intValue());
			bc.setGreen(cssParameters.backgroundColor.colorG.number().intValue());
			bc.setRed(cssParameters.backgroundColor.colorR.number().intValue());
			bg.setColor(bc);
		} else {
			// The setters below switch colorExist on, so setColorExist(false) must come after
			// them. setOpacity(0) binds to the int overload and sets alpha to 0, which gives a
			// fully transparent black.
			CssColor bc = new CssColor();
			bc.setBlue(0);
			bc.setGreen(0);
			bc.setRed(0);
            bc.setOpacity(0);
			bc.setColorExist(false);
			bg.setColor(bc);
		}		
	}

	/*Creates the background of this element and assigns all fields
	related to Background from the CSS parameters*/


	public void setBackground(RuleCSSParameters cssParameters) {
		// Each call replaces any earlier background with a fresh one. The color must exist before
		// the opacity step further down, because opacity() reads it.
		bg=new CssBackground();
        bg.setParentWidth(this.width);
        bg.setParentHeight(this.height);
		setBackgroundColor(cssParameters);		
		if (null!= cssParameters.backgroundImage) {
			 // relative urls are prefixed with the base url of the current page

            String cssBgImageURL = cssParameters.backgroundImage.parseURL().toString();
            String bgImageURL;
            // A URL starting with "http" (which also covers "https") is used unchanged. Anything
            // else is appended to the page URL cut just before "index.html". If the page URL lacks
            // that text, indexOf gives -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            if(cssBgImageURL.indexOf("http")==0){
                bgImageURL=cssBgImageURL;
            }else {
                String parentURL = GarmezaManager.getInstance().getGarmeza().getURL();
                int end = parentURL.indexOf("index.html");
                bgImageURL = parentURL.substring(0, end) + cssBgImageURL;
            }
			DebugLog("CSSElement: backgroundImage: " + bgImageURL);
			bg.setImageUrl(bgImageURL);
		}

        // The mask URL follows the same rule: absolute as given, else relative to the page, with
        // the same "index.html" requirement.
        if (null!= cssParameters.webkitMaskImage) {
            String maskImageURL = cssParameters.webkitMaskImage.parseURL().toString();
            if (maskImageURL.indexOf("http") != 0) {
                String parentURL = GarmezaManager.getInstance().getGarmeza().getURL();
                int end = parentURL.indexOf("index.html");
                maskImageURL = parentURL.substring(0, end) + maskImageURL;
            }
            DebugLog("CSSElement: backgroundImage: " + maskImageURL);
            bg.setMaskUrl(maskImageURL);
        }


        // Applies the rule's opacity to the image, the text and the background color in one place.
        if (cssParameters.opacity != null) {
           opacity(cssParameters.opacity.number().floatValue());
        }

        // Positions are plain ints with no unit handling. Setting either one makes
        // hasBackgroundPositionOffset true.
        if (cssParameters.backgroundPositionX != null) {
            bg.setBackgroundPositionX(cssParameters.backgroundPositionX.number().intValue());
        }
        if (cssParameters.backgroundPositionY != null) {
            bg.setBackgroundPositionY( cssParameters.backgroundPositionY.number().intValue());
        }
	}

    /**
     * Takes a 0..1 fraction. The color's alpha changes only when colorExist is on, so the
     * transparent default from setBackgroundColor keeps alpha 0. An explicit color at 0.5 gets
     * alpha 128 (255*0.5 = 127.5, rounded).
     */
    private void opacity(float opacity){
        bg.setImageOpacity(opacity);
        bg.setTextOpacity(opacity);
        if(bg.getColor().isColorExist()) {
            bg.getColor().setOpacity(opacity);
            DebugLog("bg Colour exists ??? " + bg.getColor().isColorExist());
        }

    }

	public CssText getTextelement() {
		return txtElement;
	}

	public void setTextelement(CssText mtext) {
		this.txtElement = mtext;
	}

	//Get the list of child elements attached to this 
	public List<CssElement> getChildDivElements() {
		return childDivs;
	}

	public void setChildDivElements(List<CssElement> childDivs) {
		this.childDivs = childDivs;
	}
	
	/**
	 * Requires txtElement to be non-null, which setViewText ensures before calling. When a font
	 * family is given, genericFontFamily must be present too, since it is converted to a string.
	 * Style is set before weight because setFontStyle assigns the style bits, while setFontWeight
	 * only ORs bold into them; in the reverse order, a bold weight would be overwritten.
	 */
	public void setTextFont(RuleCSSParameters cssParameters) {
		CssFont localFont =new CssFont();
		if (null!=cssParameters.fontFamily)
			localFont.setFontFamily(cssParameters.fontFamily.toString(), cssParameters.genericFontFamily.toString());
		if (null!=cssParameters.fontSize)
			localFont.setFontsize(cssParameters.fontSize.number().floatValue());
		if (null!=cssParameters.fontStyle)
			localFont.setFontStyle(cssParameters.fontStyle.param().toString());
		// The font variant is only logged and never stored in the font.
		if (null!=cssParameters.fontVariant)
			DebugLog1(cssParameters.fontVariant.toString());
		if (null!=cssParameters.fontWeight)
			localFont.setFontWeight(cssParameters.fontWeight.param().toString());
		if (null!=cssParameters.opacity)
			localFont.setOpacity(cssParameters.opacity.number().floatValue());

		this.txtElement.setFont(localFont);
	}
	
	//Function to set the text and the text properties attached to an Android View/Element/Widget
	public void setViewText(RuleCSSParameters cssParameters,String txt) {		
		// Creates the text holder on the first call and reuses it afterwards. A later call whose
		// rule lacks an alignment or color keeps the ones set earlier, while the font is always
		// replaced.
		if(null==this.txtElement)
			this.txtElement = new CssText();
		

		this.txtElement.setText(txt);
				 
		if (null!=cssParameters.textAlign)
			this.txtElement.setAlign(cssParameters.textAlign.param().toString());

		if (null!=cssParameters.color) {
			CssColor bc = new CssColor();
			// RGB components win when all three are present, and the hex form is used otherwise.
			// With neither, the color stays black, with colorExist false and alpha 255.
			if(null!=cssParameters.color.colorR && null!=cssParameters.color.colorG && null!=cssParameters.color.colorB) {
				bc.setBlue(cssParameters.color.colorB.number().intValue());
				bc.setGreen(cssParameters.color.colorG.number().intValue());
				bc.setRed(cssParameters.color.colorR.number().intValue());
			}else if(null!=cssParameters.color.colorHex){
				bc.setBlue(cssParameters.color.colorHex.blue());
				bc.setGreen(cssParameters.color.colorHex.green());
				bc.setRed(cssParameters.color.colorHex.red());
			}

            // Unlike the background color, the text color takes the rule's opacity whether or not
            // a color value was found.
            if (cssParameters.opacity != null) {
                bc.setOpacity(cssParameters.opacity.number().floatValue());
            }
			this.txtElement.setColor(bc);
		}

		setTextFont(cssParameters);
	}
	
	public int getHeight() {
		return height;
	}

	
	public int getWidth() {
		return width;
	}

	
	public String getCssFloat() {
		return cssFloat;
	}	
	
	public int getTop() {
		return top;
	}

	
	public int getLeft() {
		return left;
	}

	
	public int getBottom() {
		return bottom;
	}

	
	public int getRight() {
		return right;
	}

	
	public String getPosition() {
		return position;
	}	

	
	public int getPaddingBottom() {
		return paddingBottom;
	}

	
	public int getPaddingTop() {
		return paddingTop;
	}

	
	public int getPaddingLeft() {
		return paddingLeft;
	}	
	
	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	/**
	 * These four flags record which offsets the rule actually gave, since top and left can also
	 * hold values converted from bottom and right.
	 */
	public boolean topElementExist() {
		return topExist;
	}
	
	public boolean leftElementExist() {
		return leftExist;
	}
	
	public boolean bottomElementExist() {
		return bottomExist;
	}
	
	public boolean rightElementExist() {
		return rightExist;
	}
	
	/**
	 * Marks this node as a parent on its first child. setChildDivElements does not update the
	 * flag.
	 */
	public void addThisChild(CssElement childDiv) {
		isParentElemt = true;
		this.childDivs.add(childDiv);
		DebugLog(childDiv.getName()+ " is added as the child element to "+tagName);
	}
	public boolean isParentElemt() {
		return isParentElemt;
	}
	public void setParentElemt(boolean isParentElemt) {
		this.isParentElemt = isParentElemt;
	}

	public Bitmap getRenderedBitmap() {
		return renderedBitmap;
	}

	public void setRenderedBitmap(Bitmap renderedBitmap) {
		this.renderedBitmap = renderedBitmap;
	}

    public void setAnimationView(AnimationView inputAnimView) {
        this.animView = inputAnimView;
    }

    public AnimationView getAnimationView() {
        return this.animView;
    }

    public void setParentLayout(LinearLayout layout) {
		this.parentLayout = layout;
	}

	public LinearLayout getParentLayout() {
		return this.parentLayout;
	}

    public void setImageView(ImageView view) {
        this.imageView = view;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public void setTextView(TextView view) {
        this.textView = view;
    }

    public TextView getTextView() {
        return this.textView;
    }


    /**
     * Wraps this element in a new OpacityRendering on every call and applies the given opacity
     * through it.
     */
    public void renderWithOpacity(float opacity) {
        OpacityRendering pr = new OpacityRendering(this);
        pr.applywith(opacity);
    }


	Handler handler = new Handler();
	final Runnable loadImage = new Runnable() {
		@Override
		public void run() {

		}
	};


    /**
     * Logs only when Globals.debugParserLevel is above 0; DebugLog1 below needs a level above 1.
     * msg is a String.format pattern filled from args.
     */
    private void DebugLog(String msg, Object... args)
    {
        if (Globals.debugParserLevel > 0)
            Logs.v(TAG, String.format(msg, args));
    }

    private void DebugLog1(String msg, Object... args)
    {
        if (Globals.debugParserLevel > 1)
            Logs.v(TAG, String.format(msg, args));
    }
}
