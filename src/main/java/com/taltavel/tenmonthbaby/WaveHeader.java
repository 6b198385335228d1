/*
 * Plain holder for WAV header fields, which WaveFile fills and writes to the file in declaration
 * order.
 */
package com.taltavel.tenmonthbaby;

public class WaveHeader {
	public byte[] mRiffID;
	public int mRiffSize;
	public byte[] mRiffFormat;
	public byte[] mFmtID;
	public int mFmtSize;
	public short mFormatTag;
	public short mChannels;
	public int mSamplesPerSec;
	public int mAvgBytesPerSec;
	public short mBlockAlign;
	public short mBitsPerSample;
	public byte[] mDataID;
	public int mDataSize;
}
