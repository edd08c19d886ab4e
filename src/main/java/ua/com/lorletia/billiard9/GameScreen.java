/*
 * Builds and drives the single table screen. It sizes the stage root to the scaled game area, adds
 * the background, buttons, power bar, control cover and two ball collectors, and routes touches to
 * the Desk. Touches are read in stage coordinates, checked against the touchable table area and
 * passed to the desk as aim or drag positions. Each frame it updates the power bar and cover from
 * desk and popup state, draws the stage, then draws the desk on top unless the popup or push-out
 * dialog is shown. Ball fades and collector updates arrive through PoolGame.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntArray;

import ua.com.lorletia.billiard9.model.Desk;
import ua.com.lorletia.billiard9.model.ObjectCreator;
import ua.com.lorletia.billiard9.model.ObjectData;
import ua.com.lorletia.billiard9.model.ai.AI;

public class GameScreen extends BaseScreen
{
    public static final float BASE_W = 800f;
    public static final float BASE_H = 480f;

    /**
     * These statics call PoolGame when the class loads, so PoolGame must have set its scale and
     * offsets first, as its create does. The touchable area is inset one ball radius per side: at
     * scale 1 with no offset, x runs from 50+R to 747-R.
     */
    public static final float TOUCHABLE_DESK_WIDTH = PoolGame.getInstance().convertToGameScreen(697f);
    public static final float TOUCHABLE_DESK_START_X = PoolGame.getInstance().convertToGameScreen(50f) + PoolGame.getInstance().getGameDx()
            + ObjectCreator.BALL_RADIUS;
    public static final float TOUCHABLE_DESK_END_X = TOUCHABLE_DESK_START_X + TOUCHABLE_DESK_WIDTH - ObjectCreator.BALL_RADIUS * 2;

    public static final float TOUCHABLE_DESK_HEIGHT = PoolGame.getInstance().convertToGameScreen(327f);
    public static final float TOUCHABLE_DESK_START_Y = PoolGame.getInstance().convertToGameScreen(100f) + PoolGame.getInstance().getGameDy()
            + ObjectCreator.BALL_RADIUS;
    public static final float TOUCHABLE_DESK_END_Y = TOUCHABLE_DESK_START_Y + TOUCHABLE_DESK_HEIGHT - ObjectCreator.BALL_RADIUS * 2;

    public static final float BUTTON_WIDTH = PoolGame.getInstance().convertToGameScreen(141f);
    public static final float BUTTON_HEIGHT = PoolGame.getInstance().convertToGameScreen(45f);
    public static final float BUTTON_Y = PoolGame.getInstance().convertToGameScreen(2f);

    private Power power;
    private PopupScreen popupScreen;
    private Desk desk;
    private BallCollector playerCollector;
    private BallCollector computerCollector;
    private Actor disableControl;
    private Dialog pushOut;
    private Button strikeButton;

    /**
     * Backdrop drawn behind the push-out dialog.
     */
    private TextureRegion darkRegion = PoolGame.getInstance().getRegion("dark-quad");
	private TextureRegion whiteRegion = PoolGame.getInstance().getRegion("white-quad");

    public GameScreen(SpriteBatch batch)
    {
        super(batch);
        // The root is sized and centred before any actor is added, since every position below is
        // root-local; the desk exists before initUi so any value set on the power bar can reach
        // it.
        setupGameSize();
        initBackground();
        desk = new Desk();
        stage.addListener(new FingerListener());
        initUi();
    }

    private void initUi()
    {
        // Actors are added in this order, so later ones draw over earlier ones; the popup is only
        // created here.
        initButtons();
        initPower();
        initDisableControl();
        initPopupControl();
        initCollectors();
        initPushOutWindow();
    }
	
	private void initButtons()
	{
		// Both buttons share this style, which has only pressed and disabled images, so in the up
		// state they draw nothing.
		Button.ButtonStyle btnStyle = new Button.ButtonStyle();
		btnStyle.down = new TextureRegionDrawable(whiteRegion);
		btnStyle.disabled = btnStyle.down;

        float btnX = PoolGame.getInstance().convertToGameScreen(3f);

        Button btn = new Button(btnStyle);
        btn.addListener(new NewGameListener());
        btn.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        btn.setPosition(btnX, BUTTON_Y);
        addActor(btn);

        // Right-aligned with a 3-unit margin: at scale 1 and width 800, x = 800 - 141 - 3 = 656.
        btnX = PoolGame.getInstance().getGameWidth() - BUTTON_WIDTH - PoolGame.getInstance().convertToGameScreen(3f);

		strikeButton = new Button(btnStyle);
		strikeButton.addListener(new StrikeListener());
		strikeButton.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		strikeButton.setPosition(btnX, BUTTON_Y);
		addActor(strikeButton);
	}
	
	/**
	 * Strikes with the current power, but only while the popup is off the stage.
	 */
	class StrikeListener extends ClickListener
	{
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
            if (popupScreen.getParent() == null) {
                desk.beat(power.getValue());
                super.clicked(event, x, y);
            }
        }
	}

	/**
	 * Starts a new game whether or not any overlay is shown.
	 */
	class NewGameListener extends ClickListener
	{
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
            PoolGame.getInstance().startNewGame();
        }
	}

    private void initPower()
    {
        float x = PoolGame.getInstance().convertToGameScreen(188f);
        float y = PoolGame.getInstance().convertToGameScreen(2f);
        power = new Power() {
            @Override
            public void setValue(float value)
            {
                // The desk is given getValue() after the superclass call, so it gets whatever
                // Power stored rather than the raw argument.
                super.setValue(value);
                desk.setBeatPower(getValue());
            }
        };

        power.setPosition(x, y);
        addActor(power);
    }

    private void initDisableControl()
    {
        disableControl = new DisableControl();
        addActor(disableControl);
    }

    private void initPopupControl()
    {
        // Not added here; showPopupScreen adds it, its own click listener removes it, and
        // hasParent() serves as the "popup shown" check throughout this class.
        popupScreen = new PopupScreen();
    }

    private void initCollectors()
    {
        // The player row sits at the bottom left and grows right; the computer row sits at the top
        // right and grows left.
        playerCollector = new BallCollector(true);
        playerCollector.setPosition(PoolGame.getInstance().convertToGameScreen(80f), PoolGame.getInstance().convertToGameScreen(56f));
        addActor(playerCollector);

        computerCollector = new BallCollector(false);
        computerCollector.setPosition(PoolGame.getInstance().convertToGameScreen(700f), PoolGame.getInstance().convertToGameScreen(445f));
        addActor(computerCollector);
    }

    private void initPushOutWindow()
    {
        pushOut = new Dialog("Push out?", PoolGame.getInstance().getSkin()) {
            @Override
            protected void result(Object object)
            {
                // Only the "No" button carries a value. It hands the turn to the computer, ends
                // the push-out choice, saves state and schedules the computer's shot; "Yes"
                // reports null and changes nothing here.
                if (object != null && "no".equals(object.toString())) {
                    desk.getAI().setPlayerTurn(false);
                    desk.getAI().setPushOut(false);
                    desk.saveGameState();
                    desk.computerTurn(AI.COMPUTER_TURN_DELAY);
                }
            }

            @Override
            public void draw(Batch batch, float parentAlpha)
            {
                // Dims the whole window before the dialog itself is drawn.
                batch.draw(darkRegion, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                super.draw(batch, parentAlpha);
            }
        };

        // Drops the listeners the dialog got at construction, before the buttons are added.
        pushOut.clearListeners();
        pushOut.button("    Yes    ");
        pushOut.button("    No    ", "no");
    }

    class FingerListener extends InputListener
    {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
        {
            // The listener is on the root, so x and y come root-local, without the letterbox
            // offset. The touch limits and the desk work in stage coordinates.
            x = event.getStageX();
            y = event.getStageY();
            // While an overlay is up the touch is refused; returning false also means no drag
            // events follow for this pointer.
            if (popupScreen.hasParent() || pushOut.hasParent()) {
                return false;
            }
            else {
                float newTouchX = x;
                float newTouchY = y;

                // When only one axis is inside the table, the other axis is pinned to the beat
                // ball's centre, in screen units.
                if (canTouchX(x) && !canTouchY(y)) {
                    newTouchY = desk.getBeatBall().getWorldCenter().y * Desk.WORLD_TO_SCREEN;
                }
                else if (!canTouchX(x) && canTouchY(y)) {
                    newTouchX = desk.getBeatBall().getWorldCenter().x * Desk.WORLD_TO_SCREEN;
                }

                // While dragging, a touch with either axis inside the table counts. If it lands
                // off the beat ball where the ball may be placed, dragging ends before the new
                // position is set.
                if (desk.isBeatBallDragging()) {
                    if (canTouch(x, y) || canTouchX(x) || canTouchY(y)) {
                        if (desk.isBeatBallDragging() && !desk.touchedToBeatBall(newTouchX, newTouchY) && desk.canBeatBallBeAtTouchedPlace()) {
                            desk.setBeatBallDragging(false);
                        }
                        desk.setNeedShowBeatline(true);
                        desk.setTouchPosition(newTouchX, newTouchY);
                        return true;
                    }
                }
                else {
                    // When not dragging, both axes must be inside the table.
                    if (canTouch(x, y)) {
                        desk.setNeedShowBeatline(true);
                        desk.setTouchPosition(x, y);
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * All three checks fail while a round is running, so no aiming or dragging can start
         * mid-round.
         */
        private boolean canTouch(float x, float y)
        {
            return x >= TOUCHABLE_DESK_START_X && x <= TOUCHABLE_DESK_END_X && y >= TOUCHABLE_DESK_START_Y && y <= TOUCHABLE_DESK_END_Y
                    && !desk.isRoundRunning();
        }

        private boolean canTouchX(float x)
        {
            return x >= TOUCHABLE_DESK_START_X && x <= TOUCHABLE_DESK_END_X && !desk.isRoundRunning();
        }

        private boolean canTouchY(float y)
        {
            return y >= TOUCHABLE_DESK_START_Y && y <= TOUCHABLE_DESK_END_Y && !desk.isRoundRunning();
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer)
        {
            // Drag events reach here only after touchDown returned true, so no overlay check is
            // repeated. If both axes are outside the table the position is left unchanged.
            x = event.getStageX();
            y = event.getStageY();
            float newTouchX = x;
            float newTouchY = y;

            if (canTouchX(x) && !canTouchY(y)) {
                newTouchY = desk.getBeatBall().getWorldCenter().y * Desk.WORLD_TO_SCREEN;
            }
            else if (!canTouchX(x) && canTouchY(y)) {
                newTouchX = desk.getBeatBall().getWorldCenter().x * Desk.WORLD_TO_SCREEN;
            }

            if (canTouch(x, y) || canTouchX(x) || canTouchY(y)) {
                desk.setTouchPosition(newTouchX, newTouchY);
            }
            super.touchDragged(event, x, y, pointer);
        }
    }
    
	private void setupGameSize()
	{
        // Same centring PoolGame computes: a 1000x480 window gives scale 1, an 800x480 game area,
        // dx = 100 and dy = 0.
        float gameWidth = PoolGame.getInstance().getGameWidth();
        float gameHeight = PoolGame.getInstance().getGameHeight();

		float dx = (Gdx.graphics.getWidth() - gameWidth) / 2;
		float dy = (Gdx.graphics.getHeight() - gameHeight) / 2;
		stage.getRoot().setSize(gameWidth, gameHeight);
		stage.getRoot().setPosition(dx, dy);
	}

    private void initBackground()
    {
        Image image = new Image(PoolGame.getInstance().getRegion("background"));
        image.setSize(PoolGame.getInstance().convertToGameScreen(BASE_W), PoolGame.getInstance().convertToGameScreen(BASE_H));
        addActor(image);
    }

    @Override
    public void render(float delta)
    {
        // These states are set before super.render so the stage draws with this frame's values.
        power.setTouchable(popupScreen.hasParent() ? Touchable.disabled : Touchable.enabled);
        power.setPowerBlinking(!desk.isRoundRunning() && !popupScreen.hasParent());

        disableControl.setVisible(desk.isRoundRunning() || desk.isBeatBallDragging() || pushOut.hasParent());

        super.render(delta);

        if (!popupScreen.hasParent() && !pushOut.hasParent()) {
            // The desk is drawn after the stage actors, so it appears over them, and it is skipped
            // while an overlay covers the table.
            desk.render(batch);
        }
    }

    /**
     * Copies the pocketed ball's sprite into an Image that fades for half a second and then
     * removes itself; the sprite's x and y include the letterbox offset, which is subtracted to
     * get root-local values.
     */
    public void fadeBall(Body ballBody)
    {
        ObjectData data = (ObjectData) ballBody.getUserData();
        Image image = new Image(data.sprite);
        image.setSize(data.sprite.getWidth(), data.sprite.getHeight());
        image.setPosition(data.sprite.getX() - PoolGame.getInstance().getGameDx(), data.sprite.getY() - PoolGame.getInstance().getGameDy());
        image.addAction(Actions.sequence(Actions.fadeOut(0.5f), Actions.removeActor()));
        addActor(image);

        // The beat ball is never collected. Ball 9 is collected only when the AI reports 9 as the
        // lowest ball.
        if (data.ballType != ObjectData.BEAT_BALL) {
            boolean playerPocket = data.number == 9;
            if (!playerPocket || playerPocket && desk.getAI().getLowestBallNumber() == 9) {
                addBallToBallCollector(data.number);
            }
        }
    }

    /**
     * Plays the finish sound and adds the popup last, so it draws over everything else on the
     * root.
     */
    public void showPopupScreen(int mode)
    {
        PoolGame.getInstance().playSound("finish");
        popupScreen.setMode(mode);
        addActor(popupScreen);
    }

    public void startNewGame()
    {
        desk.startNewGame();
    }

    public void setHoleForBlackBall(int ballNumber)
    {
        desk.setHoleForBlackBall(ballNumber);
    }

    /**
     * The row is picked by whose turn the AI reports at the moment of the call.
     */
    public void addBallToBallCollector(int ballNumber)
    {
        if (desk.getAI().isPlayerTurn()) {
            playerCollector.addBall(ballNumber);
        }
        else {
            computerCollector.addBall(ballNumber);
        }
    }

    /**
     * Adds directly, without the turn check.
     */
    public void addBallToPlayerCollector(int ballNumber)
    {
        playerCollector.addBall(ballNumber);
    }

    public void addBallToComputerCollector(int ballNumber)
    {
        computerCollector.addBall(ballNumber);
    }

    public void clearGameState()
    {
        // Both rows are emptied, the popup removed and the cover hidden before the desk resets its
        // own state.
        playerCollector.clear();
        computerCollector.clear();
        popupScreen.remove();
        disableControl.setVisible(false);
        desk.clearGameState();
    }

    public void loadSavedGame()
    {
        desk.loadGame();
    }

    /**
     * Live lists from the collectors, not copies.
     */
    public IntArray getPlayerBalls()
    {
        return playerCollector.getBallNumbers();
    }

    public IntArray getComputerBalls()
    {
        return computerCollector.getBallNumbers();
    }

    public boolean computerPlayNow()
    {
        return !desk.getAI().isPlayerTurn();
    }

    public void showPushOut()
    {
        // Puts the modal dialog on the stage; render and the touch listener treat its having a
        // parent as "dialog shown".
        pushOut.show(stage);
    }
}
