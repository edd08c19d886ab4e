/*
 * Draws a white quad tinted by the actor's colour, the full scaled base width and 48 base units
 * tall; GameScreen shows it while a round runs, while the beat ball is dragged or while the
 * push-out dialog is up.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class DisableControl extends Actor
{
    private TextureRegion whiteQuad = PoolGame.getInstance().getRegion("white-quad");

    public DisableControl()
    {
        setSize(PoolGame.getInstance().convertToGameScreen(PoolGame.BASE_W), PoolGame.getInstance().convertToGameScreen(48f));
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        batch.setColor(getColor());
        batch.draw(whiteQuad, getX(), getY(), getWidth(), getHeight());
    }
}
