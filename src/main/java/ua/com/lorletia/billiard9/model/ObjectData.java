/*
 * Per-body user data read by the contact code: kind, sprite, number, removed flag, ball group and
 * the hole a ball fell into. The int constants name the ball groups.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class ObjectData {
    public static final int STRIPED_BALL = 1;
    public static final int FILLED_BALL = 2;
    public static final int BLACK_BALL = 3;
    public static final int BEAT_BALL = 4;
    public static final int UNDEFINED_BALL = -1;
    public ObjectType type;
    public Sprite sprite;
    /**
     * Ball number for balls, 1 to 6 for holes.
     */
    public int number;
    public boolean removed;
    public int ballType;
    /**
     * Set to the hole's number when a ball meets a hole, before the ball is removed.
     */
    public int fallenHole;

    public void setNumber(int number) {
        this.number = number;
        // 1 to 7 is filled, 8 black, above 8 striped and 0 the cue ball, e.g. 12 gives
        // STRIPED_BALL. A negative number leaves ballType as it was.
        if (number >= 1 && number <= 7) {
            ballType = ObjectData.FILLED_BALL;
        } else if (number == 8) {
            ballType = ObjectData.BLACK_BALL;
        } else if (number > 8) {
            ballType = ObjectData.STRIPED_BALL;
        }
        if (number == 0) {
            ballType = ObjectData.BEAT_BALL;
        }
    }

    public static String toReadable(int computerBallType) {
        String s;
        switch (computerBallType) {
            case ObjectData.FILLED_BALL:
                s = "\u0420\u040e\u0420\u0457\u0420\u00bb\u0420\u0455\u0421\u20ac\u0420\u0405\u0420\u0455\u0420\u2116";
                break;
            case ObjectData.STRIPED_BALL:
                s = "\u0420\u045f\u0420\u0455\u0420\u00bb\u0420\u0455\u0421\u0403\u0420\u00b0\u0421\u201a\u0421\u2039\u0420\u2116";
                break;
            // Any other group, including black, cue and undefined, gets this label.
            default:
                s = "\u0420\u045c\u0420\u00b5\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116";
                break;
        }
        return s;
    }

    public static int oppositeBall(int ballType) {
        if (ballType == ObjectData.FILLED_BALL) {
            return ObjectData.STRIPED_BALL;
        } else if (ballType == ObjectData.STRIPED_BALL) {
            return ObjectData.FILLED_BALL;
        }
        // Only filled and striped swap; anything else gives UNDEFINED_BALL.
        return ObjectData.UNDEFINED_BALL;
    }
}
