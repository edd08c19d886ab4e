/*
 * Ray-cast callback that records in the shared ComputerTurnData whether a ray crosses a hole body,
 * and which hole it is.
 */
package ua.com.lorletia.billiard9.model.ai;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.RayCastCallback;

import ua.com.lorletia.billiard9.model.ComputerTurnData;
import ua.com.lorletia.billiard9.model.ObjectData;
import ua.com.lorletia.billiard9.model.ObjectType;

public class HoleFoundCallback implements RayCastCallback {

    private ComputerTurnData computerTurnData;

    public HoleFoundCallback(ComputerTurnData computerTurnData) {
        this.computerTurnData = computerTurnData;
    }

    /**
     * Returning -1 makes Box2D ignore the fixture and 1 continues without shortening the ray, so
     * no body blocks it and every fixture on the full ray is reported. With several holes, the
     * last one reported wins. The flag is only ever set here, never cleared.
     */
    @Override
    public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
        ObjectData userData = (ObjectData) fixture.getBody().getUserData();
        if (userData.type == ObjectType.HOLE) {
            computerTurnData.computerFoundHole = true;
            computerTurnData.holeNumber = userData.number;
            return -1;
        } else {
            return 1;
        }
    }
}
