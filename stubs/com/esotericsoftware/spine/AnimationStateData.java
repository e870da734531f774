// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

/** The skeleton data whose animations an AnimationState plays. Mixing is not supported. */
public class AnimationStateData {
	final SkeletonData mSkeletonData;

	public AnimationStateData(SkeletonData pSkeletonData) {
		if (pSkeletonData == null) throw new IllegalArgumentException("skeletonData cannot be null.");
		mSkeletonData = pSkeletonData;
	}
}
