// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/** One posable instance of a SkeletonData. It starts in the setup pose. */
public class Skeleton {
	final SkeletonData mData;
	final Array<Bone> mBones = new Array<Bone>();
	/** In draw order. */
	final Array<Slot> mSlots = new Array<Slot>();
	private float mX, mY;
	boolean mFlipX, mFlipY;

	public Skeleton(SkeletonData pData) {
		if (pData == null) throw new IllegalArgumentException("data cannot be null.");
		mData = pData;
		for (int i = 0; i < pData.mBones.size; i++) {
			BoneData boneData = pData.mBones.get(i);
			Bone parent = boneData.mParentIndex < 0 ? null : mBones.get(boneData.mParentIndex);
			mBones.add(new Bone(boneData, parent));
		}
		for (int i = 0; i < pData.mSlots.size; i++) {
			SlotData slotData = pData.mSlots.get(i);
			mSlots.add(new Slot(slotData, mBones.get(slotData.mBoneIndex)));
		}
		setToSetupPose();
	}

	/** Puts bones and slots back in the setup pose. */
	public void setToSetupPose() {
		for (int i = 0; i < mBones.size; i++) {
			mBones.get(i).setToSetupPose();
		}
		setSlotsToSetupPose();
	}

	/** Puts the slots' setup attachments back. */
	public void setSlotsToSetupPose() {
		for (int i = 0; i < mSlots.size; i++) {
			// Each slot looks only in the default skin in this stub, whereas in the Spine runtime
			// a skeleton's own skin is searched first and the default skin after it.
			mSlots.get(i).setToSetupPose(i, mData.mDefaultSkin);
		}
	}

	/** Computes the bones' world transforms from the local ones, the position and the flips. */
	public void updateWorldTransform() {
		for (int i = 0; i < mBones.size; i++) {
			mBones.get(i).updateWorldTransform(mX, mY, mFlipX, mFlipY);
		}
	}

	/** The first bone of the JSON file, or null if there are no bones. */
	public Bone getRootBone() {
		return mBones.size == 0 ? null : mBones.first();
	}

	public void setX(float pX) {
		mX = pX;
	}

	public void setY(float pY) {
		mY = pY;
	}

	public void setFlipX(boolean pFlipX) {
		mFlipX = pFlipX;
	}

	public void setFlipY(boolean pFlipY) {
		mFlipY = pFlipY;
	}

	public boolean getFlipX() {
		return mFlipX;
	}
}
