/*
 * Builds an Android view tree from parsed CSS elements. LayoutWindowSections turns each element in
 * the window params' list into an absolutely positioned LinearLayout inside a RelativeLayout
 * container, and adds a background color, an ImageView backed by an ImageRender, and a TextView as
 * each element requires. Section layouts and their children get integer tags, and sections with an
 * AnimationView are registered by tag in animationDictionary; the container itself is registered
 * under tag 0 as the body animation. Afterwards callers can poll image loading and read the
 * longest animation duration. LayoutWindowSections reads bodyElement and bodyAnimView, so
 * createWindowParamsFromCssElement and setBodyAnimationView take effect for the root entry only if
 * called before it.
 */
package com.garmeza.lib.render;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jknack.css.RuleCSSParameters;
import com.garmeza.lib.parser.CssBackground;
import com.garmeza.lib.parser.CssColor;
import com.garmeza.lib.parser.CssElement;
import com.garmeza.lib.parser.CssFont;
import com.garmeza.lib.parser.CssText;
import com.garmeza.lib.parser.GarmezaWindowParams;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class NativeRender {
	private static final String TAG = "Native Render";

	public Context activityContext;
	public GarmezaWindowParams windowParams;

	CssElement bodyElement = null;
	/**
	 * Keyed by view tag: 0 for the root container, and 100, 200 and so on for section layouts.
	 */
	Map<Integer, AnimationView> animationDictionary = new HashMap<Integer, AnimationView>();
	/**
	 * One ImageRender per background image, polled by queryAllImagesLoaded and
	 * queryImagesLeftToLoad.
	 */
	List<ImageRender> imgRenderList = new ArrayList<ImageRender>();
	RuleCSSParameters bodyCssParameters = null;
	List<RuleCSSParameters> cssParametersList = new ArrayList<RuleCSSParameters>();
	AnimationView bodyAnimView = null;
	private NativeFloating floatingRender;


	List<CssElement> cssElementList;

	public NativeRender(Context ctx, GarmezaWindowParams lwp) {
		activityContext = ctx;
		windowParams = lwp;
		// The list reference is read once here, and LayoutWindowSections iterates this reference.
		cssElementList = windowParams.getCssElementList();
		DebugLog("NAtive Render started successfully");
	}


	public void createWindowParamsFromCssElement(CssElement inputBodyElement) {
		// The body element is also kept as the cssElement of the root animation entry built in
		// LayoutWindowSections.
		windowParams.setWindowDimensions(inputBodyElement);
		bodyElement = inputBodyElement;
	}

	public  GarmezaWindowParams getWindowParams() {
		return windowParams;
	}

	public List<CssElement> getCssElementList() {
		return cssElementList;
	}

	public void setBodyCSSParameters(RuleCSSParameters inputBodyCSSParam) {
		bodyCssParameters = inputBodyCSSParam;
	}

	public void setBodyAnimationView(AnimationView inputBodyAnimView) {
		bodyAnimView = inputBodyAnimView;
	}

	public Map<Integer, AnimationView> getAnimationDictionary() {
		return animationDictionary;
	}




	public void LayoutWindowSections(RelativeLayout container, Window window) {
		if (container != null ) { 
			// A new floating tracker is made on each layout pass, so float positions from an
			// earlier call are not reused.
			floatingRender = new NativeFloating(windowParams.getWidth(), windowParams.getWidth());
			int viewTagIndex = 0;
			// Create linear layout for each section
			for(CssElement css:cssElementList) {
				// Sections are tagged 100, 200, 300 and so on, and their child views get section
				// tag + 10 (e.g. 110), which keeps them apart from the root's tag 0.
				viewTagIndex += 100; 
				DebugLog("========================================");
				DebugLog("\t LayoutWindowSections (%s) width: %d height: %d LinearLayout: Tag[%d]", 
						css.getName(), css.getWidth(), css.getHeight(), viewTagIndex);
				DebugLog("========================================");

				LinearLayout layout  = createLinearLayoutFromCSSElement(css, viewTagIndex );
				AnimationView animationView = css.getAnimationView();
				if (animationView != null) {
					animationView.view = layout;
					animationView.cssElement = css;
					// The key is the tag just set on the layout, so an animation is looked up by
					// the same number as its view.
					animationDictionary.put((Integer)layout.getTag(), animationView);
				}
				container.addView(layout);
			}

			DebugLog("Container width and height %d %d", windowParams.getWidth(), windowParams.getHeight());

			// Tag 0 is free because section tags start at 100.
			container.setTag(0); // Root view
			// Without a body animation view supplied by the caller, a default one is created so
			// the root still gets an entry.
			if (bodyAnimView == null) {
				bodyAnimView = new AnimationView();
			}
			bodyAnimView.view = container;
			bodyAnimView.window = window;
			bodyAnimView.cssElement = bodyElement;

			animationDictionary.put((Integer)container.getTag(), bodyAnimView);

		} else {
			Logs.e(TAG, "This should not happen. Container cannot be empty!!");
		}
	}

	/**
	 * Logs the view tree recursively and indents each level by one more tab. Only the root line is
	 * printed at depth 0, and only LinearLayout children are descended into; TextView and
	 * ImageView children are printed but not recursed.
	 */
	public void printContainerContents(View container, int depth) {
		String prefix = "";
		if (depth > 0) {
			for (int i = 0; i < depth; i++) {
				prefix += "\t";
			}
		}

		if (depth == 0) {
			if (container instanceof RelativeLayout) {
				DebugLog("%sRelativeLayout: Tag[%d]", prefix, container.getTag());
			} else if (container instanceof LinearLayout) {
				DebugLog("%sLinearLayout: Tag[%d]", prefix, container.getTag());
			} else {
				DebugLog("%s(unknown view type): Tag[%d]", prefix, container.getTag());
			}
		}

		if (container instanceof ViewGroup) {
			ViewGroup containerViewGroup = (ViewGroup)container;
			for (int index = 0 ; index < containerViewGroup.getChildCount(); index++) {
				View containerView = containerViewGroup.getChildAt(index);
				if (containerView instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout) containerView;
					if (ll.getTag() instanceof Integer) {
						DebugLog("%s[%d]LinearLayout: Tag[%d]", prefix, index, ll.getTag());
					} else {
						DebugLog("%s[%d]LinearLayout:", prefix, index);
					}
					printContainerContents(containerView, depth + 1);
				} else if (containerView instanceof TextView) {
					TextView textView = (TextView)containerView;

					if (textView.getTag() instanceof Integer) {
						DebugLog("%s[%d]TextView: Tag[%d] %s", prefix, index, textView.getTag(), textView.getText());
					} else {
						DebugLog("%s[%d]TextView: %s", prefix, index, textView.getText());
					}
					
				} else if (containerView instanceof ImageView) {
					ImageView iv = (ImageView) containerView;
					if (iv.getTag() instanceof Integer) {
						DebugLog("%s[%d]ImageView: Tag[%d]", prefix, index, iv.getTag());
					} else {
						DebugLog("%s[%d]ImageView:", prefix, index);
					}
				} else {
					DebugLog("%s[%d](unknown view type):", prefix, index);
				}
			}
		}
	}

	private LinearLayout createLinearLayoutFromCSSElement(CssElement css, int viewTagIndex ) {

		// The layout is sized to the content box: width 300 with left padding 10 and right padding
		// 20 gives 270.
		int w = css.getWidth() - css.getPaddingLeft() - css.getPaddingRight();
		int h = css.getHeight() - css.getPaddingTop() - css.getPaddingBottom();
		int top = css.getTop();				
		int left = css.getLeft();

		// A float of left or right replaces the element's own top and left with the position from
		// the floating tracker; any other value keeps the CSS coordinates.
		if(css.getCssFloat().equalsIgnoreCase("left")) {
			floatingRender.handleLeftFloating(css);
			top = floatingRender.getUpdatedTop();
			left = floatingRender.getUpdatedLeft();
		} else if(css.getCssFloat().equalsIgnoreCase("right")) {
			floatingRender.handleRightFloating(css);
			top = floatingRender.getUpdatedTop();
			left = floatingRender.getUpdatedRight();
		}

		LinearLayout layout = new LinearLayout(activityContext); 
		layout.setTag(viewTagIndex);
		// Stored before renderBackground and renderText run, since both read the layout back
		// through getParentLayout.
		css.setParentLayout(layout);

		if (css.getTextelement() != null) {
			// A height under 10 is treated as unset and becomes half the window height, e.g. 800
			// gives 400.
			if (css.getHeight() < 10) {
				h = windowParams.getHeight() / 2; 
			}
			// Text sections start no higher than 60% of the window height
			int idealRightTop = windowParams.getHeight() / 100 * 60;
			// Integer division truncates first: a height of 850 gives 850 / 100 = 8, times 60 =
			// 480, not 510.
			if (top < idealRightTop) {
				DebugLog("%s Top margin starts at  %d", css.getName(), top);
				top = idealRightTop;
			}
			DebugLog("%s New top %d", css.getName(), top);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		// The margin is position plus padding, so top 50 with paddingTop 10 places the layout at
		// 60.
		lp.topMargin = css.getPaddingTop() + top;						
		lp.leftMargin = css.getPaddingLeft() + left;

		layout.setLayoutParams(lp);
		layout.setPadding(css.getPaddingLeft(), css.getPaddingTop(), css.getPaddingRight(), css.getPaddingBottom());


		// The background ImageView and the TextView both get this same child tag.
		viewTagIndex += 10; 

		// The background is rendered first, so the ImageView comes before the TextView among the
		// layout's children.
		if (css.getBackground() != null) {
			renderBackground(css, viewTagIndex);
		} 

		if (css.getTextelement() != null) {
			DebugLog("text element exist for %s", css.getName());
			renderText(css, viewTagIndex);
		}
		return layout;
	}

	/**
	 * Adds a TextView that fills the element's layout and records it on the element. Alignment,
	 * font, text and color are then applied from the text element where present.
	 */
	private void renderText(CssElement css, int viewTagIndex) {
		LinearLayout layout = css.getParentLayout();

		if (layout == null) {
			Logs.e(TAG, "Layout is still not created..");
		} else {

			CssText txtElement = css.getTextelement();
			CssFont font = txtElement.getFont();
			TextView tv = new TextView(activityContext);

			ViewGroup.LayoutParams lp  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			tv.setLayoutParams(lp);
			css.setTextView(tv);
			layout.addView(tv);
			tv.setTag(viewTagIndex);

			// setTextAlignment exists from API 17. TEXT_ALIGNMENT_GRAVITY makes alignment follow
			// gravity, which both branches set from the text element.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				DebugLog("NativeRender: calling text allignment ");
				tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
				tv.setGravity(txtElement.getAlign());		
			} else {
				tv.setGravity(txtElement.getAlign());
			}

			if (font != null) {
				tv.setTypeface(font.getFontFamily(), font.getFontStyle());				
				float fontsize = font.getFontsize();
				// Dip units keep the text the same physical size across screen densities.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
			}

			String linkedTxt = txtElement.getText();
			tv.setText(linkedTxt);			

			CssColor txtColor = txtElement.getColor();
			// Without a color the TextView keeps its default text color.
			if(txtColor != null) {
				tv.setTextColor(txtColor.getArgb());
			}
		}

	}


	private void renderBackground(CssElement css, int viewTagIndex) {
		LinearLayout layout = css.getParentLayout();
		if (layout == null) {
			Logs.e(TAG, "Layout is still not created..");
		} else {
			CssBackground bg = css.getBackground();
			CssColor bc = bg.getColor();		
			// A null color leaves the background untouched, a color object without a color makes
			// the layout transparent, and otherwise its ARGB value is applied.
			if (bc != null) {
				if (!bc.isColorExist()) {
					setTransparentBackground(layout);	
				} else {
					layout.setBackgroundColor(bc.getArgb());
				}
			}


			// The ImageView is recorded on the element even when there is no image URL. It is
			// tagged and added to the layout only when an image URL is set, and a mask URL alone
			// adds nothing.
			ImageView view = new ImageView(activityContext);
			css.setImageView(view);

			if (bg.getImageUrl() != null &&
					bg.getMaskUrl() != null) {
				DebugLog("bg url & maskUrl exist, so download and render");
				view.setTag(viewTagIndex);
				layout.addView(view);	
				css.setImageView(view);
				renderImage(css);
			} else if (bg.getImageUrl() != null) {
				DebugLog("Only bg url exist so download and render");
				view.setTag(viewTagIndex);
				layout.addView(view);
				css.setImageView(view);
				renderImage(css);

			}
		}
	}

	private void renderImage(CssElement css) {
		// The renderer gets the element, which carries the ImageView, and is kept in the list for
		// polling.
		ImageRender imgRender = new ImageRender(css, activityContext);
		imgRenderList.add(imgRender);
	}

	public boolean queryAllImagesLoaded() {
		// An empty list counts as all loaded; otherwise the check stops at the first renderer not
		// yet loaded.
		if (imgRenderList.size() != 0) {
			for (ImageRender imgRender : imgRenderList) {
				if (!imgRender.queryImagesLoaded()) {
					return false;
				}
			}
		}
		return true;
	}

	public int queryImagesLeftToLoad() {
		int imageCount = 0;
		// Counts ImageRender entries that are not loaded, not individual images, and returns 0
		// when the list is empty.
		if (imgRenderList.size() != 0) {
			for (ImageRender imgRender : imgRenderList) {
				if (!imgRender.queryImagesLoaded()) {
					imageCount++;
				}
			}
		}
		return imageCount;
	}

	public float calculateAnimationDuration() {
		float durationSec = 0.0f;

		// Every entry, the root included, is checked; e.g. totals of 1.5 and 3.0 give 3.0, and an
		// empty dictionary gives 0.
		for ( Map.Entry<Integer, AnimationView> entry  : animationDictionary.entrySet()) {
			Integer key = entry.getKey();
			AnimationView animView = entry.getValue();
			float animViewDurationSec = animView.calculateAnimationDurationTotal();
			DebugLog1("NativeRender: calculateAnimationDuration: %d duration: %f", key, animViewDurationSec);


			// Grab the max, container animation controls
			// all elements
			durationSec = Math.max(durationSec, animViewDurationSec);
		}

		DebugLog1("NativeRender: calculateAnimationDuration: max duration: %f", durationSec);
		return durationSec;
	}

	@SuppressLint("NewApi")
	public void setTransparentBackground(LinearLayout ll) {
		// Below Honeycomb nothing is changed. Otherwise the layout switches to a software layer,
		// with NoSuchMethodError ignored.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodError e) {
				// nothing
			}

			// The transparent color is set first, and then the background drawable and resource
			// are cleared, leaving the layout with no background at all.
			ll.setBackgroundColor(Color.TRANSPARENT);

			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				ll.setBackgroundDrawable(null);
			} else {
				ll.setBackground(null);
			}

			ll.setBackgroundResource(0);
		}
	}

	private void DebugLog(String msg, Object... args) {
		// The message is formatted only when the debug level is above 0, so String.format is
		// skipped otherwise; DebugLog1 requires a level above 1.
		if (Globals.debugRenderLevel > 0) {
			Logs.v(TAG, String.format(msg, args));
		}
	}

	private void DebugLog1(String msg, Object... args) {
		if (Globals.debugRenderLevel > 1) {
			Logs.v(TAG, String.format(msg, args));
		}
	}

}
