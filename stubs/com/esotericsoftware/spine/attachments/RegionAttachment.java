// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Bone;

/** A texture region drawn centred on an offset in its bone's space. */
public class RegionAttachment extends Attachment {
	private static final Vector2 sTemp = new Vector2();

	private TextureRegion mRegion;
	private float mX, mY, mRotation, mWidth, mHeight;
	private float mScaleX = 1, mScaleY = 1;

	public RegionAttachment(String pName) {
		super(pName);
	}

	/**
	 * A null region is kept and makes draw do nothing, whereas the Spine runtime's setRegion
	 * throws IllegalArgumentException for null.
	 */
	public void setRegion(TextureRegion pRegion) {
		mRegion = pRegion;
	}

	/** Sets the placement read from the skeleton JSON, already multiplied by the JSON scale. */
	public void setPlacement(float pX, float pY, float pRotation, float pScaleX, float pScaleY, float pWidth, float pHeight) {
		mX = pX;
		mY = pY;
		mRotation = pRotation;
		mScaleX = pScaleX;
		mScaleY = pScaleY;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	/** Draws the region with the bone's world transform. Does nothing without a region. */
	public void draw(SpriteBatch pBatch, Bone pBone, boolean pFlipX, boolean pFlipY) {
		if (mRegion == null) return;
		// Drawn rectangle relative to the attachment centre. Whitespace stripped by the texture
		// packer is put back with the atlas region's offsets.
		float left = -mWidth / 2, bottom = -mHeight / 2;
		float width = mWidth, height = mHeight;
		if (mRegion instanceof AtlasRegion) {
			AtlasRegion atlasRegion = (AtlasRegion)mRegion;
			if (atlasRegion.originalWidth > 0 && atlasRegion.originalHeight > 0) {
				float factorX = mWidth / atlasRegion.originalWidth;
				float factorY = mHeight / atlasRegion.originalHeight;
				left += atlasRegion.offsetX * factorX;
				bottom += atlasRegion.offsetY * factorY;
				width = atlasRegion.packedWidth * factorX;
				height = atlasRegion.packedHeight * factorY;
			}
		}
		pBone.localToWorld(sTemp.set(mX, mY));
		float rotation = pBone.getWorldRotation() + mRotation;
		float scaleX = pBone.getWorldScaleX() * mScaleX;
		float scaleY = pBone.getWorldScaleY() * mScaleY;
		// A mirror is a negative scale on that axis, and one mirror alone reverses the rotation.
		if (pFlipX != pFlipY) rotation = -rotation;
		if (pFlipX) scaleX = -scaleX;
		if (pFlipY) scaleY = -scaleY;
		pBatch.draw(mRegion, sTemp.x + left, sTemp.y + bottom, -left, -bottom, width, height, scaleX, scaleY, rotation);
	}
}
