/*
 * Turns mouse drags into changes of Display's azimuth and elevation.
 */
package mip;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A drag on the canvas turns the view: horizontally the azimuth, vertically the elevation, one
 * degree a pixel.
 */
public class Mouse extends MouseAdapter {
	
	/**
	 * The pointer position at the last event; adding only the movement since then means a press at
	 * y 100 dragged to 105 adds 5 to the elevation.
	 */
	private int X, Y;
	
	@Override
	public void mousePressed(MouseEvent e) {
		X = e.getX();
		Y = e.getY();
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		Display.Azimut += e.getX() - X;
		Display.Elevation += e.getY() - Y;
		X = e.getX();
		Y = e.getY();
		ControlPanel.Actualize(Display.Azimut, Display.Elevation);
	}
}
