/*
 * Shows the rendered volume in its own frame. The constructor wires a GL canvas to the Display
 * renderer, the KeyBoard and Mouse listeners, and an Animator that drives redraws. Create must
 * follow construction: it sizes the frame to the image's aspect ratio, shows it and starts the
 * animator. Canvas and Animator are static, so the static RenderEnd and every instance act on the
 * most recently constructed canvas. Focus changes pause and resume the animator, and resizing
 * keeps the canvas at the image's height-to-width ratio.
 */
package dvr;

import com.jogamp.opengl.util.Animator;

import ij.IJ;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class CanvasWindow extends JFrame implements WindowFocusListener, ComponentListener
{
	private static final long serialVersionUID = 1L;
	private static GLCanvas Canvas;
	private static Animator Animator; 
	/**
	 * Height divided by width of the image, set in InitializeWindow and reused on every resize.
	 */
	private float ImageRatio;
	private JPanel CanvasPanel=new JPanel();  
	static Dimension Size;
	
	public CanvasWindow()
	{
		Canvas=new GLCanvas();
		Canvas.addGLEventListener(new Display());
		Canvas.addKeyListener(new KeyBoard());
		Mouse MP=new Mouse();
		Canvas.addMouseListener(MP);
		Canvas.addMouseMotionListener(MP);
		Animator= new Animator(Canvas);
		addComponentListener(this);
	}
	
	/**
	 * Besides resuming the animator, stores the current canvas size in the static Size field.
	 */
	public void Resume()
	{	
		Animator.resume();
		Size=Canvas.getSize();
	}
	public void Pause()
	{
		Animator.pause();
	}
	public boolean isPaused()
	{
		return Animator.isPaused();			
	}
	
	/**
	 * The longer image side gets half the screen and the other side follows ImageRatio; e.g. a
	 * 400x200 image on a 1920x1080 screen gives ratio 0.5 and a 960x480 canvas, while 200x400
	 * gives ratio 2 and a 270x540 canvas.
	 */
	private void InitializeWindow(String nombre,Dimension img)
	{		
		Dimension scr=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension cnv=new Dimension();
		ImageRatio=(float)img.height/img.width;
		if(img.width>=img.height)
		{
			cnv.width=scr.width/2;
			cnv.height=(int)(ImageRatio*cnv.width);		
		}
		else
		{
			cnv.height=scr.height/2;
			cnv.width=(int)(cnv.height/ImageRatio);
		}
		Canvas.setBounds(0,0,cnv.width,cnv.height);
		CanvasPanel.add(Canvas);
		CanvasPanel.setSize(cnv);
		setSize(cnv);		
		add(CanvasPanel);
		setTitle(IJ.getImage().getTitle());
		setLocation(0,scr.height/9);
		addWindowFocusListener(this);		
		addWindowListener(new WindowAdapter()
		{
			// Closing this frame also disposes the control panel, ends the run and stops the
			// animator.
			public void windowClosing(WindowEvent e)
			{
				DVRVisualizer_.ControlP.dispose();
				DVRVisualizer_.endRun();
				Animator.stop();
			}
		});			
	}
	public void Create(String name,Dimension img)
	{
		InitializeWindow(name, img);
		setVisible(true);
		Canvas.requestFocus();
		Animator.start();
	}
	public void windowGainedFocus(WindowEvent event) 
	{
		if(Animator.isPaused())
			Animator.resume();
	}
	public void windowLostFocus(WindowEvent event) 
	{
		if(Animator.isAnimating())
			Animator.pause();		
	}	
	public static void RenderEnd()
	{
		Animator.pause();
	}
	@Override
	public void componentHidden(ComponentEvent event) 
	{
	}
	@Override
	public void componentMoved(ComponentEvent event) {
	}
	@Override
	public void componentResized(ComponentEvent event) 
	{
		Dimension win=getSize();
		Dimension cnv=Canvas.getSize();
		// The side with less spare room decides the fit; e.g. ratio 0.5, window 1000x600 and
		// canvas 960x480 leave 40 spare in width against 120 in height, so the canvas becomes
		// 1000x500 and the frame is set to match.
		if (win.width-cnv.width<=win.height-cnv.height)
		{
			cnv.width=win.width;
			cnv.height=(int)(ImageRatio*cnv.width);
		}
		else
		{
			cnv.height=win.height;
			cnv.width=(int)(win.height/ImageRatio);
		}		
		Canvas.setBounds(0,0,cnv.width,cnv.height);
		setSize(cnv);		
	}
	@Override
	public void componentShown(ComponentEvent event) {
	}
	public void Stop()
	{
		Animator.stop();
	}
}
