/*
 * Decodes a byte frame from recorded PCM audio samples. DecodePCMWave copies the buffer, and
 * CalWaveParam averages the 50 largest samples, the 50 smallest samples and the 50 largest steps
 * between neighbouring samples to set a midline, NoWaveValue. PreProcess1 then splits the
 * recording into bursts of signal separated by quiet stretches. Each burst is tried in three
 * modes: PreProcess2 collects qualifying sample indices into IndexMaxList, CalGap turns them into
 * run lengths, GetData maps the run lengths to bits and bytes, and ValidCRC16 checks the frame.
 * Init must run first, because it sets BytesPerPoint and allocates every array.
 */
package com.seltarix.tsp;

import com.seltarix.utils.CRC_Cal;

public class TPcmWave {
	public int[] IndexList;
	/**
	 * Run lengths of consecutive indices from IndexMaxList, filled by CalGap and read by GetData.
	 */
	public int[] IndexGapList;
	/**
	 * Sample indices kept by PreProcess21 or PreProcess23; Init's AIndexLen must cover every kept
	 * point in one burst window.
	 */
	public int[] IndexMaxList;
	
	public int IndexCount;
	public int IndexGapCount;
	public int IndexMaxCount;
	
	public int StartIndex;
	
	/**
	 * Holds the bytes decoded by GetData; after ValidCRC16 succeeds it holds only the payload.
	 */
	public byte[] ResData;
	public int ResDataLen;
	
    //Conditions of determining '0' '1' in wave
	private static int RESDATAMAXLEN = 400;
	/**
	 * These defaults are copied into the l_ fields by Init, and GetBITS reads only those copies.
	 */
	private static int MAX0POINT = 20; //0:>=12 && <20
	private static int MAX0MPOINT = 15;
	private static int MIN0POINT = 12; //0:>=12 && <20
	private static int MAX1POINT = 12; //1:>5 && <12
	private static int MAX1MPOINT = 8;
	private static int MIN1POINT = 5;
	private static int MIN1POINT0 = 4;
	/**
	 * A run longer than this many points is treated by CalGap as a possible start marker.
	 */
	private static int MINSTRATLEN = 30;
	private static int THRESHOLDXS = 2;
	private static int MAXLEN = 50;
	private static int MAXPARSE = 20;
	/**
	 * Number of quiet points after which PreProcess1 ends a burst.
	 */
	private static int ZEROCOUNT = 300; 
	
	private int IndexLen;
	private byte[] WaveData;
	private int WaveDataLen;
	private int BytesPerPoint;//Byte number in every point
	
	private int SamplePrecise;
	private byte Stereo;//Channel number
	private int PointCount;
	private int MaxAVG;//Avg value of max wave
	private int MinAVG;//Avg value of min wave
	
	public int NoWaveValue = 0;
	public int WaveChangeGap;
	public int WaveAVGGap;
	
	//For setting '0' '1' in waves
	public int l_MAX0POINT;
	public int l_MAX0MPOINT;
	public int l_MIN0POINT;
	public int l_MAX1POINT;
	public int l_MAX1MPOINT;
	public int l_MIN1POINT;
	public int l_MIN1POINT0;
	/**
	 * Used by PreProcess1 as the quiet-run length that closes a burst.
	 */
	public int l_ZEROCOUNT;
	
	/**
	 * Sorts in place in ascending order, so index 0 holds the smallest value and ALen-1 the
	 * largest.
	 */
	private void SortWave(int AValues[],int ALen) {
	    //Bubble Sort
		int n, m, iMid;
		if (ALen < 2)
			return;
		for (n = 0; n < ALen; n++)
		{
			for ( m = 0; m < ALen - n - 1; m++){
				if(AValues[m] > AValues[m+1]) {
					iMid = AValues[m];
					AValues[m] = AValues[m+1];
					AValues[m+1] = iMid;
				}
			}
		}
	}
	
	/**
	 * Maps a signed byte to 0..255; for example, -1 becomes 255.
	 */
	private int ByteToInt(byte Src){
	    //byte->unsigned int
		if (Src >= 0)
			return Src;
		else
			return Src + 256;
	}
	
	//Two bytes, ABytes[1] high and ABytes[0] low, as an unsigned value
	public int ByteToInt1(byte[] ABytes, int ANum) 
	{ 
		int firstByte = 0xff & ABytes[1];
		int secondByte = 0xff & ABytes[0];
		// For example, {0x34, 0x12} gives 0x1234, which is 4660.
		int ret = (firstByte << 8 | secondByte) & ~0;
		return ret;
	} 
	
