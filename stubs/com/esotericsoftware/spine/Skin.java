// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.attachments.Attachment;

/** Attachments of one skin, keyed by slot index and attachment name. */
public class Skin {
	final String mName;
	private final ObjectMap<String, Attachment> mAttachments = new ObjectMap<String, Attachment>();

	/**
	 * A null name is kept here, whereas the Spine runtime's Skin throws IllegalArgumentException
	 * for it.
	 */
	Skin(String pName) {
		mName = pName;
	}

	void addAttachment(int pSlotIndex, String pName, Attachment pAttachment) {
		mAttachments.put(pSlotIndex + ":" + pName, pAttachment);
	}

	Attachment getAttachment(int pSlotIndex, String pName) {
		return mAttachments.get(pSlotIndex + ":" + pName);
	}
}
