/*
 * A pooled timer task that begins a computer turn: it clears the previous search results on the
 * desk, turns on the beat line and starts the angle search at 0 degrees.
 */
package ua.com.lorletia.billiard9.model.task;

import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;

import ua.com.lorletia.billiard9.model.Desk;

class ComputerTurnTask extends Timer.Task {

	static int count;

	private Desk desk;

	ComputerTurnTask() {
		// Prints a running count of constructed instances, which shows how often the pool had to
		// allocate.
		System.out.println(++count);
	}

	public void setDesk(Desk desk) {
		this.desk = desk;
	}

	@Override
	public void run() {
		desk.computerTurnData.computerFoundMyBall = null;
		desk.ballBodyToCollide = null;
		desk.beatBallCollideWithAnotherBall = false;// на данный момент удар не
													// имеет коллизии с шаром
		desk.setNeedShowBeatline(true);
		desk.checkForMyBall(0);
		Pools.free(this);
	}

}
