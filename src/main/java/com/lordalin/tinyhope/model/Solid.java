/*
 * Solid form of the character: one dynamic body whose fixture shape comes from the "ice" entry of
 * the body editor loader, sized from the square region. It is drawn with its own SpriteBatch,
 * rotated to the body angle. createPhysics creates that batch, so it must run before render or
 * dispose. Switching only moves the body and toggles its active flag.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.lordalin.tinyhope.enums.ActionResponse;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;

public class Solid extends StateOfMatter {

  public Body mBody;
  private SpriteBatch mSpriteBatch;
  private TextureRegion mTexReg = AssetsHandler.findRegion("solid");
  private Vector2 forcePoint;

  public Solid(World pWorld, OrthographicCamera pCamera) {
    super(pWorld, pCamera);
  }

  @Override
  public void createPhysics(Vector2 pCenterPoint) {
    mSpriteBatch = new SpriteBatch();

    // height is equal to width on this one
    float maxSide = mTexReg.getRegionWidth();

    float scale = maxSide * Tools.GAMEWORLD_SCALE;

    BodyDef bd = new BodyDef();
    // The body origin goes half a side below and left of the center point.
    bd.position.set(pCenterPoint.x - scale / 2f, pCenterPoint.y - scale / 2f);
    bd.type = BodyDef.BodyType.DynamicBody;

    FixtureDef fd = new FixtureDef();
    fd.density = 0.5f;
    fd.friction = 0.5f;
    fd.restitution = 0.3f;

    mBody = mWorld.createBody(bd);
    mBody.setUserData("BLOB");
    fd.filter.categoryBits = 4;
    AssetsHandler.bodyEditorLoader.attachFixture(mBody, "ice", fd, scale, scale);
  }

  @Override
  public void destroyPhysics() {
    mWorld.destroyBody(mBody);
  }

  @Override
  public void moveAction(final ActionResponse pActionResponse) {
    float forceX = 0f;

    if (pActionResponse == ActionResponse.LEFT) {
      forceX = -pActionResponse.val;
    } else if (pActionResponse == ActionResponse.RIGHT) {
      forceX = pActionResponse.val;
    }

    forcePoint = mBody.getWorldCenter().cpy().add(forceX * 1.5f, 1f);
    mBody.applyForce(new Vector2(90f * forceX, -25f), forcePoint, true);

    mBody.setAngularDamping(1.5f);
  }

  @Override
  public Vector2 getCenterPoint() {
    return mBody.getWorldCenter().cpy();
  }

  @Override
  public void render() {
    // Region pixels times the world scale give the drawn size, and the origin at half the region
    // keeps rotation about its middle.
    float width = mTexReg.getRegionWidth();
    float height = mTexReg.getRegionHeight();
    float originX = width / 2f;
    float originY = height / 2f;
    float scaleX = Tools.GAMEWORLD_SCALE;
    float scaleY = Tools.GAMEWORLD_SCALE;

    mSpriteBatch.setProjectionMatrix(mCamera.combined);
    mSpriteBatch.begin();

    // body angle converted from radians to degrees
    mSpriteBatch.draw(mTexReg,
        mBody.getWorldCenter().x - originX,
        mBody.getWorldCenter().y - originY,
        originX,
        originY,
        width,
        height,
        scaleX,
        scaleY,
        mBody.getAngle() * MathUtils.radiansToDegrees);

    mSpriteBatch.end();
  }

  public void updateCenter(final Vector2 pCenter, final Vector2 pVelocity) {
    // Puts the origin 2 units below and left of pCenter, clears rotation and spin, and sets the
    // given velocity.
    mBody.setTransform(pCenter.x - 2f, pCenter.y - 2f, 0);
    mBody.setLinearVelocity(pVelocity);
    mBody.setAngularVelocity(0);
  }

  @Override
  public ArrayList<Body> getBodies() {
    // Builds a new one-element list on each call.
    ArrayList<Body> bodies = new ArrayList<Body>();
    bodies.add(mBody);

    return bodies;
  }

  @Override
  public void activateBodies(final Vector2 pCenterPoint, final Vector2 pVelocity) {
    updateCenter(pCenterPoint, pVelocity);
    mBody.setActive(true);
  }

  @Override
  public void deactivateBodies() {
    mBody.setActive(false);
  }

  @Override
  public Vector2 getVelocity() {
    return mBody.getLinearVelocity();
  }

  @Override
  public void moveTo(final Vector2 pPoint) {
  }

  @Override
  public void dispose() {
    mSpriteBatch.dispose();
  }

}
