// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/** A bone of a skeleton: a local transform relative to its parent, and the world transform. */
public class Bone {
	final BoneData mData;
	final Bone mParent;
	float mX, mY, mRotation, mScaleX, mScaleY;
	private float mWorldX, mWorldY, mWorldRotation, mWorldScaleX, mWorldScaleY;
	/** World matrix, flip included: world = (m00 * x + m01 * y + worldX, m10 * x + m11 * y + worldY). */
	private float mM00, mM01, mM10, mM11;

	Bone(BoneData pData, Bone pParent) {
		mData = pData;
		mParent = pParent;
		setToSetupPose();
	}

	void setToSetupPose() {
		mX = mData.mX;
		mY = mData.mY;
		mRotation = mData.mRotation;
		mScaleX = mData.mScaleX;
		mScaleY = mData.mScaleY;
	}

	/** Needs the parent's world transform to be up to date. A bone without parent sits at the skeleton position. */
	void updateWorldTransform(float pSkeletonX, float pSkeletonY, boolean pFlipX, boolean pFlipY) {
		if (mParent == null) {
			mWorldX = pSkeletonX + (pFlipX ? -mX : mX);
			mWorldY = pSkeletonY + (pFlipY ? -mY : mY);
			mWorldRotation = mRotation;
			mWorldScaleX = mScaleX;
			mWorldScaleY = mScaleY;
		} else {
			mWorldX = mParent.mM00 * mX + mParent.mM01 * mY + mParent.mWorldX;
			mWorldY = mParent.mM10 * mX + mParent.mM11 * mY + mParent.mWorldY;
			mWorldRotation = mParent.mWorldRotation + mRotation;
			mWorldScaleX = mParent.mWorldScaleX * mScaleX;
			mWorldScaleY = mParent.mWorldScaleY * mScaleY;
		}
		float cos = MathUtils.cosDeg(mWorldRotation);
		float sin = MathUtils.sinDeg(mWorldRotation);
		mM00 = cos * mWorldScaleX;
		mM01 = -sin * mWorldScaleY;
		mM10 = sin * mWorldScaleX;
		mM11 = cos * mWorldScaleY;
		if (pFlipX) {
			mM00 = -mM00;
			mM01 = -mM01;
		}
		if (pFlipY) {
			mM10 = -mM10;
			mM11 = -mM11;
		}
	}

	/** Sets the local rotation, in degrees counter-clockwise. */
	public void setRotation(float pRotation) {
		mRotation = pRotation;
	}

	/** Turns a point in this bone's space into world space, in place. */
	public Vector2 localToWorld(Vector2 pLocal) {
		float x = pLocal.x, y = pLocal.y;
		return pLocal.set(mM00 * x + mM01 * y + mWorldX, mM10 * x + mM11 * y + mWorldY);
	}

	/** World rotation in degrees, before any skeleton flip. */
	public float getWorldRotation() {
		return mWorldRotation;
	}

	/** World scale, before any skeleton flip. */
	public float getWorldScaleX() {
		return mWorldScaleX;
	}

	/** World scale, before any skeleton flip. */
	public float getWorldScaleY() {
		return mWorldScaleY;
	}
}
