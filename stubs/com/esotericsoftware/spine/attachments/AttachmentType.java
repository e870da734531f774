// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

/** Values of the "type" field of an attachment in the skeleton JSON. */
public enum AttachmentType {
	region, regionsequence, boundingbox
}
