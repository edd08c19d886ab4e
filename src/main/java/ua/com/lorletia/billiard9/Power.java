/*
 * Touchable power bar: a touch or drag turns x within the bar into a 0 to 100 value, setValue
 * clamps it and caches the red fill and end-piece lengths, and draw paints them each frame. A
 * forever fade action makes the centred title blink until setPowerBlinking stops it.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class Power extends Actor{

    /**
     * Read from the PoolGame instance at class load, so that instance and its regions must exist
     * before Power is first used.
     */
    private static final TextureRegion RED_QUAD = PoolGame.getInstance().getRegion("power-rect");
    private static final TextureRegion END_RED_QUAD = PoolGame.getInstance().getRegion("power-end");
    private static final TextureRegion POWER_TITLE = PoolGame.getInstance().getRegion("power");
    private static final float POWER_TITLE_WIDTH = PoolGame.getInstance().convertToGameScreen(73);
    private static final float POWER_TITLE_HEIGHT = PoolGame.getInstance().convertToGameScreen(19);
    private float value;
    private float redQuadLen;
    private float endRectLen;

    public Power() {
        // Size comes first because setValue derives the fill lengths from getWidth(); at zero
        // width both lengths would stay zero.
        setSize(PoolGame.getInstance().convertToGameScreen(449), PoolGame.getInstance().convertToGameScreen(44));
        setValue(50);
        addListener(new TouchListener());
        startBlinking();
    }

    private void startBlinking() {
        // One cycle lasts a second, half fading in and half fading out.
        addAction(Actions.forever(Actions.sequence(Actions.fadeIn(0.5f), Actions.fadeOut(0.5f))));
    }

    class TouchListener extends InputListener {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // The touch x is local to the bar and turned into a percent of the width. A touch at
            // half the width gives 50.
            setValue(x * 100 / getWidth());
            // Returning true makes scene2d send this listener the drags that follow.
            return true;
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            // A drag past the end, e.g. x at 1.2 times the width, gives 120, which setValue clamps
            // to 100.
            setValue(x * 100 / getWidth());
            super.touchDragged(event, x, y, pointer);
        }
    }

    public void setValue(float value) {
        if(value > 100) {
            value = 100;
        }
        if(value < 0) {
            value = 0;
        }
        this.value = value;
        // Up to 97 the fill tracks the value; above it the fill stops at 97% and a 4% end piece is
        // added, e.g. 99 gives 0.97 and 0.04 of the width. The lengths are cached, so a resize
        // shows only after the next call.
        if(value <= 97) {
            redQuadLen = getWidth() * value / 100;
            endRectLen = 0;
        } else {
            redQuadLen = getWidth() * 0.97f;
            endRectLen = getWidth() * 0.04f;
        }
    }

    public float getValue() {
        return value;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // White keeps the bar out of the fade; the title then takes the actor's colour and alpha.
        batch.setColor(Color.WHITE);
        batch.draw(RED_QUAD, getX(), getY(), redQuadLen, getHeight());
        // The end piece starts 1% back over the fill, so above 97 it covers 0.96 to 1.00 of the
        // width.
        batch.draw(END_RED_QUAD, getX() + redQuadLen - getWidth() * 0.01f, getY(), endRectLen, getHeight());
        batch.setColor(getColor());
        batch.draw(POWER_TITLE, getX() + (getWidth() - POWER_TITLE_WIDTH) / 2, getY() + (getHeight() - POWER_TITLE_HEIGHT) / 2, POWER_TITLE_WIDTH, POWER_TITLE_HEIGHT);
    }

    public void setPowerBlinking(boolean blinking) {
        // The action count check avoids stacking a second forever loop; clearing drops every
        // action, and white restores the title's full alpha.
        if(!blinking && getActions().size > 0) {
            clearActions();
            setColor(Color.WHITE);
        }
        if(blinking && getActions().size == 0) {
            startBlinking();
        }
    }
}
