/*
 * Holds the settings of one window: its size, edge offsets, click function name, list of CSS
 * elements and the body element. A caller can set each value alone, or pass the body element to
 * setWindowDimensions, which copies size and edges from it and fills in a default size. Until then
 * the body is null, width and height are 0 and the four edges are -1.
 */
package com.garmeza.lib.parser;

import java.util.ArrayList;
import java.util.List;

public class GarmezaWindowParams {

    private int windowWidth;  
    private int windowHeight; 
    private String onClickFunction;
    private List<CssElement> cssElements;
    private CssElement body;
    private int top;
    private int left;
    private int bottom;
    private int right;

    public GarmezaWindowParams() {
        windowWidth     = 0;
        windowHeight    = 0;
        onClickFunction = null;
        // Starts as an empty list, so getCssElementList returns null only if setCssElements was
        // given null.
        cssElements     = new ArrayList<CssElement>();
        body            = null;
        top             = -1;
        left            = -1;
        bottom          = -1;
        right           = -1;

    }
    public int getWidth() {
        return windowWidth;
    }

    public void setWidth(int windowWidth) {
            this.windowWidth = windowWidth;
    }

    public int getHeight() {
        return windowHeight;
    }

    public void setHeight(int windowHeight) {
            this.windowHeight = windowHeight;
    }
    
    public int getTop() {
        return top;
    }
    
    public void setTop(int top) {
        this.top = top;
    }
    
    public int getLeft() {
        return left;
    }
    
    public void setLeft(int left) {
        this.left = left;
    }
    
    public int getRight() {
        return right;
    }
    
    public void setRight(int right) {
        this.right = right;
    }
    
    public int getBottom() {
        return bottom;
    }
    
    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public List<CssElement> getCssElementList() {
        return cssElements;
    }

    public void setCssElements(List<CssElement> cssElements) {
        this.cssElements = cssElements;
    }

    /**
     * Returns null until setWindowDimensions has run.
     */
    public CssElement getBodyElement() {
        return body;
    }

    public void setOnClickFunction(String onClickStr) {
        onClickFunction = onClickStr;
    }

    public String getOnClickFunction() {
        return onClickFunction;
    }

    /**
     * b must not be null, since its getters are called directly; the body element is kept and its
     * size and four edges replace the current ones.
     */
    public void setWindowDimensions(CssElement b) {
        body = b;
        windowHeight = b.getHeight();
        windowWidth = b.getWidth();
        // A zero size falls back to 600 wide by 400 high; for example, a body of width 0 and
        // height 300 gives 600 by 300. The edges get no default and are copied as they are.
        if(windowHeight == 0) {
        	windowHeight = 400;
        }
        if(windowWidth == 0) {
        	windowWidth = 600;
        }
        top = b.getTop();
        left = b.getLeft();
        right = b.getRight();
        bottom = b.getBottom();
    }

}
