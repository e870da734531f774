// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/** Everything read from one skeleton JSON file, shared by the skeletons made from it. */
public class SkeletonData {
	final String mName;
	/** Parents always come before their children. */
	final Array<BoneData> mBones = new Array<BoneData>();
	/** In draw order. */
	final Array<SlotData> mSlots = new Array<SlotData>();
	final Array<Skin> mSkins = new Array<Skin>();
	Skin mDefaultSkin;
	final Array<EventData> mEvents = new Array<EventData>();
	final Array<Animation> mAnimations = new Array<Animation>();

	SkeletonData(String pName) {
		mName = pName;
	}

	/**
	 * A null name gives -1 here, whereas the Spine runtime's lookups by name throw
	 * IllegalArgumentException for null.
	 */
	int findBoneIndex(String pName) {
		for (int i = 0; i < mBones.size; i++) {
			if (mBones.get(i).mName.equals(pName)) return i;
		}
		return -1;
	}

	int findSlotIndex(String pName) {
		for (int i = 0; i < mSlots.size; i++) {
			if (mSlots.get(i).mName.equals(pName)) return i;
		}
		return -1;
	}

	EventData findEvent(String pName) {
		for (int i = 0; i < mEvents.size; i++) {
			if (mEvents.get(i).getName().equals(pName)) return mEvents.get(i);
		}
		return null;
	}

	Animation findAnimation(String pName) {
		for (int i = 0; i < mAnimations.size; i++) {
			if (mAnimations.get(i).getName().equals(pName)) return mAnimations.get(i);
		}
		return null;
	}
}
