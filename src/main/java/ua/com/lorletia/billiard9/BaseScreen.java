package ua.com.lorletia.billiard9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * Screen with a stage in screen pixels that draws with the shared batch and takes the input while
 * the screen is shown.
 */
public class BaseScreen extends ScreenAdapter
{
    protected Stage stage;
    protected SpriteBatch batch;

    public BaseScreen(SpriteBatch batch)
    {
        this.batch = batch;
        stage = new Stage(new ScreenViewport(), batch);
    }

    public void addActor(Actor actor)
    {
        stage.addActor(actor);
    }

    @Override
    public void show()
    {
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta)
    {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }
}
