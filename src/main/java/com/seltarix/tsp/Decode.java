/*
 * Decodes data packets carried in 16-bit PCM audio. DecodePCMWave records where samples cross the
 * middle level, marks a header at a crossing with two narrow, near-equal gaps once 30 later
 * crossings pass without a newer such crossing, turns the gaps after each header into bits, then
 * checks the 0x2C marker, the platform and app id fields, the length code and a CRC. Crossings,
 * headers and resume positions live in fields, so a stream can be fed buffer by buffer and a
 * packet cut off at a buffer end is tried again on the next call. Results are left in bResData,
 * ResDataLen, bDecodeResData and DecodeTotal.
 */
package com.seltarix.tsp;

import android.util.Log;

import com.seltarix.utils.CRC_Cal;
import com.seltarix.utils.PubUtils;

import java.util.Arrays;

public class Decode 
{
	/**
	 * Element 0 is this class's static initializer, so this is the fully qualified class name.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
    private static String TAG =  "<"+CLASS_NAME+">";
	
	boolean DECODEBUG = true;
    /**
     * 0xFFFF>>1 is 32767; samples are read as unsigned 0..65535, so crossing this level means the
     * top bit of the 16-bit sample changed.
     */
    public static int WAVEMIDLE = (0xFFFF>>1);
    public static int WAVEMIX = 256;
    public static int WAVEMAX = 60535; 
    public static int HEADOFFSET = 10;
    public static int HEADMIX = 100;
    public static int HEADMAX = 200;
    public static int DECODEDATALEN = 600;
	public static int HEXDECODELEN = 256;
    /**
     * Capacity of waveArr; once it is full, further crossings are not recorded.
     */
    public static int WAVENUM = 614400;
 
	/**
	 * Crossing positions in sample units, appended in order across calls; iindexforjumppoint is
	 * how many are filled.
	 */
	int[] waveArr = new int[WAVENUM];
	public byte[]ResData = new byte[300];
	/**
	 * Up to 10 packets per call: bResData holds each packet without its 0x2C marker, and
	 * bDecodeResData holds the full frame at the slot named by the packet's own index byte.
	 */
	public byte[][] bResData = new byte[10][300];
	public byte[][] bDecodeResData = new byte[10][300];
	public int bDecodeResDataLen = 0;
	public int[] ResDataLen = new int[10];
	public int DecodeTotal = 0;//解码块数。
	public int iindexforjumppoint = 0;
	/**
	 * iindexforjpbegin is where the next header search starts in waveArr; icountbegin is the first
	 * header in allheadandtail still to decode.
	 */
	public int iindexforjpbegin = 0;
	public int icountbegin = 0;
	int findheader = 0;
	int findheader_ncount = 0;
	
	//已找到的包头数
	int iicount = 0;
	int [] allheadandtail = new int[1024];
	int indexHead = 0;
	
	
	/**
	 * Starts above the middle level, so the first sample at or below 32767 counts as a crossing;
	 * it keeps the sample of the last crossing across calls, so a crossing at a buffer boundary is
	 * still seen.
	 */
	int beginHex = 60000;


	
	 /**
	  * Turns text of '0' and '1' into hex digits, four bits per digit, most significant bit first,
	  * after cutting SrcLen down to a multiple of 8; "00101100" gives 2 then 12, so "2C", and 13
	  * bits would use only the first 8.
	  */
	 public  String BinToHex(String Src,int SrcLen)
    {
	    char chHex;
	    int  i;
	    int  j;
	    int k = 4;
	    j = 0;
	    int result = 0;
	    String Des = "";
	    SrcLen = SrcLen - (SrcLen % 8);
	    for (i= 0; i<SrcLen; i++)
	        {
	            chHex = Src.charAt(i) ;
	            if (chHex == '1') 
	                    result += 1 << (k - 1);
	            k--;
	            if (k == 0 || i == SrcLen-1)
	            {
	                switch (result)
	                	{
	                	case 10:Des += "A";break;
	                	case 11:Des += "B";break;
	                	case 12:Des += "C";break;
	                	case 13:Des += "D";break;
	                	case 14:Des += "E";break;
	                	case 15:Des += "F";break;
	                	default:
	                	Des += "" +(char)(result+48);
	                	break;
	                	}
	                result = 0;                
	                k = 4;
	            }
	           
	        }
	    return Des;
    }
	
