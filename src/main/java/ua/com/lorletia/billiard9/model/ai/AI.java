/*
 * Referees a nine-ball game turn by turn. During a shot, the physics side feeds it contacts
 * through addContact, and endTurn judges them to decide fouls, a win or loss on the 9 ball, and
 * whose shot comes next. A game starts with startGame, and each shot is then bracketed by
 * startTurn and endTurn. endTurn returns every Touch to the libGDX Pools and empties the list, so
 * contacts must not be held after it. The shared state is the turn counter, the side to move and
 * the push-out flag, and computer shots are requested from the Desk with a fixed delay.
 */
package ua.com.lorletia.billiard9.model.ai;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.Pools;

import ua.com.lorletia.billiard9.PoolGame;
import ua.com.lorletia.billiard9.model.Desk;
import ua.com.lorletia.billiard9.model.ObjectData;
import ua.com.lorletia.billiard9.model.ObjectType;
import ua.com.lorletia.billiard9.model.Touch;

public class AI {
    /**
     * Delay passed to every desk.computerTurn call made in this class.
     */
    public static final float COMPUTER_TURN_DELAY = 1f;
    private Desk desk;
    /**
     * Counts shots since startGame or clearGameState; 1 marks the break, and 2 is the shot where a
     * push-out can apply.
     */
    private int currentTurnNumber;
    /**
     * True when the human player is to shoot.
     */
    private boolean playerTurn;
    private Array<ObjectData> fallenBalls = new Array<ObjectData>();
    /**
     * Scratch set reused by areThere4DifferentBallsContactsWithWall, so counting distinct balls
     * needs no new allocation.
     */
    private IntSet tmpIntSet = new IntSet();
    /**
     * Contacts of the current shot in the order they were added; the first entry involving the
     * beat ball decides which ball was hit first.
     */
    private Array<Touch> contacts = new Array<Touch>();
    /**
     * Set at startGame and cleared after a break that pockets something; otherwise it changes only
     * through setPushOut.
     */
    private boolean pushOut;

    public AI(Desk desk) {
        this.desk = desk;
    }

    public void startGame() {
        currentTurnNumber = 0;
        playerTurn = true;
        pushOut = true;
    }

    /**
     * Must run before the shot's contacts arrive: it bumps the counter, so the first call after
     * startGame makes this turn 1, the break.
     */
    public void startTurn() {
        fallenBalls.clear();
        currentTurnNumber++;
        if (currentTurnNumber == 1) {
            info("\u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u0406\u0421\u2039\u0420\u2116 \u0421\u2026\u0420\u0455\u0420\u0491. \u0420\ufffd\u0420\u0456\u0421\u0402\u0420\u0455\u0420\u0454 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0420\u00b1\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0457\u0420\u0451\u0421\u0402\u0420\u00b0\u0420\u0458\u0420\u0451\u0420\u0491\u0421\u0453.");
        }
    }

    public void endTurn() {
        info("\u0420\u0459\u0420\u0455\u0420\u0405\u0420\u00b5\u0421\u2020 \u0421\u2026\u0420\u0455\u0420\u0491\u0420\u00b0");
        // A foul and a finished game both go to fault(), which switches the side to move.
        if (wasFaultOrGameOverHappen()) {
            fault();
        } else {
            info("\u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b0\u0421\u040f \u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0491\u0420\u0451\u0421\u040f \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u0451 \u0421\u201e\u0420\u0455\u0420\u00bb\u0420\u0455\u0420\u0406 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0. \u0420\u045b\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u00b1\u0420\u00b0\u0421\u201a\u0421\u2039\u0420\u0406\u0420\u00b0\u0420\u00b5\u0420\u0458 \u0421\u2026\u0420\u0455\u0420\u0491\u0421\u2039");
            if (currentTurnNumber == 1) {
                handleFirstTurn();
            } else {
                handleTurn();
            }
        }
        // Freeing to the pool before clearing lets the Touch objects be reused; any reference kept
        // past this point may be handed out again.
        Pools.freeAll(contacts);
        contacts.clear();
    }

