/*
 * Scrolls a JViewport on each timer tick while a direction is set, speeding up the longer a
 * direction is held. Callers set per-axis directions with setHorizontalScroll and
 * setVerticalScroll and have a Timer call actionPerformed; setting an axis to 0 stops it.
 */
package ui.gui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;
import javax.swing.Timer;

/**
 *
 * Edge Move handler for viewport.<br>
 * <br>
 * The scroll speed accelerates the longer the viewport keeps scrolling in a direction.<br>
 * <br>
 */

public class ViewportEdgeMove implements ActionListener
{

	Timer timer;
	/** The viewport for the timer to move. */
	private JViewport viewport;

	int horizontal_scroll_speed = 10;
	int vertical_scroll_speed = 10;
	int scroll_speed_min = 10;
	int scroll_speed_max = 50;

	int horizontal_scroll = 0;
	int vertical_scroll = 0;



	public ViewportEdgeMove(JViewport _viewport)
	{
		viewport = _viewport;
	}


	public void setTimer( Timer _timer )
	{
		timer = _timer;
	}

	
	public void setHorizontalScroll( int _horizontal_scroll )
	{
		horizontal_scroll = _horizontal_scroll;

		// Resetting to the minimum makes the next scroll on this axis start slowly again.
		if (horizontal_scroll == 0)
		{
			horizontal_scroll_speed = scroll_speed_min;
		}

	}

	
	public void setVerticalScroll(  int _vertical_scroll )
	{
		vertical_scroll = _vertical_scroll;

		if (vertical_scroll == 0)
		{
			vertical_scroll_speed = scroll_speed_min;
		}

	}


	public void actionPerformed(ActionEvent e)
	{
		if (horizontal_scroll != 0 || vertical_scroll != 0)
		{
			if (horizontal_scroll != 0 && (horizontal_scroll_speed < scroll_speed_max))
			{
				// The speed grows by a third of the gap to the maximum, scaled by 0.1 plus its
				// current progress, then truncated. From 10 it adds 40·0.1/3 = 1.33 and becomes
				// 11, then 12 and 13, and near the top truncation holds it at 48.
				float state = ((float) (horizontal_scroll_speed - scroll_speed_min)) / (scroll_speed_max - scroll_speed_min);

				horizontal_scroll_speed = (int) (horizontal_scroll_speed + ((scroll_speed_max - horizontal_scroll_speed) * (0.1 + state)) / 3.0);
			}

			if (vertical_scroll != 0 && (vertical_scroll_speed < scroll_speed_max))
			{
				float state = ((float) (vertical_scroll_speed - scroll_speed_min)) / (scroll_speed_max - scroll_speed_min);

				vertical_scroll_speed = (int) (vertical_scroll_speed + ((scroll_speed_max - vertical_scroll_speed) * (0.1 + state)) / 3.0);
			}


    		Point view_position = viewport.getViewPosition();
			// The axis value multiplies the speed, so its sign sets the direction.
			view_position.x += horizontal_scroll * horizontal_scroll_speed;
			view_position.y += vertical_scroll * vertical_scroll_speed;

			// Keep viewport within positive coordinate space of JScrollPane
			if (view_position.x < 0)
				view_position.x = 0;
			if (view_position.y < 0)
				view_position.y = 0;

			viewport.setViewPosition(view_position);
		}
	}


}
