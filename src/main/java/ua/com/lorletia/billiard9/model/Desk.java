/*
 * Runs a billiards table on a zero-gravity Box2D world: it owns the ball bodies, advances the
 * physics on a timer, aims and fires the cue ball, draws balls, cue and aim lines, and saves or
 * restores the game. A PhysicTask fires every STEP_TIME. While the aim line is shown it only
 * raycasts to find where the cue ball would first hit. Otherwise it steps the world, runs queued
 * tasks and damps slow balls until everything stops and endRound closes the round. Touch input
 * through setTouchPosition either moves the dragged cue ball or sets the aim angle and rebuilds
 * the rays. The AI and TaskManager drive computer turns through the same aiming and beat calls.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

import ua.com.lorletia.billiard9.GameScreen;
import ua.com.lorletia.billiard9.PoolGame;
import ua.com.lorletia.billiard9.PopupScreen;
import ua.com.lorletia.billiard9.model.ai.AI;
import ua.com.lorletia.billiard9.model.ai.HoleFoundCallback;
import ua.com.lorletia.billiard9.model.task.TaskManager;

public class Desk {
/**
 * Screen pixels per Box2D world unit; SCREEN_TO_WORLD is its inverse, so a body at world x 10 is
 * drawn at screen x 160.
 */
public static final float WORLD_TO_SCREEN = 16f;
public static final float SCREEN_TO_WORLD = 1 / 16f;
	/**
	 * Used both as the physics step and as the timer period, so each timer tick advances the world
	 * by exactly one step.
	 */
	public static final float STEP_TIME = 1f / 60f;
	public static final boolean DEBUG = false;
	
	/**
	 * Rays cast on each side of the aim direction; with the centre ray the raycasts table holds 2
	 * * 15 + 1 = 31 start/end pairs.
	 */
	private static final int RAYCAST_COUNT = 15;
	
	private AI ai;
	
	public ComputerTurnData computerTurnData = new ComputerTurnData();
	
	private Body beatBall;
	private Sprite arrows;
	private Sprite transparentBall;
	/**
	 * beatAngle is the aim in radians; beatX and beatY are the cue ball centre in screen pixels,
	 * refreshed by updateBeatlinePosition.
	 */
	private float beatAngle, beatX, beatY;

	private TaskManager taskManager = new TaskManager(this);
	
	/**
	 * The constructor triples this on screens at least 1000 px wide and quarters it at 500 px or
	 * less; beat scales it by the shot power.
	 */
	private float baseBeatPower = 600f; //базовая дальность удара шаром
	
	private Sprite cue;
	private float cueX, cueY;
	/**
	 * While false the timer task does nothing, which freezes both physics and aim raycasting.
	 */
	private boolean running = true;
	/**
	 * Set by beat and computerTurn; stopBalls calls endRound only while it is true, so a stopped
	 * table between shots does not end a round again.
	 */
	private boolean roundRunning;
	/**
	 * Counted down in seconds by frame delta; beat and loadGame set 1, computerTurn sets 2.
	 */
	private float delayBeforeStartStoppingBalls; //после удара задержать время, чтобы шар наращал скорость и не останавливался
	/**
	 * While true the world is not stepped, so balls stay frozen during aiming.
	 */
	private boolean needShowBeatline;
	/**
	 * Screen point of the ghost ball, where the cue ball centre would be at first contact along
	 * the aim.
	 */
	public float ballDrawX, ballDrawY;

	private boolean beatBallDragging = false;
	/**
	 * Reset to true before each AABB query and cleared by PotentialBeatBallCollisionCallback when
	 * any other body is found.
	 */
	private boolean canMoveBeatBallHere;
	
	/**
	 * World-unit start of the ray that produced the nearest hit, copied by the raycast callback.
	 */
	private Vector2 raycastStartTouchPoint = new Vector2();
	private Vector2 [][]raycasts = new Vector2[RAYCAST_COUNT * 2 + 1][2];
	private Vector2 raycastStartPoint = new Vector2();
	private float endBeatX, endBeatY;
	/**
	 * Both written by the raycast callback; ballBodyToCollide is only overwritten when the nearest
	 * hit is a ball.
	 */
	public boolean beatBallCollideWithAnotherBall;
	public Body ballBodyToCollide;
	/**
	 * beatOutPoint and ballOutPoint are screen-pixel ends of the cue-ball and object-ball
	 * direction lines drawn from the ghost ball.
	 */
	private Vector2 beatOutPoint = new Vector2();
	
	public Vector2 ballOutPoint = new Vector2();

	private World world;

	private Box2DDebugRenderer render;
	private Array<Body> balls; 

	private GameState state = new GameState();
	
	/**
	 * Runnables queued by postPhysicTask and run after world.step, when Box2D allows bodies to be
	 * destroyed.
	 */
	private Array<Runnable> physicTasks = new Array<Runnable>(); 
	
	private BallCollideListener ballCollideListener;
	
	private ShapeRenderer shapeRender = new ShapeRenderer();
	
	private PotentialBeatBallCollisionCallback potentialBeatBallCollisionCallback = new PotentialBeatBallCollisionCallback();
	
	private int holeNumberForBlackBall;
	
	public HoleFoundCallback holeFoundCallback = new HoleFoundCallback(computerTurnData);
	
	/**
	 * Only sets the length of the deflection lines; beat takes its own power argument.
	 */
	private float power;
	
	/**
	 * Point one screen width from the cue ball along beatAngle, used to place the ghost ball on
	 * the aim line.
	 */
	private float rawTouchX, rawTouchY;
	
	class PhysicTask extends Timer.Task {

		/**
		 * raycastAnswer holds the nearest hit point and distance its distance from its ray start;
		 * both persist across all rays of one pass.
		 */
		private Vector2 raycastAnswer = new Vector2();
		private BeatBallRaycastCallback raycastCallback = new BeatBallRaycastCallback();
		private float distance;
		
		class BeatBallRaycastCallback implements RayCastCallback {
			
			private Vector2 raycastStartTouchPoint = new Vector2();
			
			public void setRaycastTouchPoint (Vector2 raycastStartTouchPoint) {
				this.raycastStartTouchPoint.set(raycastStartTouchPoint);
			}
			
			@Override
			public float reportRayFixture(Fixture fixture, Vector2 point,
											Vector2 normal, float fraction) {
				// Because distance is not reset between rays, only the closest hit over all 31
				// rays survives one raycastBeatLine pass.
				float newDistance = raycastStartPoint.dst(point);
				if (newDistance < distance){
					distance = newDistance;
					raycastAnswer.set(point);
					Desk.this.raycastStartTouchPoint.set(raycastStartTouchPoint);
					if (ObjectType.getType(fixture.getBody()) == ObjectType.BALL) {
						beatBallCollideWithAnotherBall = true;
						ballBodyToCollide = fixture.getBody();
					}
					else
						beatBallCollideWithAnotherBall = false;
				}
				// Returning -1 tells Box2D to ignore this fixture and continue, so every fixture
				// on the ray is reported and the nearest is chosen by the comparison above.
				return -1;
			}
			
		}
		
		@Override
		public void run() {
  			// Three cases: aim shown and not dragging raycasts, aim shown while dragging does
  			// nothing, and aim hidden steps the physics.
  			if (running == true) {
				if (needShowBeatline)
					if (!beatBallDragging)		
						raycastBeatLine();
					else {}
				else 
					{
						// Six velocity and six position iterations per step.
						world.step(STEP_TIME, 6, 6);
						// Runs after the step so queued body removals happen outside world.step.
						executeTasks();
						stopBalls();
					}
				}
		}

		private void executeTasks () {
			for (Runnable task : physicTasks) {
				task.run();
			}
			physicTasks.clear();
		}
				
		private void raycastBeatLine () {
			// Resetting here makes any hit of the first ray win.
			distance = Float.MAX_VALUE;
			for (int i = 0; i < raycasts.length; i++) {
				// raycastStartPoint now refers to the table's vector, which is the point the
				// callback measures from.
				raycastStartPoint = raycasts[i][0];				
				raycastCallback.setRaycastTouchPoint(raycastStartPoint);
				world.rayCast (raycastCallback, raycastStartPoint, raycasts[i][1]);				
			}
			
			// If no ray hits anything, the previous answer is kept.
			endBeatX = raycastAnswer.x;			
			endBeatY = raycastAnswer.y;

			// Squared screen distance from the winning ray's start to its hit point.
			float touchLenDx = (endBeatX * WORLD_TO_SCREEN) - (raycastStartTouchPoint.x * WORLD_TO_SCREEN);
			float touchLenDy = (endBeatY * WORLD_TO_SCREEN) - (raycastStartTouchPoint.y * WORLD_TO_SCREEN);
			float touchLenQuad = Math.abs(touchLenDx * touchLenDx + touchLenDy * touchLenDy);
			
			// Very short hits are raised to 1.1 times BALL_RADIUS_QUAD, giving the square root
			// below a lower bound.
			if(touchLenQuad < ObjectCreator.BALL_RADIUS_QUAD)
				touchLenQuad = ObjectCreator.BALL_RADIUS_QUAD * 1.1f;
			
			// Takes one leg of a right triangle whose hypotenuse is the hit distance; with a
			// radius of 10 and a squared distance of 2500 this gives sqrt(2400), about 49 px.
			float drawPointLen = (float) Math.sqrt(touchLenQuad - ObjectCreator.BALL_RADIUS * ObjectCreator.BALL_RADIUS);
			// The ghost ball is placed along the line from the cue ball toward rawTouch, which is
			// the aim direction.
			float angleToBallCenter = MathUtils.atan2(rawTouchY - beatY, rawTouchX - beatX);
			ballDrawX = beatX + MathUtils.cos(angleToBallCenter) * drawPointLen;
			ballDrawY = beatY + MathUtils.sin(angleToBallCenter) * drawPointLen;

			// Angle from the cue ball centre to the winning ray's start. Those starts sit around
			// the ball at beatAngle plus a multiple of 6 degrees, so this follows which edge of
			// the ball made contact.
			float ballOutAngle = MathUtils.atan2(raycastStartTouchPoint.y - beatY * SCREEN_TO_WORLD, raycastStartTouchPoint.x - beatX  * SCREEN_TO_WORLD);
		
			float beatOutAngle;
			// The cross-product sign picks which perpendicular the cue-ball deflection line takes;
			// zero, when no ball is recorded, takes the minus branch.
			if (getAngleBetweenBeatPointAndCenterPoint() > 0) beatOutAngle = ballOutAngle + MathUtils.PI / 2;
			else beatOutAngle = ballOutAngle - MathUtils.PI / 2;
			
			float drawLen = getBeatBallOutDrawLen();

			beatOutPoint.set(ballDrawX + MathUtils.cos(beatOutAngle) * drawLen, ballDrawY + MathUtils.sin(beatOutAngle) * drawLen);
			ballOutPoint.set(ballDrawX + MathUtils.cos(ballOutAngle) * drawLen, ballDrawY + MathUtils.sin(ballOutAngle) * drawLen);
		}

		/**
		 * Returns the z of the cross product of (object ball centre minus cue ball) and (ghost
		 * ball minus cue ball), in screen pixels. It is positive when the ghost lies
		 * counterclockwise of the object ball as seen from the cue ball.
		 */
		private float getAngleBetweenBeatPointAndCenterPoint () {
			float crossProduct = 0;
			if (ballBodyToCollide == null) return 0;
			float x1 = (ballBodyToCollide.getWorldCenter().x * WORLD_TO_SCREEN) - beatX; 
			float y1 = (ballBodyToCollide.getWorldCenter().y * WORLD_TO_SCREEN) - beatY;
			float x2 = ballDrawX - beatX;
			float y2 = ballDrawY - beatY;
			crossProduct = x1 * y2 - x2 * y1;
			return crossProduct;
		}
				
		private void stopBalls () {
			// Uses frame delta rather than STEP_TIME, so the delay follows real frame time.
			if (delayBeforeStartStoppingBalls > 0) {
				delayBeforeStartStoppingBalls -= Gdx.graphics.getDeltaTime();
				return;
			}
			boolean areThereMovingBalls = false;
			for (Body ball : balls) {
				// Squared speed in world units per second.
				float ballSpeed = ball.getLinearVelocity().len2(); 
				// At squared speed 2 or less (about 1.41 units/s) speed is scaled by 0.95 each
				// tick, leaving about 0.046 of it after 60 ticks.
				if (ballSpeed <= 2)
					ball.setLinearVelocity(ball.getLinearVelocity().scl(0.95f));
				// A squared speed of 0.001 or more counts as moving; an empty ball list counts as
				// stopped.
				if (ballSpeed >= 0.001f) areThereMovingBalls = true;
			}
			if (!areThereMovingBalls) {
				if (roundRunning) {
					endRound();
				}
			}
		}

		
	}
	
	
	/**
	 * For a 800 px wide screen and power 50 this gives 800 * 150 / 2000 = 60 px; power 0 still
	 * gives 40 px.
	 */
	private float getBeatBallOutDrawLen () {
		return (Gdx.graphics.getWidth() * (power + 100)) / 2000f;
	}
	
	public void endRound () {
		System.out.println("END ROUND!");
		roundRunning = false;
		ai.endTurn();
		// The AI turn is closed first so the saved state below records the turn it advanced to.
		showBeatlineAtRandomPosition();
		if (ai.getCurrentTurn() > 0) //если это не нулевой ход - сохранить игру
			saveGameState();
		if (ai.getCurrentTurn() == 1) //если это первый перезод игрока после ai0 - запустить игру!
			PoolGame.getInstance().sets().startGame();
	}
	
	/**
	 * Box2D reports fixtures whose bounding boxes overlap the query box, so this is a square test
	 * rather than a circle test.
	 */
	class PotentialBeatBallCollisionCallback implements QueryCallback {

		@Override
		public boolean reportFixture(Fixture fixture) {
			if (fixture.getBody() != beatBall) {
				canMoveBeatBallHere = false;
			}
			// Returning true keeps the query going over all overlapping fixtures.
			return true;
		}

	}
	
	/**
	 * Fills every slot once so setTouchPosition can update the vectors in place.
	 */
	private void initRaycasts () {
		for (int i = 0; i < raycasts.length; i++) {
			for (int j = 0; j < 2; j++) {
				raycasts[i][j] = new Vector2();
			}
		}
	}

	private void initTransparentBall () {
		transparentBall = new Sprite(PoolGame.getInstance().getRegion("b0"));
		transparentBall.setOriginCenter();
		// Half alpha marks the ghost ball.
		transparentBall.setColor(1, 1, 1, .5f);
		transparentBall.setSize(ObjectCreator.BALL_RADIUS * 2, ObjectCreator.BALL_RADIUS * 2);
	}
	
	private void initCue () {
		cue = new Sprite(PoolGame.getInstance().getRegion("cue"));
		cue.setSize(PoolGame.getInstance().convertToGameScreen(429),
				PoolGame.getInstance().convertToGameScreen(7));
		// Pivots the cue at its right end; updateCuePosition resets the origin on every call.
		cue.setOrigin(cue.getWidth(), cue.getWidth() / 2);
	}
	
	private void initArrows () {
		arrows = new Sprite(PoolGame.getInstance().getRegion("arrows"));
		arrows.setSize(PoolGame.getInstance().convertToGameScreen(ObjectCreator.BALL_RADIUS * 3.5f),
				PoolGame.getInstance().convertToGameScreen(ObjectCreator.BALL_RADIUS * 3.5f));
		arrows.setOriginCenter();
	}
	
	/**
	 * The world has zero gravity, and walls and holes exist before any ball is added.
	 */
	public Desk () {
		world = new World (new Vector2(), true);
		ballCollideListener = new BallCollideListener(this);
		world.setContactListener(ballCollideListener);
		balls = new Array<Body>();
		ObjectCreator.createWalls(world);
		ObjectCreator.createHoles(world);
		
		initTransparentBall();
		initCue();
		initArrows();
		initRaycasts();
		ai = new AI(this);
		
		// Starts with no delay, so the task runs before any game is started and simply steps an
		// empty table.
		Timer.schedule(new PhysicTask(), 0, STEP_TIME);
		
		// A 1200 px screen gets 1800, a 400 px screen 150, and widths in between keep 600.
		if (Gdx.graphics.getWidth() >= 1000)
			baseBeatPower *= 3;
		if (Gdx.graphics.getWidth() <= 500)
			baseBeatPower /= 4;
	}
	
	public void startNewGame () {
		roundRunning = false;
		balls.addAll(ObjectCreator.createGameState(world));
		// The cue ball is added after the racked balls, and getFirstBallByType then finds it by
		// type.
		balls.add(ObjectCreator.createBeatBallAtStartPosition(world));
		beatBall = getFirstBallByType(ObjectType.BEAT_BALL);
		ai.startGame();
		// The player places the cue ball before the first shot.
		beatBallDragging = true;
		showBeatlineAtRandomPosition();
	}
	
	/**
	 * Aims the line at a randomly chosen ball other than the cue ball; returns at once when the
	 * table is empty.
	 */
	private void showBeatlineAtRandomPosition () {
		if (getBalls().size == 0)
			return;
		boolean ballFound = false;
		Body ballBody = null;
		// Draws random bodies until one is not the cue ball.
		while (!ballFound) {
			ballBody = balls.random();
			if (ballBody != beatBall || (ballBody == beatBall && getBalls().size == 0))
				ballFound = true;
		}
		float newX = ballBody.getWorldCenter().x * WORLD_TO_SCREEN;
		float newY = ballBody.getWorldCenter().y * WORLD_TO_SCREEN;
		// The cue ball centre must be current before setTouchPosition computes the angle from it.
		updateBeatlinePosition();
		setTouchPosition(newX, newY);
		setNeedShowBeatline(true);
	}
	
	/**
	 * Rebuilds bodies from the saved state, refills both collectors, and restores placement mode
	 * and the AI turn.
	 */
	public void loadGame () {
		GameState state = PoolGame.getInstance().sets().loadGame();
		balls.addAll(ObjectCreator.createGameState(world, state));
		for (int i = 0; i < state.playerBalls.size; i++) {
			PoolGame.getInstance().addBallToPlayerCollector(state.playerBalls.get(i));
		}
		for (int i = 0; i < state.computerBalls.size; i++) {
			PoolGame.getInstance().addBallToComputerCollector(state.computerBalls.get(i));
		}
		beatBall = getFirstBallByType(ObjectType.BEAT_BALL);
		// When the save was taken during placement, the cue ball is moved to a random free spot
		// instead of its saved one.
		beatBallDragging = state.beatBallDragging;
		if (beatBallDragging)
			situateBeatBallAtRandomPosition();
		// Gives the restored balls one second before stopBalls may end a round.
		delayBeforeStartStoppingBalls = 1;
		ai.load(state.currentTurnNumber, state.isPlayerTurnNow);
	}
	
	/**
	 * Returns the first body whose ObjectData type matches, or null when none does.
	 */
	private Body getFirstBallByType (ObjectType type) {
		for (Body b : balls) {
if (((ObjectData)b.getUserData()).type == type)
				return b;
		}
		return null;
	}
	
	/**
	 * Bodies are destroyed before the list is cleared, and pending computer tasks are cancelled.
	 */
	public void clearGameState () {
		for (Body ball : balls) {
			world.destroyBody(ball);
		}
		balls.clear();
		ai.clearGameState();
		taskManager.cancelTasks();
	}
	
	/**
	 * Draw order puts the placement guide under the balls and the aim lines on top.
	 */
	public void render (Batch batch) {
		renderMaxBeatBallDragLine();
		renderBalls(batch);
		if (needShowBeatline) {
			renderBeatline();
		}
	}
	
	private void renderBalls (Batch batch) {
		batch.begin();
		for (Body ball : balls) {
			ObjectData data = (ObjectData)ball.getUserData();
			if (data != null) {
				Sprite sprite = data.sprite;
				// The lowest-numbered ball spins one degree per frame instead of following its
				// physics angle.
				if (data.number == ai.getLowestBallNumber())
					sprite.setRotation(sprite.getRotation() + 1);
				else
					sprite.setRotation(ball.getAngle() * MathUtils.radiansToDegrees);
				sprite.setPosition(ball.getWorldCenter().x * WORLD_TO_SCREEN - sprite.getWidth() / 2,
						ball.getWorldCenter().y * WORLD_TO_SCREEN - sprite.getHeight() / 2);
				data.sprite.draw(batch);
			}
		}
		// Ghost ball and cue appear only while aiming, not while placing the cue ball.
		if (needShowBeatline && !beatBallDragging) {
			batch.setColor(1, 1, 1, .5f);
			batch.draw(transparentBall, ballDrawX - ObjectCreator.BALL_RADIUS, ballDrawY - ObjectCreator.BALL_RADIUS,
					ObjectCreator.BALL_RADIUS * 2, ObjectCreator.BALL_RADIUS * 2);
			cue.draw(batch);
		}
		// The placement arrows follow the cue ball, white where it may rest and grey where the
		// query found another body.
		if (beatBallDragging) {
			float arrowsX = beatBall.getWorldCenter().x * WORLD_TO_SCREEN - arrows.getWidth() / 2;
			float arrowsY = beatBall.getWorldCenter().y * WORLD_TO_SCREEN - arrows.getHeight() / 2;
			arrows.setPosition(arrowsX, arrowsY);
			if (canMoveBeatBallHere)
				arrows.setColor(Color.WHITE);
			else
				arrows.setColor(.5f,.5f,.5f, 1f);
			arrows.draw(batch);
		}
		batch.end();
	}
	
	private void renderBeatline () {
		updateBeatlinePosition();
		// Line from the cue ball to the ghost ball.
		if (!beatBallDragging) {
			shapeRender.setColor(Color.WHITE);
			shapeRender.begin(ShapeRenderer.ShapeType.Line);
			shapeRender.line(beatX, beatY, ballDrawX, ballDrawY);
		}
		// When the nearest hit is a ball, a white deflection line and a green object-ball line are
		// drawn from the ghost ball.
		if (beatBallCollideWithAnotherBall && !beatBallDragging) {
			shapeRender.line(ballDrawX, ballDrawY, beatOutPoint.x, beatOutPoint.y);
			shapeRender.setColor(Color.GREEN);
			shapeRender.line(ballDrawX, ballDrawY, ballOutPoint.x, ballOutPoint.y); 
		}
		shapeRender.end();
	}
	
	private void renderMaxBeatBallDragLine () {
		// Only while placing the cue ball on turn 0: a grey vertical line at screen x 300 marks
		// the limit setTouchPosition enforces.
		if (beatBallDragging && ai.getCurrentTurn() == 0) {
			shapeRender.begin(ShapeRenderer.ShapeType.Line);
			shapeRender.setColor(Color.GRAY);
			float y1 = PoolGame.getInstance().getGameDy() + PoolGame.getInstance().convertToGameScreen(100);
			float y2 = y1 + PoolGame.getInstance().convertToGameScreen(330);
			shapeRender.line(300, y1, 300, y2);
			shapeRender.end();
		}
	}
		
	private void updateBeatlinePosition () {
		beatX = beatBall.getWorldCenter().x * WORLD_TO_SCREEN;
		beatY = beatBall.getWorldCenter().y * WORLD_TO_SCREEN;
		
		updateCuePosition();

	}
	
	private void updateCuePosition () {
		// The cue lies opposite the aim. Its pivot is placed cue width plus two radii behind the
		// ball, so its tip stops two radii from the ball centre.
		float cueAngle = beatAngle + MathUtils.PI;
		float cueLength = ObjectCreator.BALL_RADIUS * 2 + cue.getWidth();
		// Subtracting the width puts the sprite's right-end pivot at the computed point.
		cueX = beatX + MathUtils.cos(cueAngle) * cueLength - cue.getWidth();
		cueY = beatY + MathUtils.sin(cueAngle) * cueLength;
		cue.setPosition(cueX, cueY);
		cue.setOrigin(cue.getWidth(), cue.getHeight() / 2);
		cue.setRotation(cueAngle * MathUtils.radiansToDegrees);		
	}
	
	public void setRunning (boolean running) {
		this.running = running;
	}
	
	/**
	 * Fills the reusable state object from scratch before writing it.
	 */
	public void saveGameState () {
		state.clear();
		state.beatBallDragging = beatBallDragging;
		
		// Ball positions are stored in world units.
		for (Body ball : balls) {
			int ballNumber = ((ObjectData)ball.getUserData()).number;
			float x = ball.getWorldCenter().x;
			float y = ball.getWorldCenter().y;
			state.saveBall(ballNumber, x, y);
		}
		
		state.playerBalls.clear();
		state.playerBalls.addAll(PoolGame.getInstance().getPlayerBalls());
		state.computerBalls.clear();
		state.computerBalls.addAll(PoolGame.getInstance().getComputerBalls());
		
		// Turn number and whose turn it is are stored so loadGame can resume the AI.
		state.currentTurnNumber = ai.getCurrentTurn();
		state.isPlayerTurnNow = ai.isPlayerTurn();	
		
		PoolGame.getInstance().sets().saveGame(state);
		System.out.println("...\u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0455");
	}
	
	public void setNeedShowBeatline (boolean needShow) {
		updateBeatlinePosition();
		// The ghost ball starts at the cue ball centre so nothing stale is drawn before the first
		// raycast.
		ballDrawX = beatX;
		ballDrawY = beatY;
		
		this.needShowBeatline = needShow;
	}
	
	public void setTouchPosition (float x, float y) {
		// Placement mode moves the cue ball to the touch point; aiming mode sets the angle and
		// rebuilds the ray fan.
		if (beatBallDragging) {
			// на нулевом ходу шар не должен уходить правее разделительной линии
			if (ai.getCurrentTurn() == 0 && x > 300 - ObjectCreator.BALL_RADIUS)
				x = 300 - ObjectCreator.BALL_RADIUS; 
			// A touch at pixel 160 becomes world coordinate 10.
			float newBeatX = x * SCREEN_TO_WORLD;
			float newBeatY = y * SCREEN_TO_WORLD;
			
			float lowerX = newBeatX - ObjectCreator.BALL_RADIUS * SCREEN_TO_WORLD;
			float upperX = newBeatX + ObjectCreator.BALL_RADIUS * SCREEN_TO_WORLD;
			float lowerY = newBeatY - ObjectCreator.BALL_RADIUS * SCREEN_TO_WORLD;
			float upperY = newBeatY + ObjectCreator.BALL_RADIUS * SCREEN_TO_WORLD;
			// The query box is the ball's square, one radius each way from the new centre.
			canMoveBeatBallHere = true;
			world.QueryAABB(potentialBeatBallCollisionCallback, lowerX, lowerY, upperX, upperY);
			
			// The ball is moved whatever the query found; callers read the result through
			// canBeatBallBeAtTouchedPlace.
			beatBall.setTransform(newBeatX,
					newBeatY, beatBall.getAngle());
		} else {
			float dx = x - beatX;
			float dy = y - beatY; 
			beatAngle = MathUtils.atan2(dy, dx);
			
			// A point one screen width away, so the ghost ball direction is well defined even for
			// a touch close to the ball.
			rawTouchX = beatX + Gdx.graphics.getWidth() * MathUtils.cos (beatAngle);
			rawTouchY = beatY + Gdx.graphics.getWidth() * MathUtils.sin (beatAngle);
		
			// 0.1047 rad is 6 degrees, so offsets of -15 to 15 steps span -90 to +90 degrees, the
			// front half of the ball.
			float angleDelta = 0.10471975512f;
			float newAngle, newX, newY, newEndBeatX, newEndBeatY;
			int raycastIndex = -1;
			for (int i = -RAYCAST_COUNT; i <= RAYCAST_COUNT; i++) {
				newAngle = beatAngle + angleDelta * i;
				
				raycastIndex++;
				// Starts lie on a circle one pixel inside the ball radius around the cue ball
				// centre.
				newX = beatX + (ObjectCreator.BALL_RADIUS - 1) * MathUtils.cos (newAngle);
				newY = beatY + (ObjectCreator.BALL_RADIUS - 1) * MathUtils.sin (newAngle);
				// Every ray runs parallel to beatAngle for one screen width, so together they
				// sweep a band as wide as the ball.
				newEndBeatX = newX + Gdx.graphics.getWidth() * MathUtils.cos (beatAngle);
				newEndBeatY = newY + Gdx.graphics.getWidth() * MathUtils.sin (beatAngle);

				raycasts[raycastIndex][0].set(newX, newY);
				raycasts[raycastIndex][1].set(newEndBeatX, newEndBeatY);
				
				// Stored in world units because Box2D raycasts in world space.
				raycasts[raycastIndex][0].scl(SCREEN_TO_WORLD);
				raycasts[raycastIndex][1].scl(SCREEN_TO_WORLD);
			}			
		}
	}
	
	public void beat (float power) {
		this.needShowBeatline = false;
		// Power 50 becomes 0.6, giving an impulse of 600 * 0.6 = 360 along the aim; power 0 still
		// gives 60.
		power /= 100f;
		power += .1f;
		float beatBallForceX = baseBeatPower * power * MathUtils.cos(beatAngle);
		float beatBallForceY = baseBeatPower * power * MathUtils.sin(beatAngle); 
		beatBall.applyLinearImpulse(beatBallForceX, beatBallForceY, 0, 0, true);
		ai.startTurn();
		// Gives the cue ball one second to gain speed before stopping checks begin.
		delayBeforeStartStoppingBalls = 1f;
		roundRunning = true;
		PoolGame.getInstance().playSound("strike");
	}
	
	public void postPhysicTask (Runnable task) {
		physicTasks.add(task);
	}
	
	/**
	 * Defers the removal to the next timer tick, after the physics step.
	 */
	public void removeBall (final Body ball) {
		postPhysicTask(new Runnable() {
			@Override
			public void run() {
				PoolGame.getInstance().playSound("pocket");
				ai.ballFall(ball);
				PoolGame.getInstance().fadeBall(ball);
				ObjectData data = (ObjectData)ball.getUserData();
				// The removed flag means a body queued twice is destroyed only once, while the
				// list removal by identity is harmless on repeat.
				if (data.removed == false) {
					data.removed = true;
					world.destroyBody(ball);
				}
				balls.removeValue(ball, true);
			}
		});
	}
	
	public void setBeatPower (float power) {
		this.power = power;
	}
	
	//FOR INTERACTING WITH COMPUTER
	public boolean isRoundRunning () {
		return roundRunning;
	}
	
	public Array<Body> getBalls () {
		return balls;
	}
	
	//METHODS FOR AI
	public void computerTurn (float delay) {
		// Sets a two-second delay and starts the round before the computer's shot is posted.
		delayBeforeStartStoppingBalls = 2;
		roundRunning = true;
		taskManager.postComputerTurnTask(delay);
	}

	public void checkForMyBall (int degrees) {
		// Builds a touch point RAYCAST_LEN pixels from the cue ball at the given angle, so
		// setTouchPosition rebuilds the ray fan for that direction.
		float xTouch = beatX + ComputerTurnData.RAYCAST_LEN * MathUtils.cosDeg(degrees);
		float yTouch = beatY + ComputerTurnData.RAYCAST_LEN * MathUtils.sinDeg(degrees);		
		setTouchPosition(xTouch, yTouch);
		// Posts a find task for that angle after the rays are set.
		taskManager.postComputerFindTask(degrees, computerTurnData);	
	}
	
	public void computerTurnAlternative () {	
		// Relies on ballBodyToCollide from the last raycast; a ball recorded in computerTurnData
		// takes its place.
		if(ballBodyToCollide != null) {
			System.out.println("\u0420\u045c\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405 \u0420\u0454\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u2116-\u0421\u201a\u0420\u0455 \u0421\u20ac\u0420\u00b0\u0421\u0402, \u0421\u0403\u0420\u0458\u0420\u0455\u0421\u201a\u0421\u0402\u0420\u0451\u0420\u0458 \u0420\u0491\u0420\u00b0\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u00b5...");
			//проверим, что компьютер нашел, какой шарик свой
			if (computerTurnData.computerFoundMyBall != null){
				ballBodyToCollide = computerTurnData.computerFoundMyBall;
				System.out.println("\u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u00b5\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b0\u0420\u00b5\u0420\u0458\u0421\u0403\u0421\u040f \u0420\u0405\u0420\u00b0 \u0420\u0405\u0420\u00b0\u0420\u0451\u0420\u00bb\u0421\u0453\u0421\u2021\u0421\u20ac\u0420\u0451\u0420\u2116 \u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u20ac\u0420\u00b0\u0421\u0402");
			}
			// Aims straight at the chosen ball's centre.
			setTouchPosition(ballBodyToCollide.getWorldCenter().x * WORLD_TO_SCREEN, ballBodyToCollide.getWorldCenter().y * WORLD_TO_SCREEN);
			this.taskManager.postBeatTask(50, 1f);
		} else { //если компьютер не нашел шар для удара
			//бьем в случайную точку стола
			computerBeatAtRandomPlace();
		}
	}
	
	public void computerBeatAtRandomPlace () {
		System.out.println("\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u0406\u0420\u00b0\u0421\u0402\u0420\u0451\u0420\u00b0\u0420\u0405\u0421\u201a\u0420\u0455\u0420\u0406 \u0420\u0454\u0421\u0402\u0420\u0455\u0420\u0458\u0420\u00b5 \u0420\u0454\u0420\u00b0\u0420\u0454 \u0421\u0453\u0420\u0491\u0420\u00b0\u0421\u0402 \u0420\u0457\u0420\u0455 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0420\u0455\u0420\u0458\u0421\u0453 \u0421\u20ac\u0420\u00b0\u0421\u0402\u0421\u0453\\\u0420\u0405\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040b");
		// Any point inside the touchable table area.
		float randomX = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_X, GameScreen.TOUCHABLE_DESK_END_X);
		float randomY = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_Y, GameScreen.TOUCHABLE_DESK_END_Y);
		setTouchPosition(randomX, randomY);
		
		this.taskManager.postBeatTask(10, 1f);
	}
	
	/**
	 * Shows the game-over popup, then clears the table and marks the saved game finished.
	 */
	public void gameOver (String description) {
		PoolGame.getInstance().showPopupScreen(PopupScreen.GAME_OVER_MODE);
		clearGameState();
		PoolGame.getInstance().sets().finishGame();
	}
	
	public void situateBall9AtRandomPosition () {
		boolean ball9Created = false;
		// Tries random spots with no retry limit until neither the query nor the beat ball check
		// below finds anything at the spot.
		while(!ball9Created){
			float dx = PoolGame.getInstance().getGameDx();
			float dy = PoolGame.getInstance().getGameDy();
			
			float newX = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_X, GameScreen.TOUCHABLE_DESK_END_X);  //позиция = случайное место на столе
			float newY = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_Y, GameScreen.TOUCHABLE_DESK_END_Y);			
			
			float lx = (newX - ObjectCreator.BALL_RADIUS) * SCREEN_TO_WORLD;  //проверим на касание с другими шарами
			float ux = (ObjectCreator.BALL_RADIUS + newX) * SCREEN_TO_WORLD;
			float ly = (newY - ObjectCreator.BALL_RADIUS) * SCREEN_TO_WORLD;
			float uy = (ObjectCreator.BALL_RADIUS + newY) * SCREEN_TO_WORLD;

			canMoveBeatBallHere = true;
			world.QueryAABB(potentialBeatBallCollisionCallback, lx, ly, ux, uy);
			// The query's callback skips the beat ball, so a spot on it is refused here.
			if (balls.contains(beatBall, true) && beatBall.getWorldCenter().dst(newX * SCREEN_TO_WORLD, newY * SCREEN_TO_WORLD) < ObjectCreator.BALL_RADIUS * 2 * SCREEN_TO_WORLD)
				canMoveBeatBallHere = false;
			
			if (canMoveBeatBallHere) {
				// Removes the game offsets and converts back to the units createBall takes.
				float newBall9X = PoolGame.getInstance().unconvertFromGameScreen(newX - dx);
				float newBall9Y = PoolGame.getInstance().unconvertFromGameScreen(newY - dy);
				
				Body ball9 = ObjectCreator.createBall(world, 9, newBall9X, newBall9Y);  //Создадим шар
				balls.add(ball9);
				ball9Created = true;
			}
		}
	}
	
	public void situateBeatBallAtRandomPosition () {
		boolean beatBallSituated = false;
		while(!beatBallSituated){
			float dx = PoolGame.getInstance().getGameDx();
			float dy = PoolGame.getInstance().getGameDy();
			
			float newX = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_X, GameScreen.TOUCHABLE_DESK_END_X);  //позиция = случайное место на столе
			float newY = MathUtils.random(GameScreen.TOUCHABLE_DESK_START_Y, GameScreen.TOUCHABLE_DESK_END_Y);			
			
			float lx = (newX - ObjectCreator.BALL_RADIUS) * SCREEN_TO_WORLD;  //проверим на касание с другими шарами
			float ux = (ObjectCreator.BALL_RADIUS + newX) * SCREEN_TO_WORLD;
			float ly = (newY - ObjectCreator.BALL_RADIUS) * SCREEN_TO_WORLD;
			float uy = (ObjectCreator.BALL_RADIUS + newY) * SCREEN_TO_WORLD;

			// Because the callback skips the cue ball, its current spot never blocks a new
			// position.
			canMoveBeatBallHere = true;
			world.QueryAABB(potentialBeatBallCollisionCallback, lx, ly, ux, uy);
			
			if (canMoveBeatBallHere) {
				float newBeatBallX = PoolGame.getInstance().unconvertFromGameScreen(newX - dx);
				float newBeatBallY = PoolGame.getInstance().unconvertFromGameScreen(newY - dy);
				
				// An existing cue ball is moved in world units and its rotation reset; otherwise a
				// new cue ball is created and added.
				if(balls.contains(beatBall,true)) {  //изменим существующий шар
					beatBall.setTransform(newX * SCREEN_TO_WORLD, newY * SCREEN_TO_WORLD, 0);
				}
				else {
					beatBall =  ObjectCreator.createBeatBall(world, newBeatBallX, newBeatBallY);  //Создадим шар
					balls.add(beatBall);
				}
				
				beatBallSituated = true;
			}
		}
	}
	
	public void setBeatBallDragging (boolean beatBallDragging) {
		this.beatBallDragging = beatBallDragging;
	}
	
	/**
	 * Square test: true when the cue ball centre is within one radius of the touch on both axes.
	 */
	public boolean touchedToBeatBall (float x, float y) {
		float bax = beatBall.getWorldCenter().x * WORLD_TO_SCREEN;
		float bay = beatBall.getWorldCenter().y * WORLD_TO_SCREEN;
		float lx = x - ObjectCreator.BALL_RADIUS;
		float rx = x + ObjectCreator.BALL_RADIUS;
		float by = y - ObjectCreator.BALL_RADIUS;
		float ty = y + ObjectCreator.BALL_RADIUS;
		
		if (bax >= lx && bax <= rx && bay >= by && bay <= ty)
			return true;
		return false;
	}
	
	public boolean isBeatBallDragging () {
		return beatBallDragging;
	}
	
	public Body getBeatBall () {
		return beatBall;
	}
	
	public boolean canBeatBallBeAtTouchedPlace () {
		return canMoveBeatBallHere;
	}
	
	/**
	 * Same flow as gameOver with the win popup.
	 */
	public void win (String description) {
		PoolGame.getInstance().showPopupScreen(PopupScreen.WIN_MODE);
		clearGameState();
		PoolGame.getInstance().sets().finishGame();
	}
	
	public AI getAI () {
		return ai;
	}
	
	public World getWorld () {
		return world;
	}
	
	public TaskManager getTaskManager () {
		return taskManager;
	}

	public void renderBlackAndWhiteBalls (Batch batch) {
		batch.begin();
		for (Body ball : balls) {
			ObjectData data = (ObjectData)ball.getUserData();
			// Draws only black and cue balls, each at its physics angle.
			if (data.ballType == ObjectData.BLACK_BALL || data.ballType == ObjectData.BEAT_BALL) {
				Sprite sprite = data.sprite;
				sprite.setPosition(ball.getWorldCenter().x * WORLD_TO_SCREEN - sprite.getWidth() / 2,
						ball.getWorldCenter().y * WORLD_TO_SCREEN - sprite.getHeight() / 2);
				sprite.setRotation(ball.getAngle() * MathUtils.radiansToDegrees);
				data.sprite.draw(batch);
	 		}
		}
		batch.end();
	}
	
	public void setHoleForBlackBall (int number) {
		this.holeNumberForBlackBall = number;
	}
	
	public int getHoleForBlackBall () {
		return holeNumberForBlackBall;
	}
	
	/**
	 * Passes contact records to the AI.
	 */
	public void addTouch (Touch touch) {
		ai.addContact(touch);
	}
}
