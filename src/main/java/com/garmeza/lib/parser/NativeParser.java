/*
 * Turns an HTML layout and the CSS inside its style elements into native render data. Jsoup finds
 * the style elements, and their text goes to the CSS parser, which yields a StyleSheet.
 * ParseHtmlCSSPost then matches the body tag and each div id against the first selector of every
 * rule, building window parameters, CssElements with nested children and paragraph text, and
 * AnimationViews built from @keyframes blocks. parse or parseReference must run before getStuff,
 * which reads the stored doc and styleSheet again. getStuff briefly clears render so the elements
 * are collected locally and returned as JSON.
 */
package com.garmeza.lib.parser;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.github.jknack.css.CSS;
import com.github.jknack.css.CSSAnimationParam;
import com.github.jknack.css.Expression;
import com.github.jknack.css.Keyframe;
import com.github.jknack.css.KeyframeBlock;
import com.github.jknack.css.Rule;
import com.github.jknack.css.StyleSheet;
import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSAnimationTimingFunctionEnumType;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.render.AnimationSetting;
import com.garmeza.lib.render.AnimationView;
import com.garmeza.lib.render.AnimationViewSet;
import com.garmeza.lib.render.NativeRender;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Converts an HTML layout and its embedded CSS into CssElements and AnimationViews, which are
 * handed to the NativeRender taken from GarmezaManager.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD) public class NativeParser 
{
	/**
	 * Log tag passed to Logs for every message from this class.
	 */
	private static final String TAG = "Native Parser";
	/**
	 * Fetched from GarmezaManager at the start of each parse. While it is null,
	 * creatCssElementFrom adds elements to cssElementList instead and uses a window size of zero.
	 */
	NativeRender render;	
	
	/**
	 * Last parsed HTML document; ParseHtmlCSSPost and getStuff select body and div tags from it,
	 * so getStuff needs a parse to have run first.
	 */
	private Document doc = null;
	/**
	 * Document built from the separate CSS string in parse; only its style elements are read.
	 */
	private Document docTemp = null;
	/**
	 * When several style nodes are parsed, this holds the result of the last one.
	 */
	private StyleSheet styleSheet = null;
	
	/**
	 * Created afresh by each getStuff call and filled only while render is null.
	 */
	private List<CssElement> cssElementList = null;
	/**
	 * Div count of the current doc; creatCssElementFrom stops converting once the render's element
	 * list reaches this size.
	 */
	private int totalDivs = 0;
	/**
	 * Keyed by object identity, so two divs with identical markup are still tracked as separate
	 * nodes.
	 */
	private Set<Element> convertedDivs = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
	
	public NativeParser(Context ctx)
	{
	}
	
	/**
	 * Used when the HTML string carries its own style elements; the render must be fetched before
	 * parsing because the post pass writes into it.
	 */
	public void parseReference(String htmlStr) {
		DebugLog("NativeParser: parseReference: ");
		render = GarmezaManager.getInstance().getNativeRenderManager().getNativeRender();
		parseHtmlContainingCSS(htmlStr);
	}
	
	/* prints the keyframes of the rule's animations for debugging */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void printAnimInfo(Rule rule, StyleSheet styleSheet) {
		// Debug dump only: for each animation of the rule, every keyframe block with the same name
		// (ignoring case) has its keyframe percentages and raw properties logged.
		for (int animIndex = 0; animIndex < rule.cssParameters.animations.size(); animIndex++) {			
			CSSAnimationParam animation = rule.cssParameters.animations.get(animIndex);
			// @keyframes related members
			Deque<KeyframeBlock> keyframeblocks = styleSheet.getKeyframeBlocks();
			for (KeyframeBlock kfblock : keyframeblocks) {
				if (kfblock.name.equalsIgnoreCase(animation.animationName.toString())) {
					DebugLog("\t keyframeblock: %s", kfblock.name);								
					ArrayList<Keyframe> keyframes = kfblock.keyframes;
					for (Keyframe kf : keyframes) {
						DebugLog("\t\t %d%%", kf.percentage);				
						for (Map.Entry<String, List<Expression>> entry : kf.properties.entrySet() ) {
							String key = entry.getKey();
							List<Expression> value = entry.getValue();
							DebugLog("\t\t %s : %s", key, value.toString());
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Builds animationStepsNum + 1 keyframes: index 0 is the input's first keyframe and the last
	 * index is its last keyframe, both reused as the same objects. Each index in between gets a
	 * new keyframe interpolated linearly between those two. Keyframes in the middle of the input
	 * are not read. With 0 steps only the first keyframe is returned; with 1 step, first and last.
	 * The caller ensures the input list is not empty.
	 */
	private ArrayList<Keyframe> addInterpolatedKeyframes(ArrayList<Keyframe> sortedAnimationKeyframes, CSSAnimationParam animation) {

		ArrayList<Keyframe> unsortedAnimationKeyframes = new ArrayList<Keyframe>();

		int endIndex = animation.animationStepsNum.number().intValue();
		Keyframe keyframeBegin = sortedAnimationKeyframes.get(0);
		Keyframe keyframeEnd = sortedAnimationKeyframes.get((sortedAnimationKeyframes.size() - 1));
		DebugLog("addInterpolatedKeyframes: adding keyframes between %d and %d", keyframeBegin.percentage, keyframeEnd.percentage);
		
		for (int animIndex = 0; animIndex <= endIndex; animIndex++) 
		{
			if (animIndex == 0) {
				DebugLog("addInterpolatedKeyframes: adding keyframe: %d (keyframeBegin)", keyframeBegin.percentage);
				unsortedAnimationKeyframes.add(keyframeBegin);
			}
			else if (animIndex == endIndex) {
				DebugLog("addInterpolatedKeyframes: adding keyframe: %d (keyframeEnd)", keyframeEnd.percentage);
				if(keyframeEnd.cssParameters.opacity != null) {
					DebugLog("addInterpolatedKeyframes: keyframe: %d opacity: %.2f", keyframeEnd.percentage, keyframeEnd.cssParameters.opacity.number().floatValue());
				}
				unsortedAnimationKeyframes.add(keyframeEnd);
			}
			else {				
				// adding interpolated key frames inbetween
				Keyframe keyframe = new Keyframe();
				// Fraction of the whole animation covered by one step, e.g. 4 steps give 0.25.
				float percentagePerKeyframe = 1.0f / animation.animationStepsNum.number().floatValue();
				float currentKeyframePercentage = animIndex * percentagePerKeyframe;
				// Truncated to a whole percent: with 3 steps, step 1 is 0.333 and becomes 33, and
				// step 2 becomes 66.
				keyframe.percentage = (int)(currentKeyframePercentage * 100);
				DebugLog("addInterpolatedKeyframes: adding keyframe: %d", keyframe.percentage);
				
				if (keyframeBegin.cssParameters.backgroundPositionX != null) {
					
					// The position is begin plus the step fraction times (end minus begin). For
					// example, begin 0px, end -400px and 4 steps give -100px at step 1 and -200px at
					// step 2.
					int positionIncrement = keyframeEnd.cssParameters.backgroundPositionX.number().intValue() - keyframeBegin.cssParameters.backgroundPositionX.number().intValue();					
					// The cast truncates toward zero, e.g. begin 0px, end -100px and 3 steps give
					// -33px at step 1. The end keyframe must carry the same property whenever the
					// begin keyframe does.
					int currentPosition = keyframeBegin.cssParameters.backgroundPositionX.number().intValue() + (int)(positionIncrement * currentKeyframePercentage);
		
					NumberExpression numExpPosition = new NumberExpression(String.valueOf(currentPosition) + "px");
					keyframe.cssParameters.backgroundPositionX = numExpPosition;
					DebugLog("addInterpolatedKeyframes: keyframe: %d backgroundPositionX: %d", keyframe.percentage, keyframe.cssParameters.backgroundPositionX.number().intValue());
				}			
				
				if (keyframeBegin.cssParameters.backgroundPositionY != null) {
					
					// Same linear rule as for X, applied to the vertical background offset.
					int positionIncrement = keyframeEnd.cssParameters.backgroundPositionY.number().intValue() - keyframeBegin.cssParameters.backgroundPositionY.number().intValue();					
					int currentPosition = keyframeBegin.cssParameters.backgroundPositionY.number().intValue() + (int)(positionIncrement * currentKeyframePercentage);
		
					NumberExpression numExpPosition = new NumberExpression(String.valueOf(currentPosition) + "px");
					keyframe.cssParameters.backgroundPositionY = numExpPosition;
					DebugLog("addInterpolatedKeyframes: keyframe: %d backgroundPositionY: %d", keyframe.percentage, keyframe.cssParameters.backgroundPositionY.number().intValue());
				}
				
				if (keyframeBegin.cssParameters.opacity != null) {
					
					// Opacity stays a float with no rounding, e.g. 0 to 1 over 4 steps gives 0.25,
					// 0.5 and 0.75.
					float opacityIncrement = keyframeEnd.cssParameters.opacity.number().floatValue() - keyframeBegin.cssParameters.opacity.number().floatValue();					
					float currentOpacity = keyframeBegin.cssParameters.opacity.number().floatValue() + 
							(currentKeyframePercentage * opacityIncrement);
		
					// Written without a unit, unlike the pixel positions above.
					NumberExpression numExpOpacity = new NumberExpression(String.valueOf(currentOpacity));
					keyframe.cssParameters.opacity = numExpOpacity;
					DebugLog("addInterpolatedKeyframes: keyframe: %d opacity: %.2f", keyframe.percentage, keyframe.cssParameters.opacity.number().floatValue());
				}
				
				unsortedAnimationKeyframes.add(keyframe);				
			}
		}
		
		DebugLog("addInterpolatedKeyframes: total keyframes: %d", unsortedAnimationKeyframes.size());
		return unsortedAnimationKeyframes;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private AnimationView parseAnimationsFromCSSParamToAnimView(Rule rule, StyleSheet styleSheet) {
		AnimationView animView = new AnimationView();
		
		for (int animIndex = 0; animIndex < rule.cssParameters.animations.size(); animIndex++) {			
			CSSAnimationParam animation = rule.cssParameters.animations.get(animIndex);
			// @keyframes related members
			Deque<KeyframeBlock> keyframeblocks = styleSheet.getKeyframeBlocks();
			for (KeyframeBlock kfblock : keyframeblocks) {
				if (kfblock.name.equalsIgnoreCase(animation.animationName.toString())) {
					DebugLog("\t keyframeblock: %s", kfblock.name);
					
					AnimationViewSet animViewSet = new AnimationViewSet();					
					animViewSet.animationName = kfblock.name;
					if (animation.animationDurationNum != null) {
						animViewSet.duration = animation.animationDurationNum.number().floatValue();
					}
					if (animation.animationDelay != null) {
						animViewSet.delay = animation.animationDelay.number().floatValue();
					}
					if (animation.animationIterationCount != null) {
						animViewSet.iterationCount = animation.animationIterationCount.number().intValue();
					}					
					
					DebugLog("\t keyframeblock: %s duration: %f delay: %f iterationCount: %d", 
							kfblock.name, animViewSet.duration, animViewSet.delay, animViewSet.iterationCount);					
					
					// Only a non-empty block with the STEPS timing function is replaced by the
					// interpolated list. Any other block is used in its declared order, and the
					// block's own list is never modified.
					ArrayList<Keyframe> unsortedAnimationKeyframes = kfblock.keyframes;
					if (unsortedAnimationKeyframes.size() > 0) {

						ArrayList<Keyframe> sortedAnimationKeyframes = unsortedAnimationKeyframes;												
						if ( animation.animationTimingFunction == CSSAnimationTimingFunctionEnumType.STEPS ) {
							unsortedAnimationKeyframes = addInterpolatedKeyframes(sortedAnimationKeyframes, animation);
						}						
					}
					ArrayList<Keyframe> keyframes = unsortedAnimationKeyframes;
					
					for (Keyframe kf : keyframes) {
						DebugLog("\t\t %d%%", kf.percentage);
						DebugLog("%s", kf.cssParameters.toString("\t\t"));
						
						AnimationSetting animSetting = new AnimationSetting();
						animSetting.percentage = kf.percentage;
						// The setting refers to the keyframe's own parameter object rather than a
						// copy.
						animSetting.cssParam = kf.cssParameters;
						animViewSet.keyframes.add(animSetting);
					}
					
					animView.animationViewSetList.add(animViewSet);
				}
			}			
		}
		return animView;
	}	
		
	/* main entry point for parsing css content */
	public void parse(String htmlStr, String cssStr) {
		
		if (htmlStr == null) {
			Logs.e(TAG, "NativeParser: parse: Error htmlStr is invalid!");
		}
		else if (cssStr == null) {
			Logs.e(TAG, "NativeParser: parse: Error cssStr is invalid!");
		}
		else {
			DebugLog("NativeParser: parse: parsing html started htmlStrLength:%d cssStrLength:%d", htmlStr.length(), cssStr.length());			
			render = GarmezaManager.getInstance().getNativeRenderManager().getNativeRender();
				
			try {						
				doc = Jsoup.parse(htmlStr);			
				// The second argument is only the base URI that jsoup uses to resolve relative
				// links.
				docTemp = Jsoup.parse(cssStr, "www.google.com");
				Elements styles = docTemp.select("style");
				print("styles: (%d)", styles.size());
				for (Element s : styles){
				    List<Node> nodes = s.childNodes();
				    for (Node childnode : nodes) {
						print("\t child: nodes: %d", childnode.childNodes().size());
						// The text of each child node of a style element is handed to a fresh CSS
						// parser instance.
						String cssContent = childnode.toString();
				        DebugLog("=======================================================================");
				        DebugLog("If CSS parser debugging output is on, it will appear here.");
				        // Static flag, so it turns off the CSS parser's own debug output for every
				        // instance before this parse runs.
				        CSS.debug = false;
				        CSS css = new CSS();
				        styleSheet = css.parse(cssContent);
				        DebugLog("=======================================================================");
				    }
				}								
			}
			catch (Exception e)
			{
				Logs.e(TAG, "NativeParser: parse: Error " + e.getMessage());
				e.printStackTrace();		
			}
			
			// Runs even after an exception above, using whatever doc and styleSheet are stored at
			// that point.
			ParseHtmlCSSPost();
		}
	}
	
	/**
	 * Same flow as parse, but the style elements come from the HTML document itself.
	 */
	private void parseHtmlContainingCSS(String htmlStr) {
		if (htmlStr == null) {
			Logs.e(TAG, "NativeParser: parseHtmlContainingCSS html string is null!");			
		} 
		else {
			DebugLog("NativeParser: parseHtmlContainingCSS: parsing html started htmlStrLength:%d", htmlStr.length());						
			try {										
				doc = Jsoup.parse(htmlStr);			    
				Elements styles = doc.select("style");
				print("styles: (%d)", styles.size());
				for (Element s : styles){
				    List<Node> nodes = s.childNodes();
				    for (Node childnode : nodes) {
						print("\t child: nodes: %d", childnode.childNodes().size());
						String cssContent = childnode.toString();
				        DebugLog("=======================================================================");
				        DebugLog("If CSS parser debugging output is on, it will appear here.");
				        CSS.debug = false;
				        CSS css = new CSS();
				        styleSheet = css.parse(cssContent);
				        DebugLog("=======================================================================");
				    }
				}
			    		    
			}
			catch (Exception e)
			{
				Logs.e(TAG, "NativeParser: parseHtmlContainingCSS: Error " + e.getMessage());
				e.printStackTrace();
			}
			
			ParseHtmlCSSPost();
		}
	}
	
	/**
	 * Needs both styleSheet and render. The body pass runs first because creatCssElementFrom reads
	 * the window width and height and the onClick setter from the render's window parameters. Any
	 * exception is logged and ends the pass.
	 */
	private void ParseHtmlCSSPost() {
		if (styleSheet == null) {
			Logs.e(TAG, "NativeParser: ParseHtmlCSSPost: Error stylesheet is uninitialized!");
		}
		else if (render == null) {
			Logs.e(TAG, "NativeParser: ParseHtmlCSSPost: Error render is uninitialized!");
		} else {
			
			try {
				/* Post processing based on parser results */
				DebugLog("=========================Parsing==============================");
				
				Elements bodies = doc.select("body");				
			    updateMainwindowWith(bodies);
							    								
				Elements divtags = doc.select("div");
				// Must be set before updateCssDivSections, which compares it with the render's
				// element count.
				totalDivs = divtags.size();
				DebugLog("Total Div tags %d", totalDivs);					
				updateCssDivSections(divtags);
						
			}
			catch (Exception e)
			{
				Logs.e(TAG, "NativeParser: ParseHtmlCSSPost: Error " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns a JSON array of one-key objects, e.g. [{"logo imageurl":"a.png"},{"title
	 * textelement":"Hi"}]. Each key is the element name plus "imageurl", "maskurl" or
	 * "textelement". Entry order follows HashMap iteration, so it is unspecified. The result is
	 * null if JSON building fails.
	 */
	public String getStuff() {				
		
		cssElementList = new ArrayList<CssElement>();
		
		Elements bodies = doc.select("body");
	    // This body pass only logs the background URLs; nothing from it is returned.
	    for (Element body: bodies) {
	    	if (styleSheet != null) {
			    Deque<Rule> rules = styleSheet.getRules();	
			    for (Rule rule : rules) 
			    {
			    	if (rule.first().name().equalsIgnoreCase(body.tagName())) {			    		
			    		CssElement bodyElement = new CssElement(rule.first().name(), rule.cssParameters, 0, 0);
			    		
			    		if(bodyElement.getBackground() != null) {
								    			
			    			DebugLog("NativeParser: getstuff: imageurl: %s", bodyElement.getBackground().getImageUrl());
			    			DebugLog("NativeParser: getstuff: maskurl: %s", bodyElement.getBackground().getMaskUrl());
			    		}			    		
			    	}				    
			    }
	    	}
	    }
	    
		Elements divtags = doc.select("div");
		
		totalDivs = divtags.size();
		DebugLog("Total Div tags %d", totalDivs);											
		// The elements go to the local list, not to the render's, whatever the last parse did,
		// and a page without a stylesheet has none.
		NativeRender parsedRender = render;
		render = null;
		if (styleSheet != null) {
			updateCssDivSections(divtags); 
		}
		// Restored so later parses and render calls see the render fetched by the last parse.
		render = parsedRender;
		
		Map<String, String> parsedParamMap = new HashMap<String, String>();
		for (final CssElement cssDiv : cssElementList) {	
			
			if(cssDiv.getBackground() != null) {				
				
				if (cssDiv.getBackground().getImageUrl() != null) {
					
					DebugLog1("NativeParser: getstuff: %s imageurl: %s", cssDiv.getName(), cssDiv.getBackground().getImageUrl());
					String key = cssDiv.getName() + " imageurl";
					// When several elements share a name, the first one's value is kept.
					if (!parsedParamMap.containsKey(key)) {
						parsedParamMap.put(key, cssDiv.getBackground().getImageUrl());
					}
				}
				
				if (cssDiv.getBackground().getMaskUrl() != null) {
					
					DebugLog1("NativeParser: getstuff: %s maskurl: %s", cssDiv.getName(), cssDiv.getBackground().getMaskUrl());
					String key = cssDiv.getName() + " maskurl";
					if (!parsedParamMap.containsKey(key)) {
						parsedParamMap.put(key, cssDiv.getBackground().getMaskUrl());
					}
				}
			}
			
			if(cssDiv.getTextelement() != null) {				
										
				DebugLog1("NativeParser: getstuff: %s textelement: %s", cssDiv.getName(), cssDiv.getTextelement().getText());
				String key = cssDiv.getName() + " textelement";
				if (!parsedParamMap.containsKey(key)) {
					parsedParamMap.put(key, cssDiv.getTextelement().getText());
				}
			}
			
		}
		
		String jsonStr = null;
		
		try {						
			JSONArray array = new JSONArray();		
            for (Map.Entry<String, String> entry : parsedParamMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                DebugLog("NativeParser: getstuff: %s : %s", key, value);
                
                JSONObject obj = new JSONObject();                
                obj.put(key, value);
                array.put(obj);
            }
            
            jsonStr = array.toString();
            
            DebugLog("NativeParser: getstuff: json: %s", jsonStr);
						
		} catch (JSONException e) {
			Log.e(TAG, "MainActivity: GetAchievementsClick: Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		return jsonStr;
	}


	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void updateMainwindowWith(Elements bodies ) {
		
		for (Element body: bodies) {
	    	if (styleSheet != null) {
			    Deque<Rule> rules = styleSheet.getRules();	
			    for (Rule rule : rules) 
			    {
			    	if (rule.first().name().equalsIgnoreCase(body.tagName())) {			    		
			    		
			    		CssElement bodyElement = new CssElement(rule.first().name(), rule.cssParameters, 0, 0);
			    		render.createWindowParamsFromCssElement(bodyElement);
			    		render.setBodyCSSParameters(rule.cssParameters);
			    		
			    		if (rule.cssParameters.paddingBottom != null) {
			    			DebugLog("\t\t paddingBottom: %s", rule.cssParameters.paddingBottom.toString());
			    		}				    		
						
						// store animation view corresponding to this CSSParameter
	    				if (rule.cssParameters.animations != null && rule.cssParameters.animations.size() > 0) {
		    				AnimationView animView = parseAnimationsFromCSSParamToAnimView(rule, styleSheet);
		    				render.setBodyAnimationView(animView);
		    				bodyElement.setAnimationView(animView);
	    				}
			    		
			    	}				    
			    }
	    	}
	    }
	}
	
	/**
	 * Clears the identity set so each pass starts fresh. The flat div list includes nested divs,
	 * so a nested div can be reached both through its parent and on its own; the set makes it
	 * convert once.
	 */
	private void updateCssDivSections(Elements divtags) {
		convertedDivs.clear();
		for (Element div : divtags){
			creatCssElementFrom(div, null);
		}
	}
	
	/**
	 * Creates a CssElement for each rule whose first selector is the div's id, with or without a
	 * leading "#", ignoring case. When a div matches two rules, nested divs attach only to the
	 * first element because the set already holds them. Paragraph text is applied for both. The
	 * early exit runs once the render holds totalDivs elements, e.g. 3 divs and 3 elements.
	 */
	private void creatCssElementFrom(Element div, CssElement parentCss) {

		if (render != null && totalDivs == render.getCssElementList().size()) {
			DebugLogWarn("NativeParser: creatCssElementFrom: All div tags has been converted to css Elements already.");
			return;
		}	
		// A nested div reached through its matched parent is not converted again from the list.
		if (!convertedDivs.add(div)) {
			return;
		}

	    String attrIdValue = div.attr("id");
	    String attrIdValueWithHash = "#" + attrIdValue;
	    String attrOnClickValue = div.attr("onClick");
	    print("\t tagName: %s text: %s id: %s onClick: %s", div.tagName(), div.text(), attrIdValue, attrOnClickValue);
	    
	    // The handler goes to the window parameters, not to the element, so the last div with an
	    // onClick value visited sets it.
	    if (attrOnClickValue != null && attrOnClickValue.length() > 0) {
	    	if (render != null && render.getWindowParams() != null) {
	    		render.getWindowParams().setOnClickFunction(attrOnClickValue);
			}
	    }

		Deque<Rule> rules = styleSheet.getRules();	
	    for (Rule rule : rules) 
	    {
	    	if (rule.first().name().equalsIgnoreCase(attrIdValue) ||
	    		rule.first().name().equalsIgnoreCase(attrIdValueWithHash)) {
				
	    		// Stays zero in the getStuff pass, where render is null.
	    		int windowWidth = 0;
	    		int windowHeight = 0;
	    		if (render != null) {
	    			windowWidth = render.getWindowParams().getWidth();
	    			windowHeight = render.getWindowParams().getHeight();
		    	}
	    		
	    		CssElement cssDiv = new CssElement(rule.first().name(), rule.cssParameters, windowWidth, windowHeight);
	    		if (render != null)
	    			render.getCssElementList().add(cssDiv);
	    		else if (cssElementList != null)
	    			cssElementList.add(cssDiv);

	    		DebugLog("created CSS Element for %s", rule.first().name());
	    		DebugLog("for parent %s", div.parent().tagName());
	    		
	    		if (rule.cssParameters.animations != null && rule.cssParameters.animations.size() > 0) {
		    		AnimationView animView = parseAnimationsFromCSSParamToAnimView(rule, styleSheet);
		    		cssDiv.setAnimationView(animView);
	    		}
	    		
	    		// Links the element to its matched parent div's element. A div first reached from
	    		// the flat list has no parent here.
	    		if (parentCss != null) {
	    			parentCss.addThisChild(cssDiv);
	    		}	    		
	    		
	    		// Children are walked only for a div that matched a rule. Children of an unmatched
	    		// div are still reached later from the flat list, but without a parent link.
	    		if(div.children().size() > 0) {
	    			updateChildElements(div, cssDiv);
					}	    		 		
	    	}			    
	    }				
	}

	/**
	 * Reads direct children only. Paragraphs update the parent's text, and nested divs recurse
	 * with this element as their parent. Other tags are skipped, including anything nested under
	 * them.
	 */
	private void updateChildElements(Element parentDiv, CssElement parentCss) {

	    Elements children = parentDiv.children();
	    for (Element child: children) {
	    	if (child.tagName().equalsIgnoreCase("p")) {
	    		// paragraph rules are matched as "p.<class>"
	    		DebugLog("Paragraph div found for %s", parentCss.getName());	    			
	    		// For example, <p class="title"> becomes "p.title". A class attribute "a b" gives
	    		// "p.a b", which matches only a rule named exactly that.
	    		final String attrParagraph = child.tagName() + "." + child.attr("class");
	    		// Takes only the paragraph's own text, not text inside its child tags.
	    		final String text = child.ownText();
	    		updateParagraphElement(parentCss, attrParagraph, text);
	    	}	    	
	    	if (child.tagName().equalsIgnoreCase("div")) {	    			
	    		DebugLog("Nested div found ");
	    		creatCssElementFrom(child, parentCss);
	    	}
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void updateParagraphElement(CssElement css, final String attrParagraph, final String text) {
		
		if (styleSheet != null) {
		    Deque<Rule> rules = styleSheet.getRules();
		    for (Rule rule : rules) 
		    {
		    	if (rule.first().name().equalsIgnoreCase(attrParagraph)) {
		    		DebugLog("%s is updating a text element", rule.first().name());
		    		css.setViewText(rule.cssParameters, text);
		    	}			    
		    }
		}
		else 
		{
			Logs.e(TAG, "StyleSheet cannot be null ");			
		}
	}
	
	private void print(String msg, Object... args) {
	    DebugLog(msg, args);
	}

	/**
	 * Cuts a string longer than width to width characters, the last one replaced by ".", e.g.
	 * "abcdef" with width 4 gives "abc.".
	 */
	private static String trim(String s, int width) {
	    if (s.length() > width) {
	    	return s.substring(0, width-1) + ".";
		}
	    else
	        return s;
	}
	
	/**
	 * The message is formatted only when the debug level is above 0, so the arguments cost nothing
	 * otherwise.
	 */
	private void DebugLog(String msg, Object... args) {
	    if (Globals.debugParserLevel > 0) {
	    	Logs.v(TAG, String.format(msg, args));
		}
	}
	
	private void DebugLogWarn(String msg, Object... args) {
	    if (Globals.debugParserLevel > 0) {
	    	Logs.w(TAG, String.format(msg, args));
		}
	}
	
	/**
	 * Needs debug level 2 or more; getStuff uses it for the value of each element.
	 */
	private void DebugLog1(String msg, Object... args) {
	    if (Globals.debugParserLevel > 1) {
	    	Logs.v(TAG, String.format(msg, args));
		}
	}
}
