/*
 * Copies every plane of the current ImageJ image into shared statics, together with its sizes and
 * calibration. It also gives each channel a starting transfer function, then opens the control
 * panel. Display reads these statics on the GL thread. TFuncConfig edits the transfer functions
 * and flags a texture rebuild, and endRun drops the voxels when a window closes.
 */
package dvr;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Dimension;

/**
 * Plugins > DVR Visualizer: keeps the current image's voxels and opens the control panel, which
 * opens the render window.
 */
public class DVRVisualizer_ implements PlugIn {
	
	static ControlPanel ControlP;
	static VoxelRatio Ratio = new VoxelRatio();
	/**
	 * 1 grayscale, 2 RGB.
	 */
	static int ClassificationMode = 1;
	/**
	 * Voxels as [stack index - 1][y * Width + x], in ImageJ's channel, slice, frame order.
	 */
	static short[][] Volume;
	/**
	 * Width and Height are in pixels, Depth is the slices per frame, Nc the channels and Nt the
	 * frames; Volume has Nc * Depth * Nt rows.
	 */
	static int Width, Height, Depth, Nc, Nt;
	/**
	 * The largest raw value over all channels, slices and frames, found while copying.
	 */
	static float MaxPixelValue;
	static TransferFunction[] TFunctions;
	
	@Override
	public void run(String arg) {
		// With no open image this throws before any field is set, so no panel opens.
		ImagePlus imp = IJ.getImage();
		ImageStack stack = imp.getStack();
		Width = imp.getWidth();
		Height = imp.getHeight();
		Nc = imp.getNChannels();
		Depth = imp.getNSlices();
		Nt = imp.getNFrames();
		Volume = new short[stack.getSize()][Width * Height];
		MaxPixelValue = 0;
		for (int i = 0; i < Volume.length; i++) {
			ImageProcessor ip = stack.getProcessor(i + 1);
			for (int j = 0; j < Volume[i].length; j++) {
				int value = ip.get(j);
				// Stored as short: 8- and 16-bit values keep their bits, and a reader that needs
				// 0..65535 masks with 0xffff.
				Volume[i][j] = (short) value;
				MaxPixelValue = Math.max(MaxPixelValue, value);
			}
		}
		Calibration cal = imp.getCalibration();
		Ratio.dx = (float) cal.pixelWidth;
		Ratio.dy = (float) cal.pixelHeight;
		Ratio.dz = (float) cal.pixelDepth;
		// The starting transfer functions let every intensity through, in white, faintly opaque.
		TFunctions = new TransferFunction[Nc];
		for (int c = 0; c < Nc; c++) {
			TFunctions[c] = new TransferFunction();
			TFunctions[c].Channel = c;
			// Capped so the short cast cannot wrap; for an 8-bit image whose brightest voxel is
			// 255 this is 255.
			TFunctions[c].Threshold2 = (short) Math.min(MaxPixelValue, Short.MAX_VALUE);
			TFunctions[c].FValues = new float[] {1, 1, 1, .1f};
		}
		ControlP = new ControlPanel();
		ControlP.Create(imp.getTitle(), new Dimension(Width, Height));
	}
	
	/**
	 * Edits each channel's thresholds, slopes and colour; OK redraws the volume, Cancel changes
	 * nothing.
	 */
	static void TFuncConfig() {
		GenericDialog gd = new GenericDialog("Classifier Elements");
		// Fields are added and read back in the same per-channel order, since getNextNumber hands
		// them out in sequence; the labels double as macro keys such as threshold1_c1.
		for (TransferFunction tf : TFunctions) {
			String c = "_C" + (tf.Channel + 1);
			gd.addNumericField("Threshold1" + c, tf.Threshold1, 0);
			gd.addNumericField("Threshold2" + c, tf.Threshold2, 0);
			gd.addNumericField("M1" + c, tf.M1, 4);
			gd.addNumericField("M2" + c, tf.M2, 4);
			gd.addNumericField("R" + c, tf.FValues[0], 2);
			gd.addNumericField("G" + c, tf.FValues[1], 2);
			gd.addNumericField("B" + c, tf.FValues[2], 2);
			gd.addNumericField("Alpha" + c, tf.FValues[3], 2);
		}
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		for (TransferFunction tf : TFunctions) {
			tf.Threshold1 = (short) gd.getNextNumber();
			tf.Threshold2 = (short) gd.getNextNumber();
			tf.M1 = (float) gd.getNextNumber();
			tf.M2 = (float) gd.getNextNumber();
			for (int i = 0; i < 4; i++)
				tf.FValues[i] = (float) gd.getNextNumber();
		}
		// Set before Resume, so the frame that Resume allows already sees the flag.
		Display.TextChange = true;
		ControlPanel.CanvasW.Resume();
	}
	
	/**
	 * Called when either window closes: stops playback and lets go of the voxels.
	 */
	static void endRun() {
		ControlP.TimerDelay = 0;
		ControlPanel.Timer.stop();
		Volume = null;
	}
}
