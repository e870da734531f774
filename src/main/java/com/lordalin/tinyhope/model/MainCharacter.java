/*
 * Controls the player character, which has three physical forms: blob, gas and solid. Each form is
 * built once, and only the current form's bodies are active. A switch checks the four side contact
 * counters, reads the old velocity, deactivates the old form and activates the new one at a nudged
 * center. Five sensor bodies follow the current form through updateSensors. A carried body is
 * pulled in, held, and spat out on a fresh down press. The expressions singleton is bound to this
 * character and updated and drawn each frame.
 */
package com.lordalin.tinyhope.model;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.lordalin.tinyhope.enums.ActionResponse;

public class MainCharacter extends Actor implements Disposable {

  private World mWorld;

  private OrthographicCamera mCamera;

  /**
   * Body being carried; null when nothing is held.
   */
  public Body mInnerBody;

  /**
   * True while the inner body is being pulled in or spat out, and false once it sits inside or has
   * been released. This class only writes it.
   */
  public boolean disabledContact = false;

  /**
   * Down state from the previous updateInnerBody pass, so holding down spits only once.
   */
  private boolean mPrevDown = false;

  private boolean mIsInside = false;

  private boolean mSpitInnerBody = false;

  // sensor bodies around the character
  private Body mSensorTop;
  private Body mSensorBottom;
  private Body mSensorLeft;
  private Body mSensorRight;
  /**
   * The danger sensor is a 10 by 5 box centred on the character, much larger than the side
   * sensors.
   */
  private Body mSensorDanger;

  // state of matter
  public StateOfMatter mStateOfMatter;

  private StateOfMatter mBlob;
  private StateOfMatter mGas;
  private StateOfMatter mSolid;

  // contact counters for each side
  public int mTopContact;
  public int mBottomContact;
  public int mLeftContact;
  public int mRightContact;

  /**
   * Last action given to moveAction, read by the isAction checks; null means no input.
   */
  private ActionResponse mActionResponse;

  /**
   * The sensors are made first. Each form is then built at the start point and deactivated, and
   * only the blob is activated, with zero velocity.
   */
  public MainCharacter(World pWorld, OrthographicCamera pCamera, Vector2 pCenterPoint) {
    mWorld = pWorld;
    mCamera = pCamera;

    mSensorTop = createSensorBody("SENSOR_TOP", 1.0f, 0.5f);
    mSensorBottom = createSensorBody("SENSOR_BOTTOM", 1.0f, 0.5f);
    mSensorLeft = createSensorBody("SENSOR_LEFT", 0.75f, 1.0f);
    mSensorRight = createSensorBody("SENSOR_RIGHT", 0.75f, 1.0f);
    mSensorDanger = createSensorBody("SENSOR_DANGER", 5f, 2.5f);

    mBlob = new Blob(mWorld, mCamera);
    mBlob.createPhysics(pCenterPoint);
    mBlob.deactivateBodies();

    mGas = new Gas(mWorld, mCamera);
    mGas.createPhysics(pCenterPoint);
    mGas.deactivateBodies();

    mSolid = new Solid(mWorld, mCamera);
    mSolid.createPhysics(pCenterPoint);
    mSolid.deactivateBodies();

    mStateOfMatter = mBlob;
    mStateOfMatter.activateBodies(pCenterPoint, new Vector2(0, 0));

    ExpressionsManager.getInstance().initManager(this);
  }

  /**
   * Builds a dynamic sensor box of twice the given half extents with density 1. The user data
   * string tells the sensors apart. The box stays at the world origin until updateSensors moves
   * it.
   */
  private Body createSensorBody(final String pUserData, float halfW, float halfH) {
    BodyDef bd = new BodyDef();
    PolygonShape boxPol = new PolygonShape();

    bd.type = BodyDef.BodyType.DynamicBody;

    Body body = mWorld.createBody(bd);
    boxPol.setAsBox(halfW, halfH);

    Fixture fix = body.createFixture(boxPol, 1f);
    body.setUserData(pUserData);
    fix.setSensor(true);

    return body;
  }

  /**
   * Returns null when the character is squeezed top and bottom or left and right. Otherwise it
   * returns the current center moved one unit away from each touching side. Example: top and right
   * touching gives center plus (-1, -1).
   */
  private Vector2 checkLimits() {
    Vector2 centerPoint = null;
    // if collision do not switch
    if (!((mTopContact > 0 && mBottomContact > 0) ||
        (mLeftContact > 0 && mRightContact > 0))) {
      centerPoint = mStateOfMatter.getCenterPoint();

      if (mTopContact > 0)
        centerPoint.add(0, -1f);
      else if (mBottomContact > 0)
        centerPoint.add(0, 1f);

      if (mLeftContact > 0)
        centerPoint.add(1f, 0);
      else if (mRightContact > 0)
        centerPoint.add(-1f, 0);
    }

    return centerPoint;
  }

  /**
   * Shows the deny expression and returns false when checkLimits gives null. A held body is spat
   * first. Gas gets half the old velocity plus 4 upward, so (6, -2) becomes (3, 3).
   */
  public boolean switchToGas() {
    Vector2 centerPoint = checkLimits();

    if (centerPoint == null) {
      denyingChange();
      return false;
    }

    if (hasInnerBody())
      spitInnerBody();

    Vector2 velocity = mStateOfMatter.getVelocity();
    velocity.scl(0.5f);
    velocity.add(0, 4f);
    mStateOfMatter.deactivateBodies();

    mStateOfMatter = mGas;
    mStateOfMatter.activateBodies(centerPoint, velocity);
    return true;
  }

