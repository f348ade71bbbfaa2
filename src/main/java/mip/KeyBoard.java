/*
 * Turns key presses on the canvas into changes of the static Display view state: rotation, zoom,
 * reset, transfer-function setup and time-frame stepping. Every key first resumes rendering and
 * playback through ControlPanel, and arrow rotations also push the new angles into the control
 * panel's text fields.
 */
package mip;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class KeyBoard implements KeyListener {

	@Override
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		// Runs for every key, including unhandled ones, so any key press wakes a paused canvas.
		ControlPanel.Resume();
        switch (key) {
            case KeyEvent.VK_LEFT:
            	// Arrows rotate in 5-degree steps, and Actualize keeps the azimuth and elevation
            	// fields in step.
            	Display.Azimut-=5;
                ControlPanel.Actualize(Display.Azimut, Display.Elevation);
                break;
            case KeyEvent.VK_RIGHT:
            	Display.Azimut+=5;
                ControlPanel.Actualize(Display.Azimut, Display.Elevation);
                break;
            case KeyEvent.VK_UP: 
            	Display.Elevation+=5; 
            	ControlPanel.Actualize(Display.Azimut, Display.Elevation);
                break;
            case KeyEvent.VK_DOWN: 
            	Display.Elevation-=5;
            	ControlPanel.Actualize(Display.Azimut, Display.Elevation);
                break;
            case KeyEvent.VK_Z: 
            	Display.Zoom-=.1;
                break;
            case KeyEvent.VK_A: 
            	Display.Zoom+=.1;
                break;
            case KeyEvent.VK_SPACE: 
            	// Only sets the flag here, while the control panel's Reset button calls
            	// Display.Reset() directly.
            	Display.Reset=true;
                break;
            case KeyEvent.VK_T: 
            	// The configuration opens only while a classification mode is active.
            	if(MIPVisualizer_.ClassificationMode!=0)
            		MIPVisualizer_.TFuncConfig();
                break;
            case KeyEvent.VK_SUBTRACT:
            	// Keypad minus steps back and wraps: from frame 1 it goes to Nt.
            	Display.TActual--;
        		if(Display.TActual<1)
        			Display.TActual=MIPVisualizer_.Nt;
        		Display.TextChange=true;
                break;
            case KeyEvent.VK_ADD:
            	Display.TActual++;
        		if(Display.TActual>MIPVisualizer_.Nt)
        			Display.TActual=1;
        		Display.TextChange=true;
        		break;
        }
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}
	
}
