/*
 * Draws a rectangle of animated water through its own shader instead of the SpriteBatch. The
 * constructor loads the water and displacement textures, sizes the actor from the given size or
 * the texture, compiles the shader and builds one quad mesh in world coordinates. act advances a
 * time counter. draw pauses the batch so render can issue raw GL calls with additive blending and
 * pass a phase derived from that counter. The mesh bakes in position and scale at construction, so
 * later setPosition, setSize or setScale calls do not change what is drawn; dispose frees the mesh
 * and shader but not the two textures.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;

public class ToxicWaterActor extends Actor implements Disposable {
    private Camera mCamera;
    private Texture texWater;
    private Texture texWaterDispl;
    private ShaderProgram mShader;
    private Mesh waterMesh;
    private float time;

    public ToxicWaterActor(Camera pCamera, float pX, float pY, float pWidth, float pHeight) {
        mCamera = pCamera;
        setPosition(pX, pY);

        texWater = AssetsHandler.getTexture("toxic_water.png");
        texWater.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Horizontal repeat lets u run past 1 and tile the water across a wide quad; vertically
        // the texture is clamped, so v past 1 repeats the edge row instead of tiling.
        texWater.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);

        float texWidth = texWater.getWidth() * Tools.GAMEWORLD_SCALE;
        float texHeight = texWater.getHeight() * Tools.GAMEWORLD_SCALE;

        // A zero width or height falls back to the texture's size in world units.
        setSize(pWidth == 0 ? texWidth : pWidth, pHeight == 0 ? texHeight : pHeight);
        // The scale is how many texture copies fit, later used as the texture coordinate range: a
        // 200 px wide texture at a world scale of 0.01 is 2 units, so a width of 6 gives scaleX 3
        // and u runs 0..3, tiling three times.
        setScale(getWidth() / texWidth, getHeight() / texHeight);

        texWaterDispl = AssetsHandler.getTexture("toxic_water_displ.png");
        texWaterDispl.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        mShader = new ShaderProgram(Gdx.files.internal("shaders/water.vert"),
               Gdx.files.internal("shaders/water.frag"));
        if (!mShader.isCompiled())
            Gdx.app.log("Problem loading shader:", mShader.getLog());

        // Corners are relative to the actor; createQuad adds getX/getY and reads the scale, so
        // this call must come after setPosition, setSize and setScale.
        waterMesh = createQuad(0f, 0f, getWidth(), 0f, getWidth(), getHeight(), 0f, getHeight());

        time = 1f;
    }


    @Override
    public void act(float delta) {
        // The counter is never reset, so it grows for the actor's lifetime.
        time += delta;
        super.act(delta);
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        // The batch is ended so its queued sprites are flushed before the raw GL calls, and begun
        // again so actors drawn later still work.
        batch.end();
        render();
        batch.begin();
    }

    public void render() {

    	// One full turn of phase per unit of time; a single 2π is subtracted when above 2π, e.g.
    	// time 1.25 gives 2.5π, then 0.5π.
    	float timeCurrentDisplaceTexture = time * 2 * (float)Math.PI;

    	if (timeCurrentDisplaceTexture > 2 * (float)Math.PI)
    		timeCurrentDisplaceTexture -= 2 * (float)Math.PI;

        Gdx.gl20.glEnable(GL20.GL_BLEND);
        // Additive blending (source times alpha plus destination) brightens what lies underneath;
        // blending is left enabled after render returns.
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        
        texWater.bind(0);
        texWaterDispl.bind(1);

        mShader.begin();
        {
            mShader.setUniformMatrix("u_worldView", mCamera.combined);

            mShader.setUniformi("u_texture", 0);
            mShader.setUniformi("u_texture_displacement", 1);
            // The shader receives the phase negated.
            mShader.setUniformf("timedelta", -timeCurrentDisplaceTexture);

            // A fan over vertices 0,1,2,3 forms triangles (0,1,2) and (0,2,3), covering the quad.
            waterMesh.render(mShader, GL20.GL_TRIANGLE_FAN);
        }
        mShader.end();

        // Binding to unit 1 left that unit active; switching back to unit 0 lets the resumed
        // SpriteBatch bind its textures on the unit its shader samples.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Creates a quad mesh from four corners, relative to the actor position.
     * Each vertex: 3 position coordinates (x,y,z)
     *              2 texture coordinates (u,v), scaled by the actor scale
     *
     * @param _x1 - corner coordinates of the 4 vertices
     * @param _y1
     * @param _x2
     * @param _y2
     * @param _x3
     * @param _y3
     * @param _x4
     * @param _y4
     * @return the quad mesh
     */
    public Mesh createQuad (float _x1, float _y1, float _x2, float _y2,
                            float _x3, float _y3, float _x4, float _y4)
    {
        // Four vertices of five floats each, matching the position (3) and texture coordinate (2)
        // attributes declared below.
        float[] verts = new float[20];
        int i = 0;

        verts[i++] = getX() + _x1; // 0
        verts[i++] = getY() + _y1;
        verts[i++] = 0f;
        // As called from the constructor, this bottom-left corner gets (scaleX, scaleY) and the
        // top-right corner (0, 0), so u decreases from left to right.
        verts[i++] = 1f * getScaleX();
        verts[i++] = 1f * getScaleY();

        verts[i++] = getX() + _x2; // 1
        verts[i++] = getY() + _y2;
        verts[i++] = 0f;
        verts[i++] = 0f * getScaleX();
        verts[i++] = 1f * getScaleY();

        verts[i++] = getX() + _x3; // 2
        verts[i++] = getY() + _y3;
        verts[i++] = 0f;
        verts[i++] = 0f * getScaleX();
        verts[i++] = 0f * getScaleY();

        verts[i++] = getX() + _x4; // 3
        verts[i++] = getY() + _y4;
        verts[i++] = 0f;
        verts[i++] = 1f * getScaleX();
        verts[i++] = 0f * getScaleY();

        //MESH 4 vertices (= 2 triangles)
        Mesh mesh = new Mesh(false, 4, 0,  new VertexAttribute(Usage.Position, 3, "a_position"),
                             new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoords"));
        // The mesh is static with four vertices and no index buffer; the fan order of the vertices
        // defines the triangles.
        mesh.setVertices(verts);

        return mesh;
    }

	@Override
	public void dispose() {
		// The textures are not disposed here.
		waterMesh.dispose();
		mShader.dispose();
	}
}
