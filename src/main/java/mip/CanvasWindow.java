/*
 * Shows the OpenGL canvas in a frame sized to the image's proportions and drives its redraws
 * through a JOGL Animator. Create sizes and shows the frame, gives the canvas focus and starts the
 * animator. Focus changes then pause and resume the animator, and resizing keeps the canvas
 * proportional. The canvas and animator are static, so the static RenderEnd and every instance act
 * on the most recently constructed pair. The constructor must therefore run before any other call.
 */
package mip;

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

public class CanvasWindow extends JFrame implements WindowFocusListener, ComponentListener {
	
	private static final long serialVersionUID = 1L;
	
	private JPanel CanvasPanel = new JPanel();
	
	/**
	 * Static so that the static RenderEnd can reach the animator; constructing another window
	 * replaces both the canvas and the animator for all callers.
	 */
	private static GLCanvas Canvas;
	private static Animator Animator;
	/**
	 * Image height divided by width, set in InitializeWindow and reused by componentResized to
	 * keep the canvas in proportion.
	 */
	private float ImageRatio;
	
	public CanvasWindow(){
		
		//Settings and config
		Canvas= new GLCanvas();
	    Canvas.addGLEventListener(new Display());
	    Canvas.addKeyListener(new KeyBoard());
	    Mouse MP = new Mouse();
	    Canvas.addMouseListener(MP);
	    Canvas.addMouseMotionListener(MP);
	    
	    // The animator redraws this canvas repeatedly, but only after Create calls start.
	    Animator= new Animator(Canvas);
	    addComponentListener(this);
		
	}
	
	public void Resume(){
		Animator.resume();
	}
	
	public void Pause(){
		Animator.pause();
	}
	
	public boolean isPaused(){
		return Animator.isPaused();
	}
	
    private void InitializeWindow(String nombre, Dimension img) {
    	
    	//getting the screen properties and for resize change of final image
    	Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension cnv = new Dimension();
		// A landscape image takes half the screen width. For example, on a 1920x1080 screen a
		// 512x256 image gives ratio 0.5 and a 960x480 canvas.
		ImageRatio=(float)img.height/img.width;
		
        if(img.width >= img.height){
	        cnv.width=scr.width/2;
	        cnv.height=(int)(ImageRatio*cnv.width);
        }
        else{
	        // A portrait image takes half the screen height. For example, 256x512 gives ratio 2,
	        // so the height is 540 and the width is 540/2.0 = 270; scr.height/2 is an integer
	        // division done before the float division.
	        cnv.height=scr.height/2;
	        cnv.width=(int)(scr.height/2/ImageRatio);
        }
        
        Canvas.setBounds(0, 0, cnv.width, cnv.height);
        CanvasPanel.add(Canvas);
        CanvasPanel.setSize(cnv.width, cnv.height);
    	
    	this.setSize(cnv.width, cnv.height);
    	this.add(CanvasPanel);
        this.setTitle(IJ.getImage().getTitle());
        this.setLocation(0, scr.height/9);
        this.addWindowFocusListener(this);
        
        // Closing disposes the shared control panel and ends the run before the animator stops, so
        // no further frames are drawn afterwards.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	MIPVisualizer_.ControlP.dispose();
            	MIPVisualizer_.endRun();
            	Animator.stop();	
            }
        });
    	
    }

    public void Create(String nombre, Dimension img) {
    	InitializeWindow(nombre, img);
        this.setVisible(true);
        // The canvas gets focus so that its key listener receives arrow and zoom keys without a
        // click.
        Canvas.requestFocus();
        Animator.start();
    }

	@Override
	public void windowGainedFocus(WindowEvent event) {
		// Rendering runs only while this frame has focus. Clicking the control panel pauses it,
		// which is why each control handler calls Resume to redraw after a change.
		if(Animator.isPaused())
			Animator.resume();
	}

	@Override
	public void windowLostFocus(WindowEvent event) {
		if(Animator.isAnimating())
			Animator.pause();
	}
	
	public static void RenderEnd(){
		Animator.pause();
	}

	@Override
	public void componentHidden(ComponentEvent event) {
		
	}

	@Override
	public void componentMoved(ComponentEvent event) {
		
	}

	@Override
	public void componentResized(ComponentEvent event) {
		//getting current panel and canvas size
		Dimension win = this.getSize();
		Dimension cnv = Canvas.getSize();
		
		//resize canvas to fit window (without changing image aspectratio) when resized
        if(win.width - cnv.width <= win.height - cnv.height){
	        cnv.width = win.width;
	        cnv.height = (int)(ImageRatio * cnv.width);
        }
        else{
	        cnv.height = win.height;
	        cnv.width = (int)(win.height / ImageRatio);
        }

        Canvas.setBounds(0,0, cnv.width, cnv.height);
        // The frame shrinks to the fitted canvas so no uncovered margin remains around it.
        this.setSize(cnv.width, cnv.height);        
		
	}

	@Override
	public void componentShown(ComponentEvent event) {
		
	}

	public void Stop() {
		Animator.stop();		
	}
}
