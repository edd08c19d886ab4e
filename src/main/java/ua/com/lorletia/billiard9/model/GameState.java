/*
 * JSON-saved snapshot of a game: positions for balls 0 to 15, turn data and each side's balls.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.utils.IntArray;

public class GameState {
    /**
     * Indexed by ball number, with [0] as x and [1] as y; -1 marks a ball not on the table.
     */
    public float[][] ballPositions = new float[16][2];

    public int currentTurnNumber;

    public boolean isPlayerTurnNow;
    public boolean beatBallDragging;

    public IntArray playerBalls = new IntArray();
    public IntArray computerBalls = new IntArray();

    public GameState() {
        clear();
    }

    public void saveBall(int ballNumber, float x, float y) {
        ballPositions[ballNumber][0] = x;
        ballPositions[ballNumber][1] = y;
    }

    public void clear() {
        for (int i = 0; i < 16; i++) {
            ballPositions[i][0] = -1;
            ballPositions[i][1] = -1;
        }
    }
}
