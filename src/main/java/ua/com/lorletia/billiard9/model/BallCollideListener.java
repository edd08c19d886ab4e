/*
 * Box2D contact listener: each contact start stores both bodies and their types in fields, queues
 * a pooled Touch with both ObjectData on the desk, plays a sound chosen by the type pair, then
 * removes a ball that met a hole. The helpers read those fields, so beginContact must set the
 * bodies before calling them, and every body needs ObjectData user data.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.utils.Pools;

import ua.com.lorletia.billiard9.PoolGame;

public class BallCollideListener implements ContactListener {

    private ObjectType aType;
    private ObjectType bType;
    private Body bodyA;
    private Body bodyB;
    private PoolGame poolGame = PoolGame.getInstance();
    private Desk desk;

    public BallCollideListener(Desk desk) {
        this.desk = desk;
    }

    @Override
    public void beginContact(Contact contact) {
        bodyA = contact.getFixtureA().getBody();
        bodyB = contact.getFixtureB().getBody();
        checkSounds();
        checkFallingBalls();
    }

    /**
     * A cue ball in a hole is removed with no hole recorded; an object ball first gets the hole's
     * number in fallenHole. Pairs without a hole do nothing.
     */
    private void checkFallingBalls() {
        Body ball = getBodyByType(ObjectType.BALL);
        Body hole = getBodyByType(ObjectType.HOLE);
        Body beatBall = getBodyByType(ObjectType.BEAT_BALL);
        if (hole != null) {
            if (beatBall != null) {
                desk.removeBall(beatBall);
            } else if (ball != null) {
                ObjectData ballData = (ObjectData) ball.getUserData();
                ObjectData holeData = (ObjectData) hole.getUserData();
                ballData.fallenHole = holeData.number;
                desk.removeBall(ball);
            }
        }
    }

    private void checkSounds() {
        ObjectData dataA = (ObjectData) bodyA.getUserData();
        ObjectData dataB = (ObjectData) bodyB.getUserData();
        aType = dataA.type;
        bType = dataB.type;
        // The pooled instance may be a reused one, so both fields are set here.
        Touch touch = Pools.obtain(Touch.class);
        touch.dataA = dataA;
        touch.dataB = dataB;
        desk.addTouch(touch);
        // Contacts involving a hole play no sound.
        if (pairType(ObjectType.BALL, ObjectType.BALL)
                || pairType(ObjectType.BALL, ObjectType.BEAT_BALL)) {
            poolGame.playSound("click");
        } else if (pairType(ObjectType.BALL, ObjectType.WALL)
                || pairType(ObjectType.BEAT_BALL, ObjectType.WALL)) {
            poolGame.playSound("knock");
        }
    }

    private boolean pairType(ObjectType a, ObjectType b) {
        // Order-insensitive: (BALL, WALL) matches either body order.
        return a == aType && b == bType || b == aType && a == bType;
    }

    private Body getBodyByType(ObjectType type) {// TODO сделать в 1 проход
        // When both bodies have the type, bodyA is returned.
        return ObjectType.getType(bodyA) == type ? bodyA : ObjectType.getType(bodyB) == type ? bodyB : null;
    }

    @Override
    public void endContact(Contact contact) {
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }
}