	 /**
	  * Src[0] is the low byte and Src[1] the high byte, giving 0..65535; {0x34, 0x12} gives
	  * 0x1234. byteLen is not used.
	  */
	 public int byteToint(byte[] Src, int byteLen)
	 {
        	int   Des;
        	Des = ((Src[1] << 8) & 0xff00) |  (Src[0] & 0xff);
        	return Des;	
	 }
	 
	/**
	 * Inverse of byteToint: low byte to Des[0], next byte to Des[1]; bits above 16 are lost.
	 */
	public void intToByte(  byte[] Des,int Src )
	{
		Des[0]=(byte) (Src & 0x00ff );
		Des[1]=(byte) (Src >> 8);
	}
	   
	  public boolean DecodePCMWave(byte[] CodeBuf, int ABufLen,int Channel,int offset)
	  {
		String DecodeData = "";	  
	    int  nowHex = 0;
	    int j = 0;
		int k = 2;
	    byte srcd[] = new byte[3 ];
	    int i = 0;
	    boolean bFlag = false;
	    // With Channel 1 the stride is 4 bytes, so only the first 16-bit sample of each 4-byte
	    // frame is read; otherwise every 2-byte sample is. Positions are divided by the same
	    // stride, so byte 400 with offset 0 and stride 4 is position 100.
	    if (Channel == 1) k = 4; else k = 2;
	    	// 记录采样值越过中线的位置
	    	while( i<ABufLen )
	        {
	    		System.arraycopy(CodeBuf,i,srcd,0,2);
	    		nowHex = byteToint(srcd, 2);//高低电平 

	            if ((nowHex <= WAVEMIDLE && beginHex > WAVEMIDLE || nowHex > WAVEMIDLE && beginHex <=WAVEMIDLE)
	            		&& iindexforjumppoint < waveArr.length)
	            {
	                waveArr[iindexforjumppoint]= ( i + offset) / k;
	                iindexforjumppoint++;
	                beginHex = nowHex;
	                bFlag = true;
	            }
	            i += k;
	        }
	    	// No new crossing in this buffer leaves header and packet state untouched.
	    	if (!bFlag)
	         return false;

	     int WaveNum =iindexforjumppoint;

	    // 同一位置连续30次被识别为等宽跳变时记为包头
	    for(j=iindexforjpbegin;j<iindexforjumppoint && j + 1 < waveArr.length;j++)
	    {
	    	// Starting at 1 on the very first pass keeps waveArr[j-1] in range.
	    	if (iindexforjpbegin==0 && j==0)
	    	{
	    		j=1;//第一次识别的时候从一开始
	    	}
	    	int diffLeft = waveArr[j] - waveArr[j-1];
	    	int diffRight = waveArr[j+1]- waveArr[j];
	        // A candidate crossing has gaps under 3 samples on both sides that differ by less than
	        // 2, for example gaps of 2 and 1.
	        if(diffLeft< 3 &&  diffRight < 3 )
	        {
	         if( Math.abs( diffLeft-diffRight ) < 2)
	         {
	          indexHead = j; 
	         }
	        }
	        if(indexHead != 0)
	        {
	         // findheader_ncount grows on each later crossing while indexHead stays put, that is
	         // while no newer crossing passes the test above; at exactly 30 the position is stored
	         // once, and a newer candidate restarts the count.
	         if(findheader == indexHead)
	         {
	          findheader_ncount++;
	          if(findheader_ncount == 30 && iicount < allheadandtail.length)
	          {
	           allheadandtail[iicount++] = findheader;		    
	          }
	         }
	         else
	         {
	          findheader = indexHead;
	          findheader_ncount = 0;
	         }
	        }
	        
	    }
		int DECODE_RULE = 5;
		int DecodeNum = 0;
		// 下次从新增的跳变点继续找包头
		iindexforjpbegin = iindexforjumppoint;

	    boolean bskiplastpacket = false;
	    boolean bPrevious1 = false;
	    boolean bheaderdecoderight = false;

	    int EndCommandLen = 0;//结束命令 帧总长度
	    counthead:for( int index=icountbegin;index<iicount;index++)
	    {
		    	int   BeginIndexPoint = allheadandtail[index];
		    	int iFlagCounts = 0;
		    	DecodeData = "";
		        bheaderdecoderight = false;
		        EndCommandLen = 0;
		        int iPacketLengthforthistime = 0;
		    	for(i=BeginIndexPoint ;i<WaveNum && i + 1 < waveArr.length;)
		    	{
		            // With DECODE_RULE 5, a gap over 5 is a 1 and uses one crossing, a gap of 5 or
		            // less is a 0 and uses two, and a gap of exactly 6 straight after a 1 is also
		            // a 0 using two crossings.
		            if (waveArr[i + 1] - waveArr[i] > DECODE_RULE)
		            {
		                // 间隔大于DECODE_RULE记为1，紧跟在1之后且不超过DECODE_RULE+1时记为0
		                if (waveArr[i + 1] - waveArr[i] <= DECODE_RULE + 1 && bPrevious1 == true)
		                {
		                	DecodeData=DecodeData + "0";
		                	bPrevious1 = false;
		                	i += 2;
		                }
		                else
		                {
		                	DecodeData=DecodeData + "1";
		                	i++;	                               

			                bPrevious1 = true ;  

		                }
		            }
		            else
		            {
		            	DecodeData=DecodeData + "0";
		            	bPrevious1 = false;
		            	i += 2;

		            }
		             iFlagCounts++;
		             
		             // After 8 bits the first byte has to be 0x2C, otherwise the next header is
		             // tried.
		             if (iFlagCounts ==8 )
		             {
			             String csheader = this.BinToHex(DecodeData, 8);
			             if(csheader.equalsIgnoreCase("2C"))
			             {
			            	 continue;
			             }else{
			            	 Log.v(TAG,"not found 2c");
			            	 continue counthead;
			             }
		            	 
		             }
		             else if(iFlagCounts ==32)
		             {
			             String temphexstring = this.BinToHex(DecodeData, 32);
			             byte temphexvalue[] = PubUtils.StrToHex(temphexstring);
			             // 解析platform appid
			             byte iplatform = (byte)(temphexvalue[3]&3);
			             byte decode_appId = (byte)((temphexvalue[3]&0x38) >>3);
			             if (iplatform == 0)
			             {
				             if (decode_appId == AudioTsp.appid)
				             {
				            	 
					             byte lenflag1 = (byte)((temphexvalue[3]&0xC0) >>6);
					             iPacketLengthforthistime =GetPacketLengthByEncode(lenflag1);
					             
					             // Frame length in bits is (length + 6) * 8; length code 1 gives
					             // 15, so 168 bits, and this header's loop ends when that many
					             // bits are read.
					             EndCommandLen =(iPacketLengthforthistime+5+1)*8;
					             
				             }
				             else
				            	continue counthead;
			             }
			             else
			            	 continue counthead; 
		             }
		             else if(iPacketLengthforthistime!=0 && iFlagCounts ==EndCommandLen)
		             {
		            	if (!bheaderdecoderight)
		            	{
		            		bheaderdecoderight = true;
		            		break;
		            	}
		             }
		             else
		            	 continue;
		    	}
		    	// 波形数据不足以解出完整的包
		    	if (!bheaderdecoderight)
		    		bskiplastpacket = false;

		    	// Getting here without a full frame means the crossings ran out first.
		    	if (bheaderdecoderight)
		        	{
		        	//去掉开头的2C字节
		        	String HexDecodeData = "";
		        	String HexDecodeDatatemp = "";
		        	int DecodeLen = DecodeData.length();

		        	HexDecodeDatatemp = this.BinToHex(DecodeData, DecodeLen);
		        	HexDecodeData = "";
		        	// Dropping the first 8 bits removes 0x2C, so in bResData bytes 0-1 are the
		        	// CRC, byte 3 the total packet count and byte 4 this packet's index.
		        	HexDecodeData = this.BinToHex(DecodeData.substring(8), DecodeLen-8);
		        	ResData = PubUtils.StrToHex(HexDecodeData);
		       	
		         if (ResData != null)
		         {
			         String SubReHexDec = HexDecodeData.substring(4, HexDecodeData.length());
			         bResData[DecodeNum] =  PubUtils.StrToHex(HexDecodeData);
			         
			         ResDataLen[DecodeNum]=HexDecodeData.length()/2;
			         
			            byte totalpacketcount = bResData[DecodeNum][3];
			            byte currentpacketindex = bResData[DecodeNum][4];
			            if (currentpacketindex >= 0 && currentpacketindex < bDecodeResData.length)
			            	bDecodeResData[(byte)currentpacketindex] = PubUtils.StrToHex(HexDecodeDatatemp);
			            bDecodeResDataLen = HexDecodeDatatemp.length()/2;
			            // 前两个字节为CRC(低字节在后)，校验其后的数据
			            int crcNum=CRC_Cal.crc_cal_itt(SubReHexDec,SubReHexDec.length());
			            byte[] crcAsc = new byte[3];
			            crcAsc[0]=bResData[DecodeNum][1];
			            crcAsc[1]=bResData[DecodeNum][0];
			            int crcNum1=this.byteToint(crcAsc, 2);
			            if(crcNum1==crcNum){
			            	
			            	 // A valid packet from the last found header means it need not be
			            	 // tried again next call.
			            	 if (index == iicount - 1)
			            		 bskiplastpacket = true;
			            	 DecodeNum++;
		
					         // Decoding stops after a single-packet message or once 10 packets
					         // fill the arrays.
					         if (totalpacketcount==1)break;
					         if (DecodeNum>=10)break;
			            }
		         }
		     }
		    }
		    	
    	icountbegin = iicount;
    	// Unless the last header gave a valid packet, it is kept so the next call, with more
    	// crossings, tries it again; with 5 headers and the last incomplete, icountbegin becomes
    	// 4.
    	if(bskiplastpacket)
    	{
    		icountbegin = iicount;
    	}
    	else
    	{
    		//最后一个包头未解出时保留，下次从它重新解析
    		if(iicount>0)
    			icountbegin = iicount - 1;
    	}
    	
    	DecodeTotal = DecodeNum;
    	if(DecodeTotal>0)
    		return true;
    	else
    		return false;
	  }
	
	/**
	 * Maps the 2-bit length code to the payload length: 0 gives 10, 1 gives 15, 2 gives 25 and 3
	 * gives 40.
	 */
	private int GetPacketLengthByEncode(int lenflag)
	{
		int len = 0;
	    if (lenflag == 0)
	        len = 10;
	    else if (lenflag == 1)
	        len = 15;
	    else if (lenflag == 2)
	        len = 25;
	    else if (lenflag == 3)
	        len = 40;
		return len;
	}
	
	/**
	 * Clears crossing and header bookkeeping before a new stream; the decoded packet arrays and
	 * beginHex keep their values.
	 */
	public void ResetDecodeVariables()
	{
		Arrays.fill(waveArr,0);
		Arrays.fill(allheadandtail,0);
		iindexforjumppoint = 0;
		iindexforjpbegin = 0;
		icountbegin = 0;
		indexHead = 0;
		findheader = 0;
		findheader_ncount = 0;
		iicount = 0;
	}

};
