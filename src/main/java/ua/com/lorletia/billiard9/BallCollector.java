/*
 * Shows pocketed balls as a row of overlapping ball sprites, and keeps their numbers in a parallel
 * list that callers can read. Each added ball gets a sprite sized to the actor's height. The whole
 * row is then laid out again from the actor's current position, stepping three quarters of a ball
 * width right or left per ball.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import ua.com.lorletia.billiard9.model.ObjectCreator;

public class BallCollector extends Actor
{
    private Array<Sprite> sprites = new Array<Sprite>();
    private IntArray ballNumbers = new IntArray();
    private boolean leftToRightDirection;

    public BallCollector(boolean leftToRightDirection)
    {
        this.leftToRightDirection = leftToRightDirection;
        setHeight(ObjectCreator.BALL_RADIUS * 2);
        setWidth(5);
    }

    public void addBall(int ballNumber)
    {
        ballNumbers.add(ballNumber);
        sprites.add(new Sprite(PoolGame.getInstance().getRegion("b" + ballNumber)));
        sprites.peek().setSize(getHeight(), getHeight());
        // Every sprite is placed again on each add, so the row follows the actor if it moved since
        // the last add. Example: height 20 gives a step of 20/4*3 = 15, so left-to-right balls sit
        // at x, x+15, x+30.
        for (int i = 0; i < sprites.size; i++) {
            Sprite currentSprite = sprites.get(i);
            if (i == 0) {
                currentSprite.setPosition(getX(), getY());
            }
            else {
                Sprite previousSprite = sprites.get(i - 1);
                if (leftToRightDirection) {
                    currentSprite.setPosition(previousSprite.getX() + previousSprite.getWidth() / 4 * 3, previousSprite.getY());
                }
                else {
                    currentSprite.setPosition(previousSprite.getX() - previousSprite.getWidth() / 4 * 3, previousSprite.getY());
                }
            }
        }
    }

    /**
     * Empties both lists together so numbers and sprites stay index-aligned; the superclass is not
     * called, so actions and listeners stay on the actor.
     */
    @Override
    public void clear() {
        sprites.clear();
        ballNumbers.clear();
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        batch.setColor(getColor());
        super.draw(batch, parentAlpha);

        for (Sprite sprite : sprites) {
            sprite.draw(batch);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public IntArray getBallNumbers()
    {
        return ballNumbers;
    }
}
