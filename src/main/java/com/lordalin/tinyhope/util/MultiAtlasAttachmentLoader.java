/*
 * Creates Spine attachments by type and fills region attachments with images found by attachment
 * name across several texture atlases.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.AttachmentType;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.esotericsoftware.spine.attachments.RegionSequenceAttachment;

/** An {@link AttachmentLoader} which reads {@link TextureAtlas} files to load attachment images. */
public class MultiAtlasAttachmentLoader implements AttachmentLoader {
	private TextureAtlas[] atlas;

	/** @param atlas Atlases containing images referenced by attachments. */
	public MultiAtlasAttachmentLoader (TextureAtlas... atlas) {
		// Calling with no arguments gives an empty array rather than null. That is accepted, and
		// then no region is ever set.
		if (atlas == null) throw new IllegalArgumentException("atlas cannot be null.");
		this.atlas = atlas;
	}

	@Override
	public Attachment newAttachment (Skin skin, AttachmentType type, String name) {
		Attachment attachment = null;
		switch (type) {
		case region:
			attachment = new RegionAttachment(name);
			break;
		case regionsequence:
			attachment = new RegionSequenceAttachment(name);
			break;
		case boundingbox:
			attachment = new BoundingBoxAttachment(name);
			// Bounding boxes need no image, so they are returned before any atlas lookup.
			return attachment;
		default:
			throw new IllegalArgumentException("Unknown attachment type: " + type);
		}
		
		if(attachment instanceof RegionAttachment){
			// Every atlas is searched without stopping, so when several contain the name, the last
			// one in constructor order wins. If none has it, the region stays unset.
			for (TextureAtlas at : atlas) {
				TextureAtlas.AtlasRegion region = at.findRegion(attachment.getName());
				if (region != null) ((RegionAttachment)attachment).setRegion(region);
			}
		}
		
		return attachment;

	}
}
