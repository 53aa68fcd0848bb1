/*
 * Plain holder of one face record, with public fields and no behaviour. The reader of a feature
 * file fills it, and a comparison stores its score in iScore.
 */
package com.gardanex.faceRec;

/**
 * One face read from a feature file: its feature bytes, its position (left, top, right, bottom and
 * one more engine value, in the original picture's pixels), the picture it was found in, the
 * folder of the feature file, and the last comparison score.
 */
public class FeatureClass {
	public byte[] bpFeature;
	public int[] facePose;
	public String strFileName;
	public String strFileDir;
	public int iScore;
}
