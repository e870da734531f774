// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.esotericsoftware.spine.attachments.Attachment;

/** A slot of a skeleton: the bone it follows and the attachment it shows (or null). */
class Slot {
	final SlotData mData;
	final Bone mBone;
	Attachment mAttachment;

	Slot(SlotData pData, Bone pBone) {
		mData = pData;
		mBone = pBone;
	}

	/** Shows the setup attachment, taken from the default skin. */
	void setToSetupPose(int pSlotIndex, Skin pDefaultSkin) {
		mAttachment = null;
		if (mData.mAttachmentName != null && pDefaultSkin != null) {
			mAttachment = pDefaultSkin.getAttachment(pSlotIndex, mData.mAttachmentName);
		}
	}
}
