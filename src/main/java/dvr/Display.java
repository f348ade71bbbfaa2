package dvr;

import com.jogamp.common.nio.Buffers;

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
	static int TActual = 1;
	static int FogLinearEnd = Integer.MAX_VALUE;
	static float FogExpDensity = 0;
	/**
	 * Largest side of the volume's box, in voxel units.
	 */
	static float MaxDim;
	static boolean FogChange, TextChange, SizeChange, Reset;
	
	private static final int[] FogModes = {0, GL.GL_LINEAR, GL2.GL_EXP, GL2.GL_EXP2};
	/**
	 * Box sides, half its diagonal, the slice spacing and the canvas height over its width.
	 */
	private static float W, H, D, Radius, Step, Aspect = 1;
	private int Texture;
	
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
		int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		Texture = id[0];
		gl.glEnable(GL2.GL_TEXTURE_3D);
		gl.glEnable(GL.GL_BLEND);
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
			W = DVRVisualizer_.Width * DVRVisualizer_.Var.dx;
			H = DVRVisualizer_.Height * DVRVisualizer_.Var.dy;
			D = DVRVisualizer_.Depth * DVRVisualizer_.Var.dz;
			MaxDim = Math.max(W, Math.max(H, D));
			Radius = (float) Math.sqrt(W * W + H * H + D * D) / 2;
			Step = MaxDim / Math.max(DVRVisualizer_.Width, Math.max(DVRVisualizer_.Height, DVRVisualizer_.Depth));
		}
		if (TextChange) {
			TextChange = false;
			Upload(gl);
		}
		if (FogChange) {
			FogChange = false;
			if (FogMode == 0)
				gl.glDisable(GL2.GL_FOG);
			else {
				gl.glEnable(GL2.GL_FOG);
				gl.glFogi(GL2.GL_FOG_MODE, FogModes[FogMode]);
			}
			gl.glFogf(GL2.GL_FOG_END, FogLinearEnd);
			gl.glFogf(GL2.GL_FOG_DENSITY, FogExpDensity);
		}
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		
		// At Zoom 1 the image's face fills the canvas.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		float w = Math.max(W, H / Aspect) / 2 / Zoom, h = w * Aspect;
		gl.glOrtho(-w, w, -h, h, -Radius, 3 * Radius);
		
		// Eye position to texture coordinates: the box turned by Elevation and Azimut, with image
		// rows going down and slices going away from the eye.
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(.5f, .5f, .5f);
		gl.glScalef(1 / W, -1 / H, -1 / D);
		gl.glRotatef(-Azimut, 0, 1, 0);
		gl.glRotatef(-Elevation, 1, 0, 0);
		
		// The volume's nearest point lies at eye depth 0, so that fog darkens it from the front.
		double a = Math.toRadians(Azimut), e = Math.toRadians(Elevation);
		double front = Math.abs(Math.cos(e) * Math.sin(a)) * W + Math.abs(Math.sin(e)) * H + Math.abs(Math.cos(e) * Math.cos(a)) * D;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, (float) -front / 2);
		gl.glBegin(GL2.GL_QUADS);
		int n = (int) (2 * Radius / Step);
		for (int k = 0; k < n; k++) {
			float z = -Radius + (k + .5f) * Step;
			Vertex(gl, -Radius, -Radius, z);
			Vertex(gl, Radius, -Radius, z);
			Vertex(gl, Radius, Radius, z);
			Vertex(gl, -Radius, Radius, z);
		}
		gl.glEnd();
		ControlPanel.RenderEnd();
	}
	
	private static void Vertex(GL2 gl, float x, float y, float z) {
		gl.glTexCoord3f(x, y, z);
		gl.glVertex3f(x, y, z);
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
					short v = DVRVisualizer_.Volume[((TActual - 1) * DVRVisualizer_.Depth + z) * nc + c][i];
					float[] f = DVRVisualizer_.TFunctions[c].ApplyTransfer(v, c);
					for (int k = 0; k < 4; k++)
						rgba[k] += f[DVRVisualizer_.ClassificationMode == 1 && k < 3 ? 0 : k];
				}
				for (int k = 0; k < 4; k++)
					texels.put((byte) (255 * Math.min(rgba[k], 1) + .5f));
			}
		}
		texels.rewind();
		int filter = InterpolationMode == 0 ? GL.GL_NEAREST : GL.GL_LINEAR;
		gl.glBindTexture(GL2.GL_TEXTURE_3D, Texture);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, filter);
		// Outside the box the border, transparent black, is sampled.
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, GL.GL_RGBA8, DVRVisualizer_.Width, DVRVisualizer_.Height,
				DVRVisualizer_.Depth, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, texels);
	}
	
	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
}
