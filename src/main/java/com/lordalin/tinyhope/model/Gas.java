/*
 * Simulates and draws a soft gas blob. createPhysics builds a ring of thirty small Box2D planks
 * around a center point. Angle-limited revolute joints link the planks into a closed chain, soft
 * distance joints cross the ring, and negative gravity makes the ring drift upward. Each render
 * call reads the live body positions, builds a triangle-fan mesh of the center plus one point near
 * each segment, and draws the cloud texture over it. moveAction pushes the segments sideways,
 * while getCenterPoint and getVelocity average over all segments. createPhysics must run before
 * render, moveAction or dispose, since it creates the lists, the mesh and the shader.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;

public class Gas extends StateOfMatter {

    /**
     * Number of planks in the ring. updateVertices emits BLOB_SEGMENTS + 2 vertices: the center,
     * one per segment, and a closing copy of the first rim point.
     */
    public static final int BLOB_SEGMENTS = 30;
    /**
     * Rest distance in world units from the blob center to each segment, used by both
     * createPhysics and updateCenter.
     */
    private final static float BLOB_RADIUS = 2f;
    /**
     * Distance each rim vertex is shifted away from its segment position in updateVertices.
     */
    private final static float MAX_DIST_GLOW = 0.5f;
    /**
     * Passed to the Mesh constructor as its maximum vertex count.
     */
    public static final int BLOB_SIZE = 150;

    // Mesh variables
    public static final int VERTEX_SIZE = 2 + 1 + 2;
    /**
     * Float offsets inside one vertex of VERTEX_SIZE floats: two for position, one packed color
     * float and two texture coordinates, in the attribute order given to the Mesh.
     */
    public static final int VERTEX_INDEX_X = 0;
    public static final int VERTEX_INDEX_Y = 1;
    public static final int COLOR_INDEX = 2;
    public static final int TEXTURECOORDINATES_INDEX_U = 3;
    public static final int TEXTURECOORDINATES_INDEX_V = 4;
    /**
     * Created in createPhysics and refilled with fresh vertices on every render.
     */
    private Mesh mMesh;
    /**
     * Only created when GL20 is available, so it stays null otherwise.
     */
    private ShaderProgram mShader;
    private TextureRegion mTexRegBlob;
    float time;

    // Player fields
    private ArrayList<Body> mBlobSegments;
    private ArrayList<Joint> mJoints;
    /**
     * True between createPhysics and destroyPhysics. render draws only while it is set, so it
     * never reads bodies that have been destroyed.
     */
    private boolean mUpdate;
    public boolean mPushDown;

    public Gas(World pWorld, OrthographicCamera pCamera) {
        super(pWorld, pCamera);

        // AssetManager.get does not load the texture, so it must already be loaded when the blob
        // is built.
        Texture texBlob = AssetsHandler.assetManager.get("gfx/cloud_2.png");
        mTexRegBlob = new TextureRegion(texBlob);
    }

    @Override
    public void createPhysics(Vector2 pCenterPoint) {

        mBlobSegments = new ArrayList<Body>();
        mJoints = new ArrayList<Joint>();

        // Mesh for the points around the center.
        mMesh = new Mesh(false, BLOB_SIZE, 0,
                new VertexAttribute(Usage.Position, 2, "a_position"),
                new VertexAttribute(Usage.ColorPacked, 4, "a_color"),
                new VertexAttribute(Usage.TextureCoordinates, 2,
                        "a_texCoords"));
        // Initialize Body segments
        // ... body definition
        PolygonShape boxPoly = new PolygonShape();
        // Half-extents of 0.2 by 0.05 give each segment a plank 0.4 wide and 0.1 tall. The
        // revolute anchor at local x 0.2 below sits at its right end.
        boxPoly.setAsBox(0.2f, 0.05f);
        int i, nextIndex;

        for (i = 0; i < BLOB_SEGMENTS; i++) {
            // Segment i sits at angle 2π·i/30, measured clockwise from the top because x uses sin
            // and y uses cos. For example, i = 0 lands at (center.x, center.y + 2) and i = 15 at
            // (center.x, center.y − 2).
            float angle = MathUtils.PI2 / BLOB_SEGMENTS * i;
            // Create a body
            BodyDef boxBodyDef = new BodyDef();
            boxBodyDef.type = BodyDef.BodyType.DynamicBody;
            // Rotating by the negative angle keeps each plank's long axis tangent to the circle.
            boxBodyDef.angle = -angle;
            boxBodyDef.position.x = pCenterPoint.x + MathUtils.sin(angle) * BLOB_RADIUS;
            boxBodyDef.position.y = pCenterPoint.y + MathUtils.cos(angle) * BLOB_RADIUS;
            Body boxBody = mWorld.createBody(boxBodyDef);
            // A negative gravity scale makes the segments rise at a fifth of world gravity.
            boxBody.setGravityScale(-0.2f);
            boxBody.setUserData("BLOB");

            // Add the box to the body
            FixtureDef fd = new FixtureDef();
            // Collision category bit for blob fixtures; the mask bits of other fixtures decide
            // what the blob touches.
            fd.filter.categoryBits = 4;
            fd.shape = boxPoly;
            fd.density = 1f;
            boxBody.createFixture(fd);

            // Add body to our array of bodies
            mBlobSegments.add(boxBody);
        }
        // Box2D copies the shape into each fixture, so the shape can be freed once the loop is
        // done.
        boxPoly.dispose();

        // Create segment joints
        for (i = 0; i < BLOB_SEGMENTS; i++) {
            // Wraps the last index to the first so the chain is closed: segment 29 joins segment
            // 0.
            nextIndex = (i == BLOB_SEGMENTS - 1) ? 0 : (i + 1);
            Body bodyA = mBlobSegments.get(i);
            Body bodyB = mBlobSegments.get(nextIndex);
            // ... create revolute joint
            RevoluteJointDef revJointDef = new RevoluteJointDef();
            // The anchor is bodyA's right end in world coordinates. With the tangent layout, this
            // is near where neighbouring planks meet.
            revJointDef.initialize(bodyA, bodyB, bodyA.getWorldPoint(new Vector2(0.2f, 0)));
            // Limits the bend between neighbours to ±π/12 rad, about 15°, which keeps the ring
            // from folding over.
            revJointDef.lowerAngle = -0.2617994f;
            revJointDef.upperAngle = 0.2617994f;
            revJointDef.enableLimit = true;
            mWorld.createJoint(revJointDef);
        }
        // Create some diagonal joints
        for (i = 0; i < BLOB_SEGMENTS; i++) {
            // Starting two segments ahead and stepping by four spreads the cross links around the
            // ring. For i = 0 the partners are 2, 6, …, 26 (seven joints), i = 27 gets only 29,
            // and i = 28 and 29 get none.
            for (int j = i + 2; j < BLOB_SEGMENTS; j += 4) {
                Body bodyA = mBlobSegments.get(i);
                Body bodyB = mBlobSegments.get(j);
                // A frequency of 0.6 Hz with damping 0.5 makes these links springy, so the blob
                // can squash.
                DistanceJointDef distJoint = jointParts(bodyA, bodyB, 0.6f, 0.5f);
                // Only these distance joints go into mJoints; the revolute joints are not stored.
                mJoints.add(mWorld.createJoint(distJoint));
            }
        }

        mUpdate = true;

        // Without GL20 no shader is created, and render takes the fixed-function path.
        if (Gdx.app.getGraphics().isGL20Available()) {
            // Load shader attributes
            mShader = new ShaderProgram(Gdx.files.internal("shaders/default.vert"), Gdx.files.internal("shaders/default.frag"));
            if (!mShader.isCompiled()) {
                // A failed compile is only logged, and the shader object stays in mShader.
                Gdx.app.log("Problem loading shader:", mShader.getLog());
            }
        }
    }

    @Override
    public void destroyPhysics() {
        // Cleared first so that render stops reading the bodies before they are destroyed.
        mUpdate = false;

        // Destroy Body segments
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Body body = mBlobSegments.get(i);
            // Box2D also destroys every joint attached to a body it destroys, so the ring's joints
            // go with the segments.
            mWorld.destroyBody(body);
        }
    }

    /**
     * Builds a distance joint whose rest length is the current distance between the two body
     * centers, acting as a spring with the given frequency and damping.
     */
    private DistanceJointDef jointParts(Body pBodyA, Body pBodyB, float pFrequencyHz, float pDampingRatio) {
        DistanceJointDef distJointDef = new DistanceJointDef();
        distJointDef.initialize(pBodyA, pBodyB, pBodyA.getWorldCenter(), pBodyB.getWorldCenter());
        distJointDef.frequencyHz = pFrequencyHz;
        distJointDef.dampingRatio = pDampingRatio;
        return distJointDef;
    }

    @Override
    public void moveAction(ActionResponse pActionResponse) {
        float forceX = 0f;

        if (pActionResponse == ActionResponse.LEFT) {
            // ActionResponse.val serves as the force magnitude. Any response other than LEFT or
            // RIGHT leaves forceX at zero, and nothing is applied.
            forceX = -pActionResponse.val;
        } else if (pActionResponse == ActionResponse.RIGHT) {
            forceX = pActionResponse.val;
        }
        if (forceX != 0f) {
            // Set force to each body.
            for (int i = 0; i < BLOB_SEGMENTS; i++) {
                Body body = mBlobSegments.get(i);
                // Force is applied while horizontal speed is at most 10, and above that only when
                // it opposes the motion. For example, vx = 12 with forceX > 0 gives a positive
                // product and no push, while forceX < 0 brakes the segment.
                if (Math.abs(body.getLinearVelocity().x)<=10) {
                    body.applyForceToCenter(forceX, 0f, true);
                }
                else if (body.getLinearVelocity().x*forceX<0) {
                    body.applyForceToCenter(forceX, 0f, true);
                }
            }
        }
    }

    @Override
    public void render() {
        if (mUpdate) {
            // Blending lets the transparent parts of the cloud texture show what lies behind it.
            Gdx.gl.glEnable(GL20.GL_BLEND);

            // Binds to the active texture unit, which the shader samples as unit 0 through
            // u_texture below.
            mTexRegBlob.getTexture().bind();

            // The vertices are rebuilt every frame because the segments move and deform.
            mMesh.setVertices(updateVertices());

            if (Gdx.app.getGraphics().isGL20Available()) {

                // Update time
                time += Gdx.graphics.getDeltaTime();

                // Render mesh
                mShader.begin();
                // The vertices are in world units, so the camera's combined matrix projects them
                // to the screen.
                mShader.setUniformMatrix("u_worldView", mCamera.combined);
                mShader.setUniformi("u_texture", 0);
                // Vertex 0 is the fan's hub, and the rim runs around to the closing copy of the
                // first rim point.
                mMesh.render(mShader, GL20.GL_TRIANGLE_FAN);
                mShader.end();
            } else {
                // Render phase
                mMesh.render(GL20.GL_TRIANGLE_FAN, 0, BLOB_SEGMENTS + 2);
            }
        }
    }

    /**
     * Averages, for each segment, the midpoint between it and the segment half a ring away (i + 15
     * modulo 30, so 20 pairs with 5). Because that pairing is a permutation, each body counts
     * twice at half weight, and the result equals the mean of all segment positions.
     */
    @Override
    public Vector2 getCenterPoint() {
        Vector2 centerPoint = new Vector2();

        // Calculate centerPoint
        float accumX = 0f;
        float accumY = 0f;
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            int opposite = (i + BLOB_SEGMENTS / 2) % BLOB_SEGMENTS;
            float x = mBlobSegments.get(i).getPosition().x;
            accumX += (x + mBlobSegments.get(opposite).getPosition().x) / 2;
            float y = mBlobSegments.get(i).getPosition().y;
            accumY += (y + mBlobSegments.get(opposite).getPosition().y) / 2;
        }
        centerPoint.x = accumX / BLOB_SEGMENTS;
        centerPoint.y = accumY / BLOB_SEGMENTS;

        return centerPoint;
    }

    /**
     * Fills the fan array from the current body positions: 32 vertices of 5 floats, 160 floats in
     * all.
     */
    private float[] updateVertices() {
        float n0U;
        float n0V;
        float nU;
        float nV;
        float difU;
        float difV;

        // Center, the surrounding points and the closing point.
        float[] vertices = new float[(BLOB_SEGMENTS + 2) * VERTEX_SIZE];
        // The region may be a sub-rectangle of its texture, so a normalized coordinate n in [0, 1]
        // maps to U + difU·n.
        difU = mTexRegBlob.getU2() - mTexRegBlob.getU();
        difV = mTexRegBlob.getV2() - mTexRegBlob.getV();
        // The center vertex samples the middle of the region.
        n0U = .5f;
        n0V = .5f;

        Vector2 centerPoint = getCenterPoint();

        // 0, Center point of blob
        vertices[VERTEX_INDEX_X] = centerPoint.x;
        vertices[VERTEX_INDEX_Y] = centerPoint.y;
        vertices[COLOR_INDEX] = Color.WHITE.toFloatBits();
        vertices[TEXTURECOORDINATES_INDEX_U] = mTexRegBlob.getU() + difU * n0U;
        vertices[TEXTURECOORDINATES_INDEX_V] = mTexRegBlob.getV() + difV * n0V;

        // 1-n, The points the surround the body.
        Vector2 vPoint;
        float angle;
        double sAngle;
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            // Copied because Body.getPosition returns a vector that Box2D reuses, and the add
            // below must not change it.
            vPoint = mBlobSegments.get(i).getPosition().cpy();

            // Each rim point moves MAX_DIST_GLOW along the angle that Tools.getAngle gives for
            // this point and the center. It uses the same sin-for-x, cos-for-y convention as
            // createPhysics.
            angle = Tools.getAngle(vPoint, centerPoint);
            vPoint.add(MathUtils.sin(angle) * MAX_DIST_GLOW,
                    MathUtils.cos(angle) * MAX_DIST_GLOW);

            // Position XY
            vertices[(i + 1) * VERTEX_SIZE + VERTEX_INDEX_X] = vPoint.x;
            vertices[(i + 1) * VERTEX_SIZE + VERTEX_INDEX_Y] = vPoint.y;
            // Color
            vertices[(i + 1) * VERTEX_SIZE + COLOR_INDEX] = Color.WHITE.toFloatBits();
            // Texture point, distance from center 0.5
            sAngle = 2 * Math.PI / BLOB_SEGMENTS * (i + 1);
            nU = (float) Math.sin(sAngle) * 0.5f + 0.5f;
            nV = (float) Math.cos(sAngle) * 0.5f + 0.5f;
            vertices[(i + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_U] = mTexRegBlob.getU() + difU * nU;
            vertices[(i + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_V] = mTexRegBlob.getV() + difV * nV;
        }

        // Last point
        vertices[(BLOB_SEGMENTS + 1) * VERTEX_SIZE + VERTEX_INDEX_X] = vertices[(0 + 1) * VERTEX_SIZE + VERTEX_INDEX_X];
        vertices[(BLOB_SEGMENTS + 1) * VERTEX_SIZE + VERTEX_INDEX_Y] = vertices[(0 + 1) * VERTEX_SIZE + VERTEX_INDEX_Y];
        vertices[(BLOB_SEGMENTS + 1) * VERTEX_SIZE + COLOR_INDEX] = vertices[(0 + 1) * VERTEX_SIZE + COLOR_INDEX];
        vertices[(BLOB_SEGMENTS + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_U] = vertices[(0 + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_U];
        vertices[(BLOB_SEGMENTS + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_V] = vertices[(0 + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_V];

        return vertices;
    }

    /**
     * Snaps every segment back to its rest place on the circle around pCenter, in the same layout
     * createPhysics uses. Each segment gets the same velocity and loses its spin, so the existing
     * joints again match their rest shape.
     */
    public void updateCenter(Vector2 pCenter, Vector2 pVelocity) {
        //		body center
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            float angle = MathUtils.PI2 / BLOB_SEGMENTS * i;
            Body body = mBlobSegments.get(i);
            body.setTransform(
                    pCenter.x + MathUtils.sin(angle) * BLOB_RADIUS,
                    pCenter.y + MathUtils.cos(angle) * BLOB_RADIUS,
                    -angle);
            body.setLinearVelocity(pVelocity);
            body.setAngularVelocity(0f);
        }
    }

    // Getters

    @Override
    public ArrayList<Body> getBodies() {
        // Returns the live list, so callers see and can change the same segments.
        return mBlobSegments;
    }

    @Override
    public void moveTo(Vector2 pPoint) {
    }

    /**
     * Segments are placed and given their velocity before being switched on, so they enter the
     * simulation already in rest shape.
     */
    @Override
    public void activateBodies(Vector2 pCenterPoint, Vector2 pVelocity) {
        updateCenter(pCenterPoint, pVelocity);

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Body body = mBlobSegments.get(i);
            body.setActive(true);
        }
    }

    @Override
    public void deactivateBodies() {
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Body body = mBlobSegments.get(i);
            body.setActive(false);
        }
    }

    /**
     * Mean linear velocity of the 30 segments.
     */
    @Override
    public Vector2 getVelocity() {
        Vector2 vel = new Vector2();

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Body body = mBlobSegments.get(i);
            vel.x += body.getLinearVelocity().x;
            vel.y += body.getLinearVelocity().y;
        }

        vel.x /= BLOB_SEGMENTS;
        vel.y /= BLOB_SEGMENTS;

        return vel;
    }

    @Override
    public void dispose() {
        // The mesh is created in createPhysics, so dispose needs that call to have happened first.
        mMesh.dispose();
        // The shader only exists when GL20 is available.
        if (mShader != null) {
            mShader.dispose();
        }
    }
}