	/**
	 * Precision 1 gives unsigned 8-bit values from 0 to 255. Any other precision reads a signed
	 * little-endian 16-bit value, so {0xFF, 0xFF} gives -1.
	 */
	public int ByteToInt(byte[] ABytes, int ASamplePrecise) {
		if (ASamplePrecise == 1)
			return ByteToInt(ABytes[0]);
		short iMid = 0;
		short iTmp = 0;
		
		iMid = (short) ABytes[1];
		iMid = (short) (iMid << 8);
		iTmp = (short) (ABytes[0] & 0x00ff);
		iMid = (short) (iMid | iTmp);
				
		return iMid;
	}
	
	private int HABS(int AValue) {
		if (AValue >= 0)
			return AValue;
		else
			return -1 * AValue;
	}
    
	/**
	 * Needs at least two points; with fewer, the counts stay zero and the averages divide by zero.
	 */
	private void CalWaveParam(byte[] APCMDataBuf, int ABufLen) {
		int iPcmLen = WaveDataLen / BytesPerPoint;
		int icount = 0;
		int iValue1, iValue2;
		int iMaxCount, iMinCount;
		int iGapCount;
		int n, iTotalMax, iTotalMin, iTotalGap;
		iMaxCount = 0;
		iMinCount = 0;
		iGapCount = 0;
		iTotalMax = 0;
		iTotalMin = 0;
		iTotalGap = 0;
		byte[] pair = new byte[]{1,2,3,4};
		byte[] pairNext = new byte[]{1,2,3,4};
		int[] iMaxGapWave = new int[MAXLEN];
		int[] iMaxWave = new int[MAXLEN];
		int[] iMinWave = new int[MAXLEN];
		
		// Starts at point 1 and compares it with point 0, so the last point appears only as
		// iValue2.
		while(++icount < iPcmLen) {
			pair[0] = WaveData[BytesPerPoint * (icount - 1)];
			pair[1] = WaveData[BytesPerPoint * (icount - 1) + 1];
			pairNext[0] = WaveData[BytesPerPoint * icount];
			// an 8-bit mono point is one byte, and the last has none after it
			pairNext[1] = BytesPerPoint > 1 ? WaveData[BytesPerPoint * icount + 1] : 0;
			
			iValue1 = ByteToInt(pair, SamplePrecise);
			iValue2 = ByteToInt(pairNext, SamplePrecise);
			
			//Save the Max 50 values 
			if (iMaxCount < MAXLEN) {
				iMaxWave[iMaxCount++] = iValue1;
				SortWave(iMaxWave, iMaxCount);
			} else {
				// Once the list is full, index 0 holds the smallest of the top 50, so a larger
				// value replaces it and the list is sorted again.
				if (iValue1 > iMaxWave[0]) {
					iMaxWave[0] = iValue1;
					SortWave(iMaxWave, iMaxCount);
				}
			}
			
			//Save the Min 50 values 
			if(iMinCount < MAXLEN) {
				iMinWave[iMinCount++] = iValue1;
				SortWave(iMinWave, iMinCount);
			} else {
				// The last slot holds the largest of the bottom 50.
				if(iValue1 < iMinWave[MAXLEN - 1]) {
					iMinWave[MAXLEN - 1] = iValue1;
					SortWave(iMinWave, iMinCount);
				}
			}
			
			//Value of iMaxGapWave
			if (iGapCount < MAXLEN) {
				iMaxGapWave[iGapCount++] = HABS(iValue2 - iValue1);
				SortWave(iMaxGapWave, iGapCount);
			} else {
				if (HABS(iValue2 - iValue1) > iMaxGapWave[0]) {
					iMaxGapWave[0] = HABS(iValue2 - iValue1);
					SortWave(iMaxGapWave, iGapCount);
				}
			}
		}
		
		for(n = 0; n < iMaxCount; n++)
			iTotalMax += iMaxWave[n];
		for(n = 0; n < iMinCount; n++) 
			iTotalMin += iMinWave[n];
		for(n = 0; n < iGapCount; n++) 
			iTotalGap += iMaxGapWave[n];
		
		MaxAVG = (int)(iTotalMax / iMaxCount);
		MinAVG = (int)(iTotalMin / iMinCount);
		// For example, MaxAVG 200 and MinAVG 56 give a midline of 128.
		NoWaveValue = (int)((MaxAVG + MinAVG) / 2);
		WaveAVGGap = (int)(iTotalGap / iGapCount);
	}
	
