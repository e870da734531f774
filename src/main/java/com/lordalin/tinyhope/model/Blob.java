/*
 * Builds a Box2D soft body from a ring of 30 small dynamic boxes chained by limited revolute
 * joints and braced across the ring by distance springs, and draws it each frame as a textured
 * triangle fan around the ring's mean position. createPhysics must run before render or dispose
 * touch the mesh, and destroyPhysics removes the bodies and stops drawing through mUpdate.
 * activateBodies and deactivateBodies re-lay and toggle the same bodies. Motion comes from
 * moveAction forces, or from moveTo, which render drives by setting velocities until the center
 * reaches the target x. setFade installs an alpha action whose color render applies to every
 * vertex.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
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
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;

public class Blob extends StateOfMatter {

    /**
     * Number of boxes in the ring, spaced 2π/30 rad (12°) apart; loops wrap index BLOB_SEGMENTS -
     * 1 back to 0.
     */
    public static final int BLOB_SEGMENTS = 30;
    /**
     * Passed to the Mesh as its vertex capacity of 150; each frame uses only BLOB_SEGMENTS + 2 =
     * 32 vertices (the center, 30 rim vertices and a closing repeat).
     */
    public static final int BLOB_SIZE = 5 * 30;

    /**
     * Floats per vertex: x, y, one packed color float, then u and v, matching the three mesh
     * attributes; the index constants are offsets within one vertex.
     */
    public static final int VERTEX_SIZE = 5;
    public static final int VERTEX_INDEX_X = 0;
    public static final int VERTEX_INDEX_Y = 1;
    public static final int COLOR_INDEX = 2;
    public static final int TEXTURECOORDINATES_INDEX_U = 3;
    public static final int TEXTURECOORDINATES_INDEX_V = 4;

    /**
     * Rest radius of the ring in world units, used at creation and again when updateCenter re-lays
     * the bodies.
     */
    private static float radius = 2.f;
    /**
     * Distance each rim vertex is moved from its body's position when the mesh is built, so the
     * drawn outline differs from the physics ring.
     */
    private static float maxDistGlow = 0.5f;
    private ArrayList<Body> mBlobSegments;
    /**
     * Holds only the distance joints; the revolute joints are created but not kept.
     */
    private ArrayList<Joint> mJoints;
    /**
     * True between createPhysics and destroyPhysics. render draws nothing while it is false, which
     * also keeps render away from a mesh that has not been built.
     */
    private boolean mUpdate;
    private Mesh mMesh;
    private ShaderProgram mShader;
    private TextureRegion mTexRegBlob;
    private Color mColor = Color.WHITE.cpy();
    /**
     * Target set by moveTo; null when no guided move is running.
     */
    private Vector2 mToPoint;
    private AlphaAction mAlphaAction;

    public Blob(World pWorld, OrthographicCamera pCamera) {
        super(pWorld, pCamera);

        // Load the sprites
        Texture texBlob = AssetsHandler.assetManager.get("gfx/blob.png");

        mTexRegBlob = new TextureRegion(texBlob);
    }

    @Override
    public void createPhysics(Vector2 pCenterPoint) {
        mBlobSegments = new ArrayList<Body>();
        mJoints = new ArrayList<Joint>();
        mMesh = new Mesh(false, BLOB_SIZE, 0,
                new VertexAttribute(VertexAttributes.Usage.Position, 2,
                        ShaderProgram.POSITION_ATTRIBUTE),
                new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4,
                        ShaderProgram.COLOR_ATTRIBUTE),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2,
                        "a_texCoords"));

        // Half-extents of 0.2 by 0.05 give a 0.4 x 0.1 box, close to the 0.418 chord between
        // neighboring rest positions (2·2·sin 6°), so adjacent boxes nearly meet end to end.
        PolygonShape boxPoly = new PolygonShape();
        boxPoly.setAsBox(0.2f, 0.05f);

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            // With sin for x and cos for y, segment 0 sits straight above the center and indices
            // step clockwise; for example, i = 1 lands at (cx + 0.416, cy + 1.956).
            float angle = 2 * MathUtils.PI / BLOB_SEGMENTS * i;
            // create a body definition
            BodyDef boxBodyDef = new BodyDef();
            boxBodyDef.type = BodyDef.BodyType.DynamicBody;
            // Rotating by -angle lays each box's long x axis along the ring's tangent.
            boxBodyDef.angle = -angle;
            boxBodyDef.position.x = pCenterPoint.x + MathUtils.sin(angle) * radius;
            boxBodyDef.position.y = pCenterPoint.y + MathUtils.cos(angle) * radius;

            Body boxBody = mWorld.createBody(boxBodyDef);
            boxBody.setUserData("BLOB");
            // create a fixture definition to apply our shape to
            FixtureDef fd = new FixtureDef();
            // Collision category bit for the segments; only categoryBits is set, so the mask keeps
            // the FixtureDef default.
            fd.filter.categoryBits = 0x0004;
            fd.shape = boxPoly;
            fd.density = 1f;

            // create a fixture from our fixture definition
            boxBody.createFixture(fd);

            mBlobSegments.add(boxBody);
        }

        // clean up after ourselves
        boxPoly.dispose();

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            int nextIndex = i == BLOB_SEGMENTS - 1 ? 0 : i + 1;
            Body bodyA = mBlobSegments.get(i);
            Body bodyB = mBlobSegments.get(nextIndex);

            RevoluteJointDef revJointDef = new RevoluteJointDef();
            // The anchor is the local point (0.2, 0), the clockwise end of box A, which lies next
            // to box B.
            revJointDef.initialize(bodyA, bodyB, bodyA.getWorldPoint(new Vector2(0.2f, 0f)));
            // initialize records the rest relative angle as the reference, so these limits allow
            // ±0.2618 rad (15°) of bend around the resting 12° turn between neighbors.
            revJointDef.lowerAngle = -0.2617994f;
            revJointDef.upperAngle = 0.2617994f;
            revJointDef.enableLimit = true;
            mWorld.createJoint(revJointDef);
        }

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            // Each segment gets springs to every fourth segment starting two ahead. For i = 0 that
            // is 2, 6, 10, … 26, seven joints, and the count shrinks as i grows because j stays
            // below 30.
            for (int j = i + 2; j < BLOB_SEGMENTS; j += 4) {
                Body bodyA = mBlobSegments.get(i);
                Body bodyB = mBlobSegments.get(j);
                // 0.9 Hz with a damping ratio of 0.5 makes springs that let the ring squash and
                // recover instead of staying rigid.
                DistanceJointDef distJoint = jointParts(bodyA, bodyB, 0.9f, 0.5f);
                mJoints.add(mWorld.createJoint(distJoint));
            }
        }

        mUpdate = true;

        // Without GL20 no shader is built, and render takes the fixed-function path instead.
        if (Gdx.app.getGraphics().isGL20Available()) {
            mShader = new ShaderProgram(Gdx.files.internal("shaders/default.vert"),
                    Gdx.files.internal("shaders/default.frag"));

            if (!mShader.isCompiled()) {
                // A failed compile is only logged; render still uses the shader.
                Gdx.app.log("Problem loading shader:", mShader.getLog());
            }
        }
    }

    @Override
    public void destroyPhysics() {
        // Cleared first so render stops reading bodies that are about to be destroyed; Box2D's
        // destroyBody also removes the joints attached to each body.
        mUpdate = false;

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Body body = mBlobSegments.get(i);
            mWorld.destroyBody(body);
        }
    }

    /**
     * Builds a spring between the two bodies' world centers. initialize sets the rest length to
     * their current distance, so the springs hold the shape the ring has when created.
     */
    private DistanceJointDef jointParts(Body pBodyA, Body pBodyB, float pFrequencyHz, float pDampingRatio) {
        DistanceJointDef distJointDef = new DistanceJointDef();

        distJointDef.initialize(pBodyA, pBodyB,
                pBodyA.getWorldCenter(), pBodyB.getWorldCenter());

        distJointDef.frequencyHz = pFrequencyHz;
        distJointDef.dampingRatio = pDampingRatio;

        return distJointDef;
    }

    @Override
    public void moveAction(ActionResponse pActionResponse) {
        float forceX = 0;
        float forceY = 0;

        // LEFT and RIGHT give a horizontal push of size val and DOWN a fixed downward -1; any
        // other response applies no force.
        if (pActionResponse == ActionResponse.LEFT) {
            forceX = -pActionResponse.val;
        } else if (pActionResponse == ActionResponse.RIGHT) {
            forceX = pActionResponse.val;
        }

        if (pActionResponse == ActionResponse.DOWN) {
            forceY = -1f;
        }

        if (forceX != 0 || forceY != 0) {
            for (int i = 0; i < BLOB_SEGMENTS; i++) {
                int next = (i == BLOB_SEGMENTS - 1) ? 0 : i + 1;
                Body bodyI = mBlobSegments.get(i);
                Body bodyNext = mBlobSegments.get(next);

                // Unit vector from this segment to the next one clockwise.
                float dx = bodyNext.getPosition().x - bodyI.getPosition().x;
                float dy = bodyNext.getPosition().y - bodyI.getPosition().y;

                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Two segments at the same spot would divide by zero; a distance of 1 leaves the
                // near-zero dx and dy as they are.
                if (distance < 0.0001f) {
                    distance = 1.0f;
                }

                dx /= distance;
                dy /= distance;

                // Speed cap: while |x velocity| is at most 25 the force always applies; above that
                // only a force opposing the motion does, so input can brake but not speed up
                // further. A DOWN-only push, with forceX 0, is dropped above the cap.
                if (Math.abs(bodyI.getLinearVelocity().x) <= 25f) {
                    // The force is forceX times the clockwise tangent plus the straight push, so
                    // the ring rolls as it moves. Pushing right with val v gives the top segment
                    // about (2v, -0.1v) and the bottom one about (0, 0), a clockwise roll.
                    bodyI.applyForceToCenter(forceX * dx + forceX, forceX * dy + forceY, true);
                } else {
                    if (bodyI.getLinearVelocity().x * forceX < 0) {
                        bodyI.applyForceToCenter(forceX * dx + forceX, forceX * dy + forceY, true);
                    }
                }
            }
        }
    }

    public void update() {
        // Do nothing.
    }

    @Override
    public void render() {
        if (mUpdate) {
            // Blending lets the fade's alpha and the texture's transparency show.
            Gdx.gl.glEnable(GL10.GL_BLEND);


            // Check if fade is required
            if (mAlphaAction != null) {
                mAlphaAction.act(Gdx.graphics.getDeltaTime());
                // The fade writes into the color handed to it in setFade; reading it back here
                // tints every vertex built this frame.
                mColor = mAlphaAction.getColor();
            }

            // Check if we want to move to a point.
            updateToPoint();

            mMesh.setVertices(updateVertices());

            if (Gdx.app.getGraphics().isGL20Available()) {
                // this basically says, we want 0 (the first active texture unit) to be active when we render
                // our texture
                mTexRegBlob.getTexture().bind();

                mShader.begin();
                mShader.setUniformMatrix("u_worldView", mCamera.combined);
                mShader.setUniformi("u_texture", 0);
                // Fans out from vertex 0, the center, over the 31 rim vertices; the last repeats
                // the first rim vertex to close the shape.
                mMesh.render(mShader, GL10.GL_TRIANGLE_FAN);
                mShader.end();
            } else {
                // Fixed-function path drawing the same 32 vertices from offset 0.
                mMesh.render(GL10.GL_TRIANGLE_FAN, 0, BLOB_SEGMENTS + 2);
            }
        }
    }

    @Override
    public Vector2 getCenterPoint() {
        Vector2 centerPoint = new Vector2();
        float x = 0f;
        float y = 0f;

        // Sums the midpoint of each segment and its opposite (i and i + 15). Every body appears in
        // two pairs, so the result equals the plain mean of all 30 positions.
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            int opposite = (i + BLOB_SEGMENTS / 2) % BLOB_SEGMENTS;
            x += (mBlobSegments.get(i).getPosition().x + mBlobSegments.get(opposite).getPosition().x) / 2f;
            y += (mBlobSegments.get(i).getPosition().y + mBlobSegments.get(opposite).getPosition().y) / 2f;
        }

        centerPoint.x = x / BLOB_SEGMENTS;
        centerPoint.y = y / BLOB_SEGMENTS;

        return centerPoint;
    }

    private float[] updateVertices() {
        // 32 vertices × 5 floats = 160.
        float[] vertices = new float[(BLOB_SEGMENTS + 2) * VERTEX_SIZE];

        // Region size in texture space, so 0..1 coordinates map into the region rather than the
        // whole texture.
        float difU = mTexRegBlob.getU2() - mTexRegBlob.getU();
        float difV = mTexRegBlob.getV2() - mTexRegBlob.getV();

        // Center point always goes to the middle of the image
        final float n0U = 0.5f;
        final float n0V = 0.5f;

        Vector2 centerPoint = getCenterPoint();
        vertices[VERTEX_INDEX_X] = centerPoint.x;
        vertices[VERTEX_INDEX_Y] = centerPoint.y;
        vertices[COLOR_INDEX] = mColor.toFloatBits();
        vertices[TEXTURECOORDINATES_INDEX_U] = mTexRegBlob.getU() + difU * n0U;
        vertices[TEXTURECOORDINATES_INDEX_V] = mTexRegBlob.getV() + difV * n0V;

        // Update blob segments
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            Vector2 vPoint = mBlobSegments.get(i).getPosition().cpy();
            float angle = Tools.getAngle(vPoint, centerPoint);
            // Each rim vertex is offset maxDistGlow from its body along the angle Tools.getAngle
            // gives for the body and center, with the same sin-for-x, cos-for-y convention as
            // createPhysics.
            vPoint.x = vPoint.x + MathUtils.sin(angle) * maxDistGlow;
            vPoint.y = vPoint.y + MathUtils.cos(angle) * maxDistGlow;
            vertices[(i + 1) * VERTEX_SIZE + VERTEX_INDEX_X] = vPoint.x;
            vertices[(i + 1) * VERTEX_SIZE + VERTEX_INDEX_Y] = vPoint.y;
            vertices[(i + 1) * VERTEX_SIZE + COLOR_INDEX] = mColor.toFloatBits();

            // Texture points lie on a circle of radius 0.5 around the region center at 12°·(i +
            // 1), fixed however the bodies move, so the image deforms with the ring; for example,
            // i = 14 gives 180° and (nU, nV) = (0.5, 0).
            double sAngle = (2 * Math.PI / BLOB_SEGMENTS) * (i + 1);
            float nU = (float) Math.sin(sAngle) * 0.5f + 0.5f;
            float nV = (float) Math.cos(sAngle) * 0.5f + 0.5f;
            vertices[(i + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_U] = mTexRegBlob.getU() + difU * nU;
            vertices[(i + 1) * VERTEX_SIZE + TEXTURECOORDINATES_INDEX_V] = mTexRegBlob.getV() + difV * nV;
        }

        // Close blob
        int delta = (BLOB_SEGMENTS + 1) * VERTEX_SIZE;
        // Vertex 31 copies vertex 1, so the fan's last triangle ends where the rim began.
        vertices[delta + VERTEX_INDEX_X] = vertices[VERTEX_SIZE + VERTEX_INDEX_X];
        vertices[delta + VERTEX_INDEX_Y] = vertices[VERTEX_SIZE + VERTEX_INDEX_Y];
        vertices[delta + COLOR_INDEX] = vertices[VERTEX_SIZE + COLOR_INDEX];
        vertices[delta + TEXTURECOORDINATES_INDEX_U] = vertices[VERTEX_SIZE + TEXTURECOORDINATES_INDEX_U];
        vertices[delta + TEXTURECOORDINATES_INDEX_V] = vertices[VERTEX_SIZE + TEXTURECOORDINATES_INDEX_V];

        return vertices;
    }

    /**
     * Re-lays every segment on the rest ring around pCenter with the createPhysics formula and
     * gives all of them the same velocity and no spin, discarding any deformation.
     */
    private void updateCenter(Vector2 pCenter, Vector2 pVelocity) {
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            float angle = 2 * MathUtils.PI / BLOB_SEGMENTS * i;
            Body body = mBlobSegments.get(i);
            body.setTransform(pCenter.x + MathUtils.sin(angle) * radius,
                    pCenter.y + MathUtils.cos(angle) * radius,
                    -angle);
            body.setLinearVelocity(pVelocity);
            body.setAngularVelocity(0f);
        }
    }

    @Override
    public ArrayList<Body> getBodies() {
        return mBlobSegments;
    }

    @Override
    public void activateBodies(Vector2 pCenterPoint, Vector2 pVelocity) {
        // Placement comes before activation, so the bodies rejoin the simulation already in rest
        // shape.
        updateCenter(pCenterPoint, pVelocity);
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            mBlobSegments.get(i).setActive(true);
        }
    }

    @Override
    public void deactivateBodies() {
        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            mBlobSegments.get(i).setActive(false);
        }
    }

    @Override
    public Vector2 getVelocity() {
        Vector2 vel = new Vector2();

        // Mean of the segments' linear velocities; each component is divided by 30.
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
    public void moveTo(Vector2 pPoint) {
        // Only stores the target; render performs the move each frame through updateToPoint.
        mToPoint = pPoint;
    }

    private void updateToPoint() {
        Vector2 centerPoint = getCenterPoint();

        if (mToPoint != null) {
            float xDiff = centerPoint.x - mToPoint.x;
            // Fixed speed of 10 toward the target; for example, center x 5 and target 8 give xDiff
            // -3 and xVel +10.
            float xVel = xDiff > 0 ? -10f : 10f;

            // Within 0.2 of the target the move ends and every segment stops. Only x is compared,
            // and vertical velocity is held at 0 while moving.
            if (Math.abs(xDiff) < 0.2f) {
                mToPoint = null;

                for (int i = 0; i < BLOB_SEGMENTS; i++) {
                    Body body = mBlobSegments.get(i);
                    body.setLinearVelocity(0f, 0f);
                }
            } else {
                for (int i = 0; i < BLOB_SEGMENTS; i++) {
                    Body body = mBlobSegments.get(i);
                    body.setLinearVelocity(xVel, 0f);
                }
            }
        }
    }

    public void setFade(float pAlpha, float pDuration) {
        // Replaces any fade in progress; the action targets mColor, so its alpha reaches the
        // vertices through render.
        mAlphaAction = Actions.alpha(pAlpha, pDuration);
        mAlphaAction.setColor(mColor);
    }

    @Override
    public void dispose() {
        // Frees the mesh and shader; the physics bodies are removed separately by destroyPhysics.
        mMesh.dispose();
        // The shader only exists when GL20 is available.
        if (mShader != null) {
            mShader.dispose();
        }
    }
}
