package ui.common;

/**
 * Base of the canvas animations. Each step() advances state by one segment, wrapping after
 * number_of_segments; the painter shows the moving segment while running is set.
 */
public class AnimationTimer {

	public int number_of_segments;
	public boolean running;
	public int state;

	public AnimationTimer() {
		number_of_segments = 1;
		running = false;
		state = 0;
	}

	public void step() {
		if (number_of_segments <= 0) {
			return;
		}
		state = (state + 1) % number_of_segments;
	}

}
