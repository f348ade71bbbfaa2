/*
 * Draws a volume as view-aligned textured quads for both renderers. Init must run once on the GL
 * context first. Size sets the box that Draw reads, Load fills the one texture, and Fog sets the
 * fog state. Draw rebuilds the projection, texture and modelview matrices every frame and leaves
 * the blending to the caller.
 */
package common;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * What the MIP and DVR renderers share: the volume's box in voxel units, drawn as view-aligned
 * slices through a 3D texture, and its fog. Eye depth is in voxel units, the box's nearest point
 * at depth 0.
 */
public class Slicer {
	
	/**
	 * Indexed by fog mode; entry 0 is never read, since mode 0 takes the disabling branch of Fog.
	 */
	private static final int[] FogModes = {0, GL.GL_LINEAR, GL2.GL_EXP, GL2.GL_EXP2};
	/**
	 * Box sides, half its diagonal and the slice spacing.
	 */
	private float W, H, D, Radius, Step;
	/**
	 * Made once by Init and rebound by every Load, so each upload replaces the last.
	 */
	private int Texture;
	
	public void Init(GL2 gl) {
		// The 3D texture and blending stay enabled for the context's lifetime; nothing in this
		// class turns them off.
		int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		Texture = id[0];
		gl.glEnable(GL2.GL_TEXTURE_3D);
		gl.glEnable(GL.GL_BLEND);
	}
	
	/**
	 * Sizes the box from the voxel counts and the voxel ratio, one slice a voxel along its largest
	 * side, and returns that side.
	 */
	public float Size(int width, int height, int depth, float dx, float dy, float dz) {
		W = width * dx;
		H = height * dy;
		D = depth * dz;
		float maxDim = Math.max(W, Math.max(H, D));
		// Example: 64 x 48 x 16 voxels at 1 : 1 : 1 give Radius sqrt(6656) / 2 ≈ 40.8 and Step 1;
		// with dz 20, D is 320 and Step is 320 / 64 = 5.
		Radius = (float) Math.sqrt(W * W + H * H + D * D) / 2;
		Step = maxDim / Math.max(width, Math.max(height, depth));
		return maxDim;
	}
	
	/**
	 * Mode 0 no fog, 1 linear, 2 exponential, 3 square exponential, towards black.
	 */
	public static void Fog(GL2 gl, int mode, float end, float density) {
		if (mode == 0)
			gl.glDisable(GL2.GL_FOG);
		else {
			gl.glEnable(GL2.GL_FOG);
			gl.glFogi(GL2.GL_FOG_MODE, FogModes[mode]);
		}
		// End and density are set in every mode, so a later mode change finds them in place.
		gl.glFogf(GL2.GL_FOG_END, end);
		gl.glFogf(GL2.GL_FOG_DENSITY, density);
	}
	
	/**
	 * Loads RGBA texels, row by row and slice by slice; interpolation 0 is nearest, 1 linear.
	 */
	public void Load(GL2 gl, ByteBuffer texels, int width, int height, int depth, int interpolation) {
		int filter = interpolation == 0 ? GL.GL_NEAREST : GL.GL_LINEAR;
		gl.glBindTexture(GL2.GL_TEXTURE_3D, Texture);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, filter);
		// Outside the box the border, transparent black, is sampled.
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_BORDER);
		// texels must hold width * height * depth * 4 bytes from its position, with x fastest,
		// then y, then z.
		gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, GL.GL_RGBA8, width, height, depth, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, texels);
	}
	
	/**
	 * Draws the slices far to near, the box turned by elevation and azimuth (degrees) and scaled by
	 * zoom, on a canvas whose height over width is aspect.
	 */
	public void Draw(GL2 gl, float aspect, float zoom, int azimut, int elevation) {
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		
		// At Zoom 1 the image's face fills the canvas.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Example: W 64, H 48 and aspect .75 give w 32 and h 24, which is exactly the face; Zoom 2
		// halves both.
		float w = Math.max(W, H / aspect) / 2 / zoom, h = w * aspect;
		// Slices span ±Radius and are moved back by at most Radius, since front never exceeds the
		// diagonal, so all of them fall between these clip planes.
		gl.glOrtho(-w, w, -h, h, -Radius, 3 * Radius);
		
		// Eye position to texture coordinates: the box turned by elevation and azimuth, with image
		// rows going down and slices going away from the eye.
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(.5f, .5f, .5f);
		// These apply last call first: a slice point is turned, then scaled, then moved into 0..1.
		// Unturned, x 32 gives s 1, y 24 gives t 0 (the top row), and z 8, nearest the eye, gives
		// r 0.
		gl.glScalef(1 / W, -1 / H, -1 / D);
		gl.glRotatef(-azimut, 0, 1, 0);
		gl.glRotatef(-elevation, 1, 0, 0);
		
		// The box's nearest point lies at eye depth 0, so that fog darkens it from the front.
		double a = Math.toRadians(azimut), e = Math.toRadians(elevation);
		// front is the box's extent along the view axis: D at angles 0, W at azimuth 90.
		double front = Math.abs(Math.cos(e) * Math.sin(a)) * W + Math.abs(Math.sin(e)) * H + Math.abs(Math.cos(e) * Math.cos(a)) * D;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, (float) -front / 2);
		gl.glBegin(GL2.GL_QUADS);
		// With Radius 40.8 and Step 1 this gives 81 slices; the ±Radius quads cover the box at any
		// angle.
		int n = (int) (2 * Radius / Step);
		for (int k = 0; k < n; k++) {
			// k = 0 is the slice farthest from the eye, which looks down -z.
			float z = -Radius + (k + .5f) * Step;
			Vertex(gl, -Radius, -Radius, z);
			Vertex(gl, Radius, -Radius, z);
			Vertex(gl, Radius, Radius, z);
			Vertex(gl, -Radius, Radius, z);
		}
		gl.glEnd();
	}
	
	/**
	 * The texture coordinate and the vertex are the same point before the modelview shift, so the
	 * shift moves the quads without changing what they sample.
	 */
	private static void Vertex(GL2 gl, float x, float y, float z) {
		gl.glTexCoord3f(x, y, z);
		gl.glVertex3f(x, y, z);
	}
}
