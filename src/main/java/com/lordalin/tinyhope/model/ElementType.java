/*
 * Element definition read from data. Its is-methods sort it by key prefix or substring, so a key
 * such as "laser_2" counts as a laser. isRobot asks RobotType instead, and isComplex looks only at
 * the fixture key.
 */
package com.lordalin.tinyhope.model;

import com.lordalin.tinyhope.enums.RobotType;

/**
 * One entry of data/elements.xml. The kind of element is told by its key, as the keys there are
 * named, and a body-editor shape by a non-empty fixture key.
 */
public class ElementType {

	public enum ElementCategory {
		BODY, JOINT, TRIGGER
	}

	/**
	 * Also serves as the region name unless mKeyTexReg differs.
	 */
	public String mKey;
	public String mKeyTexReg;
	public ElementCategory mCategory;
	/**
	 * Empty for plain elements; must not be null, or isComplex throws.
	 */
	public String mKeyFixture;
	/**
	 * Box2D collision filter bits: mCategoryBits tells what this is, and mMaskBits what it
	 * collides with.
	 */
	public int mCategoryBits;
	public int mMaskBits;

	public boolean isBlob() {
		// Only the exact key "blob" matches, unlike the prefix tests below.
		return mKey.equals("blob");
	}

	public boolean isCooler() {
		return mKey.startsWith("cooler");
	}

	public boolean isMagnet() {
		return mKey.startsWith("magnet");
	}

	public boolean isCheckpoint() {
		return mKey.startsWith("checkpoint");
	}

	public boolean isToxicWater() {
		return mKey.startsWith("toxic_water");
	}

	public boolean isRobot() {
		return RobotType.getByName(mKey) != null;
	}

	public boolean isLaser() {
		return mKey.startsWith("laser");
	}

	public boolean isEngine() {
		return mKey.startsWith("engine");
	}

	public boolean isComplex() {
		// Non-empty means the shape comes from the body-editor loader under this key.
		return !mKeyFixture.equals("");
	}

	public boolean isPushButton() {
		return mKey.startsWith("button_push");
	}

	public boolean isSwitchButton() {
		return mKey.startsWith("button_switch");
	}

	public boolean isKeyButton() {
		return mKey.startsWith("button_key");
	}

	/**
	 * Lights have an "_on" region drawn over them while they are on.
	 */
	public boolean hasLight() {
		return mKey.contains("light");
	}

	/**
	 * A gate's light also opens and closes the gate's sound.
	 */
	public boolean isGateLight() {
		return mKey.contains("gate_light");
	}
}
