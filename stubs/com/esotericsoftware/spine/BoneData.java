// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

/** Setup pose of one bone, as read from the skeleton JSON. */
class BoneData {
	final String mName;
	/** Index of the parent in SkeletonData.mBones, or -1 for a bone without parent. */
	final int mParentIndex;
	float mX, mY, mRotation;
	float mScaleX = 1, mScaleY = 1;

	/**
	 * A null name is kept here, whereas the Spine runtime's BoneData constructor throws
	 * IllegalArgumentException for it.
	 */
	BoneData(String pName, int pParentIndex) {
		mName = pName;
		mParentIndex = pParentIndex;
	}
}
