/*
 * Renders the MIP view on the GL thread. Other classes change the static view fields and raise the
 * flags. display() handles Reset, size, texture and fog in that order before Slicer draws. Upload
 * turns one frame's voxels into opaque RGB texels, combining the channels by maximum.
 */
package mip;

import com.jogamp.common.nio.Buffers;

import common.Slicer;

import java.nio.ByteBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

/**
 * Maximum intensity projection of time point TActual. The volume is a 3D texture, sampled by
 * view-aligned slices that are blended with GL_MAX, so each pixel shows the brightest voxel on
 * its ray. Eye depth is in voxel units.
 */
public class Display implements GLEventListener {
	
	/**
	 * 0 no fog, 1 linear, 2 exponential, 3 square exponential.
	 */
	static int FogMode = 0;
	/**
	 * 0 nearest neighbour, 1 linear.
	 */
	static int InterpolationMode = 0;
	static float Zoom = 1;
	static int Azimut = 0, Elevation = 0;
	static int TActual = 1;
	static int FogLinearEnd = Integer.MAX_VALUE;
	static float FogExpDensity = 0;
	/**
	 * Largest side of the volume's box, in voxel units.
	 */
	static float MaxDim;
	static boolean FogChange, TextChange, SizeChange, Reset;
	
	private final Slicer Slicer = new Slicer();
	/**
	 * The canvas height over its width.
	 */
	private float Aspect = 1;
	
	/**
	 * The starting view: angles 0 and Zoom 1.
	 */
	public static void Reset() {
		Azimut = 0;
		Elevation = 0;
		Zoom = 1;
		Reset = false;
		ControlPanel.Actualize(Azimut, Elevation);
	}
	
	@Override
	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		Slicer.Init(gl);
		// Under GL_MAX the blend factors are ignored, so the slice order does not matter and the
		// border's transparent black never raises a pixel.
		gl.glBlendEquation(GL2.GL_MAX);
		TActual = 1;
		// Raising every flag makes the first frame size the box, upload the texture and set the
		// fog.
		FogChange = TextChange = SizeChange = true;
		Reset();
	}
	
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		Aspect = (float) height / width;
	}
	
	@Override
	public void display(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		if (Reset)
			Reset();
		if (SizeChange) {
			SizeChange = false;
			MaxDim = Slicer.Size(MIPVisualizer_.Width, MIPVisualizer_.Height, MIPVisualizer_.Depth, MIPVisualizer_.Ratio.dx, MIPVisualizer_.Ratio.dy, MIPVisualizer_.Ratio.dz);
		}
		if (TextChange) {
			TextChange = false;
			Upload(gl);
		}
		if (FogChange) {
			FogChange = false;
			Slicer.Fog(gl, FogMode, FogLinearEnd, FogExpDensity);
		}
		Slicer.Draw(gl, Aspect, Zoom, Azimut, Elevation);
		ControlPanel.RenderEnd();
	}
	
	/**
	 * Loads time point TActual into the texture, channels combined by their maximum. Mode 0 shows
	 * intensity / MaxPixelValue, mode 1 the transfer function's first component as gray, mode 2
	 * its R, G, B.
	 */
	private void Upload(GL2 gl) {
		int size = MIPVisualizer_.Width * MIPVisualizer_.Height, nc = MIPVisualizer_.Nc;
		ByteBuffer texels = Buffers.newDirectByteBuffer(size * MIPVisualizer_.Depth * 4);
		for (int z = 0; z < MIPVisualizer_.Depth; z++) {
			for (int i = 0; i < size; i++) {
				float[] rgb = {0, 0, 0};
				for (int c = 0; c < nc; c++) {
					// Channel fastest, then slice, then frame, as in ImageJ's stack.
					short v = MIPVisualizer_.Volume[((TActual - 1) * MIPVisualizer_.Depth + z) * nc + c][i];
					float[] f;
					// The mask undoes the short cast, so 16-bit values read as 0..65535; for
					// example, 200 / 255 ≈ .784 gives byte 200. If every voxel is 0, MaxPixelValue
					// is 0 and 0 / 0 is NaN, which the byte cast below turns into 0.
					if (MIPVisualizer_.ClassificationMode == 0)
						f = new float[] {(v & 0xffff) / MIPVisualizer_.MaxPixelValue};
					else
						f = MIPVisualizer_.TFunctions[c].ApplyTransfer(v, c);
					// Mode 2 takes R, G and B from the transfer function; the other modes use its
					// first component for all three.
					for (int k = 0; k < 3; k++)
						rgb[k] = Math.max(rgb[k], f[MIPVisualizer_.ClassificationMode == 2 ? k : 0]);
				}
				for (int k = 0; k < 3; k++)
					texels.put((byte) (255 * Math.min(rgb[k], 1) + .5f));
				// Alpha is always full; only the colour carries the intensity.
				texels.put((byte) 255);
			}
		}
		// Back to position 0, where Load reads from.
		texels.rewind();
		Slicer.Load(gl, texels, MIPVisualizer_.Width, MIPVisualizer_.Height, MIPVisualizer_.Depth, InterpolationMode);
	}
	
	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
}
