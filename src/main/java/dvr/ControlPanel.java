/*
 * Builds the settings frame and turns its buttons, text fields, combo boxes and sliders into
 * writes on the static fields of Display and DVRVisualizer_. Where needed, each write is followed
 * by a change flag (FogChange, TextChange, SizeChange) and by a resume of the canvas so the change
 * gets drawn. The constructor creates the CanvasWindow; Create then lays out this frame, reading
 * the current Display and DVRVisualizer_ settings, and only afterwards creates the canvas frame. A
 * Swing timer, running only at a non-zero speed, steps through time points for playback. CanvasW,
 * the angle fields and the timer are static so KeyBoard and others can reach them through the
 * static methods.
 */
package dvr;

import ij.IJ;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ControlPanel extends JFrame implements ActionListener,ChangeListener
{
	private static final long serialVersionUID = 1L;	
	private JPanel FogPanel;
	private JPanel SpacePanel;
	private JPanel ClassifierPanel;
	static CanvasWindow CanvasW;
	private static JTextField NAz;
	private static JTextField NEl;
	private static JLabel NDZ;	
	private JSlider Speed;
	/**
	 * Milliseconds between playback steps; zero means playback is off.
	 */
	int TimerDelay;
	int TimerNow;
	/**
	 * Fires actionPerformed with itself as the source; it is created with delay 0 and not started
	 * until the speed slider moves off zero.
	 */
	static Timer Timer;
		
	private JButton ZoomUp;
	private JButton ZoomDown;	
	private JButton ClassifierConf;
	private JButton VoxelRatioAspect;
	private JButton Reset;	
	private JComboBox FogMode;
	private JComboBox InterpolationMode;
	private JComboBox ClassificationMode;
	private JSlider FogCoef;
	
	public ControlPanel() 
	{	
		CanvasW=new CanvasWindow();
		FogPanel=new JPanel();
		SpacePanel=new JPanel();
		ClassifierPanel=new JPanel();
			
		NAz=new JTextField();
		NEl=new JTextField();
		NDZ=new JLabel();				
				
		ZoomUp=new JButton("Z+");
		ZoomDown=new JButton("Z-");
		ClassifierConf=new JButton("Classifier Elements");
		VoxelRatioAspect=new JButton("Voxel Ratio");
		Reset=new JButton("Reset");
		// Horizontal slider from 0 (playback off) to 60, starting at 0; FogCoef below likewise
		// runs 0 to 10 from 0.
		Speed=new JSlider(0,0,60,0);
		
		FogMode=new JComboBox();
		InterpolationMode=new JComboBox();
		ClassificationMode=new JComboBox();
		FogCoef=new JSlider(0,0,10,0);
		TimerDelay=0;				
		Timer=new Timer(TimerDelay,this);								
	}
	private void InitializeWindow(String nombre,Dimension img)
	{
		Dimension scr=Toolkit.getDefaultToolkit().getScreenSize();
		setTitle(IJ.getImage().getTitle());
		// Sits on the right half of the screen, level with the canvas frame, which is placed at
		// the left edge.
		setLocation(scr.width/2,scr.height/9);	
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));
		setPreferredSize(new Dimension(scr.width/2,scr.height*2/3));
		setResizable(false);
				
		FogPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		FogPanel.setPreferredSize(new Dimension(scr.width/2,scr.height*2/8));
		FogPanel.setBorder(BorderFactory.createTitledBorder("Fog and texture settings"));		
		SpacePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		SpacePanel.setPreferredSize(new Dimension(scr.width/2,scr.height*2/8));
		SpacePanel.setBorder(BorderFactory.createTitledBorder("Volume settings"));
		ClassifierPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		ClassifierPanel.setPreferredSize(new Dimension(scr.width/2,scr.height/8));
		ClassifierPanel.setBorder(BorderFactory.createTitledBorder("Classifier settings"));
				
		NAz.setBorder(BorderFactory.createTitledBorder("Azimutal"));
		NEl.setBorder(BorderFactory.createTitledBorder("Elevation"));
		NDZ.setBorder(BorderFactory.createTitledBorder("Volume Aspect Ratio"));
		NDZ.setText(String.valueOf(DVRVisualizer_.Ratio.dx)+" : "+String.valueOf(DVRVisualizer_.Ratio.dy)+" : "+String.valueOf(DVRVisualizer_.Ratio.dz));
		NAz.addActionListener(this);
		NEl.addActionListener(this);			
		NAz.setPreferredSize(new Dimension(scr.width/12,scr.height/20));				
		NEl.setPreferredSize(new Dimension(scr.width/12,scr.height/20));
		NDZ.setPreferredSize(new Dimension(scr.width/6,scr.height/20));
		
		ZoomDown.addActionListener(this);
		ZoomUp.addActionListener(this);	
		Reset.addActionListener(this);
		VoxelRatioAspect.addActionListener(this);
		ClassifierConf.addActionListener(this);
		
		SpacePanel.add(NAz);
		SpacePanel.add(NEl);
		SpacePanel.add(NDZ);
		SpacePanel.add(ZoomDown);
		SpacePanel.add(ZoomUp);		
		SpacePanel.add(Reset);
		SpacePanel.add(VoxelRatioAspect);				
		SpacePanel.add(Speed);		
		
		FogMode.setBorder(BorderFactory.createTitledBorder("Fog mode"));
		FogMode.addItem("No fog");		
		FogMode.addItem("Linear fog");
		FogMode.addItem("Exponential fog");
		FogMode.addItem("Square exponential fog");
		// Initial selections are set before the action listeners are added further down, so they
		// don't fire actionPerformed at startup.
		FogMode.setSelectedIndex(Display.FogMode);
		FogCoef.setBorder(BorderFactory.createTitledBorder("Fog Coefficient"));
		if (FogMode.getSelectedIndex()==0) FogCoef.setEnabled(false);
		FogPanel.add(FogMode);
		FogPanel.add(FogCoef);		
		FogPanel.add(InterpolationMode);
		InterpolationMode.setBorder(BorderFactory.createTitledBorder("Interpolation mode"));
		InterpolationMode.addItem("Nearest neighbor interpolation");
		InterpolationMode.addItem("Linear interpolation");
		InterpolationMode.setSelectedIndex(Display.InterpolationMode);
		ClassificationMode.setBorder(BorderFactory.createTitledBorder("Classification"));		
		ClassificationMode.addItem("Grayscale (original values)");
		ClassificationMode.addItem("RGB (artificial values)");
		// The combo index is the classification mode minus one: mode 1 is grayscale, mode 2 is
		// RGB.
		ClassificationMode.setSelectedIndex(DVRVisualizer_.ClassificationMode-1);	
		Speed.setMajorTickSpacing(1);
		Speed.setBorder(BorderFactory.createTitledBorder("Time Play : off"));
		// A single time point leaves nothing to play, so the speed slider is disabled.
		if (DVRVisualizer_.Nt==1) Speed.setEnabled(false);		
		FogCoef.addChangeListener(this);
		FogMode.addActionListener(this);
		InterpolationMode.addActionListener(this);
		ClassificationMode.addActionListener(this);		
		Speed.addChangeListener(this);
		ClassifierPanel.add(ClassificationMode);	
		ClassifierPanel.add(ClassifierConf);
		add(FogPanel);
		add(SpacePanel);
		add(ClassifierPanel);
				
		setResizable(true);
		pack();
		
		addWindowListener(new WindowAdapter()
		{
			// Closing this frame also stops and disposes the canvas frame and ends the run.
			public void windowClosing(WindowEvent e)
			{
				CanvasW.Stop();
				CanvasW.dispose();								
				DVRVisualizer_.endRun();
			}
		});
	}
	/**
	 * setText does not fire an ActionEvent on a JTextField, so refreshing the fields after
	 * keyboard rotation does not loop back into actionPerformed.
	 */
	public static void Actualize(int azimuth,int elevacion)
	{
		NAz.setText(String.valueOf(azimuth));
		NEl.setText(String.valueOf(elevacion));
		CanvasW.Resume();
	}		
	public void Create(String name,Dimension img) 
	{	
		InitializeWindow(name, img);
		setVisible(true);
		CanvasW.Create(name,img);
	}
	/**
	 * Each control is matched against the event source in independent checks; whichever matched,
	 * the canvas is resumed at the end, so even a timer tick leads to a redraw.
	 */
	public void actionPerformed(ActionEvent e)
	{	
		if (e.getSource() == ZoomDown)
		{
			// Each click moves the zoom by 0.1.
			Display.Zoom=(float) (Display.Zoom-0.1);
		}
		if (e.getSource() == ZoomUp)
		{
			Display.Zoom=(float) (Display.Zoom+0.1);
		}			
		if(e.getSource() == NAz) 
		{
			// Non-numeric text leaves the angle unchanged, and the rest of the handler still runs.
			try {Display.Azimut=Integer.valueOf(NAz.getText());} catch (NumberFormatException ex) {}
		}
		if(e.getSource() == NEl) 
		{
			try {Display.Elevation=Integer.valueOf(NEl.getText());} catch (NumberFormatException ex) {}
		}
							
		if (e.getSource() == FogMode) 
		{			
			Display.FogChange=true;
			// The combo index equals the fog mode; the coefficient slider is disabled only for
			// index 0, no fog.
			switch(FogMode.getSelectedIndex())
			{	
				case 0:					
					Display.FogMode=0;
					FogCoef.setEnabled(false);
					break;
				case 1:					
					Display.FogMode=1;
					FogCoef.setEnabled(true);
					break;
				case 2:					
					Display.FogMode=2;
					FogCoef.setEnabled(true);
				 	break;
				case 3:					
					Display.FogMode=3;
				 	FogCoef.setEnabled(true);
				 	break;
				default:
					break;				 	
			}
		}		
		if (e.getSource() == InterpolationMode) 
		{			
			Display.TextChange=true;
			switch(InterpolationMode.getSelectedIndex())
			{
				case 0:					
					Display.InterpolationMode=0;
					break;
				case 1:					
					Display.InterpolationMode=1;					
					break;				
				default:
					break;
			}
		}
		if (e.getSource() == ClassifierConf)
		{	    
			DVRVisualizer_.TFuncConfig();			
		}
		if (e.getSource() == Reset)
		{
			Display.Reset();
		}
		if (e.getSource() == VoxelRatioAspect)
		{			
			// Each prompt starts from the current value; if any of the three ends up outside 0 to
			// 2000, all three fall back to 1, e.g. entering dx 3000 yields 1 : 1 : 1.
			DVRVisualizer_.Ratio.dx=(float) IJ.getNumber("dx",DVRVisualizer_.Ratio.dx);
			DVRVisualizer_.Ratio.dy=(float) IJ.getNumber("dy",DVRVisualizer_.Ratio.dy);
			DVRVisualizer_.Ratio.dz=(float) IJ.getNumber("dz",DVRVisualizer_.Ratio.dz);
			if (DVRVisualizer_.Ratio.dx<0 || DVRVisualizer_.Ratio.dx>2000 || DVRVisualizer_.Ratio.dy<0 || DVRVisualizer_.Ratio.dy>2000 || DVRVisualizer_.Ratio.dz<0 || DVRVisualizer_.Ratio.dz>2000)
			{
				DVRVisualizer_.Ratio.dx=1;
				DVRVisualizer_.Ratio.dy=1;
				DVRVisualizer_.Ratio.dz=1;
			}			
			NDZ.setText(String.valueOf(DVRVisualizer_.Ratio.dx)+" : "+String.valueOf(DVRVisualizer_.Ratio.dy)+" : "+String.valueOf(DVRVisualizer_.Ratio.dz));			
			Display.SizeChange=true;
		}
		if (e.getSource() == ClassificationMode) 
		{					
			// Index 0 maps to mode 1 and index 1 to mode 2, and either choice reopens the
			// classifier configuration for the new mode.
			switch(ClassificationMode.getSelectedIndex())
			{	
				case 0:
					DVRVisualizer_.ClassificationMode=1;
					DVRVisualizer_.TFuncConfig();										
					ClassifierConf.setEnabled(true);
					break;
				case 1:
					DVRVisualizer_.ClassificationMode=2;
					DVRVisualizer_.TFuncConfig();										
					ClassifierConf.setEnabled(true);
					break;
				default:
					break;				 	
			}
			Display.TextChange=true;	
		}
		if (e.getSource() == Timer)
		{
			// Advances the time point cyclically over 1..Nt; with Nt 5, a tick at 5 goes back to
			// 1.
			Display.TActual++;
			if (Display.TActual>DVRVisualizer_.Nt)
			{
				Display.TActual=1;
			}
			Display.TextChange=true;
			if (TimerDelay!=0) {Timer.start();}
		}
		CanvasW.Resume();
		rePaint();		
	}
		
	public void stateChanged(ChangeEvent e) 
	{		 		
		if (e.getSource() == FogCoef)
		{			
			// FogLinearEnd works out to 5/value times MaxDim, so value 5 ends the fog at MaxDim
			// and value 10 at half of it; density is value/3000, e.g. 3 gives 0.001.
			Display.FogLinearEnd=(int)((100f/(FogCoef.getValue()*20))*Display.MaxDim);
			Display.FogExpDensity=FogCoef.getValue()/3000f;					
			Display.FogChange=true;
		}		
		if (e.getSource() == Speed) 
		{						
			if (Speed.getValue()!=0)
			{
				// The delay is 1000/value ms, so value 20 steps every 50 ms, about 20 time points
				// per second.
				TimerDelay=1000/Speed.getValue();
			}
			else
			{
				TimerDelay=0;
			}
			if (Speed.getValue()==0)
			{
				Speed.setBorder(BorderFactory.createTitledBorder("Play: off"));
			}
			// The border labels bands of the value: 0 off, 1 to 19 slow, 20 to 39 medium, 40 to 60
			// fast.
			if (Speed.getValue()>0 && Speed.getValue()<20)
			{
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Slow"));
			}
			if (Speed.getValue()>=20 && Speed.getValue()<40)
			{
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Medium"));
			}
			if (Speed.getValue()>=40 && Speed.getValue()<=60)
			{
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Fast"));
			}
			// A zero delay stops the timer, which is how the slider turns playback off.
			Timer.setDelay(TimerDelay);
			if (Timer.getDelay()!=0) 
			{
				Timer.start();
			}
			else
			{
				Timer.stop();
			}
		}
		CanvasW.Resume();
		rePaint();
	}	
	
	/**
	 * Stops both rendering and playback; Resume restarts the timer only when a speed is set.
	 */
	public static void Pause()
	{
		CanvasW.Pause();
		Timer.stop();
	}
	public static void Resume()
	{
		CanvasW.Resume();
		if (Timer.getDelay()!=0) Timer.restart();
	}
	/**
	 * Reports only the canvas animator, not the playback timer.
	 */
	public static boolean isPaused()
	{
		return CanvasW.isPaused();		
	}
	
	public void rePaint()
	{
		repaint();
	}
	
	public static void RenderEnd()
	{
		// Pauses rendering but leaves the playback timer running.
		CanvasW.Pause();
	}	
}
