/*
 * Tests the MIP plugin's control panel and render window through one shared ImageJ session, with
 * methods run in name order. Open starts the plugin twice: once with no image, expecting a cancel,
 * then on a 3-frame stack. Each test then drives a control by key, mouse or Swing event and reads
 * the canvas pixels or the static Display fields. Most tests restore the view at the end so that
 * the next test, and the final comparisons with Start, see the same picture.
 */
package mip;

import static org.junit.Assert.*;

import common.Gui;

import ij.IJ;
import ij.ImageJ;
import ij.Macro;
import ij.WindowManager;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.media.opengl.awt.GLCanvas;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each control of the MIP plugin, used on one window pair that ImageJ starts, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MIPVisualizerTest {
	
	/**
	 * Holds the exception from the run with no image open, so test01 can check its message.
	 */
	static RuntimeException NoImage;
	static GLCanvas Canvas;
	/**
	 * Canvas pixels just after opening, with no rotation, zoom 1 and frame 1; later tests compare
	 * against this to prove their settings were undone.
	 */
	static int[] Start;
	
	@BeforeClass
	public static void Open() throws Exception {
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		// Clearing the current image makes the first run find no image and throw.
		WindowManager.setTempCurrentImage(null);
		IJ.redirectErrorMessages();
		try {
			new MIPVisualizer_().run("");
		} catch (RuntimeException e) {
			NoImage = e;
		}
		// The failed run must not have left a control panel behind.
		assertNull(MIPVisualizer_.ControlP);
		Gui.Stack(3);
		new MIPVisualizer_().run("");
		Canvas = Gui.Canvas(CanvasWindow.class);
		Start = Gui.Pixels(Canvas);
	}
	
	@SuppressWarnings("unchecked")
	static <T> T Control(String name) throws Exception {
		return (T) Gui.Get(ControlPanel.class, name, MIPVisualizer_.ControlP);
	}
	
	static int Ball() {
		// Pixel at x 43, y 27, where test01 finds the white ball.
		return Gui.At(Canvas, Gui.Pixels(Canvas), 43, 27);
	}
	
	static String Title(JSlider slider) {
		return ((TitledBorder) slider.getBorder()).getTitle();
	}
	
	@Test
	public void test01Open() throws Exception {
		assertEquals(Macro.MACRO_CANCELED, NoImage.getMessage());
		assertTrue(MIPVisualizer_.ControlP.isVisible());
		assertEquals("blobs", MIPVisualizer_.ControlP.getTitle());
		assertTrue(ControlPanel.CanvasW.isVisible());
		assertEquals("blobs", ControlPanel.CanvasW.getTitle());
		// The canvas keeps a 4:3 height-to-width ratio.
		assertEquals(.75, (double) Canvas.getHeight() / Canvas.getWidth(), .01);
		// The ball (255) and the column of 200 at t = 1, x 16 to 27, on black.
		assertEquals(0xffffff, Gui.At(Canvas, Start, 43, 27));
		assertEquals(0xc8c8c8, Gui.At(Canvas, Start, 21, 15));
		assertEquals(0, Gui.At(Canvas, Start, 5, 40));
	}
	
	@Test
	public void test02Turn() throws Exception {
		JTextField az = Control("NAz"), el = Control("NEl");
		// Each arrow key turns the view by 5 degrees: one RIGHT gives azimut 5 and two UPs give
		// elevation 10.
		Gui.Key(Canvas, KeyEvent.VK_RIGHT);
		Gui.Key(Canvas, KeyEvent.VK_UP);
		Gui.Key(Canvas, KeyEvent.VK_UP);
		assertEquals(5, Display.Azimut);
		assertEquals(10, Display.Elevation);
		assertEquals("5", az.getText());
		assertEquals("10", el.getText());
		// The drag adds its x to azimut and its y to elevation: 5 + 30 = 35 and 10 − 20 = −10.
		Gui.Drag(Canvas, 30, -20);
		assertEquals(35, Display.Azimut);
		assertEquals(-10, Display.Elevation);
		assertEquals("35", az.getText());
		Gui.Edt(() -> {
			az.setText("90");
			az.postActionEvent();
			el.setText("0");
			el.postActionEvent();
			// Text that is not a number must be ignored, so azimut stays at 90.
			az.setText("ninety");
			az.postActionEvent();
		});
		assertEquals(90, Display.Azimut);
		// From the side the volume is as wide as its 16 slices, 10 pixels each.
		int[] box = Gui.Box(Canvas, Gui.Pixels(Canvas));
		assertEquals(160, box[2] - box[0] + 1, 12);
	}
	
	@Test
	public void test03Zoom() throws Exception {
		JButton up = Control("ZoomUp"), down = Control("ZoomDown");
		Gui.Edt(() -> {
			Display.Reset();
			up.doClick(0);
			up.doClick(0);
		});
		// Only the end value after these clicks and keys is fixed: zoom 1.1. The box width against
		// Start, which was taken at zoom 1, scales by the same factor.
		Gui.Key(Canvas, KeyEvent.VK_A);
		Gui.Key(Canvas, KeyEvent.VK_Z);
		Gui.Edt(() -> down.doClick(0));
		assertEquals(1.1f, Display.Zoom, 1e-4);
		int[] before = Gui.Box(Canvas, Start), after = Gui.Box(Canvas, Gui.Pixels(Canvas));
		assertEquals(1.1, (after[2] - after[0]) / (double) (before[2] - before[0]), .03);
	}
	
	@Test
	public void test04Reset() throws Exception {
		JButton reset = Control("Reset");
		// These fields are set directly, so the button and the space key below have to bring them
		// back to the defaults.
		Display.Azimut = 40;
		Display.Elevation = 20;
		Display.Zoom = 2;
		Gui.Edt(() -> reset.doClick(0));
		assertEquals(0, Display.Azimut + Display.Elevation);
		assertEquals(1, Display.Zoom, 0);
		assertEquals("0", ((JTextField) Control("NAz")).getText());
		Display.Azimut = 40;
		Display.Zoom = 2;
		Gui.Key(Canvas, KeyEvent.VK_SPACE);
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test05Fog() throws Exception {
		JComboBox mode = Control("FogMode");
		JSlider coef = Control("FogCoef");
		// The coefficient slider is enabled only while a fog mode other than the first is chosen.
		assertFalse(coef.isEnabled());
		// 20 units a slice put the ball's front 100 units deep.
		MIPVisualizer_.Ratio.dz = 20;
		Display.SizeChange = true;
		// Masking with 255 keeps the low colour byte, so values are compared on a 0 to 255 scale.
		int none = Ball() & 255;
		Gui.Edt(() -> {
			mode.setSelectedIndex(1);
			coef.setValue(2);
		});
		assertTrue(coef.isEnabled());
		int weak = Ball() & 255;
		Gui.Edt(() -> coef.setValue(10));
		int linear = Ball() & 255;
		Gui.Edt(() -> mode.setSelectedIndex(2));
		int exp = Ball() & 255;
		Gui.Edt(() -> mode.setSelectedIndex(3));
		int exp2 = Ball() & 255;
		assertTrue(none + " " + weak + " " + linear, none == 255 && weak < none && linear < weak);
		// Linear fog at coefficient 10 darkens the ball most, then exponential, then squared
		// exponential, and none of them leaves it at full white.
		assertTrue(linear + " " + exp + " " + exp2, linear < exp && exp < exp2 && exp2 < none);
		Gui.Edt(() -> mode.setSelectedIndex(0));
		assertFalse(coef.isEnabled());
		// Setting SizeChange again makes the canvas rebuild with unit slice depth before it is
		// compared with Start.
		MIPVisualizer_.Ratio.dz = 1;
		Display.SizeChange = true;
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test06Interpolation() throws Exception {
		JComboBox mode = Control("InterpolationMode");
		Gui.Edt(() -> mode.setSelectedIndex(1));
		assertTrue(Gui.Levels(Gui.Pixels(Canvas)) > 10);
		Gui.Edt(() -> mode.setSelectedIndex(0));
		// Index 0 leaves only three levels: black, the column's 200 and the ball's 255. Index 1
		// blends them into many.
		assertEquals(3, Gui.Levels(Gui.Pixels(Canvas)));
	}
	
	@Test
	public void test07VoxelRatio() throws Exception {
		JButton ratio = Control("VoxelRatioAspect");
		JLabel label = Control("NDZ");
		Display.Azimut = 90;
		int[] one = Gui.Box(Canvas, Gui.Pixels(Canvas));
		Gui.Edt("dx=1 dy=1 dz=3", () -> ratio.doClick(0));
		assertEquals("1.0 : 1.0 : 3.0", label.getText());
		int[] three = Gui.Box(Canvas, Gui.Pixels(Canvas));
		// Seen from the side at azimut 90, a slice depth of 3 triples the box width while its
		// height stays the same.
		assertEquals(3, (three[2] - three[0]) / (double) (one[2] - one[0]), .1);
		assertEquals(one[3] - one[1], three[3] - three[1]);
		Gui.Edt("dx=0.5 dy=0.5 dz=3000", () -> ratio.doClick(0));
		assertEquals("1.0 : 1.0 : 1.0", label.getText());
		assertEquals(1, MIPVisualizer_.Ratio.dx * MIPVisualizer_.Ratio.dy, 0);
		// Reset also clears the azimut of 90 set above.
		Gui.Edt(() -> Display.Reset());
	}
	
	@Test
	public void test08Classification() throws Exception {
		JComboBox mode = Control("ClassificationMode");
		JButton conf = Control("ClassifierConf");
		assertFalse(conf.isEnabled());
		// The band from 100 to 210 takes in the column's 200, drawn red as 0xc80000. The ball's
		// 255 lies outside it and turns black.
		Gui.Edt("threshold1_c1=100 threshold2_c1=210 g_c1=0 b_c1=0 threshold2_c2=100", () -> mode.setSelectedIndex(2));
		int[] p = Gui.Pixels(Canvas);
		assertEquals(0xc80000, Gui.At(Canvas, p, 21, 15));
		assertEquals(0, Gui.At(Canvas, p, 43, 27));
		// The T key reopens the classifier settings, which here move the column's colour from red
		// to green.
		Gui.Key("r_c1=0 g_c1=1", Canvas, KeyEvent.VK_T);
		assertEquals(0x00c800, Gui.At(Canvas, Gui.Pixels(Canvas), 21, 15));
		Gui.Edt("threshold2_c2=256", () -> conf.doClick(0));
		assertEquals(0xffffff, Ball());
		// With a lower threshold of 200 the column itself drops out, since the bounds are
		// exclusive as test08TransferFunctionBounds shows.
		Gui.Edt("threshold1_c1=200", () -> mode.setSelectedIndex(1));
		p = Gui.Pixels(Canvas);
		assertEquals(0, Gui.At(Canvas, p, 21, 15));
		assertEquals(0xffffff, Gui.At(Canvas, p, 43, 27));
		Gui.Edt(() -> mode.setSelectedIndex(0));
		assertFalse(conf.isEnabled());
		// Going back to index 0 disables the configuration button and restores the first picture.
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test08TransferFunctionBounds() {
		TransferFunction tf = new TransferFunction();
		tf.Channel = 1;
		tf.Threshold1 = 10;
		tf.Threshold2 = 20;
		tf.FValues = new float[] {1, .5f, 0};
		float max = MIPVisualizer_.MaxPixelValue;
		MIPVisualizer_.MaxPixelValue = 100;
		MIPVisualizer_.ClassificationMode = 1;
		// In mode 1 a value of 15, strictly inside 10 to 20, maps to 15/100 = 0.15 in the first
		// component alone.
		assertArrayEquals(new float[] {.15f, 0, 0}, tf.ApplyTransfer((short) 15, 1), 1e-6f);
		assertArrayEquals(new float[] {0, 0, 0}, tf.ApplyTransfer((short) 10, 1), 0);
		assertArrayEquals(new float[] {0, 0, 0}, tf.ApplyTransfer((short) 20, 1), 0);
		// A call for channel 0 gives black, because this function is set for channel 1.
		assertArrayEquals(new float[] {0, 0, 0}, tf.ApplyTransfer((short) 15, 0), 0);
		MIPVisualizer_.ClassificationMode = 2;
		// In mode 2 the 0.15 is scaled by each of FValues: 0.15, 0.075 and 0.
		assertArrayEquals(new float[] {.15f, .075f, 0}, tf.ApplyTransfer((short) 15, 1), 1e-6f);
		assertArrayEquals(new float[] {0, 0, 0}, tf.ApplyTransfer((short) 21, 1), 0);
		MIPVisualizer_.ClassificationMode = 0;
		// The static values are put back so the tests after this one run unchanged.
		MIPVisualizer_.MaxPixelValue = max;
	}
	
	@Test
	public void test09Time() throws Exception {
		JSlider speed = Control("Speed");
		assertTrue(speed.isEnabled());
		// Stepping back from frame 1 wraps to frame 3, and two steps forward go 3 → 1 → 2.
		Gui.Key(Canvas, KeyEvent.VK_SUBTRACT);
		assertEquals(3, Display.TActual);
		Gui.Key(Canvas, KeyEvent.VK_ADD);
		Gui.Key(Canvas, KeyEvent.VK_ADD);
		assertEquals(2, Display.TActual);
		// At t = 2 the column stands at x 24 to 35.
		int[] p = Gui.Pixels(Canvas);
		assertEquals(0, Gui.At(Canvas, p, 21, 15));
		// The column has moved 8 pixels to the right between frames 1 and 2.
		assertEquals(0xc8c8c8, Gui.At(Canvas, p, 30, 15));
		Gui.Edt(() -> speed.setValue(60));
		assertEquals("Play: Fast", Title(speed));
		Set<Integer> seen = new HashSet<Integer>();
		// Polls for up to 200 × 10 ms, or about 2 s, until playback has shown all three frames.
		for (int i = 0; i < 200 && seen.size() < 3; i++, Thread.sleep(10))
			seen.add(Display.TActual);
		assertEquals(3, seen.size());
		Gui.Edt(() -> speed.setValue(0));
		assertEquals("Play: off", Title(speed));
		// Speed 0 stops the playback timer, so the frame set next stays put.
		assertFalse(ControlPanel.Timer.isRunning());
		Display.TActual = 1;
		// TextChange forces a redraw at frame 1 before the comparison with Start.
		Display.TextChange = true;
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test10Windows() throws Exception {
		CanvasWindow window = ControlPanel.CanvasW;
		Gui.ResizeAndFocus(window, Canvas, 900, 400, ControlPanel::isPaused);
		// Closing the control panel closes the render window and ends the run.
		ControlPanel panel = MIPVisualizer_.ControlP;
		Gui.Edt(() -> panel.dispatchEvent(new WindowEvent(panel, WindowEvent.WINDOW_CLOSING)));
		// Closing the panel also disposes the render window and clears Volume.
		assertFalse(window.isDisplayable());
		assertNull(MIPVisualizer_.Volume);
		// And the other way round, on one frame, where the Speed slider is disabled.
		Gui.Stack(1);
		new MIPVisualizer_().run("");
		Gui.Canvas(CanvasWindow.class);
		// A single-frame stack leaves nothing to play, so the Speed slider starts disabled.
		assertFalse(((JSlider) Control("Speed")).isEnabled());
		Gui.Edt(() -> ControlPanel.CanvasW.dispatchEvent(new WindowEvent(ControlPanel.CanvasW, WindowEvent.WINDOW_CLOSING)));
		assertFalse(MIPVisualizer_.ControlP.isDisplayable());
		assertNull(MIPVisualizer_.Volume);
	}
}