    /**
     * Returns true for a foul or when the 9 ball ends the game. Checks run in a fixed order (9
     * ball pocketed, beat ball pocketed, wrong first ball), and several can apply in one shot.
     */
    private boolean wasFaultOrGameOverHappen() {
        boolean fault = false;
        if (ball9Fallen()) {
            info("\u0420\u201d\u0420\u00b5\u0420\u0406\u0421\u040f\u0421\u201a\u0420\u0454\u0420\u00b0 \u0421\u0453\u0420\u0457\u0420\u00b0\u0420\u00bb\u0420\u00b0. \u0420\u040e\u0420\u0458\u0420\u0455\u0421\u201a\u0421\u0402\u0420\u0451\u0420\u0458 \u0420\u0491\u0420\u00b0\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u00b5");
            // When the beat ball is also pocketed, neither branch ends the game, so execution
            // falls through to re-spotting the 9 ball and a foul.
            if (beatBallFallen()) {
                System.out.println("\u0420\u2018\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 \u0421\u0453\u0420\u0457\u0420\u00b0\u0420\u00bb \u0421\u201a\u0420\u0455\u0420\u00b6\u0420\u00b5. \u0420\u00ad\u0421\u201a\u0420\u0455 \u0421\u201e\u0420\u0455\u0420\u00bb");
            } else if (desk.getBalls().size == 1 && getLowestBallNumber() == 9) {
                info("\u0420\u045c\u0420\u00b0 \u0421\u0403\u0421\u201a\u0420\u0455\u0420\u00bb\u0420\u00b5 \u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u00bb\u0421\u0403\u0421\u040f \u0420\u00bb\u0420\u0451\u0421\u20ac\u0421\u040a \u0420\u00b1\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454. \u0420\u201d\u0420\u00b5\u0420\u0406\u0421\u040f\u0421\u201a\u0420\u0454\u0420\u00b0 \u0421\u0453\u0421\u0403\u0420\u0457\u0420\u00b5\u0421\u20ac\u0420\u0405\u0420\u0455 \u0420\u00b7\u0420\u00b0\u0420\u00b1\u0420\u0451\u0421\u201a\u0420\u00b0. \u0420\u0459\u0421\u201a\u0420\u0455 \u0420\u00b1\u0420\u0451\u0420\u00bb - \u0421\u201a\u0420\u0455\u0421\u201a \u0420\u0451 \u0420\u0406\u0421\u2039\u0420\u0451\u0420\u0456\u0421\u0402\u0420\u00b0\u0420\u00bb");
                if (isPlayerTurn()) {
                    desk.win("9");
                } else {
                    desk.gameOver("9");
                }
                return true;
            }
            desk.situateBall9AtRandomPosition();
            fault = true;
        }
        if (beatBallFallen()) {
            info("\u0420\u2018\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 \u0421\u0453\u0420\u0457\u0420\u00b0\u0420\u00bb. \u0420\u00a0\u0420\u00b0\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0420\u00b0\u0420\u0456\u0420\u00b0\u0420\u00b5\u0420\u0458 \u0420\u00b5\u0420\u0456\u0420\u0455 \u0420\u0406 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0420\u0455\u0420\u0458 \u0420\u0458\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u00b5");
            desk.situateBeatBallAtRandomPosition();
            fault = true;
        }
        info("\u0420\u045c\u0420\u00b0\u0420\u0451\u0420\u0458\u0420\u00b5\u0420\u0405\u0421\u040a\u0421\u20ac\u0420\u0451\u0420\u2116 \u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402 \u0420\u0491\u0420\u00bb\u0421\u040f \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u00b0, \u0420\u0454\u0420\u0455\u0421\u201a\u0420\u0455\u0421\u0402\u0421\u2039\u0420\u2116 \u0420\u0491\u0420\u0455\u0420\u00bb\u0420\u00b6\u0420\u00b5\u0420\u0405 \u0420\u0454\u0420\u0455\u0421\u0403\u0420\u0405\u0421\u0453\u0421\u201a\u0421\u040a\u0421\u0403\u0421\u040f \u0420\u0406\u0420\u0405\u0420\u00b0\u0421\u2021\u0420\u00b0\u0420\u00bb\u0420\u00b5 \u0420\u00b1\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 " + getLowestBallNumber() + ", \u0420\u00b0 \u0420\u0454\u0420\u0455\u0421\u0403\u0420\u0405\u0421\u0453\u0420\u00bb\u0421\u0403\u0421\u040f " + getFirstBallTouchedByBeatBall());
        // This is also a foul when the beat ball hit nothing or first hit a non-ball, since the
        // first-touched number is then -1 and never equals the lowest.
        if (!beatBallTouchedLowestBall()) {
            info("\u0420\u2018\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 \u0420\u0406\u0420\u0405\u0420\u00b0\u0421\u2021\u0420\u00b0\u0420\u00bb\u0420\u00b5 \u0420\u0454\u0420\u0455\u0421\u0403\u0420\u0405\u0421\u0453\u0420\u00bb\u0421\u0403\u0421\u040f \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u00b0 \u0421\u0403 \u0420\u00b1\u0420\u0455\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u0451\u0420\u0458 \u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0458, \u0421\u2021\u0420\u00b5\u0420\u0458 \u0420\u0405\u0421\u0453\u0420\u00b6\u0420\u0405\u0420\u0455. \u0420\u2018\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 \u0420\u0454\u0420\u0455\u0421\u0403\u0420\u0405\u0421\u0453\u0420\u00bb\u0421\u0403\u0421\u040f \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u00b0 \u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402 " + getFirstBallTouchedByBeatBall());
            fault = true;
        }
        return fault;
    }