	/**
	 * Builds runs by walking IndexMaxList; the last entry is never visited. In a non-zero mode, a
	 * gap opens a new slot only after more than two points beyond iMax have been seen in total;
	 * otherwise the current slot is overwritten. Example in mode 0: indices 10, 11, 12, 20, 21
	 * give IndexGapList [3, 1] and IndexGapCount 1.
	 */
	private boolean CalGap(int AMode) {
		IndexGapCount = 0;
		int iNext;
		int iPre;
		int iValue;
		int i, iMax, iMaxCount;
		byte[] pair = new byte[]{1,2,3,4};
		iPre = IndexMaxList[0];
		iMax = ((MaxAVG - NoWaveValue) / 4) + NoWaveValue;
		iMaxCount = 0;
		IndexGapList[0] = 1;
		for(i = 1; i < IndexMaxCount - 1; i++) {
			iNext = IndexMaxList[i];
			pair[0] = WaveData[BytesPerPoint * iNext];
			pair[1] = WaveData[BytesPerPoint * iNext + 1];
			iValue = ByteToInt(pair, SamplePrecise);
			if(HABS(iValue) > iMax)
				iMaxCount++;
			if (iNext == (iPre + 1)) {
				iPre = iNext;
				IndexGapList[IndexGapCount] = IndexGapList[IndexGapCount] + 1;
			}
			else
			{
				if (AMode != 0)
				{
					if (iMaxCount > 2)
						IndexGapCount++;
				}
				else
				{
					IndexGapCount++;
				}
				iPre = iNext;
				IndexGapList[IndexGapCount] = 1;
			}
		}
		// Moves StartIndex past a long run only when that run lies within 9 slots of the current
		// start. From start 0, a long run at i=3 gives a start of 4, and a later one at i=20 is
		// ignored.
		StartIndex = 0;
		for(i = 0; i < IndexGapCount; i++){
			if(IndexGapList[i] > MINSTRATLEN)
			{
				if ((i + 1 - StartIndex) < 10)
				{
					StartIndex = i + 1;
				}
			}
		}
		return true;
	}
	
	/**
	 * For example, a length of 15 or 12 gives 0, a length of 8 gives 1, and lengths of 5 or 20
	 * give -1.
	 */
	private int GetBITS(int APoint) 
	{
		if((APoint < l_MAX0POINT) && (APoint >= l_MIN0POINT)){
			return 0;
		}
		if((APoint < l_MAX1POINT) && (APoint > l_MIN1POINT)){
			return 1;
		}
		return -1;
	}
	
	/**
	 * Skips run lengths that are not valid bits. Bits 1..8 are packed most significant first, so
	 * 0,0,1,0,0,0,0,0,1,1 yields 0x41. Decoding stops after RESDATAMAXLEN bytes.
	 */
	private boolean GetData() {
		ResDataLen = 0;
		int iBits, n, ItmpBits;
		byte c1;
		byte[] iBValue;
		iBValue = new byte[]{1,2,3,4,5,6,7,8,9,0,1,2,3,4,5,6,7,8,9,0};
		iBits = 0;
		
		for(n = StartIndex; n < IndexGapCount; n++) {
			ItmpBits = GetBITS(IndexGapList[n]);
				if (ItmpBits >= 0) {
					iBValue[iBits++] = (byte)ItmpBits;
					//Every 10 bits form a byte from bits 1..8
					if(iBits >= 10) {
						c1 = 0;
						for(int k = 1; k < 9; k++) {
							c1 = (byte) ((c1<<1) + iBValue[k]);
						} 
						ResData[ResDataLen++] = c1;
						// The bit count reaches exactly 10 each time, so this loop has nothing to
						// move and the bit buffer restarts at 0.
						for (int k = 0; k < iBits - 10; k++) {
							iBValue[0] = iBValue[10 + k];
						}
						iBits = iBits - 10;
						if (ResDataLen >= RESDATAMAXLEN)
							return true;
					}
				}
		}
		return true;
	}
	
