// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

/** Setup pose of one slot: its bone and the name of the attachment it shows (or null). */
class SlotData {
	final String mName;
	final int mBoneIndex;
	final String mAttachmentName;

	/**
	 * Null names pass here, whereas Spine's SlotData constructor throws IllegalArgumentException
	 * for a null name.
	 */
	SlotData(String pName, int pBoneIndex, String pAttachmentName) {
		mName = pName;
		mBoneIndex = pBoneIndex;
		mAttachmentName = pAttachmentName;
	}
}
