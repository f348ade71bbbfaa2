/*
 * Maps one voxel intensity of one channel to an RGB triplet. The result is all zeros unless the
 * channel matches and the intensity lies strictly between the two thresholds. Mode 1 fills red
 * only, and mode 2 scales all three components by FValues.
 */
package mip;

public class TransferFunction {
	
	public short Threshold1;
	public short Threshold2;
	public float[] FValues;
	int Channel;
	
	public TransferFunction() {
		// With both thresholds at 0, no intensity can satisfy intensity > 0 and intensity < 0, so
		// a fresh instance outputs zeros.
		Threshold1 = 0;
		Threshold2 = 0;
		Channel = 0;
		FValues = new float[3];
		FValues[0] = 0;
		FValues[1] = 0;
		FValues[2] = 0;
	}

	public float[] ApplyTransfer(short intensity, int c) {
		float[] result = {0,0,0};
		if(c==Channel){
			if(MIPVisualizer_.ClassificationMode==1){
				// Only the first component is set in grayscale mode; the other two stay 0.
				if(intensity>Threshold1 && intensity<Threshold2)
					result[0] = intensity/MIPVisualizer_.MaxPixelValue;
				else
					result[0]=0;
			}
			if(MIPVisualizer_.ClassificationMode==2){
				if(intensity>Threshold1 && intensity<Threshold2){
					result[0] = FValues[0]*intensity/MIPVisualizer_.MaxPixelValue;
					result[1] = FValues[1]*intensity/MIPVisualizer_.MaxPixelValue;
					result[2] = FValues[2]*intensity/MIPVisualizer_.MaxPixelValue;
				}
				else{
					result[0]=0;
					result[1]=0;
					result[2]=0;
				}
			}
		}
		return result;
	}
}