	/**
	 * The l_ thresholds are reset to their defaults here. For 16-bit mono, BytesPerPoint is 2 * 1
	 * = 2.
	 */
	public void Init(int AIndexLen, int ASamplePrecise, int AStereo, short ANoWaveValue) {
		IndexList = new int[AIndexLen];
		IndexGapList = new int[AIndexLen];
		IndexMaxList = new int[AIndexLen];
		IndexLen = AIndexLen;
		IndexCount = 0;
		SamplePrecise = ASamplePrecise;
		Stereo = (byte) AStereo;
		NoWaveValue = ANoWaveValue;
		BytesPerPoint = SamplePrecise * Stereo;
		ResData = new byte[RESDATAMAXLEN];
		ParsePos = new int[2 * MAXPARSE + 1];
		l_MAX0POINT = MAX0POINT;
		l_MAX0MPOINT = MAX0MPOINT;
		l_MIN0POINT = MIN0POINT;
		l_MAX1POINT = MAX1POINT;
		l_MAX1MPOINT = MAX1MPOINT;
		l_MIN1POINT = MIN1POINT;
		l_MIN1POINT0 = MIN1POINT0;
		l_ZEROCOUNT = ZEROCOUNT;
	}
	
	private void SetSampleFrequency(int AFrequency) {
	}
	
	public void UnInt() {
		
	}
	
	/**
	 * Alternating start and end point indices of bursts, with at most MAXPARSE + 2 entries stored.
	 */
	private int[] ParsePos;
	int ParseLen;
	
	/**
	 * A point is loud when its absolute value exceeds 1/40 of the average peak-to-peak range. A
	 * burst starts at the first loud point after silence and ends at the last loud point before a
	 * quiet run longer than l_ZEROCOUNT. For example, MaxAVG 20000 and MinAVG -20000 give a
	 * threshold of 1000.
	 */
	private void PreProcess1() {
		int icount = 0;
		ParseLen = 0;
		int iMax = (MaxAVG - MinAVG) / 40;
		int CurrentFlag = 0;
		byte[] pair = new byte[]{1,2,3,4};
		int iZeoCount = 0;
		int iValue;
		int iLastPos = -1;
		while(true) {
			
			pair[0] = WaveData[BytesPerPoint * icount];
			pair[1] = BytesPerPoint > 1 ? WaveData[BytesPerPoint * icount + 1] : 0;
			iValue = ByteToInt(pair, SamplePrecise);
			iValue = HABS(iValue);
			// Once more than MAXPARSE entries exist, the method returns without adding the closing
			// entry at the end.
			if (ParseLen > MAXPARSE)
				return;
			if (iValue > iMax) { //有波	
				iZeoCount = 0;
				if (CurrentFlag == 0)
				{
					ParsePos[ParseLen++] = icount;
				}
				else
				{
					iLastPos = icount;
				}
				CurrentFlag = 1;
			} 
			else
			{ //无波形
				iZeoCount++;
				if (iZeoCount > l_ZEROCOUNT)
				{
					if ((iLastPos > 0) && (CurrentFlag == 1))
						ParsePos[ParseLen++] = iLastPos;
					CurrentFlag = 0;
				}
			}
			icount++;
			if (icount >= PointCount)
				break;
		}
		
		// Closes a burst still open at the end of the recording with PointCount.
		ParsePos[ParseLen++] = icount;
	}
	
	/**
	 * Widens the window by 300 points before and 120 after, clamped to the recording. Mode 1 keeps
	 * points at or below the midline, mode 2 keeps points at or above it, and mode 0 keeps points
	 * near it.
	 */
	private void PreProcess2(int AStart, int AEnd, int AMode) {
		int iWaveDirect;
		int iStart = AStart - 300;
		if (iStart < 0)
			iStart = 0;
		int iEnd = AEnd + 120;
		if (iEnd > PointCount - 1)
			iEnd = PointCount - 1;
		if ((AMode == 1) || (AMode == 2)) {
			if (AMode == 1)
				iWaveDirect = -1;
			else
				iWaveDirect = 1;
			PreProcess21(iStart, iEnd, iWaveDirect, 0);
		}
		if (AMode == 0) {
			PreProcess23(iStart, iEnd);
		}
	}
	
	private void PreProcess21(int AStart, int AEnd, int AMode, int ADelta) {
		int iCount = 0;
		IndexMaxCount = 0;
		iCount = AStart;
		int iEnd = AEnd;
		int iValue;
		byte[] pair = new byte[]{1,2,3,4};
		do{
			pair[0] = WaveData[BytesPerPoint * iCount];
			pair[1] = WaveData[BytesPerPoint * iCount + 1];
			iValue = ByteToInt(pair, SamplePrecise);
			// AMode is -1 or 1, and multiplying both sides by it flips the comparison.
			if (AMode * iValue >= AMode * NoWaveValue) {
				IndexMaxList[IndexMaxCount] = iCount;
				IndexMaxCount++;
			}
			iCount++;
		}while(iCount < iEnd);
		return;
	}
	
