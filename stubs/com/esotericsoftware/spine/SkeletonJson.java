// Plain stand-in for the Spine runtime (late 2013 libGDX API), which is not served by any registry.
package com.esotericsoftware.spine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.AttachmentType;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.esotericsoftware.spine.attachments.RegionSequenceAttachment;

/**
 * Reads a skeleton JSON file: "bones" (array, parents first, the first is the root), "slots"
 * (array, in draw order), "skins" (skin, then slot, then attachment name), "events" (names) and
 * "animations". Bone and slot timelines only count for the animation duration.
 */
public class SkeletonJson {
	private final AttachmentLoader mAttachmentLoader;
	private float mScale = 1;

	/** Takes regions from the atlas. A missing region throws. */
	public SkeletonJson(TextureAtlas pAtlas) {
		this(newAtlasLoader(pAtlas));
	}

	public SkeletonJson(AttachmentLoader pAttachmentLoader) {
		if (pAttachmentLoader == null) throw new IllegalArgumentException("attachmentLoader cannot be null.");
		mAttachmentLoader = pAttachmentLoader;
	}

	/** Multiplies bone positions and attachment positions and sizes. */
	public void setScale(float pScale) {
		mScale = pScale;
	}

	public SkeletonData readSkeletonData(FileHandle pFile) {
		if (pFile == null) throw new IllegalArgumentException("file cannot be null.");
		try {
			return readSkeletonData(pFile.nameWithoutExtension(), new JsonReader().parse(pFile));
		} catch (RuntimeException e) {
			throw new RuntimeException("Error reading skeleton file: " + pFile, e);
		}
	}

	private SkeletonData readSkeletonData(String pName, JsonValue pRoot) {
		SkeletonData data = new SkeletonData(pName);

		for (JsonValue bone = firstChild(pRoot, "bones"); bone != null; bone = bone.next) {
			String parentName = bone.getString("parent", null);
			int parentIndex = parentName == null ? -1 : data.findBoneIndex(parentName);
			// A missing parent throws IllegalArgumentException here, whereas the Spine runtime's
			// reader throws libGDX's SerializationException with a similar message.
			if (parentName != null && parentIndex < 0) throw new IllegalArgumentException("Parent bone not found (parents must come first): " + parentName);
			// The bone length is not read here, though the Spine runtime's reader stores it,
			// multiplied by the scale.
			BoneData boneData = new BoneData(bone.getString("name"), parentIndex);
			boneData.mX = bone.getFloat("x", 0) * mScale;
			boneData.mY = bone.getFloat("y", 0) * mScale;
			boneData.mRotation = bone.getFloat("rotation", 0);
			boneData.mScaleX = bone.getFloat("scaleX", 1);
			boneData.mScaleY = bone.getFloat("scaleY", 1);
			data.mBones.add(boneData);
		}

		for (JsonValue slot = firstChild(pRoot, "slots"); slot != null; slot = slot.next) {
			String boneName = slot.getString("bone");
			int boneIndex = data.findBoneIndex(boneName);
			if (boneIndex < 0) throw new IllegalArgumentException("Slot bone not found: " + boneName);
			// Slot colour and additive blending are not read here, though the Spine runtime's
			// reader keeps both in its slot data.
			data.mSlots.add(new SlotData(slot.getString("name"), boneIndex, slot.getString("attachment", null)));
		}

		for (JsonValue skinMap = firstChild(pRoot, "skins"); skinMap != null; skinMap = skinMap.next) {
			Skin skin = new Skin(skinMap.name());
			for (JsonValue slotMap = skinMap.child(); slotMap != null; slotMap = slotMap.next) {
				int slotIndex = data.findSlotIndex(slotMap.name());
				if (slotIndex < 0) throw new IllegalArgumentException("Skin slot not found: " + slotMap.name());
				for (JsonValue entry = slotMap.child(); entry != null; entry = entry.next) {
					Attachment attachment = readAttachment(skin, entry);
					if (attachment != null) skin.addAttachment(slotIndex, entry.name(), attachment);
				}
			}
			data.mSkins.add(skin);
			if (skin.mName.equals("default")) data.mDefaultSkin = skin;
		}

		for (JsonValue event = firstChild(pRoot, "events"); event != null; event = event.next) {
			data.mEvents.add(new EventData(event.name()));
		}

		for (JsonValue animation = firstChild(pRoot, "animations"); animation != null; animation = animation.next) {
			data.mAnimations.add(readAnimation(data, animation));
		}
		return data;
	}

	private Attachment readAttachment(Skin pSkin, JsonValue pMap) {
		AttachmentType type = AttachmentType.valueOf(pMap.getString("type", AttachmentType.region.name()));
		Attachment attachment = mAttachmentLoader.newAttachment(pSkin, type, pMap.getString("name", pMap.name()));
		if (attachment instanceof RegionAttachment) {
			((RegionAttachment)attachment).setPlacement(pMap.getFloat("x", 0) * mScale, pMap.getFloat("y", 0) * mScale,
					pMap.getFloat("rotation", 0), pMap.getFloat("scaleX", 1), pMap.getFloat("scaleY", 1),
					pMap.getFloat("width", 0) * mScale, pMap.getFloat("height", 0) * mScale);
		}
		return attachment;
	}

	private Animation readAnimation(SkeletonData pData, JsonValue pMap) {
		Array<Event> events = new Array<Event>();
		for (JsonValue key = firstChild(pMap, "events"); key != null; key = key.next) {
			String eventName = key.getString("name");
			EventData eventData = pData.findEvent(eventName);
			if (eventData == null) throw new IllegalArgumentException("Event not found: " + eventName);
			Event event = new Event(eventData, key.getFloat("time", 0));
			int index = 0;
			while (index < events.size && events.get(index).mTime <= event.mTime) {
				index++;
			}
			events.insert(index, event);
		}
		return new Animation(pMap.name(), maxTime(pMap), events);
	}

	/** The largest "time" value of the keys below the value: bone, slot and event timelines alike. */
	private static float maxTime(JsonValue pValue) {
		float max = 0;
		for (JsonValue child = pValue.child(); child != null; child = child.next) {
			if (child.isNumber() && "time".equals(child.name())) {
				max = Math.max(max, child.asFloat());
			} else {
				max = Math.max(max, maxTime(child));
			}
		}
		return max;
	}

	/** First child of the named member, or null when the member is absent or empty. */
	private static JsonValue firstChild(JsonValue pMap, String pName) {
		JsonValue value = pMap.get(pName);
		return value == null ? null : value.child();
	}

	private static AttachmentLoader newAtlasLoader(final TextureAtlas pAtlas) {
		if (pAtlas == null) throw new IllegalArgumentException("atlas cannot be null.");
		return new AttachmentLoader() {
			@Override
			public Attachment newAttachment(Skin pSkin, AttachmentType pType, String pName) {
				switch (pType) {
				case region:
				case regionsequence:
					AtlasRegion region = pAtlas.findRegion(pName);
					if (region == null) throw new RuntimeException("Region not found in atlas: " + pName + " (" + pType + " attachment)");
					RegionAttachment attachment = pType == AttachmentType.region ? new RegionAttachment(pName) : new RegionSequenceAttachment(pName);
					attachment.setRegion(region);
					return attachment;
				case boundingbox:
					return new BoundingBoxAttachment(pName);
				default:
					throw new IllegalArgumentException("Unknown attachment type: " + pType);
				}
			}
		};
	}
}
