/*
 * Scrolls a JViewport toward a target position in small steps, one step for each actionPerformed
 * call, as when it is registered as the listener of a Swing Timer. Each step moves the view by a
 * fifth of the remaining distance plus 10 pixels, so it slows near the target and then snaps onto
 * it. The timer passed to setTimer is stopped once both axes reach the target. setTarget can
 * change the destination while the animation is running.
 */
package ui.gui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;
import javax.swing.Timer;

public class ViewportMove implements ActionListener {
	/**
	 * Timer driving this listener; while it is null, reaching the target stops nothing.
	 */
	Timer timer;
	private JViewport viewport;
	/**
	 * Last position written on each axis; it starts at 0 and is re-read from the viewport only
	 * while that axis is still off target.
	 */
	private int viewport_x;
	private int viewport_y;
	private int viewport_target_x;
	private int viewport_target_y;

	public ViewportMove(JViewport _viewport, int target_x, int target_y) {
		viewport = _viewport;
		viewport_target_x = target_x;
		viewport_target_y = target_y;
	}

	public void setTimer(Timer _timer) {
		timer = _timer;
	}

	public void setTarget(int _target_x, int _target_y) {
		viewport_target_x = _target_x;
		viewport_target_y = _target_y;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (viewport_x < 0) {
			viewport_x = 0;
		}

		if (viewport_y < 0) {
			viewport_y = 0;
		}

		if (viewport_target_x < 0) {
			viewport_target_x = 0;
		}

		if (viewport_target_y < 0) {
			viewport_target_y = 0;
		}

		// Each step moves a fifth of the remaining distance plus a fixed
		// step of 10 towards the target.
		if (viewport_x != viewport_target_x) {
			// Re-reading the real position picks up any scrolling done since the last tick.
			viewport_x = viewport.getViewPosition().x;
			// Remaining distance to the target.
			int move_x = viewport_target_x - viewport_x;
			// Example: from 100 toward 300, move is 200, so x becomes 100 + 40 + 10 = 150; from
			// 295, 5/5 + 10 gives 306, the sign flips and x snaps to 300.
			viewport_x = viewport_x + move_x / 5
					+ 10 * (int) Math.signum(move_x);
			// If the target has just been passed, snap onto it.
			if (Math.signum(move_x) != Math.signum(viewport_target_x
					- viewport_x)) {
				viewport_x = viewport_target_x;
			}
		}

		if (viewport_y != viewport_target_y) {
			viewport_y = viewport.getViewPosition().y;
			int move_y = viewport_target_y - viewport_y;
			viewport_y = viewport_y + move_y / 5
					+ 10 * (int) Math.signum(move_y);
			if (Math.signum(move_y) != Math.signum(viewport_target_y
					- viewport_y)) {
				viewport_y = viewport_target_y;
			}
		}

		viewport.setViewPosition(new Point(viewport_x, viewport_y));
		if (viewport_x == viewport_target_x && viewport_y == viewport_target_y) {
			if (timer != null) {
				timer.stop();
			}
		}
	}
}
