/*
 * Helpers shared by both plugins' tests. Stack builds and selects a known image, and Get reads
 * private fields by reflection. Key, Drag and Edt act as a user on the event thread. Pixels reads
 * back a rendered frame, which At, Box and Levels then measure. Canvas waits for the render
 * window's first frame, and ResizeAndFocus checks how the window pauses.
 */
package common;

import static org.junit.Assert.*;

import com.jogamp.common.nio.Buffers;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowFocusListener;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;

/**
 * What the tests of both plugins share: the stack, the private controls, input events and the
 * canvas's pixels.
 */
public class Gui {
	
	/**
	 * A 64x48 hyperstack of 2 channels, 16 slices and 3 frames, made the current image. Channel 1
	 * is a 12x12 column of 200 through every slice at x = 8 + 8t, y = 10; channel 2 a ball of 255
	 * (centre 43, 27, radius 7) in slices 6 to 11.
	 */
	public static ImagePlus Stack(int frames) {
		// 8-bit, so every value written below is a raw byte level.
		ImagePlus imp = IJ.createHyperStack("blobs", 64, 48, 2, 16, frames, 8);
		for (int t = 1; t <= frames; t++)
			for (int z = 1; z <= 16; z++) {
				ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(1, z, t));
				ip.setValue(200);
				// The column's x runs from 8 + 8t to 19 + 8t: 16 to 27 at t = 1, and 32 to 43 at t
				// = 3.
				ip.setRoi(8 + 8 * t, 10, 12, 12);
				ip.fill();
				if (z > 5 && z < 12) {
					ip = imp.getStack().getProcessor(imp.getStackIndex(2, z, t));
					ip.setValue(255);
					// Slices 6 to 11 only, so the ball has 5 empty slices on each side in depth.
					ip.fill(new OvalRoi(36, 20, 14, 14));
				}
			}
		WindowManager.setTempCurrentImage(imp);
		return imp;
	}
	
	public static Object Get(Class<?> c, String name, Object o) throws Exception {
		// getDeclaredField finds only fields declared in c itself; o is null for static ones.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	/**
	 * The render window's canvas, once it has drawn its first frame.
	 */
	public static GLCanvas Canvas(Class<?> canvasWindow) throws Exception {
		GLCanvas canvas = (GLCanvas) Get(canvasWindow, "Canvas", null);
		// Waits at most 100 x 50 ms for the canvas to be realized, then draws once so that a frame
		// exists.
		for (int i = 0; i < 100 && !canvas.isRealized(); i++)
			Thread.sleep(50);
		Settle();
		Pixels(canvas);
		return canvas;
	}
	
	/**
	 * A key pressed on the canvas, handed to its key listeners.
	 */
	public static void Key(Component c, int code) throws Exception {
		Key(null, c, code);
	}
	
	public static void Key(String options, final Component c, int code) throws Exception {
		// The listeners are called directly rather than through the event queue, so the canvas
		// needs no keyboard focus.
		final KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		Edt(options, () -> {
			for (KeyListener l : c.getKeyListeners())
				l.keyPressed(e);
		});
	}
	
	public static void Drag(final Component c, final int dx, final int dy) throws Exception {
		Edt(() -> {
			// The drag is measured from the press, so Mouse sees exactly dx and dy.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 100 + dx, 100 + dy, 1, false));
		});
	}
	
	/**
	 * Runs a user's action on the event thread, with ImageJ's macro options (the answers to its
	 * dialogs) set there as on a plugin's thread.
	 */
	public static void Edt(final String options, final Runnable action) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// ImageJ's Macro hands options only to threads with plugin-style names, so the event
			// thread is renamed first; the options are cleared afterwards so that later dialogs
			// get none.
			Thread.currentThread().setName("Run$_events");
			Macro.setOptions(options);
			action.run();
			Macro.setOptions(null);
		});
	}
	
	public static void Edt(Runnable action) throws Exception {
		Edt(null, action);
	}
	
	/**
	 * Waits until the events queued so far have been handled.
	 */
	public static void Settle() throws Exception {
		// Each round-trip waits for everything queued before it, and three rounds also let events
		// posted by those handlers run.
		for (int i = 0; i < 3; i++)
			Edt(() -> {
			});
	}
	
	/**
	 * Draws a frame and returns its pixels as 0xRRGGBB, row by row from the top.
	 */
	public static int[] Pixels(GLCanvas canvas) {
		final int w = canvas.getWidth(), h = canvas.getHeight();
		final ByteBuffer b = Buffers.newDirectByteBuffer(w * h * 4);
		final boolean[] read = {false};
		// The readback is queued to run inside the next frame, on the GL thread.
		canvas.invoke(false, (GLAutoDrawable d) -> {
			d.getGL().glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
			return read[0] = true;
		});
		// Drawn here: the animator may pause before it takes the reading in.
		while (!read[0])
			canvas.display();
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++)
			p[(h - 1 - i / w) * w + i % w] = (b.get(4 * i) & 255) << 16 | (b.get(4 * i + 1) & 255) << 8 | b.get(4 * i + 2) & 255;
		return p;
	}
	
	/**
	 * The pixel over voxel (x, y) of a 64x48 image seen from the front at Zoom 1.
	 */
	public static int At(GLCanvas canvas, int[] p, int x, int y) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		// Scales voxel centres to the canvas: on a 640 x 480 canvas, voxel (43, 27) reads pixel
		// (435, 275). This holds only while the 64 x 48 face fills the canvas.
		return p[(int) ((y + .5) * h / 48) * w + (int) ((x + .5) * w / 64)];
	}
	
	/**
	 * Resizes the render window, which keeps the image's 4 : 3; focus resumes rendering, which
	 * pauses again after the frame, and losing focus leaves it paused.
	 */
	public static <W extends JFrame & WindowFocusListener> void ResizeAndFocus(W window, GLCanvas canvas, int width,
			int height, BooleanSupplier paused) throws Exception {
		Edt(() -> window.setSize(width, height));
		Settle();
		// The window is made tall, but the canvas must keep 4 : 3.
		assertEquals(.75, (double) canvas.getHeight() / canvas.getWidth(), .01);
		boolean[] resumed = new boolean[1];
		Edt(() -> {
			window.windowGainedFocus(null);
			// Checked in the same event-thread task, before the frame can pause rendering again.
			resumed[0] = !paused.getAsBoolean();
		});
		assertTrue(resumed[0]);
		for (int i = 0; i < 100 && !paused.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(paused.getAsBoolean());
		Edt(() -> window.windowLostFocus(null));
		assertTrue(paused.getAsBoolean());
	}
	
	/**
	 * How many colours the pixels show.
	 */
	public static int Levels(int[] pixels) {
		Set<Integer> levels = new HashSet<Integer>();
		for (int p : pixels)
			levels.add(p);
		return levels.size();
	}
	
	/**
	 * Bounding box {left, top, right, bottom} of the pixels brighter than 30 in any colour.
	 */
	public static int[] Box(GLCanvas canvas, int[] p) {
		int w = canvas.getWidth();
		// Starts inverted, so if no pixel is bright, right stays below left and bottom stays above
		// top.
		int[] box = {w, p.length, -1, -1};
		for (int i = 0; i < p.length; i++)
			if ((p[i] >> 16 & 255) > 30 || (p[i] >> 8 & 255) > 30 || (p[i] & 255) > 30) {
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		return box;
	}
}
