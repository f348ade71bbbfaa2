/*
 * Builds the control frame whose widgets write view, fog, interpolation, voxel ratio,
 * classification and playback settings into static fields of Display and MIPVisualizer_. Each
 * change also raises the matching Display change flag and resumes the canvas so the next frame
 * shows it. The constructor creates the canvas window and a stopped Swing Timer. Create then lays
 * out this frame and opens the canvas window. Static members let the keyboard and the canvas call
 * Actualize, Pause, Resume and RenderEnd, but only after a ControlPanel has been constructed.
 * Closing this frame tears the canvas window and the playback timer down.
 */
package mip;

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

public class ControlPanel extends JFrame implements ActionListener, ChangeListener{

	private static final long serialVersionUID = 1L;
	
	private JPanel FogPanel, SpacePanel, ClassifierPanel;
	/**
	 * Static so that the static Pause, Resume, Actualize and RenderEnd methods reach the same
	 * canvas window the constructor made.
	 */
	static CanvasWindow CanvasW;
	private static JTextField NAz,NEl;
	private static JLabel NDZ;
	private JSlider Speed;
	/**
	 * TimerDelay is the playback interval in milliseconds, and 0 means playback is off.
	 */
	int TimerDelay, TimerNow;
	/**
	 * Fires actionPerformed with itself as source to advance one time frame per tick; it stays
	 * stopped until the speed slider is moved above 0.
	 */
	static Timer Timer;
	
	//Buttons, combo boxes and fog slider
	private JButton ZoomUp,ZoomDown,ClassifierConf,VoxelRatioAspect, Reset;
	private JComboBox FogMode,InterpolationMode, ClassificationMode;
	private JSlider FogCoef;
	
	public ControlPanel() {
		//Settings and config
    	CanvasW = new CanvasWindow();
    	FogPanel = new JPanel(); 
    	SpacePanel = new JPanel();
    	ClassifierPanel = new JPanel();
    	NAz = new JTextField();
    	NEl = new JTextField();
    	NDZ = new JLabel();
    	ZoomUp = new JButton("Z+");
    	ZoomDown = new JButton("Z-");
    	ClassifierConf = new JButton("Classifier Elements");
    	VoxelRatioAspect = new JButton("Voxel Ratio");
    	Reset = new JButton("Reset");
    	Speed = new JSlider(0, 0, 60, 0);
    	FogMode = new JComboBox();
    	InterpolationMode = new JComboBox();
    	ClassificationMode = new JComboBox();
    	FogCoef = new JSlider(0, 0, 10, 0);
    	TimerDelay=0;
    	// The delay starts at 0 and the timer is not started, so no frames advance until the speed
    	// slider is used.
    	Timer = new Timer(TimerDelay, this);
    	
    	
	}
	
