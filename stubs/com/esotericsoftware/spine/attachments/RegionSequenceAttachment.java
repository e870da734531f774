// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine.attachments;

/** A region sequence, drawn like a plain region with the region it is given (no frame changes). */
public class RegionSequenceAttachment extends RegionAttachment {
	public RegionSequenceAttachment(String pName) {
		super(pName);
	}
}