    /**
     * Scans the desk's ball bodies and then this shot's ball contacts, so a ball pocketed during
     * the shot still counts, and number 0 is skipped. For example, bodies 5, 7, 9 plus a contact
     * with ball 3 give 3. With no numbered ball found, the result is Integer.MAX_VALUE.
     */
    public int getLowestBallNumber() {
        int lowestBallNumber = Integer.MAX_VALUE;
        for (int i = 0, end = desk.getBalls().size; i < end; i++) {
            Body body = desk.getBalls().get(i);
            ObjectData userData = (ObjectData) body.getUserData();
            if (userData != null && userData.number != 0 && userData.number < lowestBallNumber) {
                lowestBallNumber = userData.number;
            }
        }
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BALL)) {
                ObjectData data = contact.getByType(ObjectType.BALL);
                if (data.number != 0 && data.number < lowestBallNumber) {
                    lowestBallNumber = data.number;
                }
            }
        }
        return lowestBallNumber;
    }

    private boolean beatBallTouchedLowestBall() {
        return getLowestBallNumber() == getFirstBallTouchedByBeatBall();
    }

    /**
     * Only the first contact involving the beat ball is considered; later hits never change the
     * result.
     */
    private int getFirstBallTouchedByBeatBall() {
        int firstBallNumber = -1;
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BEAT_BALL)) {
                if (contact.contains(ObjectType.BALL)) {
                    firstBallNumber = contact.getByType(ObjectType.BALL).number;
                } else {
                    System.out.println("\u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u0406\u0421\u2039\u0420\u2116 \u0420\u0454\u0420\u0455\u0420\u0405\u0421\u201a\u0420\u00b0\u0420\u0454\u0421\u201a - \u0420\u0405\u0420\u00b5 \u0421\u20ac\u0420\u00b0\u0421\u0402!");
                }
                return firstBallNumber;
            }

        }
        System.out.println("\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u0454\u0420\u0455\u0420\u0405\u0421\u201a\u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u00b0 \u0420\u00b1\u0420\u0451\u0421\u201a\u0420\u0454\u0420\u00b0 \u0420\u0406\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5");
        return firstBallNumber;
    }

    /**
     * Break rules: fewer than four distinct balls reaching a wall is a foul, pocketing anything
     * cancels the push-out option, and otherwise the push-out dialog is shown.
     */
    private void handleFirstTurn() {
        info("\u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u0406\u0421\u2039\u0420\u2116 \u0421\u2026\u0420\u0455\u0420\u0491");
        if (!areThere4DifferentBallsContactsWithWall()) {
            info("\u0420\u045f\u0421\u0402\u0420\u0451 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0420\u00b1\u0420\u0451\u0421\u201a\u0420\u0451\u0420\u0451 \u0421\u2021\u0420\u00b5\u0421\u201a\u0421\u2039\u0421\u0402\u0420\u0451 \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0454\u0420\u0455\u0421\u0403\u0420\u0405\u0421\u0453\u0420\u00bb\u0420\u0451\u0421\u0403\u0421\u040a \u0421\u0403\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0455\u0420\u0454");
            fault();
        } else if (beatBallFallen() || areThereFallenBalls()) {
            pushOut = false;
        } else {
            PoolGame.getInstance().showPushOutDialog();
        }
    }

    private boolean beatBallFallen() {
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BEAT_BALL, ObjectType.HOLE)) {
                return true;
            }
        }
        return false;
    }

    private boolean ball9Fallen() {
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BALL, ObjectType.HOLE)) {
                if (contact.getByType(ObjectType.BALL).number == 9) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts distinct numbers, so one ball striking walls several times counts once; for example,
     * contacts from balls 2, 2, 5, 7 give 3 and fail.
     */
    private boolean areThere4DifferentBallsContactsWithWall() {
        tmpIntSet.clear();
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BALL, ObjectType.WALL)) {
                tmpIntSet.add(contact.getByType(ObjectType.BALL).number);
            }
        }
        return tmpIntSet.size >= 4;
    }

    /**
     * On turn 2, a player shot with push-out still allowed passes control to the computer
     * regardless of pockets. Otherwise an empty shot switches sides while a pocketing side keeps
     * the table, and whenever the computer is to move its shot is scheduled.
     */
    private void handleTurn() {
        if (playerTurn && currentTurnNumber == 2 && pushOut) {
            setPlayerTurn(false);
            desk.computerTurn(COMPUTER_TURN_DELAY);
        } else {
            if (!areThereFallenBalls()) {
                info("\u0420\u045c\u0420\u00b5\u0421\u201a \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u0455\u0420\u0406, \u0421\u2021\u0421\u201a\u0420\u0455 \u0421\u0453\u0420\u0457\u0420\u00b0\u0420\u00bb\u0420\u0451. \u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u00b5\u0420\u0491\u0420\u00b0\u0420\u00b5\u0420\u0458 \u0421\u2026\u0420\u0455\u0420\u0491 \u0421\u0403\u0420\u00bb\u0420\u00b5\u0420\u0491\u0421\u0453\u0421\u040b\u0421\u2030\u0420\u00b5\u0420\u0458\u0421\u0453 \u0420\u0451\u0420\u0456\u0421\u0402\u0420\u0455\u0420\u0454\u0421\u0453");
                setPlayerTurn(!playerTurn);
            }
            if (!playerTurn) {
                desk.computerTurn(COMPUTER_TURN_DELAY);
            }
        }
    }

    /**
     * Reads this shot's contacts, not fallenBalls.
     */
    public boolean areThereFallenBalls() {
        for (Touch contact : contacts) {
            if (contact.contains(ObjectType.BALL, ObjectType.HOLE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects balls reported since the last startTurn, which clears the list.
     */
    public void ballFall(Body ball) {
        fallenBalls.add((ObjectData) ball.getUserData());
    }

    public void setPlayerTurn(boolean playerTurn) {
        this.playerTurn = playerTurn;
    }

    public boolean isPlayerTurn() {
        return playerTurn;
    }

    /**
     * Restores a saved position and leaves pushOut as it is; if it is the computer's move, its
     * shot is scheduled at once.
     */
    public void load(int currentTurn, boolean playerTurn) {
        currentTurnNumber = currentTurn;
        setPlayerTurn(playerTurn);
        if (!playerTurn) {
            desk.computerTurn(COMPUTER_TURN_DELAY);
        }
    }

    public int getCurrentTurn() {
        return currentTurnNumber;
    }

    /**
     * Unlike startGame, leaves the player not to move and does not touch pushOut.
     */
    public void clearGameState() {
        currentTurnNumber = 0;
        playerTurn = false;
    }

    public void addContact(Touch contact) {
        contacts.add(contact);
    }

    /**
     * The side switches: the computer gets the beat ball re-spotted at random and a scheduled
     * shot, while the player gets to drag the beat ball into place.
     */
    private void fault() {
        info("\u0420\u00a4\u0420\u0455\u0420\u00bb");
        setPlayerTurn(!this.playerTurn);
        if (!this.playerTurn) {
            info("\u0420\u0490\u0420\u0455\u0420\u0491 \u0420\u0454\u0420\u0455\u0420\u0458\u0420\u0457\u0421\u040a\u0421\u040b\u0421\u201a\u0420\u00b5\u0421\u0402\u0420\u00b0");
            desk.situateBeatBallAtRandomPosition();
            desk.computerTurn(COMPUTER_TURN_DELAY);
        } else {
            desk.setBeatBallDragging(true);
        }
    }

    /**
     * Prefixes each log line with the turn counter so messages can be traced to a shot.
     */
    private void info(String msg) {
        System.out.println(currentTurnNumber + ": " + msg);
    }

    public void setPushOut(boolean pushOut) {
        this.pushOut = pushOut;
    }
}
