/*
 * Builds the table's Box2D bodies, balls, cue ball, a nine-ball rack, cushions and holes, each
 * tagged with ObjectData for the contact listener. Layout values are design units:
 * convertToGameScreen scales them, DX and DY centre the game area on screen, and SCREEN_TO_WORLD
 * turns the result into world units. A saved game skips this path and places balls at stored world
 * positions.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import ua.com.lorletia.billiard9.PoolGame;

public class ObjectCreator {
	/**
	 * Physics radius and sprite size both use this value, so the drawn ball matches its body.
	 */
	public static final float BALL_RADIUS = PoolGame.getInstance().convertToGameScreen(15.5f) * 0.7f;
	public static final float HOLE_RADIUS = PoolGame.getInstance().convertToGameScreen(22.5f) ;
	/**
	 * Half the spare width, e.g. a 1280 wide screen around a 1200 wide game area gives 40.
	 */
	public static final float DX = (Gdx.graphics.getWidth() - PoolGame.getInstance().getGameWidth()) / 2f;
	public static final float DY = (Gdx.graphics.getHeight() - PoolGame.getInstance().getGameHeight()) / 2f;
	public static final float BALL_RADIUS_QUAD = BALL_RADIUS * BALL_RADIUS;
	/**
	 * Shared pool of 2 to 8, refilled and shuffled for each rack.
	 */
	private static IntArray randomBallNumbers = new IntArray();

	public static Body createBall(World world, int ballNumber, float x, float y) {
		CircleShape ballCircle = new CircleShape();
		// SCREEN_TO_WORLD turns screen units into Box2D units, so 16 screen units = 1 world unit.
		// Positions use the same factor.
		ballCircle.setRadius(BALL_RADIUS * Desk.SCREEN_TO_WORLD);
		FixtureDef ballDef = new FixtureDef();
		ballDef.shape = ballCircle;
		// Restitution 1 and no friction make hits elastic; the body's linear damping is what slows
		// rolling.
		ballDef.density = 8.0f;
		ballDef.restitution = 1.0f;
		ballDef.friction = 0.0f;
		BodyDef bDef = new BodyDef();
		bDef.type = BodyDef.BodyType.DynamicBody;
		bDef.linearDamping = 0.4f;
		bDef.angularDamping = 0.1f;
		float ballX = (PoolGame.getInstance().convertToGameScreen(x) + DX) * Desk.SCREEN_TO_WORLD;
		float ballY = (PoolGame.getInstance().convertToGameScreen(y) + DY) * Desk.SCREEN_TO_WORLD;
		bDef.position.set(ballX, ballY);
		Body result = world.createBody(bDef);
		result.createFixture(ballDef);
		ballCircle.dispose();
		ObjectData ballData = new ObjectData();
		// Ball 0 is the cue ball and keeps a fixed rotation; every other number is a plain BALL.
		if(ballNumber == 0) {
			ballData.type = ObjectType.BEAT_BALL;
			result.setFixedRotation(true);
		} else {
			ballData.type = ObjectType.BALL;
		}
		ballData.setNumber(ballNumber);
		// The region name follows the number, e.g. ball 9 uses "b9".
		ballData.sprite = new Sprite(PoolGame.getInstance().getRegion("b" + ballNumber));
		ballData.sprite.setSize(BALL_RADIUS * 2, BALL_RADIUS * 2);
        ballData.sprite.setOriginCenter();
		result.setUserData(ballData);
		return result;
	}

	public static Body createBeatBall(World world, float x, float y) {
		Body result = createBall(world, 0, x, y);
		ObjectData data = (ObjectData) result.getUserData();
		data.type = ObjectType.BEAT_BALL;
		return result;
	}

	public static Body createBeatBallAtStartPosition(World world) {
		// (225, 264) in design units, on the rack's middle row y = 264.
		return createBeatBall(world, 225f, 264f);
	}

	/**
	 * Racks nine balls in a diamond of columns holding 1, 2, 3, 2 and 1 balls: 1 at the apex
	 * facing the cue ball, 9 in the middle of the third column, and the shuffled 2 to 8 in the
	 * other seven places, so the seven pops empty the pool.
	 */
	public static Array<Body> createGameState(World world) {
		Array<Body> result = new Array<Body>();
        float startX = 560f;
        randomBallNumbers.clear();
        for (int i = 2; i <= 8; i++) {
            randomBallNumbers.add(i);
        }
        randomBallNumbers.shuffle();
        // Columns sit at startX plus 0, 18, 37.8, 57.6 and 77.4; rows sit 11 or 20.9 above and
        // below 264.
        float lineDst = 18f;
        float vertLineDst = 11f;
		result.add(createBall(world, 1, startX, 264));
        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst, 264 + vertLineDst));
        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst, 264 - vertLineDst));

        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst * 2.1f, 264 + vertLineDst * 1.9f));
        result.add(createBall(world, 9, startX + lineDst * 2.1f, 264));
        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst * 2.1f, 264 - vertLineDst * 1.9f));

        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst * 3.2f, 264 + vertLineDst));
        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst * 3.2f, 264 - vertLineDst));

        result.add(
                createBall(world,
                        randomBallNumbers.pop(),
                        startX + lineDst * 4.3f, 264));

        return result;
	}

	public static void createWalls(World world) {
		// Rects are (x, y, width, height) from the lower-left corner; these two are the side
		// cushions.
		createWall(world, 0, 122, 50, 283);
		createWall(world, 750, 122, 50, 283);

		// Top and bottom cushions are split from 372 to 420, a gap centred on x = 396 where the
		// middle holes sit.
		createWall(world, 73, 430, 299, 50);
		createWall(world, 420, 430, 308, 50);
		createWall(world, 73, 50, 299, 50);
		createWall(world, 420, 50, 308, 50);
	}

	public static void createHoles(World world) {
		// Numbered 1 to 6, with corners at x 49 and 751 and middle holes at x 396.
		createHole(world, 49, 430, 1);
		createHole(world, 49, 99, 6);
		createHole(world, 751, 430, 3);
		createHole(world, 751, 99, 4);
		createHole(world, 396, 84, 5);
		createHole(world, 396, 443, 2);
	}

	public static Body createHole(World world, float x, float y, int number) {
		CircleShape holeCircle = new CircleShape();
		// The circle is shrunk by the ball radius, so touching it means the ball centre is within
		// HOLE_RADIUS of the hole centre.
		holeCircle.setRadius((HOLE_RADIUS - BALL_RADIUS) * Desk.SCREEN_TO_WORLD);
		FixtureDef holeDef = new FixtureDef();
		holeDef.shape = holeCircle;
		BodyDef bDef = new BodyDef();
		bDef.type = BodyDef.BodyType.StaticBody;
		float holeX = (PoolGame.getInstance().convertToGameScreen(x) + DX) * Desk.SCREEN_TO_WORLD;
		float holeY = (PoolGame.getInstance().convertToGameScreen(y) + DY) * Desk.SCREEN_TO_WORLD;
		bDef.position.set(holeX, holeY);
		Body result = world.createBody(bDef);
		result.createFixture(holeDef);
		holeCircle.dispose();
		ObjectData holeData = new ObjectData();
		holeData.number = number;
		holeData.type = ObjectType.HOLE;
		result.setUserData(holeData);
		return result;
	}

	private static Body createWall(World world, float x, float y, float width, float height) {
		PoolGame gm = PoolGame.getInstance();
		PolygonShape wallShape = new PolygonShape();
		// Half extents, because setAsBox centres the box on the body.
		wallShape.setAsBox(
				gm.convertToGameScreen(width / 2) * Desk.SCREEN_TO_WORLD,
				gm.convertToGameScreen(height / 2) * Desk.SCREEN_TO_WORLD);
		FixtureDef fDef = new FixtureDef();
		fDef.restitution = 1f;
		fDef.shape = wallShape;
		BodyDef bDef = new BodyDef();
		bDef.fixedRotation = false;
		bDef.type = BodyDef.BodyType.StaticBody;
		Body result = world.createBody(bDef);
		result.createFixture(fDef);
		wallShape.dispose();
		// The body goes to the corner plus half the size, e.g. (0, 122, 50, 283) centres at (25,
		// 263.5) in design units before conversion and offset.
		result.setTransform(
				(PoolGame.getInstance().convertToGameScreen(x) + DX + gm.convertToGameScreen(width / 2)) * Desk.SCREEN_TO_WORLD,
				(PoolGame.getInstance().convertToGameScreen(y) + DY + gm.convertToGameScreen(height / 2)) * Desk.SCREEN_TO_WORLD,
				0);
		ObjectData wallData = new ObjectData();
		wallData.type = ObjectType.WALL;
		result.setUserData(wallData);
		return result;
	}

	public static Array<? extends Body> createGameState(World world, GameState savedState) {
		Array<Body> result = new Array<Body>();
		for (int ballNumber = 0; ballNumber <= 15; ballNumber++) {
			float ballX = savedState.ballPositions[ballNumber][0];
			float ballY = savedState.ballPositions[ballNumber][1];
			// Stored positions are world units applied directly; -1, and also zero, skips the
			// ball, matching GameState.clear.
			if(ballX > 0 && ballY > 0) {
				Body ball = createBall(world, ballNumber, 0, 0);
				ball.setTransform(ballX, ballY, 0f);
				result.add(ball);
			}
		}
		return result;
	}
}
