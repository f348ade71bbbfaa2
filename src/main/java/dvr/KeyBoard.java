/*
 * Turns key presses on the canvas into changes of the static Display view state: reset, time
 * point, rotation, zoom and classifier configuration.
 */
package dvr;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class KeyBoard implements KeyListener
{
	public void keyPressed(KeyEvent e)
	{
		int key=e.getKeyCode();
		// Every key press, even one with no binding, resumes rendering and playback first.
		ControlPanel.Resume();
		switch(key)
		{
			case KeyEvent.VK_SPACE:
				Display.Reset=true;
				break;
			// Numpad plus and minus step the time point and wrap within 1..Nt.
			case KeyEvent.VK_ADD:				
				Display.TActual++;
				if (Display.TActual>DVRVisualizer_.Nt)
				{
					Display.TActual=1;
				}
				Display.TextChange=true;
				break;
			case KeyEvent.VK_SUBTRACT:
				Display.TActual--;
				if (Display.TActual<1) Display.TActual=DVRVisualizer_.Nt;
				Display.TextChange=true;
				break;
			case KeyEvent.VK_LEFT:				
				// Arrows turn the view in steps of 5 and copy the new angles into the control
				// panel's fields.
				Display.Azimut=Display.Azimut-5;
				ControlPanel.Actualize(Display.Azimut,Display.Elevation);
				break;
			case KeyEvent.VK_RIGHT:				
				Display.Azimut=Display.Azimut+5;
				ControlPanel.Actualize(Display.Azimut,Display.Elevation);
				break;
			case KeyEvent.VK_UP:
				Display.Elevation=Display.Elevation+5;
				ControlPanel.Actualize(Display.Azimut,Display.Elevation);
				break;
			case KeyEvent.VK_DOWN:				
				Display.Elevation=Display.Elevation-5;
				ControlPanel.Actualize(Display.Azimut,Display.Elevation);
				break;
			case KeyEvent.VK_Z:				
				Display.Zoom=(float) (Display.Zoom-0.1);							
				break;
			case KeyEvent.VK_A:
				Display.Zoom=(float) (Display.Zoom+0.1);
				break;			
			case KeyEvent.VK_T:
				// T opens the classifier configuration unless ClassificationMode is 0.
				if (DVRVisualizer_.ClassificationMode!=0) 
				{
					DVRVisualizer_.TFuncConfig();
				}
				break;
			default:
				break;
		}
	}
	public void keyReleased(KeyEvent e)
    {

    }
    public void keyTyped(KeyEvent e)
    {

    }
}
