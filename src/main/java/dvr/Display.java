/*
 * Renders the DVR view on the GL thread from state that other classes set. ControlPanel and Mouse
 * change the static view fields and raise the change flags. display() acts on each raised flag in
 * turn (Reset, size, texture, fog) before drawing with Slicer. init raises all the flags so that
 * the first frame builds everything. Upload turns the voxels of one frame into RGBA through the
 * transfer functions.
 */
package dvr;

import com.jogamp.common.nio.Buffers;

import common.Slicer;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

/**
 * Direct volume rendering of time point TActual. The volume is a 3D texture of colour and opacity,
 * sampled by view-aligned slices that are composited far to near by their opacity. Eye depth is
 * in voxel units.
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
	/**
	 * A 1-based frame number; Upload reads that frame's planes.
	 */
	static int TActual = 1;
	static int FogLinearEnd = Integer.MAX_VALUE;
	static float FogExpDensity = 0;
	/**
	 * Largest side of the volume's box, in voxel units.
	 */
	static float MaxDim;
	/**
	 * Raised by other classes and lowered by display() before it acts, so a flag raised meanwhile
	 * waits for the next frame.
	 */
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
		// Over-compositing, which relies on Slicer drawing its slices far to near.
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		TActual = 1;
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
			MaxDim = Slicer.Size(DVRVisualizer_.Width, DVRVisualizer_.Height, DVRVisualizer_.Depth, DVRVisualizer_.Ratio.dx, DVRVisualizer_.Ratio.dy, DVRVisualizer_.Ratio.dz);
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
	 * Loads time point TActual into the texture: each channel's transfer function gives colour and
	 * opacity, and the channels add up. Mode 1 shows the first component as gray, mode 2 R, G, B.
	 */
	private void Upload(GL2 gl) {
		int size = DVRVisualizer_.Width * DVRVisualizer_.Height, nc = DVRVisualizer_.Nc;
		ByteBuffer texels = Buffers.newDirectByteBuffer(size * DVRVisualizer_.Depth * 4);
		for (int z = 0; z < DVRVisualizer_.Depth; z++) {
			for (int i = 0; i < size; i++) {
				float[] rgba = {0, 0, 0, 0};
				for (int c = 0; c < nc; c++) {
					// Stack order is channel fastest, then slice, then frame: with nc 2, Depth 16,
					// TActual 3, z 5 and c 1, the row is (2 * 16 + 5) * 2 + 1 = 75.
					short v = DVRVisualizer_.Volume[((TActual - 1) * DVRVisualizer_.Depth + z) * nc + c][i];
					float[] f = DVRVisualizer_.TFunctions[c].ApplyTransfer(v, c);
					// Grayscale mode copies the first component into R, G and B, while alpha
					// always comes from component 3. Channels add, so two channels of alpha .6
					// give 1.2, which is clamped to 1 below.
					for (int k = 0; k < 4; k++)
						rgba[k] += f[DVRVisualizer_.ClassificationMode == 1 && k < 3 ? 0 : k];
				}
				// Rounds to the nearest byte: 1 gives 255.5, which is cast to 255 and read by GL
				// as unsigned.
				for (int k = 0; k < 4; k++)
					texels.put((byte) (255 * Math.min(rgba[k], 1) + .5f));
			}
		}
		// Load reads from the buffer's position, which the puts left at the end.
		texels.rewind();
		Slicer.Load(gl, texels, DVRVisualizer_.Width, DVRVisualizer_.Height, DVRVisualizer_.Depth, InterpolationMode);
	}
	
	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
}
