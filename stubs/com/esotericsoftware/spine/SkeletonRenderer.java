// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;

/** Draws the region attachments of a skeleton, slot by slot, with the batch's current colour. */
public class SkeletonRenderer {
	public void draw(SpriteBatch pBatch, Skeleton pSkeleton) {
		for (int i = 0; i < pSkeleton.mSlots.size; i++) {
			Slot slot = pSkeleton.mSlots.get(i);
			Attachment attachment = slot.mAttachment;
			// No additive blending here, unlike the Spine runtime's renderer, which switches it on
			// for additive slots.
			if (attachment instanceof RegionAttachment) {
				((RegionAttachment)attachment).draw(pBatch, slot.mBone, pSkeleton.mFlipX, pSkeleton.mFlipY);
			}
		}
	}
}
