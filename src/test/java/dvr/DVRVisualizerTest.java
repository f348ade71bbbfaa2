/*
 * Drives the DVR plugin through its private controls on one shared window pair, in name order, so
 * each test leans on the state the previous one left. Open starts ImageJ hidden and checks that a
 * run without an image creates nothing. It then opens the 3-frame test stack and records Start,
 * the first frame's pixels. Tests that change the view, classification or ratio put them back, so
 * that later tests can compare with Start.
 */
package dvr;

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
 * Each control of the DVR plugin, used on one window pair that ImageJ starts, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DVRVisualizerTest {
	
	static RuntimeException NoImage;
	static GLCanvas Canvas;
	static int[] Start;
	
	@BeforeClass
	public static void Open() throws Exception {
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		// With no current image, the first run has nothing to read.
		WindowManager.setTempCurrentImage(null);
		// Sends the no-image message to the log instead of a dialog that would block.
		IJ.redirectErrorMessages();
		try {
			new DVRVisualizer_().run("");
		} catch (RuntimeException e) {
			NoImage = e;
		}
		assertNull(DVRVisualizer_.ControlP);
		Gui.Stack(3);
		new DVRVisualizer_().run("");
		Canvas = Gui.Canvas(CanvasWindow.class);
		Start = Gui.Pixels(Canvas);
	}
	
	@SuppressWarnings("unchecked")
	static <T> T Control(String name) throws Exception {
		return (T) Gui.Get(ControlPanel.class, name, DVRVisualizer_.ControlP);
	}
	
	/**
	 * Each call draws and reads a fresh frame.
	 */
	static int At(int x, int y) {
		return Gui.At(Canvas, Gui.Pixels(Canvas), x, y);
	}
	
	/**
	 * Sets every channel's transfer function and redraws.
	 */
	static void Classify(int threshold1, float m1, float alpha) {
		for (TransferFunction tf : DVRVisualizer_.TFunctions) {
			tf.Threshold1 = (short) threshold1;
			tf.M1 = m1;
			tf.FValues[3] = alpha;
		}
		// Classify(0, 0, .1f) is the setting the tests return to before comparing with Start.
		Display.TextChange = true;
	}
	
	@Test
	public void test01Open() throws Exception {
		assertEquals(Macro.MACRO_CANCELED, NoImage.getMessage());
		assertEquals("blobs", DVRVisualizer_.ControlP.getTitle());
		assertTrue(DVRVisualizer_.ControlP.isVisible() && ControlPanel.CanvasW.isVisible());
		assertEquals("blobs", ControlPanel.CanvasW.getTitle());
		assertEquals(.75, (double) Canvas.getHeight() / Canvas.getWidth(), .01);
		// Gray, faintly opaque: the column of 200 through all 16 slices shows brighter than the
		// ball of 255 behind 5 black slices, and black stays black.
		int column = Gui.At(Canvas, Start, 21, 15), ball = Gui.At(Canvas, Start, 43, 27);
		// Equal red and blue bytes mean gray.
		assertEquals(column & 255, column >> 16);
		assertTrue(column + " " + ball, (column & 255) > (ball & 255) && (ball & 255) > 30);
		assertEquals(0, Gui.At(Canvas, Start, 5, 40));
	}
	
	@Test
	public void test02Turn() throws Exception {
		JTextField az = Control("NAz"), el = Control("NEl");
		Gui.Key(Canvas, KeyEvent.VK_LEFT);
		Gui.Key(Canvas, KeyEvent.VK_DOWN);
		assertEquals("-5", az.getText());
		assertEquals("-5", el.getText());
		// From -5 and -5, a drag of 25 and 5 gives azimuth 20 and elevation 0.
		Gui.Drag(Canvas, 25, 5);
		assertEquals(20, Display.Azimut);
		assertEquals("0", el.getText());
		Gui.Edt(() -> {
			az.setText("90");
			az.postActionEvent();
			// Text that is not a number leaves the azimuth at 90.
			az.setText("x");
			az.postActionEvent();
		});
		assertEquals(90, Display.Azimut);
		// From the side, with black left out, the volume is as wide as its 16 slices.
		Classify(1, 1, .1f);
		int[] box = Gui.Box(Canvas, Gui.Pixels(Canvas));
		// At azimuth 90 the canvas still spans W, 64 units, so the 16 slices fill a quarter of its
		// width; the tolerance of 12 allows for the edges.
		assertEquals(160, box[2] - box[0] + 1, 12);
		Classify(0, 0, .1f);
	}
	
	@Test
	public void test03Zoom() throws Exception {
		JButton up = Control("ZoomUp"), down = Control("ZoomDown");
		Gui.Edt(() -> {
			Display.Reset();
			down.doClick(0);
			down.doClick(0);
			up.doClick(0);
		});
		Gui.Key(Canvas, KeyEvent.VK_Z);
		Gui.Key(Canvas, KeyEvent.VK_A);
		Gui.Key(Canvas, KeyEvent.VK_Z);
		assertEquals(.8f, Display.Zoom, 1e-4);
		int[] before = Gui.Box(Canvas, Start), after = Gui.Box(Canvas, Gui.Pixels(Canvas));
		// Zoom divides w and h, so the lit width shrinks by the same factor of .8.
		assertEquals(.8, (after[2] - after[0]) / (double) (before[2] - before[0]), .03);
	}
	
	@Test
	public void test04Reset() throws Exception {
		JButton reset = Control("Reset");
		Display.Elevation = 30;
		Gui.Edt(() -> reset.doClick(0));
		// The button zeroed both angles, and the reset view draws exactly Start.
		assertEquals(0, Display.Azimut + Display.Elevation);
		assertEquals("0", ((JTextField) Control("NEl")).getText());
		assertArrayEquals(Start, Gui.Pixels(Canvas));
		Display.Azimut = 40;
		Display.Zoom = 2;
		// Space resets the view too, undoing the azimuth and zoom that were set directly.
		Gui.Key(Canvas, KeyEvent.VK_SPACE);
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test05Fog() throws Exception {
		JComboBox mode = Control("FogMode");
		JSlider coef = Control("FogCoef");
		// Opaque voxels above 100, 20 units a slice: the ball's front lies 100 units deep.
		Classify(100, 1, 1);
		// Size reads the ratio only when SizeChange is raised; D becomes 16 x 20 = 320.
		DVRVisualizer_.Ratio.dz = 20;
		Display.SizeChange = true;
		int none = At(43, 27) & 255;
		Gui.Edt(() -> {
			mode.setSelectedIndex(1);
			coef.setValue(2);
		});
		int weak = At(43, 27) & 255;
		Gui.Edt(() -> coef.setValue(10));
		int linear = At(43, 27) & 255;
		Gui.Edt(() -> mode.setSelectedIndex(2));
		int exp = At(43, 27) & 255;
		Gui.Edt(() -> mode.setSelectedIndex(3));
		int exp2 = At(43, 27) & 255;
		assertTrue(none + " " + weak + " " + linear, none == 255 && weak < none && linear < weak);
		assertTrue(linear + " " + exp + " " + exp2, linear < exp && exp < exp2 && exp2 < none);
		Gui.Edt(() -> mode.setSelectedIndex(0));
		// Mode 0 has no coefficient to set.
		assertFalse(coef.isEnabled());
		Classify(0, 0, .1f);
		DVRVisualizer_.Ratio.dz = 1;
		Display.SizeChange = true;
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test06Interpolation() throws Exception {
		JComboBox mode = Control("InterpolationMode");
		Gui.Edt(() -> mode.setSelectedIndex(1));
		assertTrue(Gui.Levels(Gui.Pixels(Canvas)) > 10);
		Gui.Edt(() -> mode.setSelectedIndex(0));
		// Nearest sampling leaves exactly black, the column and the ball, which do not overlap on
		// screen; linear sampling adds blended edge levels.
		assertEquals(3, Gui.Levels(Gui.Pixels(Canvas)));
	}
	
	@Test
	public void test07VoxelRatio() throws Exception {
		JButton ratio = Control("VoxelRatioAspect");
		JLabel label = Control("NDZ");
		Display.Azimut = 90;
		Classify(1, 1, .1f);
		int[] one = Gui.Box(Canvas, Gui.Pixels(Canvas));
		// The macro options answer the ratio dialog that the button opens.
		Gui.Edt("dx=1 dy=1 dz=2", () -> ratio.doClick(0));
		assertEquals("1.0 : 1.0 : 2.0", label.getText());
		int[] two = Gui.Box(Canvas, Gui.Pixels(Canvas));
		// Seen from the side the depth doubles, so the lit width doubles too.
		assertEquals(2, (two[2] - two[0]) / (double) (one[2] - one[0]), .1);
		Gui.Edt("dx=-1", () -> ratio.doClick(0));
		assertEquals("1.0 : 1.0 : 1.0", label.getText());
		assertEquals(1, DVRVisualizer_.Ratio.dz, 0);
		Classify(0, 0, .1f);
		Gui.Edt(() -> Display.Reset());
	}
	
	@Test
	public void test08Classification() throws Exception {
		JComboBox mode = Control("ClassificationMode");
		JButton conf = Control("ClassifierConf");
		// Channel 1 opaque red, channel 2 opaque green, black left out.
		Gui.Edt("threshold1_c1=100 m1_c1=1 g_c1=0 b_c1=0 alpha_c1=1 threshold1_c2=100 m1_c2=1 r_c2=0 b_c2=0 alpha_c2=1",
				() -> mode.setSelectedIndex(1));
		// The options answer the classifier dialog that the choice opens; pixel (21, 15) shows
		// pure red because only channel 1 is lit there.
		assertEquals(0xff0000, At(21, 15));
		// From the side the column hides the ball from one side, the ball the column from the other.
		Display.Azimut = 90;
		// At azimuth 90 and -90, canvas pixel (32, 21) looks along x through both objects, which
		// share row 21.
		assertEquals(0xff0000, At(32, 21));
		Display.Azimut = -90;
		assertEquals(0x00ff00, At(32, 21));
		// T opens the classifier dialog; alpha 0 makes the ball vanish, so the column shows from
		// either side.
		Gui.Key("alpha_c2=0", Canvas, KeyEvent.VK_T);
		assertEquals(0xff0000, At(32, 21));
		Gui.Edt("r_c1=0 b_c1=1", () -> conf.doClick(0));
		assertEquals(0x0000ff, At(32, 21));
		// Combo entry 0 is grayscale, mode 1.
		Gui.Edt("alpha_c1=1", () -> mode.setSelectedIndex(0));
		assertEquals(1, DVRVisualizer_.ClassificationMode);
		Classify(0, 0, .1f);
		Gui.Edt(() -> Display.Reset());
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test08TransferFunctionRamps() {
		// Sorts after test08Classification by name and changes only statics that it restores.
		TransferFunction tf = new TransferFunction();
		tf.Channel = 1;
		tf.Threshold1 = 100;
		tf.Threshold2 = 200;
		tf.M1 = .01f;
		tf.M2 = .02f;
		tf.FValues = new float[] {1, .5f, .25f, .8f};
		float max = DVRVisualizer_.MaxPixelValue;
		DVRVisualizer_.MaxPixelValue = 1000;
		DVRVisualizer_.ClassificationMode = 2;
		float[] half = {.5f, .25f, .125f, .4f}, none = {0, 0, 0, 0};
		// Below Threshold1 the factor is 1 - M1 * (100 - 50) = .5, halving every component; above
		// Threshold2 it is 1 - M2 * (225 - 200) = .5; at 0 and 250 it reaches 0.
		assertArrayEquals(half, tf.ApplyTransfer((short) 50, 1), 1e-6f);
		assertArrayEquals(tf.FValues, tf.ApplyTransfer((short) 200, 1), 0);
		assertArrayEquals(half, tf.ApplyTransfer((short) 225, 1), 1e-6f);
		assertArrayEquals(none, tf.ApplyTransfer((short) 0, 1), 0);
		assertArrayEquals(none, tf.ApplyTransfer((short) 250, 1), 0);
		// The channel argument differs from tf.Channel, so nothing passes.
		assertArrayEquals(none, tf.ApplyTransfer((short) 150, 0), 0);
		DVRVisualizer_.ClassificationMode = 1;
		// In grayscale the first component is value / MaxPixelValue, 50 / 1000 = .05, while alpha
		// still follows the ramp: .5 x .8 = .4.
		assertArrayEquals(new float[] {.05f, 0, 0, .4f}, tf.ApplyTransfer((short) 50, 1), 1e-6f);
		assertArrayEquals(new float[] {.15f, 0, 0, .8f}, tf.ApplyTransfer((short) 150, 1), 1e-6f);
		DVRVisualizer_.MaxPixelValue = max;
	}
	
	@Test
	public void test09Time() throws Exception {
		JSlider speed = Control("Speed");
		Gui.Key(Canvas, KeyEvent.VK_ADD);
		Gui.Key(Canvas, KeyEvent.VK_ADD);
		Gui.Key(Canvas, KeyEvent.VK_ADD);
		// Three steps from frame 1 wrap back to 1, and one step back from 1 goes to 3.
		assertEquals(1, Display.TActual);
		Gui.Key(Canvas, KeyEvent.VK_SUBTRACT);
		assertEquals(3, Display.TActual);
		// At t = 3 the column stands at x 32 to 43.
		assertEquals(0, At(21, 15));
		String[] bands = {"Slow", "Slow", "Medium", "Medium", "Fast", "Fast"};
		// The bands change at 20 and 40.
		int[] values = {1, 19, 20, 39, 40, 60};
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			Gui.Edt(() -> speed.setValue(value));
			assertEquals("Play: " + bands[i], ((TitledBorder) speed.getBorder()).getTitle());
		}
		Gui.Edt(() -> speed.setValue(0));
		Gui.Edt(() -> speed.setValue(60));
		Set<Integer> seen = new HashSet<Integer>();
		// Plays at full speed, sampling for up to 200 x 10 ms until all three frames have shown.
		for (int i = 0; i < 200 && seen.size() < 3; i++, Thread.sleep(10))
			seen.add(Display.TActual);
		assertEquals(3, seen.size());
		Gui.Edt(() -> speed.setValue(0));
		assertFalse(ControlPanel.Timer.isRunning());
		Display.TActual = 1;
		// Setting TActual directly needs TextChange so that the texture is rebuilt.
		Display.TextChange = true;
		assertArrayEquals(Start, Gui.Pixels(Canvas));
	}
	
	@Test
	public void test10Windows() throws Exception {
		CanvasWindow window = ControlPanel.CanvasW;
		Gui.ResizeAndFocus(window, Canvas, 500, 700, ControlPanel::isPaused);
		// Closing the render window closes the control panel and ends the run.
		ControlPanel panel = DVRVisualizer_.ControlP;
		Gui.Edt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertFalse(panel.isDisplayable());
		assertNull(DVRVisualizer_.Volume);
		// And the other way round, on one frame, where the Speed slider is disabled.
		Gui.Stack(1);
		new DVRVisualizer_().run("");
		Gui.Canvas(CanvasWindow.class);
		assertFalse(((JSlider) Control("Speed")).isEnabled());
		Gui.Edt(() -> DVRVisualizer_.ControlP.dispatchEvent(new WindowEvent(DVRVisualizer_.ControlP, WindowEvent.WINDOW_CLOSING)));
		assertFalse(ControlPanel.CanvasW.isDisplayable());
		assertFalse(ControlPanel.Timer.isRunning());
	}
}
