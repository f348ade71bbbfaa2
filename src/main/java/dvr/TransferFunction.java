/*
 * Maps a voxel intensity on one channel to a four-component contribution shaped like a trapezoid.
 * Between Threshold1 and Threshold2 it gives the full FValues; below and above, linear ramps with
 * slopes M1 and M2 scale them down. Elsewhere, and for any other channel, the result is zero.
 * ApplyTransfer builds a new four-element array on each call.
 */
package dvr;

public class TransferFunction 
{
	public short Threshold1;
	public short Threshold2;
	public float M1;
	public float M2;	
	public float[] FValues;		
	int Channel=0;
	
	public TransferFunction()
	{
		Threshold1=0;
		Threshold2=0;
		M1=0;
		M2=0;
		Channel=0;
		FValues=new float[4];
		FValues[0]=0.0f;
		FValues[1]=0.0f;
		FValues[2]=0.0f;
		FValues[3]=0.0f;
	}
	
	public float[] ApplyTransfer(short intensity, int c)
	{				
		float[] result=new float[4];
		result[0]=0.0f;
		result[1]=0.0f;
		result[2]=0.0f;
		result[3]=0.0f;		
		// Ramp example: Threshold1 100, M1 0.01 and intensity 50 give factor 0.01*(50-100)+1 =
		// 0.5; at intensity 0 the factor reaches 0, fails the >0 test and the result stays zero.
		if (c==Channel)
		{
			if (intensity<Threshold1 && M1*(intensity-Threshold1)+1>0)
			{
				// Mode 2 scales all four FValues; mode 1 writes intensity over MaxPixelValue into
				// the first component and scales only the fourth.
				if (DVRVisualizer_.ClassificationMode==2)
				{
					result[0]=FValues[0]*(M1*(intensity-Threshold1)+1);
					result[1]=FValues[1]*(M1*(intensity-Threshold1)+1);
					result[2]=FValues[2]*(M1*(intensity-Threshold1)+1);
					result[3]=FValues[3]*(M1*(intensity-Threshold1)+1);
				}
				if (DVRVisualizer_.ClassificationMode==1)
				{
					result[0]=(intensity/DVRVisualizer_.MaxPixelValue);
					result[3]=FValues[3]*(M1*(intensity-Threshold1)+1);
				}
			}
			if (intensity>=Threshold1 && intensity<=Threshold2)
			{
				if (DVRVisualizer_.ClassificationMode==2)
				{
					result[0]=FValues[0];
					result[1]=FValues[1];
					result[2]=FValues[2];
					result[3]=FValues[3];
				}
				if (DVRVisualizer_.ClassificationMode==1)
				{
					result[0]=(intensity/DVRVisualizer_.MaxPixelValue);
					result[3]=FValues[3];
				}
			}
			if (intensity>Threshold2 && M2*(-intensity+Threshold2)+1>0)
			{
				if (DVRVisualizer_.ClassificationMode==2)
				{
					result[0]=FValues[0]*(M2*(-intensity+Threshold2)+1);
					result[1]=FValues[1]*(M2*(-intensity+Threshold2)+1);
					result[2]=FValues[2]*(M2*(-intensity+Threshold2)+1);
					result[3]=FValues[3]*(M2*(-intensity+Threshold2)+1);
				}
				if (DVRVisualizer_.ClassificationMode==1)
				{
					result[0]=(intensity/DVRVisualizer_.MaxPixelValue);
					result[3]=FValues[3]*(M2*(-intensity+Threshold2)+1);
				}
			}			
		}
		return result;
	}
}
