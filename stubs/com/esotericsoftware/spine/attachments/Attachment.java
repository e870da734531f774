// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

/** Something a slot can show, found in a skin by name. */
public abstract class Attachment {
	private final String mName;

	public Attachment(String pName) {
		if (pName == null) throw new IllegalArgumentException("name cannot be null.");
		mName = pName;
	}

	public String getName() {
		return mName;
	}
}