	private void InitializeWindow(String nombre, Dimension img){
		
    	//getting the screen properties and for resize change of final image
    	Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		
		//configurando
        this.setTitle(IJ.getImage().getTitle());
        this.setLocation(scr.width/2, scr.height/8);
        getContentPane().setLayout(new BoxLayout(
        		getContentPane(), BoxLayout.Y_AXIS));
        this.setPreferredSize(new Dimension(scr.width/2, (scr.height*2)/3));
        this.setResizable(false);
        
        FogPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        FogPanel.setPreferredSize(new Dimension(scr.width/2, (scr.height*2)/6));
        FogPanel.setBorder(BorderFactory.createTitledBorder("Fog and texture settings"));
        
        SpacePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        SpacePanel.setPreferredSize(new Dimension(scr.width/2, (scr.height*2)/6));
        SpacePanel.setBorder(BorderFactory.createTitledBorder("Volume settings"));
        
        ClassifierPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        ClassifierPanel.setPreferredSize(new Dimension(scr.width/2,scr.height/6));
        ClassifierPanel.setBorder(BorderFactory.createTitledBorder("Classifier settings"));
        
        //Config texto
        NAz.setBorder(BorderFactory.createTitledBorder("Azimutal"));
        NEl.setBorder(BorderFactory.createTitledBorder("Elevation"));
        NDZ.setBorder(BorderFactory.createTitledBorder("Volume Aspect Ratio"));
        NDZ.setText(MIPVisualizer_.Ratio.dx + " : " + MIPVisualizer_.Ratio.dy + " : " + MIPVisualizer_.Ratio.dz);
        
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
        
        // The transfer-function button only makes sense while a classification mode is active, so
        // it starts disabled for mode 0.
        if(MIPVisualizer_.ClassificationMode==0)
        	ClassifierConf.setEnabled(false);
        
        SpacePanel.add(NAz);
        SpacePanel.add(NEl);
        SpacePanel.add(NDZ);
        SpacePanel.add(ZoomDown);
        SpacePanel.add(ZoomUp);
        SpacePanel.add(Reset);
        SpacePanel.add(VoxelRatioAspect);
        SpacePanel.add(Speed);
        
        //ComboBox
		FogMode.setBorder(BorderFactory.createTitledBorder("Fog mode"));
		FogMode.addItem("No fog");
		FogMode.addItem("Linear fog");
		FogMode.addItem("Exponential fog");
		FogMode.addItem("Square exponential fog");
		// The selection is made before the action listener is added at the end of this method, so
		// setting the initial index raises no change flags.
		FogMode.setSelectedIndex(Display.FogMode);
		
		FogCoef.setBorder(BorderFactory.createTitledBorder("Fog Coefficient"));
		// The coefficient only affects the fog modes, so it is disabled while "No fog" is
		// selected.
		if(FogMode.getSelectedIndex() == 0)
			FogCoef.setEnabled(false);

		FogPanel.add(FogMode);
		FogPanel.add(FogCoef);
		
        //ComboBox
        FogPanel.add(InterpolationMode);
		InterpolationMode.setBorder(BorderFactory.createTitledBorder("Interpolation mode"));
		InterpolationMode.addItem("Nearest neighbor interpolation");
		InterpolationMode.addItem("Linear interpolation");
		InterpolationMode.setSelectedIndex(Display.InterpolationMode);
		
	    //ComboBox
		ClassificationMode.setBorder(BorderFactory.createTitledBorder("Classification"));
		ClassificationMode.addItem("Don't classify");
		ClassificationMode.addItem("Grayscale (original values)");
		ClassificationMode.addItem("RGB (artificial values)");
		// Set before its listener is registered, so the initial selection of mode 1 or 2 does not
		// open the transfer-function configuration.
		ClassificationMode.setSelectedIndex(MIPVisualizer_.ClassificationMode);
		
		//Slider - time playback speed
		Speed.setMajorTickSpacing(1);
		Speed.setBorder(BorderFactory.createTitledBorder("Time Play : off"));
		// With a single time frame there is nothing to play back, so the speed slider is disabled.
		if(MIPVisualizer_.Nt==1)
			Speed.setEnabled(false);
		
		FogCoef.addChangeListener(this);
		FogMode.addActionListener(this);
		InterpolationMode.addActionListener(this);
		ClassificationMode.addActionListener(this);
		Speed.addChangeListener(this);
		
        ClassifierPanel.add(ClassificationMode);
        ClassifierPanel.add(ClassifierConf);
		
        this.add(FogPanel);
        this.add(SpacePanel);
        this.add(ClassifierPanel);
        this.setResizable(true);

        //Final visualizar todo
        this.pack();
        
        // Closing the controls also stops and disposes the canvas window. The timer is stopped
        // with its delay cleared before the run ends.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	CanvasW.Stop();
            	CanvasW.dispose();   
            	TimerDelay = 0;
            	Timer.stop();
            	MIPVisualizer_.endRun();
            }
        });
	}
	
	/**
	 * Keeps the angle fields in step with keyboard rotation, and resumes the canvas so the new
	 * view is rendered even if it was paused by a focus change.
	 */
	public static void Actualize(int azimuth, int elevacion) {
		NAz.setText(String.valueOf(azimuth));
		NEl.setText(String.valueOf(elevacion));
		CanvasW.Resume();
	}
	
    public void Create(String nombre, Dimension img) {
    	InitializeWindow(nombre, img);
        this.setVisible(true);
        this.pack();
       	// The canvas window opens last, so it takes focus after this frame is shown.
       	CanvasW.Create(nombre,img);
    }
    
    /**
     * Independent source checks mean that each event updates only its own setting. Every event
     * then ends by resuming the canvas and repainting this frame.
     */
    public void actionPerformed(ActionEvent e){
    	
    	if(e.getSource()==ZoomDown)
    		Display.Zoom -= .1;
    	if(e.getSource()==ZoomUp)
    		Display.Zoom += .1;
    	// Non-numeric text leaves the angle unchanged, and the rest of the handler still runs.
    	if(e.getSource()==NAz)
    		try {Display.Azimut = Integer.valueOf(NAz.getText());} catch (NumberFormatException ex) {}
    	if(e.getSource()==NEl)
    		try {Display.Elevation = Integer.valueOf(NEl.getText());} catch (NumberFormatException ex) {}
    	
    	if(e.getSource()==FogMode){
    		// The flag marks the fog state for Display to pick up, and the combo index maps
    		// one-to-one onto Display.FogMode.
    		Display.FogChange=true;
	        switch(FogMode.getSelectedIndex()){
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
	        }
    	}
    	
    	if(e.getSource()==InterpolationMode){
    		// TextChange is raised for an interpolation switch, a classification switch and a new
    		// time frame alike.
    		Display.TextChange=true;
	        switch(InterpolationMode.getSelectedIndex()){
		        case 0:
		        	Display.InterpolationMode=0;
		        	break;
		        case 1:
		        	Display.InterpolationMode=1;
		        	break;
	        }
    	}
    	
    	if(e.getSource()==ClassifierConf){
    		MIPVisualizer_.TFuncConfig();
    	}
    	if(e.getSource()==Reset){
    		Display.Reset();
    	}
    	
    	if(e.getSource()==VoxelRatioAspect){
    		// Three prompts, one per axis, each defaulting to the current value.
    		MIPVisualizer_.Ratio.dx = (float) IJ.getNumber("dx", MIPVisualizer_.Ratio.dx);
    		MIPVisualizer_.Ratio.dy = (float) IJ.getNumber("dy", MIPVisualizer_.Ratio.dy);
    		MIPVisualizer_.Ratio.dz = (float) IJ.getNumber("dz", MIPVisualizer_.Ratio.dz);
    	
        	// If any component falls outside 0 to 2000, all three reset to 1. For example, 1 : 1 :
        	// 2500 becomes 1 : 1 : 1.
        	if((MIPVisualizer_.Ratio.dx<0) || (MIPVisualizer_.Ratio.dx>2000f) || (MIPVisualizer_.Ratio.dy<0) || (MIPVisualizer_.Ratio.dy>2000f)
        			|| (MIPVisualizer_.Ratio.dz<0) || (MIPVisualizer_.Ratio.dz>2000f)){
        		MIPVisualizer_.Ratio.dx=1;
        		MIPVisualizer_.Ratio.dy=1;
        		MIPVisualizer_.Ratio.dz=1;
        	}
            
            NDZ.setText(MIPVisualizer_.Ratio.dx + " : " + MIPVisualizer_.Ratio.dy + " : " + MIPVisualizer_.Ratio.dz);
            Display.SizeChange=true;
            
    	}
    	
    	if(e.getSource()==ClassificationMode){
	        // Modes 1 and 2 open the transfer-function configuration at once and enable its
	        // button; mode 0 disables the button.
	        switch(ClassificationMode.getSelectedIndex()){
		        case 0:
		        	MIPVisualizer_.ClassificationMode = 0;
		        	ClassifierConf.setEnabled(false);
		        	break;
		        case 1:
		        	MIPVisualizer_.ClassificationMode = 1;
		        	MIPVisualizer_.TFuncConfig();
		        	ClassifierConf.setEnabled(true);
		        	break;
		        case 2:
		        	MIPVisualizer_.ClassificationMode = 2;
		        	MIPVisualizer_.TFuncConfig();
		        	ClassifierConf.setEnabled(true);
		        	break;
	        }
	        Display.TextChange=true;
        }
    	
    	if(e.getSource()==Timer){
    		// The frame index runs from 1 to Nt and wraps: with Nt = 5, frame 5 advances to 1.
    		Display.TActual++;
    		if(Display.TActual>MIPVisualizer_.Nt){
    			Display.TActual=1;
    		}
    		Display.TextChange = true;
    		// A start call is made only while a nonzero delay is set.
    		if(TimerDelay!=0)
    			Timer.start();
    	}
    	
    	CanvasW.Resume();
    	rePaint();
    }
    
   
	@Override
	public void stateChanged(ChangeEvent e){
		if(e.getSource() == FogCoef){
			// A higher coefficient brings the linear fog end closer. For example, 5 gives 100/100
			// = 1 x MaxDim and 10 gives 0.5 x MaxDim. At 0 the float division gives infinity,
			// which the int cast turns into Integer.MAX_VALUE.
			Display.FogLinearEnd = (int)( (100.0F/(FogCoef.getValue()*20)) * Display.MaxDim );
	    	// The exponential density rises linearly with the coefficient, from 0 up to 10/3000,
	    	// about 0.0033.
	    	Display.FogExpDensity = (float)FogCoef.getValue() / 3000;
	    	Display.FogChange=true;
		}
		if(e.getSource() == Speed){
			// The slider value is frames per second. For example, 20 gives 1000/20 = 50 ms and 60
			// gives 16 ms after integer division.
			if(Speed.getValue()!=0)
				TimerDelay = 1000/Speed.getValue();
			else
				TimerDelay = 0;
			if(Speed.getValue()==0)
				Speed.setBorder(BorderFactory.createTitledBorder("Play: off"));
			// The bands are 1–19 for Slow, 20–39 for Medium and 40–60 for Fast.
			if(Speed.getValue()>0 && Speed.getValue()<20)
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Slow"));
			if(Speed.getValue()>=20 && Speed.getValue()<40)
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Medium"));
			if(Speed.getValue()>=40 && Speed.getValue()<=60)
				Speed.setBorder(BorderFactory.createTitledBorder("Play: Fast"));
			
			// A zero delay stops the timer, so moving the slider back to 0 ends playback.
			Timer.setDelay(TimerDelay);
			if(Timer.getDelay()!=0)
				Timer.start();
			else
				Timer.stop();
		}
		CanvasW.Resume();
		rePaint();
	}
	
	/**
	 * Pausing halts both rendering and frame playback.
	 */
	public static void Pause(){
		CanvasW.Pause();
		Timer.stop();
	}
	
	public static void Resume(){
		CanvasW.Resume();
		// Playback restarts only if a speed was set.
		if(Timer.getDelay()!=0)
			Timer.restart();
	}
	
	public static boolean isPaused(){
		return CanvasW.isPaused();
	}
	
	public void rePaint(){
		repaint();
	}
	
	/**
	 * Unlike Pause, this leaves the playback timer running.
	 */
	public static void RenderEnd(){
		CanvasW.Pause();
	}
}
