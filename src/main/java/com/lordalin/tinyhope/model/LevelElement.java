/*
 * Base data for any level element: id, type key, placement, flips, size and runtime trigger state,
 * which reset clears.
 */
package com.lordalin.tinyhope.model;

import com.lordalin.tinyhope.util.ElementTypesManager;

public class LevelElement {
    public long id;
    public String elementTypeKey;
    public float x;
    public float y;
    public float angle;
    public boolean flipX;
    public boolean flipY;
    public int zIndex;
    public float desiredWidth;
    public float desiredHeight;
    public boolean collider = true;
    public int triggerCounter;
    public boolean hit;
    /**
     * Starts as an empty string rather than null.
     */
    public String groupKey = new String();

    public LevelElement() {
        super();
    }

    public LevelElement(long pId) {
        this.id = pId;
    }

    /**
     * Looks the type up through the ElementTypesManager singleton on each call, so elementTypeKey
     * must be set first.
     */
    public ElementType getElementType() {
        return ElementTypesManager.getInstance().getElementType(elementTypeKey);
    }

    public void reset() {
        triggerCounter = 0;
        hit = false;
    }
}
