/*
 * Creates pooled timer tasks bound to one desk and schedules them on the libGDX Timer. It records
 * each one so that cancelTasks can stop them together.
 */
package ua.com.lorletia.billiard9.model.task;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;

import ua.com.lorletia.billiard9.model.ComputerTurnData;
import ua.com.lorletia.billiard9.model.Desk;

public class TaskManager {

	private Array<Timer.Task> tasks = new Array<Timer.Task>();
	private Desk desk;

	public TaskManager(Desk desk) {
		this.desk = desk;
	}

	public void addTask(Timer.Task task) {
		tasks.add(task);
	}

	/**
	 * Only tasks that are still scheduled are cancelled and returned to the pool here. Tasks that
	 * already ran are not freed by this method, and the list is cleared either way.
	 */
	public void cancelTasks() {
		for (Timer.Task task : tasks) {
			if (task.isScheduled()) {
				task.cancel();
				Pools.free(task);
			}
		}
		tasks.clear();
	}

	public void postBeatTask(int power, float delay) {
		final BeatTask task = Pools.obtain(BeatTask.class);
		task.setup(desk, power);
		Timer.schedule(task, delay);
		tasks.add(task);
	}

	public void postComputerFindTask(int degrees, ComputerTurnData computerTurnData) {
		final ComputerFindTask task = Pools.obtain(ComputerFindTask.class);
		task.setDegrees(degrees);
		task.setComputerTurnData(computerTurnData);
		task.setDesk(desk);
		// The 0.01 second delay runs the next search step on a later timer tick instead of inside
		// the current call.
		Timer.schedule(task, 0.01f);
		tasks.add(task);
	}

	public void postComputerTurnTask(float delay) {
		final ComputerTurnTask task = Pools.obtain(ComputerTurnTask.class);
		task.setDesk(desk);
		Timer.schedule(task, delay);
		tasks.add(task);
	}

}
