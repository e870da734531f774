/*
 * Hint hand that swaps between an idle region and a lit region, looked up by name on each draw.
 * The left variant is drawn with a negative width from its right edge.
 */
package com.lordalin.tinyhope.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.tinyhope.util.AssetsHandler;

/**
 * A help hand whose thumb lights up while it shows where to touch. The left hand is the right one
 * mirrored.
 */
public class ThumbActor extends Actor {

	private boolean mLeft;

	private boolean mOn = false;

	public ThumbActor() {
		this(false);
	}

	public ThumbActor(boolean pLeft) {
		mLeft = pLeft;
		TextureAtlas.AtlasRegion region = AssetsHandler.findRegion("help_thumb");
		// Sized once from the idle region, on the assumption that the lit one matches it.
		setSize(region.getRegionWidth(), region.getRegionHeight());
	}

	public void turnOn() {
		mOn = true;
	}

	public void turnOff() {
		mOn = false;
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		Color color = getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		batch.draw(AssetsHandler.findRegion(mOn ? "help_thumb_on" : "help_thumb"),
				mLeft ? getX() + getWidth() : getX(), getY(), mLeft ? -getWidth() : getWidth(), getHeight());
		batch.setColor(Color.WHITE);
	}
}
