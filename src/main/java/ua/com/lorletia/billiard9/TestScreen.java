/*
 * Shows one BallCollector, built with false, at (100, 100) holding balls 1, 2 and 0.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class TestScreen extends BaseScreen {

    public TestScreen(SpriteBatch batch) {
        super(batch);
        BallCollector ballCollector = new BallCollector(false);
        ballCollector.setPosition(100, 100);
        ballCollector.addBall(1);
        ballCollector.addBall(2);
        ballCollector.addBall(0);
        addActor(ballCollector);
    }
}
