/*
 * Steering direction, with a strength carried on the constant itself.
 */
package com.lordalin.tinyhope.enums;

/**
 * Direction resolved from the player's input. The strength in val is shared by every user of a
 * constant and is set each time ControlManager resolves the input.
 */
public enum ActionResponse {
	LEFT, RIGHT, DOWN;

	/**
	 * Starts at full strength, 1, until the first resolve changes it.
	 */
	public float val = 1f;
}
