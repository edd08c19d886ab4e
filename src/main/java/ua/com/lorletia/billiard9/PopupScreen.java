/*
 * Full-width overlay that dims the area above the 48-unit bottom strip and centres a title image
 * for loss, win or hole choice, picked by its mode. GameScreen adds it to show it and treats
 * having a parent as "popup shown". Any click removes it, and in loss or win mode it first starts
 * a new game.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class PopupScreen extends Group
{
    /**
     * These regions are resolved when the class loads, so PoolGame's assets must already be
     * loaded.
     */
    public static final TextureRegion DARK_QUAD = PoolGame.getInstance().getRegion("dark-quad");
    public static final TextureRegion GAME_OVER = PoolGame.getInstance().getRegion("loose-title");
    public static final TextureRegion WIN = PoolGame.getInstance().getRegion("win-title");

    public static final int GAME_OVER_MODE = 1;
    public static final int WIN_MODE = 2;
    public static final int CHOOSE_HOLE_MODE = 3;
    public static final TextureRegion CHOOSE_HOLE = PoolGame.getInstance().getRegion("choose-hole-title");

    /**
     * WIN_MODE until setMode is called.
     */
    private int mode = WIN_MODE;

    public PopupScreen()
    {
        setSize(PoolGame.getInstance().convertToGameScreen(PoolGame.BASE_W), PoolGame.getInstance().convertToGameScreen(430f));
        // 430 units tall from y = 48, so it starts where the 48-unit bottom strip ends.
        setY(PoolGame.getInstance().convertToGameScreen(48f));
        addListener(new RemoveClickListener());
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        batch.setColor(Color.WHITE);
        batch.draw(DARK_QUAD, getX(), getY(), getWidth(), getHeight());
        // For any mode other than the three constants, only the dark backdrop is drawn.
        TextureRegion textureRegion = null;
        switch (mode) {
            case GAME_OVER_MODE:
                textureRegion = GAME_OVER;
                break;
            case WIN_MODE:
                textureRegion = WIN;
                break;
            case CHOOSE_HOLE_MODE:
                textureRegion = CHOOSE_HOLE;
                break;
        }

        if (textureRegion != null) {
            // The region's pixel size is scaled like base units, then centred: at scale 1.5, a
            // 200x60 region becomes 300x90 and is offset (1200-300)/2 = 450 across.
            float tw = PoolGame.getInstance().convertToGameScreen(textureRegion.getRegionWidth());
            float th = PoolGame.getInstance().convertToGameScreen(textureRegion.getRegionHeight());
            float dx = (getWidth() - tw) / 2f;
            float dy = (getHeight() - th) / 2f;
            batch.setColor(getColor());
            batch.draw(textureRegion, getX() + dx, getY() + dy, tw, th);
        }
    }

    class RemoveClickListener extends ClickListener
    {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
            // In hole-choice mode the click only removes the popup; in loss or win mode the new
            // game starts before the removal.
            switch (mode) {
                case GAME_OVER_MODE:
                case WIN_MODE:
                    PoolGame.getInstance().startNewGame();
                    break;
            }
            remove();
        }
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }
}
