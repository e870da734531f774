/*
 * Holds one level's elements along with its background name, width and number. reset passes on to
 * every element, and hasPlant scans them.
 */
package com.lordalin.tinyhope.model;

import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;

public class Level {

    public final static String BCKG_NAME_DEFAULT = "forest-0";

    private ArrayList<LevelElement> components;
    private int number;
    private String bckgName;
    private float width;

    public Level() {
        // Defaults to the forest background and to the baseline width from Tools.
        this(BCKG_NAME_DEFAULT, Tools.BASELINE_WIDTH);
    }

    public Level(String pBckgName, float pWidth) {
        this.bckgName = pBckgName;
        this.width = pWidth;
        components = new ArrayList<LevelElement>();
    }

    public void addComponent(LevelElement pComponent) {
        components.add(pComponent);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<LevelElement> getComponents() {
        return components;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public String getBckgName() {
        return bckgName;
    }

    public float getWidth() {
        return width;
    }

    public void reset() {
        for (LevelElement lElm : components) {
            lElm.reset();
        }
    }

    public boolean hasPlant() {
        for (LevelElement lElm : components) {
            // Matches any type key that contains "plant" as a substring, so an empty level gives
            // false.
            if (lElm.elementTypeKey.contains("plant")) return true;
        }
        return false;
    }
}
