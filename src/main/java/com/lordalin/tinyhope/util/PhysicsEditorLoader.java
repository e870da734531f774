/*
 * Parses a PhysicsEditor XML file into template polygon shapes keyed by body name. attachFixture
 * then turns those templates into real fixtures on a Box2D body. Only the bodies, fixtures and
 * polygons elements are read, and each polygon becomes one template FixtureDef that holds just a
 * shape. The caller's FixtureDef supplies the material and filter values at attach time, and its
 * scale can resize or mirror the outline.
 */
package com.lordalin.tinyhope.util;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.XmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhysicsEditorLoader {

   public static String TAG_BODIES                    = "bodies";
   public static String TAG_BODY                      = "body";
   public static String TAG_BODYDEF                   = "bodydef";
   public static String TAG_FIXTURES                  = "fixtures";
   public static String TAG_FIXTURE                   = "fixture";
   public static String TAG_DENSITY                   = "density";
   public static String TAG_FRICTION                  = "friction";
   public static String TAG_RESTITUTION               = "restitution";
   public static String TAG_FILTER_CATEGORY_BITS      = "filter_categoryBits";
   public static String TAG_FILTER_GROUP_INDEX        = "filter_groupIndex";
   public static String TAG_FILTER_MASK_BITS          = "filter_maskBits";
   public static String TAG_FIXTURE_TYPE              = "fixture_type";
   public static String TAG_POLYGONS                  = "polygons";
   public static String TAG_POLYGON                   = "polygon";
   public static String TAG_METADATA                  = "metadata";
   public static String TAG_FORMAT               	  = "format";
   public static String TAG_PTM_RATIO                 = "ptm_ratio";
   public static String TAG_VERTEX                    = "vertex";
   public static String TAG_CIRCLE                    = "circle";
	
	/**
	 * Maps each body name to one template per polygon. Only each template's shape is read.
	 */
	private HashMap<String, ArrayList<FixtureDef>> mFixtures=new HashMap<String, ArrayList<FixtureDef>>();
	
	/**
	 * The constructor assumes every body has a fixtures child and every fixture a polygons child;
	 * a missing one throws outside the IOException catch. A repeated body name replaces the
	 * earlier one. After an IOException, the map holds only the bodies read before the failure.
	 */
	public PhysicsEditorLoader(FileHandle file) {
        if (file == null) throw new NullPointerException("file is null");

        try {
            XmlReader.Element fileElms = new XmlReader().parse(file);
            XmlReader.Element bodiesElms = fileElms.getChildByName(TAG_BODIES);
            for (int i = 0; i < bodiesElms.getChildCount(); i++) {
            	ArrayList<FixtureDef> fixtures = new ArrayList<FixtureDef>();
                XmlReader.Element bodyElms = bodiesElms.getChild(i);
                String bodyName = bodyElms.getAttribute("name");
                XmlReader.Element fixturesElms = bodyElms.getChildByName(TAG_FIXTURES);
                for (int j = 0; j < fixturesElms.getChildCount(); j++) {
                    XmlReader.Element fixtureElms = fixturesElms.getChild(j);
                    XmlReader.Element polygonsElms = fixtureElms.getChildByName(TAG_POLYGONS);
                    for (int k = 0; k < polygonsElms.getChildCount(); k++) {
                    	XmlReader.Element polygonElms=polygonsElms.getChild(k);
                    	String strVertx = polygonElms.getText();
                    	FixtureDef fixtureDef = createFixture(strVertx);
                    	fixtures.add(fixtureDef);
                    }
                }
                
                mFixtures.put(bodyName, fixtures);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * The file gives no origin, so a body's origin is the corner its coordinates start from.
	 */
	public Vector2 getOrigin(String pName, float pScale) {
		return new Vector2(0, 0);
	}
	
	/**
	 * Attaches the named body's polygons scaled by pScaleX and pScaleY, with pFd's density,
	 * friction, restitution, sensor flag and filter. A negative scale mirrors the shape within its
	 * own bounds, in place, as a flipped region is drawn.
	 */
	public void attachFixture(Body pBody, String pName, FixtureDef pFd, float pScaleX, float pScaleY) {
		// An unknown name gives null, which makes the loop below throw.
		ArrayList<FixtureDef> fixtures = mFixtures.get(pName);
		Vector2 v = new Vector2();
		// The first pass finds the bounding box over all of the body's polygons, so every polygon
		// mirrors about the same box. Example: with min.x 0, max.x 4 and pScaleX -2, a vertex at x
		// 1 becomes 0+4-1=3 and is then scaled to 6.
		Vector2 min = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
		Vector2 max = new Vector2(-Float.MAX_VALUE, -Float.MAX_VALUE);
		for (FixtureDef fixtureDef : fixtures) {
			PolygonShape source = (PolygonShape) fixtureDef.shape;
			for (int i = 0; i < source.getVertexCount(); i++) {
				source.getVertex(i, v);
				min.set(Math.min(min.x, v.x), Math.min(min.y, v.y));
				max.set(Math.max(max.x, v.x), Math.max(max.y, v.y));
			}
		}
		// Mirroring one axis reverses the winding, so the order is reversed to keep it.
		boolean mirrored = pScaleX * pScaleY < 0;
		for (FixtureDef fixtureDef : fixtures) {
			PolygonShape source = (PolygonShape) fixtureDef.shape;
			int count = source.getVertexCount();
			Vector2[] vertexes = new Vector2[count];
			for (int i = 0; i < count; i++) {
				source.getVertex(i, v);
				float x = pScaleX < 0 ? min.x + max.x - v.x : v.x;
				float y = pScaleY < 0 ? min.y + max.y - v.y : v.y;
				// When mirrored, vertex i is written to slot count-1-i. Example: pScaleX -1 with
				// pScaleY 1 gives a negative product, so a 4-vertex polygon is stored in the order
				// 3,2,1,0.
				vertexes[mirrored ? count - 1 - i : i] = new Vector2(x * Math.abs(pScaleX), y * Math.abs(pScaleY));
			}
			PolygonShape shape = new PolygonShape();
			shape.set(vertexes);
			pFd.shape = shape;
			pBody.createFixture(pFd);
			// Box2D copies the shape into the fixture it creates, so the temporary shape can be
			// disposed right after createFixture.
			shape.dispose();
		}
	}
	
	/**
	 * Only the shape is set; the other fields keep FixtureDef defaults and are not used by
	 * attachFixture.
	 */
	private FixtureDef createFixture(String pStrVertex) {
		FixtureDef fixtureDef=new FixtureDef();
		
		Vector2[] vertx=parseVertexes(pStrVertex);
		
		PolygonShape polygonShape = new PolygonShape();
		polygonShape.set(vertx);
		fixtureDef.shape=polygonShape;
		
		return fixtureDef;
	}
	
	private Vector2[] parseVertexes(String pStrVertexes) {
		// The text is a flat comma-separated list of x,y pairs. An odd trailing value is dropped
		// by the integer division, so "1,2,3,4,5" gives 2 vertices. A non-numeric value throws
		// NumberFormatException.
		String[] strVertexes=pStrVertexes.split(",");
		int vertxCounter=strVertexes.length/2;
		Vector2[] vertexes=new Vector2[vertxCounter];
		for (int i = 0; i < vertxCounter; i++) {
			Vector2 v=new Vector2();
			v.x=Float.parseFloat(strVertexes[i*2]);
			v.y=Float.parseFloat(strVertexes[i*2+1]);
			
			vertexes[i]=v;
		}
		
		return vertexes;
	}
}
