/*
 * Three factors that Slicer.Size multiplies the voxel counts by, all 1 until set.
 */
package mip;

/**
 * Voxel ratio dx : dy : dz, taken from the image's calibration and set by the Voxel Ratio button.
 */
public class VoxelRatio {
	public float dx = 1, dy = 1, dz = 1;
}
