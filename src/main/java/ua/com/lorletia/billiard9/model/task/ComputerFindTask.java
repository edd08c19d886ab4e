/*
 * Runs one step of the computer's search for a shot, using the desk's aim fields and the shared
 * ComputerTurnData. Each run first checks whether the aim at the current angle hits the AI's
 * lowest-numbered ball. If it does, it casts a ray from the cue ball through the out point to look
 * for a hole and, on a hit, schedules a strike. Otherwise it asks the desk to try the next angle
 * through checkForMyBall. Once the angle reaches 360 it switches to the desk's alternative turn
 * instead. Before handing control back to the desk, the step returns itself to the pool.
 */
package ua.com.lorletia.billiard9.model.task;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;

import ua.com.lorletia.billiard9.model.ComputerTurnData;
import ua.com.lorletia.billiard9.model.Desk;
import ua.com.lorletia.billiard9.model.ObjectData;

class ComputerFindTask extends Timer.Task {

	private ComputerTurnData computerTurnData;
	private Desk desk;
	private int degrees;

	public void setComputerTurnData(ComputerTurnData computerTurnData) {
		this.computerTurnData = computerTurnData;
	}

	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

	public void setDesk(Desk desk) {
		this.desk = desk;
	}

	@Override
	public void run() {
		// A shot is considered only when the desk reports that the aiming line collides with
		// another ball; otherwise the search just moves on.
		if (desk.beatBallCollideWithAnotherBall) {
			boolean canBeat = false;// ты можешь выбить текущим шаром
			if (desk.ballBodyToCollide != null) {
				ObjectData ballData = (ObjectData) desk.ballBodyToCollide
						.getUserData();
				// The hit ball counts only if its number equals the AI's lowest ball number. For
				// example, if the lowest is 3 and the hit ball is 5, canBeat stays false and the
				// search continues.
				if (ballData.number == desk.getAI().getLowestBallNumber()) {
					canBeat = true;
				} else {
					canBeat = false;
				}
				if (canBeat) {
					// This is stored in the shared data, so it outlasts this angle and is read
					// again once all angles are exhausted.
					computerTurnData.computerFoundMyBall = desk.ballBodyToCollide;
					// Prints a diagnostic message together with the lowest ball number.
					System.out
							.println("\u0420\u0459\u0420\u0455\u0420\u0458\u0420\u0457\u0421\u040a\u0421\u040b\u0421\u201a\u0420\u00b5\u0421\u0402 \u0420\u0405\u0420\u00b0\u0421\u20ac\u0420\u00b5\u0420\u00bb \u0421\u20ac\u0420\u00b0\u0421\u0402 \u0421\u0403 \u0420\u0458\u0420\u0451\u0420\u0405\u0420\u0451\u0420\u0458\u0420\u00b0\u0420\u00bb\u0421\u040a\u0420\u0405\u0421\u2039\u0420\u0458 \u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0458, \u0420\u0458\u0420\u0455\u0420\u00b6\u0420\u0405\u0420\u0455 \u0420\u00b1\u0420\u0451\u0421\u201a\u0421\u040a. \u0420\u045a\u0420\u0451\u0420\u0405\u0420\u0451\u0420\u0458\u0420\u00b0\u0420\u00bb\u0421\u040a\u0420\u0405\u0421\u2039\u0420\u2116 \u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402: "
									+ desk.getAI().getLowestBallNumber());
				}
			}
			if (canBeat) {
				System.out.println("\u0420\u0459\u0420\u0455\u0420\u0458\u0420\u0457\u0421\u040a\u0421\u040b\u0421\u201a\u0420\u00b5\u0421\u0402 \u0420\u0458\u0420\u0455\u0420\u00b6\u0420\u00b5\u0421\u201a \u0420\u00b1\u0420\u0451\u0421\u201a\u0421\u040a");
				// The ball's draw position and the out point are scaled from screen units to world
				// units, because the physics raycast works in world units; the temporary vectors
				// are reused rather than allocated.
				computerTurnData.tmpComp1.set(desk.ballDrawX, desk.ballDrawY);
				computerTurnData.tmpComp1.scl(Desk.SCREEN_TO_WORLD);
				computerTurnData.tmpComp2.set(desk.ballOutPoint);
				computerTurnData.tmpComp2.scl(Desk.SCREEN_TO_WORLD);
				// This is the direction from the cue ball to the out point. The ray end is then
				// placed RAYCAST_LEN along it, so an angle of 0 puts the end RAYCAST_LEN to the
				// right of the start.
				float ang = MathUtils.atan2(computerTurnData.tmpComp2.y - computerTurnData.tmpComp1.y,
						computerTurnData.tmpComp2.x - computerTurnData.tmpComp1.x);
				computerTurnData.tmpComp2.set(
						computerTurnData.tmpComp1.x + ComputerTurnData.RAYCAST_LEN * MathUtils.cos(ang),
						computerTurnData.tmpComp1.y + ComputerTurnData.RAYCAST_LEN * MathUtils.sin(ang));
				// The flag is cleared first, so a true value left from an earlier angle cannot
				// trigger a shot; only this raycast's callback result decides.
				computerTurnData.computerFoundHole = false;
				desk.getWorld().rayCast(desk.holeFoundCallback, computerTurnData.tmpComp1, computerTurnData.tmpComp2);
				if (computerTurnData.computerFoundHole) {
					System.out.println("\u0420\u203a\u0421\u0453\u0420\u00b7\u0420\u00b0 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0. \u0420\u045f\u0421\u2039\u0421\u201a\u0420\u00b0\u0420\u00b5\u0420\u0458\u0421\u0403\u0421\u040f \u0420\u00b1\u0420\u0451\u0421\u201a\u0421\u040a.");
					// A hole lies on the line, so a strike with power 75 is scheduled after a 1
					// second delay, and the search stops here.
					desk.getTaskManager().postBeatTask(75, 1f);
				} else {
					System.out.println("\u0420\u203a\u0421\u0453\u0420\u00b7\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0 \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u00b0");
					// луза не найдена, проверяем дальше
					if (degrees < 360) {
						// The task goes back to the pool before the next step, so that step may
						// obtain this same instance again.
						Pools.free(this);
						desk.checkForMyBall(degrees + 1);
					} else {
						System.out.println("\u0420\u203a\u0421\u0453\u0420\u00b7\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0!");
						Pools.free(this);
						// No angle up to 360 led to a hole, so the turn falls back to the desk's
						// alternative.
						desk.computerTurnAlternative();
					}
				}
			} else {
				// не может бить
				if (degrees < 360) {
					// The ball on this line is not the lowest one, so the search advances one
					// degree while under 360.
					Pools.free(this);
					desk.checkForMyBall(degrees + 1);
				} else {
					Pools.free(this);
					System.out.println("\u0420\u203a\u0421\u0453\u0420\u00b7\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u00b0. \u0420\u045f\u0420\u00b5\u0421\u0402\u0420\u00b5\u0421\u2026\u0420\u0455\u0420\u0491 \u0420\u0454 \u0420\u00b0\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b5\u0421\u0402\u0420\u0405\u0420\u00b0\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455\u0420\u0458\u0421\u0453 \u0420\u0406\u0420\u00b0\u0421\u0402\u0420\u0451\u0420\u00b0\u0420\u0405\u0421\u201a\u0421\u0453");
					desk.computerTurnAlternative();
				}
			}
		} else {
			// No collision at this angle; the search advances. Since it starts at 0 and steps by
			// one, up to 361 angles are tried.
			if (degrees < 360) {
				Pools.free(this);
				desk.checkForMyBall(degrees + 1);
			} else {
				Pools.free(this);
				// A ball remembered from an earlier angle may still be present. If it is the black
				// ball, a diagnostic is printed, and the alternative turn follows in every case.
				if (computerTurnData.computerFoundMyBall != null) {
					final ObjectData ballData = (ObjectData) computerTurnData.computerFoundMyBall.getUserData();
					if (ballData.ballType == ObjectData.BLACK_BALL) {
						System.out.println("\u0420\u040e \u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u0405\u0421\u2039\u0420\u0458 \u0421\u20ac\u0420\u00b0\u0421\u0402\u0420\u0455\u0420\u0458 \u0420\u0405\u0420\u00b5 \u0421\u0403\u0421\u0402\u0420\u0455\u0421\u0403\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a, \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0421\u20ac\u0420\u00bb\u0420\u0451 \u0420\u00bb\u0421\u0453\u0420\u00b7\u0421\u0453. \u0420\u045e\u0420\u0455\u0420\u0456\u0420\u0491\u0420\u00b0 \u0420\u0406\u0421\u2039\u0420\u00b1\u0420\u0451\u0421\u0402\u0420\u00b0\u0420\u00b5\u0420\u0458 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u0453\u0421\u040b \u0420\u00bb\u0421\u0453\u0420\u00b7\u0421\u0453 \u0420\u0451 \u0420\u00b1\u0421\u040a\u0420\u00b5\u0420\u0458 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u20ac\u0420\u00b0\u0421\u0402");
					}
				}
				desk.computerTurnAlternative();
			}
		}
	}

}
