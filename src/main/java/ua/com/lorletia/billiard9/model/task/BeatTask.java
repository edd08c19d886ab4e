/*
 * A pooled timer task that, when it fires, makes the desk strike with the stored power and then
 * returns itself to the pool.
 */
package ua.com.lorletia.billiard9.model.task;

import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;

import ua.com.lorletia.billiard9.model.Desk;

public class BeatTask extends Timer.Task {

	private Desk desk;
	private int power;

	public void setup(Desk desk, int power) {
		this.desk = desk;
		this.power = power;
	}

	@Override
	public void run() {
		desk.beat(power);
		Pools.free(this);
	}

}