  /**
   * Same steps as switchToGas, but any held body is kept and the velocity carries over unchanged.
   */
  public boolean switchToBlob() {
    Vector2 centerPoint = checkLimits();

    if (centerPoint == null) {
      denyingChange();
      return false;
    }

    Vector2 velocity = mStateOfMatter.getVelocity();
    mStateOfMatter.deactivateBodies();

    mStateOfMatter = mBlob;
    mStateOfMatter.activateBodies(centerPoint, velocity);
    return true;
  }

  /**
   * Like switchToGas, but the velocity carries over unchanged.
   */
  public boolean switchToSolid() {
    Vector2 centerPoint = checkLimits();

    if (centerPoint == null) {
      denyingChange();
      return false;
    }

    if (hasInnerBody())
      spitInnerBody();

    Vector2 velocity = mStateOfMatter.getVelocity();
    mStateOfMatter.deactivateBodies();

    mStateOfMatter = mSolid;
    mStateOfMatter.activateBodies(centerPoint, velocity);
    return true;
  }

  private void denyingChange() {
    ExpressionsManager.getInstance().changeExpression(ExpressionsManager.ExpressionType.DENY);
  }

  @Override
  public void act(float delta) {
    super.act(delta);
    ExpressionsManager.getInstance().update(delta);
  }

  @Override
  public void draw(SpriteBatch batch, float parentAlpha) {
    render();
    batch.setShader(null);
  }

  /**
   * Top and bottom sensors sit 1.5 units from the center, left and right 1.75, and danger on it;
   * all get zero rotation.
   */
  public void updateSensors() {
    Vector2 centerPoint = mStateOfMatter.getCenterPoint();

    mSensorTop.setTransform(centerPoint.x, centerPoint.y + 1.5f, 0);
    mSensorBottom.setTransform(centerPoint.x, centerPoint.y - 1.5f, 0);
    mSensorLeft.setTransform(centerPoint.x - 1.75f, centerPoint.y, 0);
    mSensorRight.setTransform(centerPoint.x + 1.75f, centerPoint.y, 0);
    mSensorDanger.setTransform(centerPoint.x, centerPoint.y, 0);
  }

  public void render() {
    updateInnerBody();

    mStateOfMatter.render();
    ExpressionsManager.getInstance().render(mCamera);
  }

  /**
   * A null action leaves the idle expression running.
   */
  public void moveAction(ActionResponse pActionResponse) {
    if (pActionResponse != null)
      ExpressionsManager.getInstance().cancelIdleExpression();

    mStateOfMatter.moveAction(pActionResponse);
    mActionResponse = pActionResponse;
  }

  public boolean isPushingDown() {
    return mActionResponse == ActionResponse.DOWN;
  }

  public boolean isActionLeft() {
    return mActionResponse == ActionResponse.LEFT;
  }

  public boolean isActionRight() {
    return mActionResponse == ActionResponse.RIGHT;
  }

  public boolean isBlob() {
    return mStateOfMatter instanceof Blob;
  }

  public boolean isGas() {
    return mStateOfMatter instanceof Gas;
  }

  public boolean isSolid() {
    return mStateOfMatter instanceof Solid;
  }

  public void moveTo(Vector2 pPoint) {
    mStateOfMatter.moveTo(pPoint);
  }

  /**
   * While a body is held it is pulled, then inside, then spat. Pulling applies (center minus body)
   * times mass times 10, so 2 units at mass 0.5 gives 10. Within 1 unit it counts as inside and
   * the blob fades to 0.5. Past 4 units after spitting, everything resets.
   */
  private void updateInnerBody() {
    if (mInnerBody != null) {
      if (!mSpitInnerBody) {
        if (!mIsInside) {
          boolean isInside = mStateOfMatter.getCenterPoint()
              .dst(mInnerBody.getWorldCenter()) < 1f;
          disabledContact = !isInside;
          if (isInside) {
            mIsInside = true;
            if (mStateOfMatter instanceof Blob)
              ((Blob) mStateOfMatter).setFade(0.5f, 0.75f);
          }
        }

        if (!mIsInside) {
          Vector2 toPoint = mStateOfMatter.getCenterPoint().cpy()
              .sub(mInnerBody.getWorldCenter())
              .scl(mInnerBody.getMass() * 10);

          mInnerBody.applyForceToCenter(toPoint, false);
        } else {
          if (isPushingDown() && !mPrevDown)
            spitInnerBody();
        }
      } else {
        if (mStateOfMatter.getCenterPoint().dst(mInnerBody.getWorldCenter()) > 4f) {
          mSpitInnerBody = false;
          disabledContact = false;
          mIsInside = false;
          mInnerBody = null;
        }
      }

      mPrevDown = isPushingDown();
    }
  }

  public boolean hasInnerBody() {
    return mInnerBody != null;
  }

  /**
   * Only sets flags and restores the blob fade; the release finishes in updateInnerBody.
   */
  public void spitInnerBody() {
    mSpitInnerBody = true;
    disabledContact = true;
    if (mStateOfMatter instanceof Blob)
      ((Blob) mStateOfMatter).setFade(1f, 0.75f);
  }

  /**
   * Deactivates the held body rather than destroying it.
   */
  public void removeInnerBody() {
    if (mInnerBody != null) {
      mInnerBody.setActive(false);
      mInnerBody = null;
      if (mStateOfMatter instanceof Blob)
        ((Blob) mStateOfMatter).setFade(1f, 0.75f);
    }
  }

  @Override
  public void dispose() {
    mBlob.dispose();
    mGas.dispose();
    mSolid.dispose();
  }

}
