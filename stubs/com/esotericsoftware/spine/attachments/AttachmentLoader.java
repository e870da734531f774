// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

import com.esotericsoftware.spine.Skin;

/** Creates the attachments that SkeletonJson reads. A null result skips the attachment. */
public interface AttachmentLoader {
	public Attachment newAttachment(Skin pSkin, AttachmentType pType, String pName);
}
