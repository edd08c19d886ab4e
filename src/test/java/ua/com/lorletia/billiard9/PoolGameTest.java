package ua.com.lorletia.billiard9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import ua.com.lorletia.billiard9.model.Desk;
import ua.com.lorletia.billiard9.model.GameState;
import ua.com.lorletia.billiard9.model.ObjectData;
import ua.com.lorletia.billiard9.model.ObjectType;

/**
 * Plays the real game in an 800x480 window started as the launcher starts it, with its
 * preferences in a temporary folder. Everything is driven on the render thread as a player would:
 * touches on the stage in screen pixels (y up here), the buttons, the power bar, the dialog and
 * the popup. A table is laid out by saving a GameState through Settings and restoring it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoolGameTest
{
    /**
     * Read once after startup and reused by every test; desk comes out of GameScreen's private
     * field "desk" by reflection.
     */
    private static GameScreen screen;
    private static Desk desk;

    /**
     * Holds the child JVM's result, so that process starts at most once although a02 and a04 both
     * read it.
     */
    private static float[] letterboxed;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // 800 is the launcher's base width, so the table starts at the window's left edge.
        startGame(800);
    }

    /**
     * Starts the game as the launcher does, in a window of the given width and 480 high.
     */
    private static void startGame(int width) throws Exception
    {
        // Starts from the launcher's configuration, so the title, the fixed size and the 60 fps
        // cap are the same; only the size and the preferences folder change.
        final Lwjgl3ApplicationConfiguration config = DesktopLauncher.configuration();
        config.setWindowedMode(width, 480);
        // A fresh temporary folder means no earlier save exists, which a01 relies on to see a
        // finished game and -1 for ball 1's x.
        config.setPreferencesConfig(java.nio.file.Files.createTempDirectory("pool9") + "/", FileType.Absolute);
        // The Lwjgl3Application constructor runs the game loop and returns only when the game
        // exits, so it needs its own thread; as a daemon it does not keep the JVM alive after the
        // tests.
        Thread thread = new Thread(() -> new Lwjgl3Application(PoolGame.getInstance(), config));
        thread.setDaemon(true);
        thread.start();
        // Polls every 100 ms for up to 60 seconds until the backend has set Gdx.app.
        long end = System.currentTimeMillis() + 60000;
        while (Gdx.app == null) {
            assertTrue("the game did not start", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Because it is asked on the render thread, this runnable runs only after the loop has
        // started and create() has set the screen.
        screen = (GameScreen) onGame(() -> PoolGame.getInstance().getScreen());
        desk = (Desk) field(screen, "desk");
    }

    @Test
    public void a01_firstRunRacksNineBallsAndPlacesTheCueBall() throws Exception
    {
        // On a first run with empty preferences the game counts as finished and loadGame gives -1
        // for ball 1's x, so the game racks a new table.
        assertTrue(onGame(() -> PoolGame.getInstance().sets().isGameFinished()));
        assertEquals(-1f, onGame(() -> PoolGame.getInstance().sets().loadGame()).ballPositions[1][0], 0f);
        // numbersOnTable sorts the numbers, so the order of the bodies in desk does not matter.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), onGame(PoolGameTest::numbersOnTable));
        assertEquals(560f, position(1).x, 0.01f);
        assertEquals(264f, position(1).y, 0.01f);
        // The 9 stands on the apex's row, 18 * 2.1 pixels further right.
        assertEquals(560f + 18f * 2.1f, position(9).x, 0.01f);
        assertEquals(264f, position(9).y, 0.01f);
        // After the rack the cue ball is in placement and the control strip is covered;
        // BaseScreen.show has given the stage the input.
        assertTrue(onGame(desk::isBeatBallDragging));
        waitFor(() -> actor(DisableControl.class).isVisible());
        assertTrue(onGame(() -> Gdx.input.getInputProcessor() == screen.stage));
    }

    @Test
    public void a02_cueBallPlacement() throws Exception
    {
        run(() -> PoolGame.getInstance().startNewGame());
        Vector2 cue = position(0);
        // drag also sends a midway touchDragged; the 1.5-pixel tolerance allows for the int
        // truncation of the touch coordinates.
        drag(cue.x, cue.y, 200, 300);
        assertEquals(200f, position(0).x, 1.5f);
        assertEquals(300f, position(0).y, 1.5f);
        drag(200, 300, 500, 320);
        // On the break the ball stays left of the head line at 300.
        assertEquals(300f - radius(), position(0).x, 1.5f);
        // A touch away from the cue ball ends the placement and leaves the ball where it stood.
        touch(650, 150);
        assertFalse(onGame(desk::isBeatBallDragging));
        assertEquals(300f - radius(), position(0).x, 1.5f);

        // Cue at (200, 200), ball 1 at (500, 300), and placement turned on so the restore starts
        // with the cue ball in hand.
        GameState state = table(1, 500, 300, 9, 600, 200, 0, 200, 200);
        state.beatBallDragging = true;
        restore(state);
        cue = position(0);
        drag(cue.x, cue.y, 500, 300);
        touch(200, 350);
        // It stood on ball 1, so the touch only moves it.
        assertTrue(onGame(desk::isBeatBallDragging));
        assertEquals(200f, position(0).x, 1.5f);
        assertEquals(350f, position(0).y, 1.5f);
        touch(650, 150);
        assertFalse(onGame(desk::isBeatBallDragging));

        // In a window wider than the table, where the table stands 40 pixels in, the ball still
        // follows the touch.
        assertEquals(240f, letterboxedGame()[0], 1.5f);
        // Read from the cached child run; only the first call to letterboxedGame starts a JVM.
        assertEquals(300f, letterboxedGame()[1], 1.5f);
    }

    @Test
    public void a03_touchOnTheTableAims() throws Exception
    {
        // The touch at (500, 350) lands on ball 1, so the aim line runs from (200, 200) toward it.
        restore(table(0, 200, 200, 1, 500, 350, 9, 600, 150));
        touch(500, 350);
        // Waits for a frame to move the drawn ghost away from the cue ball's x of 200.
        waitFor(() -> desk.ballDrawX != 200);
        Vector2 ghost = ghost();
        assertEquals(1, number(onGame(() -> desk.ballBodyToCollide)));
        assertTrue(ghost.x > 250 && ghost.x < 500);
        // The ghost ball lies on the line from the cue ball to the touch.
        assertEquals(0f, (ghost.x - 200) * 150 - (ghost.y - 200) * 300, 300f);
        // These touches near the left and top edges must not change the aim, so after 200 ms the
        // ghost must be where it was.
        touch(20, 300);
        touch(400, 460);
        Thread.sleep(200);
        assertEquals(ghost, ghost());
    }

    @Test
    public void a04_powerBarSetsTheStrikePower() throws Exception
    {
        restore(table(0, 200, 200, 1, 500, 350, 9, 600, 150));
        final Power power = actor(Power.class);
        waitForControls();
        // These calls go straight to the stage, so y is already y-down: 456 = 480 - 24 is the
        // bar's row. The bar runs from 188 to 637, so a drag to 799 clamps to 100 and a drag to 10
        // clamps to 0.
        run(() -> screen.stage.touchDown(300, 456, 0, 0));
        run(() -> screen.stage.touchDragged(799, 456, 0));
        assertEquals(100f, power.getValue(), 0f);
        run(() -> screen.stage.touchDragged(10, 456, 0));
        run(() -> screen.stage.touchUp(10, 456, 0, 0));
        assertEquals(0f, power.getValue(), 0f);
        // At 98 the end rectangle takes 4% of the width and the red part 97%; at 97 the end
        // rectangle is gone.
        run(() -> power.setValue(98));
        assertEquals(power.getWidth() * 0.04f, (Float) field(power, "endRectLen"), 0.01f);
        assertEquals(power.getWidth() * 0.97f, (Float) field(power, "redQuadLen"), 0.01f);
        run(() -> power.setValue(97));
        assertEquals(0f, (Float) field(power, "endRectLen"), 0f);
        // There a touch at the middle of the bar gives 50 as well.
        assertEquals(50f, letterboxedGame()[2], 0.5f);

        // Aims at ball 1 before the strike, which the controls need.
        touch(500, 350);
        setPower(30);
        assertEquals(30f, power.getValue(), 0.5f);
        // 726 on the same row is the strike button. Because Box2D applies an impulse straight to
        // the velocity, velocity times mass read in the same runnable equals the impulse: at power
        // 30 that is 600 * 0.4 = 240.
        Vector2 impulse = onGame(() -> {
            screen.stage.touchDown(726, 456, 0, 0);
            screen.stage.touchUp(726, 456, 0, 0);
            return desk.getBeatBall().getLinearVelocity().cpy().scl(desk.getBeatBall().getMass());
        });
        // The strike's impulse is 600 * (power / 100 + 0.1).
        assertEquals(600f * (power.getValue() / 100f + 0.1f), impulse.len(), 1f);
        // Lets the shot finish so the next test does not start with balls moving.
        waitForShot();
    }

    @Test
    public void a05_strikeRunsARoundThatEndsAndIsSaved() throws Exception
    {
        // Cue ball at (200, 264), on ball 1's row, struck at power 50.
        breakRack(200, 50);
        assertTrue(onGame(desk::isRoundRunning));
        // More than one ball moving shows that the break spread the rack.
        waitFor(() -> movingBalls() > 1);
        // While the round runs, the counter still shows the first turn.
        assertEquals(1, onGame(() -> desk.getAI().getCurrentTurn()).intValue());
        waitForShot();
        assertEquals(0, onGame(PoolGameTest::movingBalls).intValue());
        // The save is made when the round ends; positions are stored in world units, so screen x
        // is divided by WORLD_TO_SCREEN.
        GameState saved = onGame(() -> PoolGame.getInstance().sets().loadGame());
        assertEquals(1, saved.currentTurnNumber);
        assertFalse(onGame(() -> PoolGame.getInstance().sets().isGameFinished()));
        assertEquals(position(0).x / Desk.WORLD_TO_SCREEN, saved.ballPositions[0][0], 0.01f);
    }

    @Test
    public void a06_pocketedBallGoesToTheShootersCollector() throws Exception
    {
        // The shot runs straight along x = 396 with ball 1 in its path, and the test expects ball
        // 1 to be pocketed.
        restore(table(0, 396, 200, 1, 396, 115, 9, 600, 300));
        shootAt(396, 150, 50);
        assertEquals(Arrays.asList(0, 9), onGame(PoolGameTest::numbersOnTable));
        // IntArray.equals compares contents, so this checks that the collector holds exactly ball
        // 1.
        assertEquals(new IntArray(new int[] {1}), onGame(() -> PoolGame.getInstance().getPlayerBalls()));
        assertEquals(0, onGame(() -> PoolGame.getInstance().getComputerBalls()).size);
        // A legal pocket keeps the table.
        assertFalse(onGame(() -> PoolGame.getInstance().computerPlayNow()));
    }

    @Test
    public void a07_pushOutAfterAnOpenBreak() throws Exception
    {
        // A power-85 break from x = 200, which here leaves the push-out dialog on screen.
        breakRack(200, 85);
        waitForShot();
        final Dialog dialog = actor(Dialog.class);
        assertTrue(dialog != null && onGame(dialog::hasParent));
        // Yes keeps the player at the table; showing the dialog again and choosing No hands the
        // turn to the computer, which starts its round.
        clickDialogButton(dialog, "Yes");
        waitFor(() -> !dialog.hasParent());
        assertFalse(onGame(() -> PoolGame.getInstance().computerPlayNow()));

        run(() -> PoolGame.getInstance().showPushOutDialog());
        clickDialogButton(dialog, "No");
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
        assertTrue(onGame(desk::isRoundRunning));
    }

    @Test
    public void a08_computerPlaysItsTurn() throws Exception
    {
        // A soft shot at power 10 straight into ball 1, so no ball falls.
        restore(table(0, 200, 300, 1, 400, 300, 9, 600, 150));
        shootAt(400, 300, 10);
        // Nothing was pocketed, so the turn passes.
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
        // From turn 5 set by table, the player's shot and the computer's reply bring the counter
        // to 7.
        waitFor(() -> desk.getAI().getCurrentTurn() == 7);
        // The save follows the counter later, so it is polled on its own.
        waitFor(() -> PoolGame.getInstance().sets().loadGame().currentTurnNumber == 7);
    }

    @Test
    public void a09_winAndGameOver() throws Exception
    {
        // Only the cue ball and the 9 are on the table, so pocketing the 9 wins.
        restore(table(0, 396, 200, 9, 396, 115));
        shootAt(396, 150, 50);
        PopupScreen popup = actor(PopupScreen.class);
        assertEquals(PopupScreen.WIN_MODE, field(popup, "mode"));
        assertTrue(onGame(() -> PoolGame.getInstance().sets().isGameFinished()));
        // A touch on the popup closes it, and a full rack of 10 balls is back.
        touch(400, 250);
        assertFalse(onGame(popup::hasParent));
        assertEquals(10, onGame(() -> desk.getBalls().size).intValue());

        // The computer plays from this layout by itself; its win brings up the popup in game-over
        // mode and ends the game.
        GameState state = table(0, 640, 418.9f, 9, 700, 418.9f);
        state.isPlayerTurnNow = false;
        restore(state);
        waitFor(popup::hasParent);
        assertEquals(PopupScreen.GAME_OVER_MODE, field(popup, "mode"));
        assertTrue(onGame(() -> PoolGame.getInstance().sets().isGameFinished()));
    }

    @Test
    public void a10_newGameButtonRacksAgain() throws Exception
    {
        // Both collectors are filled before the new-game button is pressed.
        GameState state = table(0, 200, 300, 2, 400, 300, 9, 600, 150);
        state.playerBalls.add(1);
        state.computerBalls.add(3);
        restore(state);
        waitForControls();
        // (70, 24) is the new-game button in the strip; it empties both collectors and racks
        // again.
        touch(70, 24);
        assertEquals(0, onGame(() -> PoolGame.getInstance().getPlayerBalls()).size);
        assertEquals(0, onGame(() -> PoolGame.getInstance().getComputerBalls()).size);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), onGame(PoolGameTest::numbersOnTable));
        assertEquals(560f, position(1).x, 0.01f);
        assertTrue(onGame(desk::isBeatBallDragging));
    }

    @Test
    public void a11_restoreBringsBackTableCollectorsAndComputerTurn() throws Exception
    {
        GameState state = table(0, 200, 300, 2, 400, 300, 9, 600, 150);
        state.playerBalls.addAll(1, 3);
        state.computerBalls.add(4);
        state.isPlayerTurnNow = false;
        restore(state);
        // Only the balls saved in the state are placed; the collected 1, 3 and 4 stay off the
        // table.
        assertEquals(Arrays.asList(0, 2, 9), onGame(PoolGameTest::numbersOnTable));
        assertEquals(400f, position(2).x, 0.01f);
        assertEquals(new IntArray(new int[] {1, 3}), onGame(() -> PoolGame.getInstance().getPlayerBalls()));
        assertEquals(new IntArray(new int[] {4}), onGame(() -> PoolGame.getInstance().getComputerBalls()));
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
        // The computer takes its turn by itself.
        waitFor(() -> desk.getAI().getCurrentTurn() == 6);
        // The player's collector grows to the right, one three-quarter sprite per ball.
        Array<Sprite> sprites = (Array<Sprite>) field(actor(BallCollector.class), "sprites");
        // With sprite width w, the second sprite stands at 80 + 0.75w.
        assertEquals(80f + sprites.get(0).getWidth() * 0.75f, sprites.get(1).getX(), 0.01f);
    }

    @Test
    public void a12_testScreenShowsACollectorOfBalls120() throws Exception
    {
        // The game screen is kept so it can come back for the b tests, which run after a12 by name
        // order.
        final Screen gameScreen = onGame(() -> PoolGame.getInstance().getScreen());
        // Built on the render thread because a SpriteBatch needs the GL context.
        final TestScreen testScreen = onGame(() -> new TestScreen(new SpriteBatch()));
        run(() -> PoolGame.getInstance().setScreen(testScreen));
        // Gives a few frames for the test screen to show.
        Thread.sleep(200);
        BallCollector collector = (BallCollector) onGame(() -> testScreen.stage.getActors().first());
        assertEquals(new IntArray(new int[] {1, 2, 0}), collector.getBallNumbers());
        // It grows to the left.
        Array<Sprite> sprites = (Array<Sprite>) field(collector, "sprites");
        // It starts at 100, so the third sprite is at 100 - 2 * 0.75w.
        assertEquals(100f - sprites.get(0).getWidth() * 0.75f * 2, sprites.get(2).getX(), 0.01f);
        // setScreen calls show again, which gives the input back to the game stage.
        run(() -> PoolGame.getInstance().setScreen(gameScreen));
    }

    @Test
    public void b01_breakWithFewerThanFourBallsAtRailsIsAFault() throws Exception
    {
        // A soft break from x = 280 at power 10.
        breakRack(280, 10);
        waitForShot();
        // Ball 1 was hit first, but too few balls reached a rail.
        assertTrue(position(1).x > 561);
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
    }

    @Test
    public void b02_wrongFirstContactPassesTheTurnThoughABallFell() throws Exception
    {
        // Ball 2 stands in the path ahead of ball 1, so the first contact is not the lowest ball;
        // ball 2 falls, yet the turn passes.
        restore(table(0, 396, 200, 2, 396, 115, 1, 200, 300, 9, 600, 300));
        shootAt(396, 150, 50);
        assertEquals(Arrays.asList(0, 1, 9), onGame(PoolGameTest::numbersOnTable));
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
    }

    @Test
    public void b03_pocketedCueBallIsRespottedAndPassesTheTurn() throws Exception
    {
        // No ball is in the path, so the cue ball itself falls; it is back on the table and the
        // computer plays.
        restore(table(0, 396, 200, 1, 200, 300, 9, 600, 300));
        shootAt(396, 150, 50);
        assertEquals(Arrays.asList(0, 1, 9), onGame(PoolGameTest::numbersOnTable));
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
    }

    @Test
    public void b04_earlyNineIsRespotted() throws Exception
    {
        // The 9 falls while ball 1 is still on the table, so it is put back and no collector gets
        // it.
        restore(table(0, 396, 200, 9, 396, 115, 1, 200, 300));
        shootAt(396, 150, 50);
        assertEquals(Arrays.asList(0, 1, 9), onGame(PoolGameTest::numbersOnTable));
        assertTrue(onGame(() -> PoolGame.getInstance().computerPlayNow()));
        assertEquals(0, onGame(() -> PoolGame.getInstance().getPlayerBalls()).size);
    }

    /**
     * Run by letterboxedGame in a JVM of its own: the game in an 880x480 window, so the table is
     * drawn 40 pixels in from the left. It drags the cue ball to (240, 300), ends the placement,
     * touches the middle of the power bar and prints where the ball stood and the power.
     */
    public static void main(String[] args) throws Exception
    {
        try {
            // At 880 wide, the extra 80 pixels leave the table 40 pixels in from the left.
            startGame(880);
            Vector2 cue = position(0);
            // The drag target 240 is x = 200 moved by the 40-pixel margin.
            drag(cue.x, cue.y, 240, 300);
            Vector2 placed = position(0);
            // 690 is 650 + 40, the same touch away from the ball that ends the placement in the
            // 800 window.
            touch(690, 150);
            waitForControls();
            // The bar's middle, 188 + 224.5, moved by the margin; the expected power is 50.
            touch(40 + 188 + 449 / 2f, 24);
            // One line with a marker word, which the parent process scans for.
            System.out.println("LETTERBOXED " + placed.x + " " + placed.y + " " + actor(Power.class).getValue());
        }
        finally {
            // The exit in finally ends the child JVM even when a step fails; then nothing is
            // printed and the parent's assert fails.
            System.exit(0);
        }
    }

    /**
     * The cue ball's x and y and the power that main prints, from one run of it on this display.
     */
    private static float[] letterboxedGame() throws Exception
    {
        if (letterboxed == null) {
            // Runs this class's main with the same java binary and class path; stderr is merged
            // into stdout, so one stream is read.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    PoolGameTest.class.getName()).redirectErrorStream(true).start();
            java.util.Scanner output = new java.util.Scanner(process.getInputStream(), "UTF-8");
            // Reading to the end of the output waits for the child to exit; if there are several
            // marker lines, the last one wins.
            while (output.hasNextLine()) {
                String[] words = output.nextLine().split(" ");
                if (words[0].equals("LETTERBOXED")) {
                    letterboxed = new float[] {Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])};
                }
            }
            assertTrue("the letterboxed game printed no result", letterboxed != null);
        }
        return letterboxed;
    }

    /**
     * A player's table at turn 5 from triples of ball number, x and y in screen pixels.
     */
    private static GameState table(float... numberXY)
    {
        // Turn 5 with the player to play; balls not listed are left as a new GameState has them,
        // and the tests expect them off the table.
        GameState state = new GameState();
        state.currentTurnNumber = 5;
        state.isPlayerTurnNow = true;
        for (int i = 0; i < numberXY.length; i += 3) {
            // Screen pixels become world units by dividing by WORLD_TO_SCREEN, the reverse of
            // position().
            state.saveBall((int) numberXY[i], numberXY[i + 1] / Desk.WORLD_TO_SCREEN, numberXY[i + 2] / Desk.WORLD_TO_SCREEN);
        }
        return state;
    }

    /**
     * A new game first ends whatever round is running and the beat line is hidden, as when the
     * game starts; then the state is restored as on start.
     */
    private static void restore(final GameState state) throws Exception
    {
        // All the steps run in one runnable, so no frame is drawn between the reset and the load.
        run(() -> {
            PoolGame.getInstance().startNewGame();
            desk.setNeedShowBeatline(false);
            // The state goes through Settings before loadSavedGame reads it back, so the save
            // format is exercised as well.
            PoolGame.getInstance().sets().saveGame(state);
            screen.clearGameState();
            screen.loadSavedGame();
        });
    }

    private static void shootAt(float x, float y, float power) throws Exception
    {
        touch(x, y);
        setPower(power);
        strike();
        waitForShot();
    }

    /**
     * A new game, the cue ball dragged to x on the middle line, aimed at ball 1 and struck.
     */
    private static void breakRack(float x, float power) throws Exception
    {
        run(() -> PoolGame.getInstance().startNewGame());
        // 264 is the row of ball 1, the apex.
        drag(position(0).x, position(0).y, x, 264);
        // The first touch ends the placement, and the second aims at the apex at (560, 264).
        touch(650, 150);
        touch(560, 264);
        setPower(power);
        strike();
    }

    private static void setPower(float power) throws Exception
    {
        waitForControls();
        // The bar starts at 188 and is 449 long: power 50 gives 188 + 224.5 = 412.5, which touch
        // truncates to 412.
        touch(188 + 449 * power / 100, 24);
    }

    private static void strike() throws Exception
    {
        waitForControls();
        // The strike button sits at x = 726 in the strip row.
        touch(726, 24);
    }

    /**
     * The strip of buttons and power bar is covered until a frame is drawn with nothing running.
     */
    private static void waitForControls() throws Exception
    {
        waitFor(() -> !actor(DisableControl.class).isVisible());
    }

    /**
     * Waits until the shooter's round is judged: the balls stopped, or the computer took over.
     */
    private static void waitForShot() throws Exception
    {
        waitFor(() -> !desk.isRoundRunning() || PoolGame.getInstance().computerPlayNow());
    }

    private static void touch(float x, float y) throws Exception
    {
        run(() -> {
            // 480 - y turns test coordinates into y-down screen input; the int casts drop any
            // fraction.
            screen.stage.touchDown((int) x, (int) (480 - y), 0, 0);
            screen.stage.touchUp((int) x, (int) (480 - y), 0, 0);
        });
    }

    private static void drag(float fromX, float fromY, float toX, float toY) throws Exception
    {
        run(() -> {
            Stage stage = screen.stage;
            stage.touchDown((int) fromX, (int) (480 - fromY), 0, 0);
            // A midway drag event, so the move reaches the target over two steps.
            stage.touchDragged((int) ((fromX + toX) / 2), (int) (480 - (fromY + toY) / 2), 0);
            stage.touchDragged((int) toX, (int) (480 - toY), 0);
            stage.touchUp((int) toX, (int) (480 - toY), 0, 0);
        });
    }

    private static void clickDialogButton(Dialog dialog, final String text) throws Exception
    {
        for (final Actor button : dialog.getButtonTable().getChildren()) {
            // The label is compared after trim, so padding around the text does not stop the
            // match.
            if (((TextButton) button).getText().toString().trim().equals(text)) {
                // The button's centre in stage coordinates is y-up, the same form that touch
                // expects.
                Vector2 p = onGame(() -> button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2)));
                touch(p.x, p.y);
            }
        }
    }

    private static float radius() throws Exception
    {
        // Compared with positions in pixels in a02.
        return onGame(() -> ua.com.lorletia.billiard9.model.ObjectCreator.BALL_RADIUS);
    }

    private static Vector2 ghost() throws Exception
    {
        // The ghost ball's drawn position in screen pixels.
        return onGame(() -> new Vector2(desk.ballDrawX, desk.ballDrawY));
    }

    private static int number(Body ball)
    {
        // Each ball body carries an ObjectData that holds its number.
        return ((ObjectData) ball.getUserData()).number;
    }

    private static java.util.List<Integer> numbersOnTable()
    {
        java.util.List<Integer> numbers = new java.util.ArrayList<Integer>();
        for (Body ball : desk.getBalls()) {
            numbers.add(number(ball));
        }
        java.util.Collections.sort(numbers);
        return numbers;
    }

    private static int movingBalls()
    {
        int moving = 0;
        for (Body ball : desk.getBalls()) {
            // The squared speed is compared with 0.001, which avoids a square root; the values are
            // in world units.
            moving += ball.getLinearVelocity().len2() >= 0.001f ? 1 : 0;
        }
        return moving;
    }

    private static Vector2 position(final int number) throws Exception
    {
        return onGame(() -> {
            for (Body ball : desk.getBalls()) {
                if (number(ball) == number) {
                    // cpy keeps scl from changing the vector that the body returns; null is
                    // returned when no ball has that number.
                    return ball.getWorldCenter().cpy().scl(Desk.WORLD_TO_SCREEN);
                }
            }
            return null;
        });
    }

    private static <T extends Actor> T actor(Class<T> type)
    {
        // Returns the first matching top-level actor on the stage, or null if none matches.
        for (Actor actor : screen.stage.getActors()) {
            if (type.isInstance(actor)) {
                return type.cast(actor);
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // Walks up the superclasses until the field is found; a name that no class declares ends
        // in a NullPointerException once the walk passes Object.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            }
            catch (NoSuchFieldException e) {
                // Declared on a superclass.
            }
        }
    }

    private static <T> T onGame(Callable<T> call) throws Exception
    {
        // FutureTask is a Runnable, so the render thread runs it between frames; get waits up to
        // 20 seconds and rethrows any failure of the call wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        Gdx.app.postRunnable(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    private static void run(Runnable runnable) throws Exception
    {
        // Executors.callable wraps the runnable with a null result.
        onGame(Executors.callable(runnable));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // A 90-second deadline; each check runs on the render thread, 50 ms apart.
        long end = System.currentTimeMillis() + 90000;
        while (!onGame(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