	/**
	 * Keeps points strictly within a tenth of the range around the midline. For example, with
	 * MaxAVG 200, MinAVG 56 and a midline of 128, the band is 115..141.
	 */
	private void PreProcess23(int AStart, int AEnd) {
		int iCount = 0;
		int iStart = AStart;
		int iEnd = AEnd;
		int iDelta = (MaxAVG - MinAVG) / 10;
		int iValue;
		IndexMaxCount = 0;
		byte[] pair = new byte[]{1,2,3,4};
		 iCount = iStart;
		do{
			pair[0] = WaveData[BytesPerPoint * iCount];
			pair[1] = WaveData[BytesPerPoint * iCount + 1];
			iValue = ByteToInt(pair, SamplePrecise);
			if ((iValue < (NoWaveValue + iDelta)) && (iValue > (NoWaveValue - iDelta))) {
				IndexMaxList[IndexMaxCount] = iCount;
				IndexMaxCount++;
			}
			iCount++;
		}while(iCount < iEnd);
		return;
	}
	
	/**
	 * A frame starting 0xCF 0xCA is accepted as is. Otherwise the frame must start with 0xAC,
	 * followed by a big-endian CRC in bytes 1-2, a big-endian length in bytes 3-4 and the payload
	 * from byte 5. For example, 0x00 0x10 in bytes 3-4 means 16 payload bytes, which needs
	 * ResDataLen of at least 21.
	 */
	private boolean ValidCRC16() {
		int iCRC1, iLen;
		byte[] crcBytes = new byte[]{0, 1};
		if (ResDataLen < 4)
		{
			return false;
		}
		if ((ResData[0] == (byte)0xCF) && (ResData[1] == (byte)0xCA))
		{
			return true;
		}
		if (ResDataLen < 5)
		{
			return false;
		}
		if (ResData[0] != (byte)0xAC)
		{
			return false;
		}
		crcBytes[0] = ResData[4];
		crcBytes[1] = ResData[3];
		iLen =  ByteToInt1(crcBytes, 2);
		crcBytes[0] = ResData[2];
		crcBytes[1] = ResData[1];
		if (ResDataLen < iLen + 5)
		{
			return false;
		}
		iCRC1 = ByteToInt1(crcBytes, 2);
		
		String sRes = toHex(ResData, 5, iLen);
		
		// The CRC is computed over the lowercase hex text of the payload.
		int iCRC2 = CRC_Cal.crc_cal_itt(sRes,iLen);
		if (iCRC2 == iCRC1)
		{
			// On a match, the payload is shifted to the front of ResData.
			for(int i=0;i<iLen;i++)
			{
				ResData[i] = ResData[i+5];
				ResDataLen = iLen;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Tries burst pairs in order and modes 0, 1 and 2 for each one. Returns true at the first
	 * frame that validates, with the result left in ResData and ResDataLen.
	 */
	public boolean DecodePCMWave(byte[] APCMDataBuf, int ABufLen, int Channel) {
		int n;
		int k;
		// Works on a copy, so later changes to the caller's array do not affect decoding.
		WaveData = APCMDataBuf.clone();
		WaveDataLen = ABufLen;
		PointCount = (int)(WaveDataLen / BytesPerPoint);
		CalWaveParam(WaveData, WaveDataLen);
		PreProcess1();
		for(n = 0; n < ParseLen/2; n++) {
			for(k = 0; k < 3; k++) {
				ResDataLen = 0;
				PreProcess2(ParsePos[2*n], ParsePos[2*n + 1], k);
				if(CalGap(k))
					if(GetData())
						if(ValidCRC16())
							return true;
			}
		}
		return false;
	}
	
	/**
	 * Produces two lowercase hex digits per byte; for example, {0x0A, 0xFF} gives "0aff".
	 */
	private static String toHex(byte[] b, int start, int length){
		 if (b == null)
		  return null;
		 StringBuilder ret = new StringBuilder();
		 for (int i = start; i < start+length; i++){
		  String t = Integer.toHexString(0xFF & b[i]);
		  if (t.length() == 1)
		   t = '0' + t;
		  ret.append(t);
		 } 
		 return ret.toString();
		}
	}
