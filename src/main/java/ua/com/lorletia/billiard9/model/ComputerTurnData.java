/*
 * Mutable holder for the computer's shot search: two scratch vectors, a found-hole flag and its
 * number, and a ball body.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

public class ComputerTurnData {
    /**
     * Half the screen width, fixed at class load.
     */
    public static final float RAYCAST_LEN = Gdx.graphics.getWidth() / 2f;
    public Vector2 tmpComp1 = new Vector2();
    public Vector2 tmpComp2 = new Vector2();
    public boolean computerFoundHole;
    public int holeNumber;
    public Body computerFoundMyBall;
}
