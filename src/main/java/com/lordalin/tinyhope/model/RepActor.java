/*
 * Draws a texture region tiled across a rectangle as one mesh with its own shader. The constructor
 * sets the position, builds the mesh from that position and the desired size, and loads the
 * shader, logging its log if compilation fails. The vertices are in world coordinates fixed at
 * construction, so later position changes do not move the drawing.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.util.Tools;

public class RepActor extends Actor implements Disposable {

  private ShaderProgram mShader;

  private Mesh mMesh;

  private Camera mCamera;

  private TextureRegion mTexReg;

  public RepActor(Camera pCamera, TextureRegion pTexReg, float pX, float pY, float pDesiredWidth, float pDesiredHeight) {
    setPosition(pX, pY);

    mCamera = pCamera;
    mTexReg = pTexReg;

    mMesh = createQuad(pDesiredWidth, pDesiredHeight);
    mShader = new ShaderProgram(Gdx.files.internal("shaders/default.vert"), Gdx.files.internal("shaders/default.frag"));
    if (!mShader.isCompiled()) {
      Gdx.app.log("Problem loading shader:", mShader.getLog());
    }
  }

  @Override
  public void draw(SpriteBatch batch, float parentAlpha) {
    batch.end();
    Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    Gdx.gl20.glEnable(GL20.GL_BLEND);

    mTexReg.getTexture().bind();

    mShader.begin();
    mShader.setUniformMatrix("u_worldView", mCamera.combined);
    mShader.setUniformi("u_texture", 0);
    mMesh.render(mShader, GL20.GL_TRIANGLES);
    mShader.end();

    batch.begin();
  }

  /**
   * Tile size is the region size in world units. A partial last column or row is trimmed in both
   * geometry and texture. Example: tile width 2 and desired width 5 give 3 columns and uLastRep
   * 0.5. The last column then spans 4 to 5 past getX() and uses half the U range. An exact
   * multiple gives 0 and full tiles.
   */
  public Mesh createQuad(float pDesiredWidth, float pDesiredHeight) {
    final float texWidth = mTexReg.getRegionWidth() * Tools.GAMEWORLD_SCALE;
    final float texHeight = mTexReg.getRegionHeight() * Tools.GAMEWORLD_SCALE;

    // fall back to the texture size when no size is given
    final float desiredW = pDesiredWidth > 0 ? pDesiredWidth : texWidth;
    final float desiredH = pDesiredHeight > 0 ? pDesiredHeight : texHeight;

    // determine how many times the image needs to be repeated
    int xReps = MathUtils.ceil(desiredW / texWidth);
    int yReps = MathUtils.ceil(desiredH / texHeight);

    float uLastRep = (desiredW % texWidth) / texWidth;
    float vLastRep = (desiredH % texHeight) / texHeight;

    // Each tile is two triangles of six vertices, each vertex x, y, z, u, v, so 30 floats.
    float[] verts = new float[xReps * 30 * yReps];
    int vId = 0;

    float lastU = mTexReg.getU() + (mTexReg.getU2() - mTexReg.getU()) * uLastRep;
    // The trimmed top row starts at the tile's bottom edge (V2), so it takes the bottom part.
    float lastV = mTexReg.getV2() - (mTexReg.getV2() - mTexReg.getV()) * vLastRep;

    for (int i = 0; i < xReps; i++) {
      for (int j = 0; j < yReps; j++) {
        // xy0 bottom left
        final float x0 = getX() + i * texWidth;
        // Full tiles reach 0.05 past their neighbour's edge, so neighbouring quads overlap
        // slightly; trimmed tiles drop this.
        float x1 = getX() + (i + 1) * texWidth + 0.05f;
        final float y0 = getY() + j * texHeight;
        float y1 = getY() + (j + 1) * texHeight + 0.05f;
        float u0 = mTexReg.getU();
        float u1 = mTexReg.getU2();
        float v0 = mTexReg.getV();
        float v1 = mTexReg.getV2();

        // manage x width repetition
        if (i == xReps - 1 && uLastRep > 0) {
          x1 = getX() + i * texWidth + uLastRep * texWidth;
          u1 = lastU;
        }

        // manage y height repetition
        if (j == yReps - 1 && vLastRep > 0) {
          y1 = getY() + j * texHeight + vLastRep * texHeight;
          v0 = lastV;
        }

        // First triangle: bottom left, top left, bottom right. V is flipped, so V2 sits at the
        // bottom edge.
        verts[vId++] = x0;
        verts[vId++] = y0;
        verts[vId++] = 0;
        verts[vId++] = u0;
        verts[vId++] = v1;

        verts[vId++] = x0;
        verts[vId++] = y1;
        verts[vId++] = 0;
        verts[vId++] = u0;
        verts[vId++] = v0;

        verts[vId++] = x1;
        verts[vId++] = y0;
        verts[vId++] = 0;
        verts[vId++] = u1;
        verts[vId++] = v1;

        // Second triangle: top left, top right, bottom right.
        verts[vId++] = x0;
        verts[vId++] = y1;
        verts[vId++] = 0;
        verts[vId++] = u0;
        verts[vId++] = v0;

        verts[vId++] = x1;
        verts[vId++] = y1;
        verts[vId++] = 0;
        verts[vId++] = u1;
        verts[vId++] = v0;

        verts[vId++] = x1;
        verts[vId++] = y0;
        verts[vId++] = 0;
        verts[vId++] = u1;
        verts[vId++] = v1;
      }
    }

    // There is no index buffer, and the vertex count matches the array filled above. The attribute
    // names must match the shader inputs.
    final Mesh mesh = new Mesh(false, xReps * 6 * yReps, 0, new VertexAttribute(
        VertexAttributes.Usage.Position, 3, "a_position"), new VertexAttribute(
        VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoords"));
    mesh.setVertices(verts);

    return mesh;
  }

  /**
   * Releases the mesh and the shader; GamePlayScreen.dispose calls it for its level actors.
   */
  @Override
  public void dispose() {
    mMesh.dispose();
    mShader.dispose();
  }

}
