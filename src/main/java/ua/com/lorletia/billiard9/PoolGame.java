/*
 * Singleton entry point that owns the assets, sound cache, settings, sprite batch and the one
 * GameScreen. It also exposes the scale and letterbox offsets the other classes use to place
 * things. create fixes the scale first and loads all assets synchronously, because GameScreen and
 * its widgets read regions and scaled sizes as they are built. It then starts a fresh game or
 * restores the saved one, depending on Settings. Most other public methods forward to GameScreen,
 * so they work only after create.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectMap;

public class PoolGame extends Game
{
    public static final float BASE_W = 800f;
    public static final float BASE_H = 480f;

    /**
     * Built eagerly, so getInstance works at any time, but scale and offsets stay zero until
     * create runs and convertToGameScreen returns 0 before then.
     */
    private static PoolGame instance = new PoolGame();
    private AssetManager assets;
	private SpriteBatch batch;
	private GameScreen gameScreen;
	private Settings sets;
    private float gameWidth;
    private float gameHeight;
    private float dx;
    private float dy;
    private float scaleCoeff;
    private ObjectMap<String, Sound> sounds = new ObjectMap<String, Sound>();

    private PoolGame()
    {
    }

    public static PoolGame getInstance()
    {
        return instance;
    }

    @Override
	public void create()
    {
        setupGameSize();
        loadAssets();
		sets = new Settings();
		batch = new SpriteBatch();
		gameScreen = new GameScreen(batch);
        // A finished game starts fresh; otherwise the screen is cleared and the saved game loaded
        // into it.
        if (sets.isGameFinished()) {
            startNewGame();
        }
        else {
            loadSavedGame();
        }
		setScreen(gameScreen);
	}

    private void loadSavedGame()
    {
        gameScreen.clearGameState();
        gameScreen.loadSavedGame();
    }

	private void setupGameSize()
	{
        float dw = Gdx.graphics.getWidth() / BASE_W;
        float dh = Gdx.graphics.getHeight() / BASE_H;

        // The smaller ratio keeps the 800x480 aspect: a 1280x720 window gives dw 1.6 and dh 1.5,
        // so scale 1.5, a 1200x720 game area, dx 40 and dy 0.
        scaleCoeff = Math.min(dw, dh);
        gameWidth = scaleCoeff * BASE_W;
        gameHeight = scaleCoeff * BASE_H;

        dx = (Gdx.graphics.getWidth() - gameWidth) / 2;
		dy = (Gdx.graphics.getHeight() - gameHeight) / 2;
	}

    private void loadAssets()
    {
        assets = new AssetManager();
        assets.load("data/images/game.pack", TextureAtlas.class);

        assets.load("data/sounds/click.ogg", Sound.class);
        assets.load("data/sounds/finish.ogg", Sound.class);
        assets.load("data/sounds/knock.ogg", Sound.class);
        assets.load("data/sounds/pocket.ogg", Sound.class);
        assets.load("data/sounds/strike.ogg", Sound.class);

        assets.load("data/skins/uiskin.json", Skin.class);
        // Blocks until every queued asset is loaded, so the lookups below and later region and
        // skin lookups find them.
        assets.finishLoading();

        // Only these five names are cached; playSound with any other name finds no entry.
        sounds.put("click", getUncachedSound("click"));
        sounds.put("finish", getUncachedSound("finish"));
        sounds.put("knock", getUncachedSound("knock"));
        sounds.put("pocket", getUncachedSound("pocket"));
        sounds.put("strike", getUncachedSound("strike"));
    }

    public Skin getSkin()
    {
        return assets.get("data/skins/uiskin.json", Skin.class);
    }
	
	private Sound getUncachedSound(String name)
	{
        return assets.get("data/sounds/" + name + ".ogg");
	}
	
	public void playSound(String name)
	{
        sounds.get(name).play();
	}

    public TextureRegion getRegion(String name)
    {
        // Looks up the atlas on each call; TextureAtlas.findRegion returns null for a name it does
        // not hold.
        return assets.get("data/images/game.pack", TextureAtlas.class).findRegion(name);
    }

    public float convertToGameScreen(float coordinate)
    {
        // Maps 800x480 base units to screen units; unconvertFromGameScreen divides by the same
        // factor.
        return coordinate * scaleCoeff;
    }

    public float getGameWidth()
    {
        return gameWidth;
    }

    public float getGameHeight()
    {
        return gameHeight;
    }

    public float getGameDx()
    {
        return dx;
    }

    public float getGameDy()
    {
        return dy;
    }

    public Settings sets()
    {
        return sets;
    }

    public void fadeBall(Body fadedBall)
    {
        gameScreen.fadeBall(fadedBall);
    }

    public void showPopupScreen(int mode)
    {
        gameScreen.showPopupScreen(mode);
    }

    public void startNewGame()
    {
        gameScreen.clearGameState();
        gameScreen.startNewGame();
    }

    public float unconvertFromGameScreen(float coordinate)
    {
        return coordinate / scaleCoeff;
    }

    public IntArray getPlayerBalls()
    {
        return gameScreen.getPlayerBalls();
    }

    public IntArray getComputerBalls()
    {
        return gameScreen.getComputerBalls();
    }

    public void addBallToPlayerCollector(int ballNumber)
    {
        gameScreen.addBallToPlayerCollector(ballNumber);
    }

    public void addBallToComputerCollector(int ballNumber)
    {
        gameScreen.addBallToComputerCollector(ballNumber);
    }

    @Override
    public void dispose()
    {
        assets.dispose();
        assets.finishLoading();
        // Settings are saved when the application is disposed.
        sets.save();
        super.dispose();
        batch.dispose();
    }

    public boolean computerPlayNow()
    {
        return gameScreen.computerPlayNow();
    }

    public void showPushOutDialog()
    {
        gameScreen.showPushOut();
    }
}
