/*
 * Turns CSS font values into Android Typeface settings. The family is looked up in a fixed name
 * map, with a fallback to the generic family. The style int gets its italic bit from setFontStyle
 * and its bold bit from setFontWeight. Opacity is scaled to 0..255. Each instance builds its own
 * copy of the name map in the constructor.
 */
package com.garmeza.lib.parser;

import android.graphics.Typeface;

import com.github.jknack.css.types.CSSFontStyleEnumType;
import com.github.jknack.css.types.CSSFontWeightEnumType;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.HashMap;
import java.util.Map;

/* This class is used to specify the font for a view/Element
 * The function setFontFamily(String, String) picks the Font based on the CSS font name,
 * else the Font specified by the generic font family is picked*/
public class CssFont
{
	
	 private static final String TAG = CssFont.class.getName();  
	  private Map <String,Typeface> androidfontFamily;
	  private Typeface fontFamily;
	  private String fontVariant;
	  float fontsize;
	  /**
	   * Holds Typeface style bits: NORMAL is 0, BOLD is 1 and ITALIC is 2, so italic plus bold
	   * gives 3 (BOLD_ITALIC).
	   */
	  int fontStyle;
	  /**
	   * Stays -1 until setOpacity runs. setOpacity stores round(255*f), so 0.5 gives 128.
	   */
	  int opacity;
	  
   
	CssFont() {
		initializeMapping();
        fontStyle=Typeface.NORMAL;
        fontFamily=null;
        fontVariant= null;
        fontsize=0.f;
        opacity=-1;
	}
	
	/*This function is the map function for mapping the CSS font
	 * to Android's Font Family. For now following fontFamilies are
	 * supported:
	 * 1.sans-serif
	 * 2.monospace
	 * 3.serif 
	 * The remaining fonts are considered as sans-serif,which is the default case*/
	
	
	
	private void initializeMapping() {		
		// Keys are lowercase names, and the lookup uses the string exactly as given. "Times" or
		// "times new roman" therefore miss the map and fall back to the generic family.
		androidfontFamily= new HashMap<String, Typeface>();
		androidfontFamily.put("palatino",Typeface.SERIF);
		androidfontFamily.put("times",Typeface.SERIF);
		androidfontFamily.put("serif",Typeface.SERIF);
		androidfontFamily.put("timesnewroman",Typeface.SERIF);
		androidfontFamily.put("bookman",Typeface.SERIF);
		androidfontFamily.put("new century schoolbook",Typeface.SERIF);
		androidfontFamily.put("helvetica",Typeface.SANS_SERIF);
		androidfontFamily.put("lucida",Typeface.SANS_SERIF);
		androidfontFamily.put("trebuchet",Typeface.SANS_SERIF);
		androidfontFamily.put("trebuchetms",Typeface.SANS_SERIF);
		androidfontFamily.put("courier",Typeface.MONOSPACE);
		androidfontFamily.put("lucidatypewriter",Typeface.MONOSPACE);
		androidfontFamily.put("lucidatypewriter",Typeface.MONOSPACE);
		
	}
	  
		
		public int getFontStyle() {
			return fontStyle;
		}

		/**
		 * Assigns rather than ORs, so it clears any bold bit set earlier. Italic and oblique both
		 * map to ITALIC; any other value, or null, maps to NORMAL.
		 */
		public void setFontStyle(String fs) {
            if (null!=fs && fs!="") {
			    if (fs.equalsIgnoreCase(CSSFontStyleEnumType.ITALIC.name()) || fs.equalsIgnoreCase(CSSFontStyleEnumType.OBLIQUE.name()))
				    fontStyle = Typeface.ITALIC;
				else
					fontStyle = Typeface.NORMAL;

                DebugLog("fontstyle set to  "+fontStyle);
			}
            else {
                fontStyle=Typeface.NORMAL;
                DebugLog("fontstyle set to  "+fontStyle);
            }
		}

		public Typeface getFontFamily() {
			return fontFamily;
		}

		public void setFontFamily(String font,String secfontOption) {
			
			Typeface fontFamily = androidfontFamily.get(font);
			//fall back to the generic font family if the font is not mapped
			if (null==fontFamily) {
				// Only "serif" and "monospace" (any case) choose those faces. Every other generic
				// name, including "sans-serif" and unknown ones, gives SANS_SERIF. secfontOption
				// must be non-null whenever the name misses the map.
				if(secfontOption.equalsIgnoreCase("serif"))
					fontFamily = Typeface.SERIF;
				else if(secfontOption.equalsIgnoreCase("monospace"))
					fontFamily = Typeface.MONOSPACE;
				else
					fontFamily = Typeface.SANS_SERIF;
			}

		DebugLog("Android font family"+ fontFamily.toString());
		this.fontFamily = fontFamily;
			
		}

		public String getFontVariant() {
			return fontVariant;
		}

		public void setFontVariant(String fontVariant) {
			this.fontVariant = fontVariant;
		}

		public float getFontsize() {
			return fontsize;
		}

		public void setFontsize(float fontsize) {
			this.fontsize = fontsize;
            DebugLog("Font size "+fontsize);
		}

		/**
		 * Returns the whole style int, so the bold and italic bits come back together.
		 */
		public int getFontWeight() {
			return fontStyle;
		}

		/**
		 * Only ORs bits in: bold or bolder adds BOLD. Every other weight ORs NORMAL (0), which
		 * leaves the style unchanged, so a bold bit set earlier is never cleared here.
		 */
		public void setFontWeight(String fw) {
            if (null!=fw && fw != "") {
                 if (fw.equalsIgnoreCase(CSSFontWeightEnumType.BOLD.name()) || fw.equalsIgnoreCase(CSSFontWeightEnumType.BOLDER.name()))
			             fontStyle |= Typeface.BOLD;
			     else
				         fontStyle |=Typeface.NORMAL;

            DebugLog("final fontstyle set to  "+fontStyle);
            }
            else {
                fontStyle|=Typeface.NORMAL;
                DebugLog("fontweight NULL."+"final fontstyle set to  "+fontStyle);
            }
		}

		 public void setFontFamily(Typeface fontFamily) {
			this.fontFamily = fontFamily;
		}

		public Map<String, Typeface> getAndroidfontFamily() {
			return androidfontFamily;
		}

		/**
		 * Replaces the name map used by later setFontFamily(String, String) lookups.
		 */
		public void setAndroidfontFamily(Map<String, Typeface> androidfontFamily) {
			this.androidfontFamily = androidfontFamily;
		}
		
		
	public void setOpacity(float f) {
            int op = Math.round(255f * f);
            this.opacity = op;
	}
	 
	public int getOpacity() {
		return opacity;
	}
	 
    /**
     * Logs only when Globals.debugParserLevel is above 0; DebugLog1 below needs a level above 1.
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
