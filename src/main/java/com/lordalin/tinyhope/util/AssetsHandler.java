/*
 * Central asset registry for the whole game, kept in static fields. resolveDef must run first: it
 * chooses the art folder and makes the AssetManager. loadAll then queues every atlas, font,
 * texture, music and sound by building paths from the arrays below. The getters build the same
 * paths again, so names passed to them must match the queued files. Region lookups search the
 * atlases in array order and return the first match.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

/**
 * Shared assets. Art comes from the folder of the screen's definition (gfx/hd/ or gfx/ld/, at half
 * size), fonts from fonts/, music from mfx/ and sounds from sfx/. Regions are looked up across
 * every atlas.
 */
public class AssetsHandler {

	/**
	 * Replaced by each resolveDef call; the getters read whichever manager is current.
	 */
	public static AssetManager assetManager;

	/**
	 * Body-editor shapes, ready once loadAll returns.
	 */
	public static PhysicsEditorLoader bodyEditorLoader;

	/**
	 * Null until resolveDef runs, so paths built before then start with "null".
	 */
	private static String mGfxFolder;

	/**
	 * The order here decides which atlas wins when two hold a region of the same name.
	 */
	private static final String[] ATLASES = {"menu", "hud", "gameplay_modals", "backgrounds",
		"elements_forest", "elements_lab", "robots", "checkpoint", "character", "help", "world",
		"story_1", "story_2", "story_end_1", "story_end_2", "editor"};

	private static final String[] FONTS = {"huggable_clear_30", "huggable_clear_56",
		"huggable_clear_80", "huggable_shadow_40", "huggable_stroke_100", "huggable_yellow_90"};

	private static final String[] TEXTURES = {"toxic_water.png", "toxic_water_displ.png"};

	private static final String[] MUSIC = {"menu_theme", "forest_theme", "lab_theme",
		"story_end_theme"};

	private static final String[] SOUNDS = {"air_state", "ball_bouncing", "box_dragging",
		"box_hit_floor", "box_hit_water", "checkpoint_on", "door_close", "door_open", "fan_off",
		"fan_on", "ice_state", "idle_robot_1", "idle_robot_2", "idle_robot_3", "laser_off",
		"laser_on", "magnet_off", "magnet_on", "vox_crushed", "vox_denying", "vox_dying",
		"vox_mocking", "vox_pushing", "vox_scary", "vox_snore_in", "vox_snore_out", "vox_yeah",
		"water_splash", "water_state"};

	/**
	 * Picks the art that matches Tools.usedDensity and makes the manager the splash screen fills.
	 */
	public static void resolveDef() {
		// Any density other than HIDEF uses the ld art.
		mGfxFolder = Tools.usedDensity == Tools.HIDEF_DENSITY ? "gfx/hd/" : "gfx/ld/";
		assetManager = new AssetManager();
	}

	public static String getGfxFolder() {
		return mGfxFolder;
	}

	/**
	 * Queues every asset; the splash screen's calls to assetManager.update() load them. The body
	 * shapes are small and read at once.
	 */
	public static void loadAll() {
		for (String atlas : ATLASES) {
			// Queued only; AssetManager.get throws for these until update has finished loading
			// them.
			assetManager.load(mGfxFolder + atlas + ".atlas", TextureAtlas.class);
		}
		for (String font : FONTS) {
			assetManager.load("fonts/" + font + ".fnt", BitmapFont.class);
		}
		for (String texture : TEXTURES) {
			assetManager.load(mGfxFolder + texture, Texture.class);
		}
		// These two come from gfx/ itself, the same for both densities.
		assetManager.load("gfx/blob.png", Texture.class);
		assetManager.load("gfx/cloud_2.png", Texture.class);
		for (String music : MUSIC) {
			assetManager.load("mfx/" + music + ".mp3", Music.class);
		}
		for (String sound : SOUNDS) {
			assetManager.load("sfx/" + sound + ".mp3", Sound.class);
		}
		// Read synchronously, unlike the queued assets.
		bodyEditorLoader = new PhysicsEditorLoader(Gdx.files.internal("data/shapes.xml"));
	}

	public static TextureAtlas getAtlas(String pName) {
		// pName includes the extension, such as "menu.atlas".
		return assetManager.get(mGfxFolder + pName, TextureAtlas.class);
	}

	/**
	 * Returns the region from the first atlas that has it, or null.
	 */
	public static TextureAtlas.AtlasRegion findRegion(String pName) {
		for (String atlas : ATLASES) {
			// Every atlas in ATLASES is consulted, so all must be loaded before a lookup, even one
			// for a region in the first atlas.
			TextureAtlas.AtlasRegion region = getAtlas(atlas + ".atlas").findRegion(pName);
			if (region != null) {
				return region;
			}
		}
		return null;
	}

	/**
	 * Returns the frames of the first atlas that has any, in index order.
	 */
	public static Array<TextureAtlas.AtlasRegion> findRegions(String pName) {
		for (String atlas : ATLASES) {
			Array<TextureAtlas.AtlasRegion> regions = getAtlas(atlas + ".atlas").findRegions(pName);
			if (regions.size > 0) {
				return regions;
			}
		}
		// An empty array rather than null when no atlas has frames by that name.
		return new Array<TextureAtlas.AtlasRegion>();
	}

	public static BitmapFont getFont(String pName) {
		// pName includes the extension, such as "huggable_clear_30.fnt".
		return assetManager.get("fonts/" + pName, BitmapFont.class);
	}

	public static Texture getTexture(String pName) {
		// pName includes the extension and is read from the density folder, such as
		// "toxic_water.png".
		return assetManager.get(mGfxFolder + pName, Texture.class);
	}
}
