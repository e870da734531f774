// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

/** A bounding box. It is never drawn, and its vertices are not read. */
public class BoundingBoxAttachment extends Attachment {
	public BoundingBoxAttachment(String pName) {
		super(pName);
	}
}
