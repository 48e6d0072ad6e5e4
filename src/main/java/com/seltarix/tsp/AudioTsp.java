/*
 * Drives a device on the wired headset jack by sound: hex APDU commands become 16-bit PCM
 * waveforms played through an AudioTrack, and the reply is recorded from the microphone and
 * rebuilt from decoded parts. TSP_Apdu gives each command an id that cycles from 1 to 7 and posts
 * sendRunable to a HandlerThread. It then records on the calling thread, feeds each buffer to
 * Decode and copies the parts that carry the matching id into the caller's RetDataAPDU. The sender
 * splits the command into parts and frames each one with a CRC and a header. It encodes every byte
 * in the Zheng, Fan or MCST scheme, chosen by the device mode or by a handshake, and repeats the
 * parts until the receiver clears isRunning or a newer command changes appid. Callers construct
 * the object, list and open the device, then send APDUs, and TSP_DestroyParams releases the audio
 * objects.
 */
package com.seltarix.tsp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.CRC_Cal;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Error codes such as RT_FAILED and the UK_AUDIOKEYID device type come from the two implemented
 * interfaces, since this class declares none of them.
 */
public class AudioTsp implements TspDataConstant,PubKeyTypes{
	/**
	 * The class name is read from the stack trace of a throwaway exception, and TAG wraps it in
	 * angle brackets. TSP_FILE_LOG, off here, gates every dump of raw PCM and hex data to external
	 * storage.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();private static String TAG = "<" + CLASS_NAME +
			">";boolean TSP_SENDDBG = false;boolean TSP_DECODEDBG = true;boolean TSP_COMMONDBG = true;boolean TSP_FILE_LOG = false;
	boolean TSP_DBG = TSP_SENDDBG || TSP_DECODEDBG || TSP_COMMONDBG ;
	AudioRecord audioRecord;
	AudioTrack audioTrack;
	/**
	 * Static, so every instance shares the AudioManager of the most recently constructed one.
	 */
	static AudioManager audioManager = null;
	/**
	 * Capture and playback both run at 44100 Hz. At 16-bit stereo that is 4 bytes per frame, so
	 * one 16384-byte read covers 4096 frames, about 93 ms.
	 */
	static int frequency = 44100;
	static int sendfrequency = 44100;
	static int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
	static int channelOutConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int recBufSize;
	int playBufSize;
	int recDataTotalLen;
	/**
	 * Reused for every microphone read and handed straight to the decoder, so each read overwrites
	 * the previous buffer.
	 */
	byte[] recbuffer = null;
	byte[] recbuffer1 = null;
	byte[] recbufferTotal;
	/**
	 * Created only when building the recorder throws no RuntimeException. Both capture methods
	 * reset it before recording, and the TSP_GetAudioDecode accessors read its result arrays.
	 */
	Decode pcmwave = null;
	
	// 录音时长
	float				RecordTime =0;
	
	float				RecordTimeStereoMono = 3;
	/**
	 * Byte length of the waveform slot that carries one framed byte. It is 240 in the Zheng and
	 * Fan modes, and 256 (stereo) or 128 (mono) for MCST; the sender sets it before each command.
	 */
	int					usAudioVaStereoMono;
	/**
	 * Byte offset of the written sample inside each frame. A value of 2 puts samples in the second
	 * 16-bit channel of a 4-byte stereo frame and leaves the first channel at zero; mono uses 0.
	 */
	int					usAudioVaStart;
	/**
	 * Byte stride between consecutive written samples: 4 in stereo, 2 in mono. The sender sets it
	 * per command.
	 */
	int					SampleInterval;
	public int 			Channel = 1; // 1: 立体声 其他: 单声道
	/**
	 * Each encoder declares a local SampleBit that shadows this field.
	 */
	static final int	SampleBit = 0;
	/**
	 * Set in the receive loop to a part's decoded length minus 8. When all parts decode to the
	 * same length, this is the number of data bytes part 0 carries, and later parts are placed
	 * after that many bytes.
	 */
	int					decode_buffer_offset = 0;
	int					decode_appId = 0;
	int					decode_temp_appId = 0;
	int					decode_total_bufferlen = 0;	
	/**
	 * Counts recorder reads. In TSP_Apdu only the reads that decoded nothing count toward the
	 * timeout.
	 */
	int					count = 0;
	
	/**
	 * Shared by all instances and by the sender thread. TSP_Apdu sets it before posting the
	 * sender, and clearing it ends the sender's playback loop.
	 */
	protected static boolean	isRunning = false;
	/**
	 * Hex command that the sender thread splits and encodes; TSP_Apdu writes it just before the
	 * post.
	 */
	public String				strSendCommand = "";
	/**
	 * Waveform mode copied from the device: 1 selects the Zheng encoding, 2 the Fan encoding and 3
	 * the MCST encoding that handshakes also use. TSP_Open sets the device's value to 2.
	 */
	public int				iRevered1 = 1;
	/**
	 * Part length in bytes chosen by the sender; a framed part is iLength + 6 bytes.
	 */
	private int					iLength = -1;// 数据包长度
	/**
	 * Command id written into header bits 3 to 5. TSP_Apdu rolls it through 1..7, and the receiver
	 * keeps only the response parts that carry it.
	 */
	static int					appid = 0;
	/**
	 * Each sender run advances it through the same 1..7 cycle. The sender keeps playing only while
	 * it equals appid, so a new command ends the old playback loop.
	 */
	static int					sendingid = 0;
	/**
	 * Scratch waveform for one slot; it is refilled for each framed byte and then copied into
	 * usAudioVa.
	 */
	private byte[]				usRepVa = null;
	/**
	 * One row per part, up to 64; each row holds the full waveform the sender writes to the track
	 * for that part.
	 */
	byte[][]					usAudioVa;
	
	/**
	 * OR-ed into the header byte below the appid bits.
	 */
	public byte platform = 0;// 平台号
	
	private HandlerThread mythread = null;
	/**
	 * Handler on the tspsender thread. Posted runnables run there one after another, so encoding
	 * and the blocking track writes stay off the caller's thread.
	 */
	private Handler tspSendHandle = null;
	
	/**
	 * 8-sample MCST symbols for a 0 bit and a 1 bit. Each _fan table is the element-wise negation
	 * of its _zheng table, which gives the two polarities.
	 */
	short MCST0_zheng[] = {9803, 28543, 28543, 9803, -9803, -28543, -28543, -9803};
	short MCST0_fan[] = {-9803, -28543, -28543, -9803, 9803, 28543, 28543, 9803};
	short MCST1_zheng[] = {9803, 20527, 27243, 31034, 31034, 27243, 20527, 9803};
	short MCST1_fan[] = {-9803, -20527, -27243, -31034, -31034, -27243, -20527, -9803};
	/**
	 * 32-sample header symbol whose second 16 samples negate the first 16; the header encoder
	 * writes it twice.
	 */
	short MCST_header[] = {3737, 10019, 15436, 19877, 23885, 27243, 30059, 31793, 31793, 30059, 27243, 23885, 19877, 15436, 10019, 3737,
						    -3737, -10019, -15436, -19877, -23885, -27243, -30059, -31793, -31793, -30059, -27243, -23885, -19877, -15436, -10019, -3737
						   };
	/**
	 * Polarity state for MCST bits. It carries across the bytes of one part and is cleared to 0 at
	 * the start of each part.
	 */
	int revertflag0 = 0;		// 解表1翻转标识
	int revertflag1 = 0;		// 解表2翻转标识
	
	/**
	 * Scales the capture limits (30 and 80 reads per packet). It is raised to the largest part
	 * count seen in a response and is not lowered by the shown code.
	 */
	static int			PACKET_NUM = 1;
	/**
	 * Part count of the last command the sender split, which is also the number of valid rows in
	 * usApduDataForPc.
	 */
	static int			send_packet_num = 1;
	static int			receive_packet_num = 0;

	
	OutputStream		os1 = null;	//录音时候往文件中写的
	OutputStream		os = null; //播放时候往文件中写的
	/**
	 * Bytes per recorder read, and the floor for the recorder's internal buffer.
	 */
	public int 			RECORD_BUFFER_SIZE = 16384;
	
	/**
	 * True when the current command equals the device's handshake string. Handshakes always use
	 * the MCST encoding with a header and a tail.
	 */
	boolean				bIsHandShaking = false;
	
	
	/**
	 * Framed bytes of each part from the last send, kept for TSP_GetProtocolApdu. The longest
	 * frame is 40 + 6 = 46 bytes, which fits in the 100 columns.
	 */
	byte[][] usApduDataForPc = new byte[64][100];
	/**
	 * Framed length shared by every part of the last command: the packet length plus 6.
	 */
	public int 			mencodepacketLenforPc = 0;
	/**
	 * Builds the microphone recorder, the decoder, the streaming track and the tspsender thread.
	 * If creating the recorder throws a RuntimeException, it releases the recorder and returns
	 * early, leaving the track, the sender thread and its handler null.
	 */
	@SuppressWarnings("deprecation")
	public AudioTsp(Context context) {
		// 初始化录音参数
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// getMinBufferSize returns a negative error code when stereo input at this rate is
		// unsupported, and then both record and playback switch to mono. The channel configurations
		// are static, so a later instance finds them mono and sets its own mono fields here too.
		recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		if (recBufSize < 0 || channelConfiguration == AudioFormat.CHANNEL_IN_MONO){
			channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
			channelOutConfiguration = AudioFormat.CHANNEL_OUT_MONO;
			RecordTimeStereoMono = 2;
			usAudioVaStart = 0;
			// SampleInterval is still 0 here, so this leaves it at 0; the sender sets the real
			// stride before each encode.
			SampleInterval /= 2;
			Channel = 0;// 不支持立体声时切换为单声道
			recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		}		
		try {
			if (audioRecord != null){
				audioRecord.stop(); 
				audioRecord.release();
			}
			// Raising the buffer to at least 16384 bytes lets each RECORD_BUFFER_SIZE read fit
			// inside the recorder's buffer.
			if (recBufSize < RECORD_BUFFER_SIZE) {
				recBufSize = RECORD_BUFFER_SIZE;
			}
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,frequency,channelConfiguration,audioEncoding,recBufSize);
			recbuffer = new byte[RECORD_BUFFER_SIZE];
			pcmwave = new Decode();
		} catch (RuntimeException e) {
			if (audioRecord != null)
				audioRecord.release();
			return;
		}
		// 初始化播放参数
		playBufSize = AudioTrack.getMinBufferSize(sendfrequency, channelOutConfiguration, audioEncoding);
		if (playBufSize < 8192) {
			playBufSize = 8192;
		}
		if(audioTrack != null){
			audioTrack.stop();
			audioTrack.release();
		}
		// In MODE_STREAM, write() blocks until its data is queued, which paces the sender's
		// playback loop.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sendfrequency, channelOutConfiguration,
				audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
		
		// 采用线程异步发送音频
		mythread = new HandlerThread("tspsender");
		mythread.start(); 
		// The handler is bound to the new thread's looper, so the thread must be started before
		// getLooper is called.
		tspSendHandle = new Handler(mythread.getLooper());
	}
	/*-----------------------------------------------------------------------------------------//
	//-----------------------------通用接口----------------------------------------------------//
	//描述：列出设备，插入耳机时填写第一个设备
	//参数：devList：设备列表
	//返回：成功返回0；未插入耳机返回错误码。
	//-----------------------------------------------------------------------------------------*/
	public int TSP_ListUK(DEVICE[] devList){
		// Only devList[0] is filled, so the array must hold a non-null element at index 0. With no
		// wired headset it returns RT_FAILED and leaves the list untouched.
		if(!audioManager.isWiredHeadsetOn()){
			return	RT_FAILED;
		}
		devList[0].iType = UK_AUDIOKEYID;
		devList[0].bValid = true;
		return 0;
	}
	/*-----------------------------------------------------------------------------------------//
	//原型：int LIBAPI TSP_Open(DEVICE *pDev);
	//描述：打开设备接口。
	//参数：pDev：指DEVICE结构指针（由TSP_ListUK获得）
	//返回：成功返回0；失败返回错误码。
	//-----------------------------------------------------------------------------------------*/
	public int TSP_Open(DEVICE dev) {
		// An invalid device is rejected with RT_DEVICE_INFO_INVALID, and a missing headset with
		// RT_FAILED, before anything changes.
		if (!dev.bValid){
			return RT_DEVICE_INFO_INVALID;
		}
		// 标记打开
		if (!audioManager.isWiredHeadsetOn()) {
			return RT_FAILED;
		}
		
		// The track plays on the music stream, so its volume is set to the maximum here; the
		// sender repeats this before each write.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		dev.iInUse = 1;
		dev.iFlags = 1;
		// The value 2 makes later non-handshake APDUs use the Fan encoding.
		dev.iRevered1 = 2; // 标记有线打开
		return 0;
	}
	/*-----------------------------------------------------------------------------------------//
	//原型：int LIBAPI TSP_Close(DEVICE *pDev);
	//描述：关闭已打开的设备。
	//参数：pDev：指DEVICE结构指针（由TSP_Open获得）
	//返回：成功返回0。
	//-----------------------------------------------------------------------------------------*/
	public int TSP_Close(DEVICE dev)
	{
		// 标记关闭
		dev.iInUse = 0;
		// Only iInUse is cleared; the audio objects stay allocated until TSP_DestroyParams.
		return 0;
	}
	/*-----------------------------------------------------------------------------------------//
	//原型：int LIBAPI TSP_Reset(DEVICE *pDev, RetDataAPDU *pRepData);
	//描述：发送复位指令给设备。
	//参数：pDev：指DEVICE结构指针（由TSP_Open获得）；pRepData：指响应的应答数据。
	//返回：同TSP_Apdu。
	//-----------------------------------------------------------------------------------------*/
	// 此处使用APDU接口模拟复位指令
	public int TSP_Reset(DEVICE dev, RetDataAPDU retAPDU){
		// Sends five zero bytes as an ordinary APDU; TSP_Apdu ignores the last argument.
		int iRet = TSP_Apdu(dev, "0000000000", retAPDU, 1);
		return	iRet;
	}
	/*-----------------------------------------------------------------------------------------//
	//描述：播放音频数据并录音
	//参数：pDev：指DEVICE结构指针（由TSP_Open()获得）；bPlayData：要播放的音频数据
	//返回：成功返回0；SD卡不可用返回2；数据为空返回错误码
	//-----------------------------------------------------------------------------------------*/
	@SuppressWarnings("deprecation")
	public int TSP_PlayAndRecord(DEVICE dev, byte[] bPlayData){
		// Empty data returns RT_FAILED; null data throws.
		if(bPlayData.length <= 0) {
			return RT_FAILED;
		}
		// The whole buffer is written to the track first, and playback errors are printed and
		// ignored. Recording starts only after write returns, and the captured audio is left in
		// recbuffer without being passed to the decoder.
		try	{
			audioTrack.play();
			audioTrack.write(bPlayData, 0, bPlayData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (audioRecord == null){
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
					frequency, channelConfiguration, audioEncoding, recBufSize);
		}
		// Recording runs only when external storage is mounted, even with file logging off;
		// otherwise the method returns 2.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			try {
				// 写入文件(测试用)
				if (TSP_FILE_LOG){
					File file1 = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "soundin2");
					try {
						os1 = new FileOutputStream(file1);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				count = 0;
				pcmwave.ResetDecodeVariables();
				audioRecord.startRecording();
				// With PACKET_NUM 1 this is 30 reads of 16384 bytes, 491520 bytes in all. At 4
				// bytes per stereo frame and 44100 Hz that is about 2.8 s.
				while (count < 30 * PACKET_NUM) {
					audioRecord.read(recbuffer, 0,RECORD_BUFFER_SIZE);
					count++;
					if (TSP_FILE_LOG)
						os1.write(recbuffer, 0, RECORD_BUFFER_SIZE);
				}
				audioRecord.stop();
				if (TSP_FILE_LOG)
					os1.close();
				
			} catch (Exception e) {
				// Errors during capture are printed, and the method still returns 0.
				e.printStackTrace();
			}
			
		} else {
			return 2;
		}
		return 0;
	}
	/*-------------------------------------------------------------------------------------//
	//描述：获取第iNo包（从0开始）编码后的协议数据
	//参数：iNo[in]，要获取的包序号,0: 获取第一包，1: 获取第二包
	//返回：包数据
	//--------------------------------------------------------------------------------------*/
	public byte[] TSP_GetProtocolApdu(int iNo) {
		// iNo must be below 64 and is meaningful only below send_packet_num. The rows and the
		// length are filled by the sender thread, so they reflect the last send that has started
		// encoding.
		byte[] pszApduData = new byte[mencodepacketLenforPc];
		System.arraycopy(usApduDataForPc[iNo], 0, pszApduData, 0, mencodepacketLenforPc);
		return pszApduData;
	}
	/*--------------------------------------------------------------------------------------//
	//原型：uint LIBAPI TSP_GetProtocolApduPacketNum(void);
	//描述：获取上一次发送的APDU分包的数量。
	//参数：NONE
	//返回：包数量
	//-------------------------------------------------------------------------------------*/
	public int TSP_GetProtocolApduPacketNum() {
		return send_packet_num;
	}
	/*-----------------------------------------------------------------------------------------//
	//描述：获取上一次解码的第iNo包APDU原始数据
	//参数：iNo[in]，包序号
	//返回：原始APDU数据
	//-----------------------------------------------------------------------------------------*/
	public byte[] TSP_GetAudioDecodeApdu(int iNo) {
		// Copies bDecodeResDataLen bytes of row iNo from the decoder's result arrays, as left by
		// the last capture.
		byte[] pszApduData = new byte[pcmwave.bDecodeResDataLen];
		System.arraycopy(pcmwave.bDecodeResData[iNo], 0, pszApduData, 0, pcmwave.bDecodeResDataLen);
		return pszApduData;
	}
	/*---------------------------------------------------------------------------------------//
	//原型：usint LIBAPI TSP_GetAudioDecodeApduPacketNum()
	//描述：获取上一次解码APDU的包数。
	//参数：NONE
	//返回：包数量
	//---------------------------------------------------------------------------------------*/
	public int TSP_GetAudioDecodeApduPacketNum() {
		// Set only when TSP_Apdu assembles a full reply, so after a timeout it keeps the previous
		// count.
		return receive_packet_num;
	}
	/*-----------------------------------------------------------------------------------------//
	//-----------------------------对外公开接口------------------------------------------------//
	//描述：发送APDU指令并等待应答。
	//参数：pDev：指DEVICE结构指针（由TSP_Open()获得）；strCommand: 发送的十六进制字符串；
	//		ret：接收数据，SW单独返回；
	//		nTimeOut: 未使用
	//返回：成功返回0；超时或失败返回1；SD卡不可用返回2；其他错误返回错误码
	//-----------------------------------------------------------------------------------------*/
	public int TSP_Apdu(DEVICE dev, String strCommand, RetDataAPDU ret,int nTimeOut) {
		// Returns 0 with ret filled when every part of the reply arrives, 1 on a timeout or an
		// exception during capture, and 2 when external storage is unmounted. It returns RT_FAILED
		// with no headset or an over-long command. ret.retData must hold the whole reply, since
		// parts are copied straight into it.
		if(!audioManager.isWiredHeadsetOn()){
			return	RT_FAILED;
		}
		// Bytes are counted as hex characters divided by two, so a 2402-character command (1201
		// bytes) is refused. The 1200-byte cap keeps a 25-byte split at 49 parts, below the 64
		// rows of usAudioVa.
		if (strCommand.length() / 2 > 1200) {
			return RT_FAILED;
		}
		int i = 0;
		// Locks only this instance while appid is static. The id runs 1..7 and wraps from 7 back
		// to 1, so it is never 0 after the first call.
		synchronized (this)
		{
			i = appid;
			i++;// 给包赋值id，取值1~7
			if (i > 7)
				i = 1;
			appid = i;
		}
		// The sender thread reads this choice to pick MCST framing and slot sizes.
		if(strCommand.equals(dev.shakeHandStr)){
			bIsHandShaking = true;
		}else{
			bIsHandShaking = false;
		}
		this.strSendCommand 	= strCommand;
		// Set before posting, so the sender's loop condition holds when it starts.
		isRunning = true;
		this.iRevered1 = dev.iRevered1;	// 同步
		// Rebuilds the track if TSP_DestroyParams released it.
		if (audioTrack == null) {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sendfrequency, channelOutConfiguration,
					audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
		}
		synchronized (tspSendHandle) {
			tspSendHandle.post(sendRunable); // 异步发送 
		}
		try {
			// 等待一点时间，保证发送的APDU不是上一包APDU
			Thread.sleep(5);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (audioRecord == null) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					frequency, channelConfiguration, audioEncoding, recBufSize);
		}
		byte[] flag = new byte[255];	//已接收的包序号
		Arrays.fill(flag, (byte) 0);
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			try {
				// 写入文件(测试用)
				int buffer_offset, receivepartNum = 0, Totallen = 0, copylenth = 0;
				if (TSP_FILE_LOG) {
					File file1 = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ File.separator + "soundin");
					try {
						os1 = new FileOutputStream(file1);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				// If the sender has not yet begun this command, its id still lags appid. The
				// pending post is replaced by one fresh post, so the runnable runs once, and
				// sendingid, which each run advances by one, reaches appid.
				if (appid != sendingid) {
					synchronized (tspSendHandle) {
						tspSendHandle.removeCallbacks(sendRunable);
						tspSendHandle.post(sendRunable);
					}
				}
				count = 0;
				buffer_offset = 0;
				pcmwave.ResetDecodeVariables();
				boolean bsucflag = false;
				audioRecord.startRecording();// 开始录音
				// The limit counts only the reads that decoded nothing, so a capture that keeps
				// decoding foreign parts can run longer. With PACKET_NUM 1, 80 empty reads are
				// 1310720 bytes, about 7.4 s in stereo or 14.9 s in mono.
				while (count < 80 * PACKET_NUM) {
					audioRecord.read(recbuffer, 0,
							RECORD_BUFFER_SIZE);
					// Running count of captured bytes including this read, passed to the decoder.
					buffer_offset += RECORD_BUFFER_SIZE;
					if (TSP_FILE_LOG)
						os1.write(recbuffer, 0, RECORD_BUFFER_SIZE);

					// 获取数据后开始解码
					bsucflag = pcmwave.DecodePCMWave(recbuffer, RECORD_BUFFER_SIZE, Channel, buffer_offset);
					// 获取数据成功
					if (bsucflag) {
						// Each decoded row keeps its header at bytes 2 to 4: the header byte, the
						// part count and the part index.
						for (int decodexx = 0; decodexx < pcmwave.DecodeTotal; decodexx++) {// 处理每一个包
							byte temp = pcmwave.bResData[decodexx][2];
							// 获取appId
							decode_appId = ((byte) ((temp & 0x38) >> 3));
							// A part counts only while parts are still missing and its id matches
							// this command's, so replies to an earlier command are skipped.
							if ((receivepartNum < pcmwave.bResData[decodexx][3])
									&& (decode_appId == appid)) {
								// flag is indexed by part number, so a repeated copy of a part is
								// never counted or copied twice.
								if (flag[pcmwave.bResData[decodexx][4]] == 0) {
									receivepartNum++;
									// If each part decodes to 30 bytes, part 0 holds 22 data bytes
									// at retData[0..21], part 1 lands at 22..46 and part 2 starts
									// at 47.
									decode_buffer_offset = pcmwave.ResDataLen[decodexx] - 5 - 3;
									// Part 0 carries the total length big-endian in bytes 6 and 7,
									// read through a hex string: 0x01 0x2C gives "012C", which is
									// 300. Its data starts at byte 8.
									if (pcmwave.bResData[decodexx][4] == 0) {
										copylenth = pcmwave.ResDataLen[decodexx] - 5 - 3;
										byte b[] = new byte[2];
										b[0] = pcmwave.bResData[decodexx][6];
										b[1] = pcmwave.bResData[decodexx][7];
										String buf = PubUtils.ByteArrayToHex(b);
										Totallen = Integer.parseInt(buf, 16);
										System.arraycopy(pcmwave.bResData[decodexx], 8,
													ret.retData, 0, copylenth);
									} else {
										// Later parts carry data from byte 5 and are placed after
										// part 0's data plus (index - 1) full parts.
										copylenth = pcmwave.ResDataLen[decodexx] - 5;
										System.arraycopy(pcmwave.bResData[decodexx], 5,
												ret.retData, decode_buffer_offset + (pcmwave.bResData[decodexx]
														[4] - 1) * copylenth, copylenth);
									}
									// 标记接收到
									flag[pcmwave.bResData[decodexx][4]] = 1;
								}
								// Raises the capture limits for later commands to the largest part
								// count seen.
								if (PACKET_NUM <= pcmwave.bResData[decodexx][3])
									PACKET_NUM = pcmwave.bResData[decodexx][3];
								if (receivepartNum == pcmwave.bResData[decodexx][3]) {
									receive_packet_num = receivepartNum;
									isRunning = false;
									audioRecord.stop();
									if (TSP_FILE_LOG)
										os1.close();
									// Totallen includes two trailing status bytes. SW is derived
									// from the buffer at its full length, then retDataLen drops by
									// 2, so a Totallen of 12 leaves 10 data bytes.
									ret.retDataLen = Totallen;
									byte[] iResData = new byte[Totallen];
									System.arraycopy(ret.retData, 0, iResData, 0, Totallen);
									if (TSP_FILE_LOG) {
										PubUtils.WriteLogHex("ReceiveData",iResData);
									}
									// Drops any pending sender post. A running sender leaves its
									// loop because isRunning was cleared above.
									synchronized (tspSendHandle) {
										tspSendHandle.removeCallbacks(sendRunable);
									}
									ret.SW = PubUtils.GetDeviceStateResponse(ret.retData, ret.retDataLen);
									ret.retDataLen -= 2;
									return 0;
								}
							}
						}// end for
					} else {
						count++;// 如果没有解码成功，才累计次数

						// On timeout, capture and the sender are stopped and 1 is returned,
						// leaving ret's length and SW unchanged.
						if (count >= 80 * PACKET_NUM) {
							isRunning = false;
							if (audioRecord != null)
								audioRecord.stop();
							synchronized (tspSendHandle) {
								tspSendHandle.removeCallbacks(sendRunable);
							}
							if (TSP_FILE_LOG)
								os1.close();
							// 判断获取数据失败
							return 1;
						}
					}
				}// end while
				isRunning = false;
				synchronized (tspSendHandle) {
					tspSendHandle.removeCallbacks(sendRunable);
				}
				if (audioRecord != null)
					audioRecord.stop();
				if (TSP_FILE_LOG)
					os1.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// the sender posted above is stopped before giving up
			isRunning = false;
			synchronized (tspSendHandle) {
				tspSendHandle.removeCallbacks(sendRunable);
			}
			return 2;
		}
		isRunning = false;
		if (audioRecord != null)
			audioRecord.stop();
		synchronized (tspSendHandle) {
			tspSendHandle.removeCallbacks(sendRunable);
		}
		return 1;
	}

	/**
	 * Takes the command length in hex characters; tem is the byte count plus the 3 length bytes
	 * that part 0 carries. Up to 40 it picks the smallest of 10, 15, 25 or 40 that is at least
	 * tem, so a 10-byte command (tem 13) gets 15. Every tem above 40 ends in 25 through each later
	 * branch; for example, tem 63 fails tem/25 > 2 and returns 25 from either remainder case.
	 */
	private int GetSplitSendPakcetLength(int length)
	{
		int tem = (length + 6) / 2;
		if (tem <= 10) {
			return 10;
		} else if (tem <= 15) {
			return 15;
		} else if (tem <= 25) {
			return 25;
		} else if (tem <= 40) {
			return 40;
		} else if (tem / 15 > 2) {
			if (tem / 25 > 2) {
				return 25;
			}
			else
			{
				if (tem % 25 == 0) {
					return 25;
				} else {
					return 25;
				}
			}
		} else if (tem % 15 == 0) {
			return 15;
		} else {
			return 25;
		}
	}
	/*-----------------------------------------------------------------------------------------//
	//原型：void LIBAPI TSP_DestroyParams(void);
	//描述：释放录音和播放资源
	//参数：无
	//返回：无
	//-----------------------------------------------------------------------------------------*/
	public void TSP_DestroyParams() {
		// Only the recorder and track are released; the tspsender thread keeps running. This class
		// re-creates both when they are null.
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if(audioTrack != null){
			audioTrack.release();
			audioTrack = null;
		}
	}
	/**
	 * Runs on the tspsender thread once per post. It picks slot sizes for the mode and splits
	 * strSendCommand into parts, framing each with a CRC and a header. It then renders every byte
	 * to PCM and writes the parts to the track in turn until appid moves on or isRunning is
	 * cleared. It reads the fields TSP_Apdu set just before posting it.
	 */
	Runnable sendRunable = new Runnable() {
		public void run() {
			/** 发送的数据条数 */
			int partNum = 0;
			int n;
			int i;
			// Keeps step with TSP_Apdu's appid cycle: one post per command and one increment per
			// run keep the two equal while this command is current.
			sendingid++;
			if (sendingid > 7)
				sendingid = 1;
				
			// Zheng and Fan slots are 240 bytes in either channel mode, which is 60 stereo frames
			// or 120 mono samples. MCST slots hold exactly 64 samples (8 bits of 8 samples each),
			// which is 256 bytes in stereo and 128 in mono.
			if (!bIsHandShaking
					&& iRevered1 != 3) {
				if (Channel == 1) {
					usAudioVaStereoMono = 240;
					usAudioVaStart = 2;
					SampleInterval = 4;
				} else {
					usAudioVaStereoMono = 240;
					usAudioVaStart = 0;
					SampleInterval = 2;
				}
			} else {
				if (Channel == 1) {
					usAudioVaStereoMono = 256;
					usAudioVaStart = 2;
					SampleInterval = 4;
				} else {
					usAudioVaStereoMono = 128;
					usAudioVaStart = 0;
					SampleInterval = 2;
				}
			}
			audioTrack.play();
			if (TSP_FILE_LOG) {
				File file = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ File.separator + "soundout");
				try {
					os = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			int packetlength = GetSplitSendPakcetLength(strSendCommand.length());
			if (!bIsHandShaking
					&& iRevered1 != 3) {
				// In the Zheng and Fan modes, a run of 22 F or 0 hex digits forces 10-byte parts
				// when the command still fits the 64 rows in them.
				if (((strSendCommand.indexOf("FFFFFFFFFFFFFFFFFFFFFF") != -1) || (strSendCommand.indexOf("0000000000000000000000") != -1) || (strSendCommand.indexOf("ffffffffffffffffffffff") != -1))
						&& strSendCommand.length() / 2 + 3 <= 64 * 10)
					packetlength = 10;
			}
			// 进行APDU分包
			if (iRevered1 != 3
					&& !bIsHandShaking) {
				usAudioVa = new byte[64][usAudioVaStereoMono	* (packetlength + 5 + 1 + 20)];
			} else {
				usAudioVa = new byte[64][usAudioVaStereoMono	* (packetlength + 5 + 1 + 5)];
			}
			// A fresh, zeroed scratch slot. Encoders write only at usAudioVaStart offsets, so the
			// other stereo channel stays silent.
			usRepVa = new byte[usAudioVaStereoMono];
			// 以下实现数据分包的设置
			// 数据块数
			if ((strSendCommand.length() / 2 + 3) % packetlength == 0) {
				partNum = (strSendCommand.length() / 2 + 3) / packetlength;
			} else {
				partNum = (strSendCommand.length() / 2 + 3) / packetlength + 1;
			}
			send_packet_num = partNum;

			// 数据块
			String[] result = new String[partNum];
			// Part 0 takes packetlength - 3 bytes, the middle parts packetlength each, and the
			// last part the rest. For 60 bytes and 25-byte parts that is 22, 25 and 13 bytes.
			if (partNum != 1) {
				result[0] = strSendCommand.substring(0, (packetlength - 3) * 2);
				for (i = 1; i < partNum - 1; i++) {
					result[i] = strSendCommand.substring((packetlength - 3) * 2	+ (i - 1) * packetlength * 2, (packetlength - 3) * 2 + i * packetlength * 2);
				}
				result[partNum - 1] = strSendCommand.substring(	(packetlength - 3) * 2 + (partNum - 2) * packetlength * 2,strSendCommand.length());
			} else {
				result[0] = strSendCommand.substring(0,strSendCommand.length());
			}
			for (int j = 0; j < partNum; j++) {
				// Working frame: bytes 0-1 hold the CRC, byte 2 the header, byte 3 the part count
				// and byte 4 the part index, with data from byte 5. It is later shifted right by
				// one to make room for a leading 0x2c.
				byte[] usApduData = new byte[128];
				byte encodeheader = 0;
				byte encodelen = 0;
				 // 2-bit code for the packet length, stored in header bits 6 and 7.
				 if (packetlength == 10) {
					encodelen = 0;
				} else if (packetlength == 15) {
					encodelen = 1;
				} else if (packetlength == 25) {
					encodelen = 2;
				} else if (packetlength == 40) {
					encodelen = 3;
				}
				 iLength = packetlength;
				 // With platform 0, appid 3 and 25-byte parts, the header is 0 | 0x18 | 0x80 =
				 // 0x98.
				 encodeheader = (byte) (platform | (appid << 3) | (encodelen << 6));
				 usApduData[2] = encodeheader;
				 usApduData[3] = (byte) partNum;
				 usApduData[4] = (byte) j;
				 byte[] srcByte = new byte[packetlength];
				 Arrays.fill(srcByte, (byte) 0);
				 int Datalen = result[j].length() / 2;
				// 分包处理
				if (j == 0) // 第一个数据块
				{
					// Part 0 starts with a zero byte and then the command's byte count big-endian,
					// so a 300-byte command gives 0x00 0x01 0x2C.
					usApduData[5] = 0x00;
					usApduData[6] = (byte) (((strSendCommand.length() / 2) >> 8) & 0xff);
					usApduData[7] = (byte) ((strSendCommand.length() / 2) & 0xff);
					int bufferlen = packetlength - 3;// 包减去3字节的总长度信息
					int offset = 8; // 当前包偏移
					// 数据超过1个包的容量
					if (Datalen > bufferlen) {
						System.arraycopy(PubUtils.StrToHex(result[j]), 0,
								usApduData, offset, (bufferlen));
					}
					// 1个包的长度可以存下，剩余部分补0
					else {
						System.arraycopy(PubUtils.StrToHex(result[j]), 0,usApduData, offset, Datalen);
						// Zero-fills from the end of the data through index packetlength + 5, so a
						// short single-part command is padded to the full part length.
						System.arraycopy(srcByte,0,usApduData,offset + Datalen,iLength - Datalen - 3 + 1);
					}
				} else // 后续包
				{
					System.arraycopy(PubUtils.StrToHex(result[j]), 0,
							usApduData, 5, (Datalen));
					// Pads later parts with zeros up to the full part length.
					System.arraycopy(srcByte, 0, usApduData, 5 + Datalen, iLength - (Datalen));
				}
				// 对整个包进行校验码计算,包括包头3个字节和数据内容
				byte[] tempApdudata = new byte[packetlength + 5 - 2];
				System.arraycopy(usApduData, 2, tempApdudata, 0,
						packetlength + 5 - 2);
				String temp = PubUtils.HexTostr(tempApdudata);
				int nCrcValue = CRC_Cal.crc_cal_itt(temp, temp.length());
				usApduData[0] = 	(byte) (((nCrcValue) >> 8) & 0xff);
				usApduData[1] = (byte) ((nCrcValue) & 0xff);
				 // 在数据包头添加长度描述字节，为下一步音频协议传输做准备
				 for (i = iLength + 5; i >= 0; i--)
					 usApduData[i + 1] = usApduData[i];
				 usApduData[0] = 0x2c;
				 Arrays.fill(usApduDataForPc[j], (byte) 0);
				 System.arraycopy(usApduData, 0, usApduDataForPc[j], 0, iLength + 5 + 1);
				 mencodepacketLenforPc = iLength + 5 + 1;
				 int m = 0;
				 Arrays.fill(usAudioVa[j], (byte) 0);
				 // In MCST, slot 0 holds the header, framed byte m goes to slot m + 1, and an
				 // 8-sample tail follows the last byte. The polarity state restarts for each part.
				 if (bIsHandShaking || iRevered1 == 3) {
					 revertflag0 = 0; // 0表示不翻转
					 revertflag1 = 0;
					 APDUDataToWAVDataMCSTHeader(usRepVa);
					 System.arraycopy(usRepVa, 0, usAudioVa[j], 0, usRepVa.length);
					 for (m = 0; m < iLength + 5 + 1; m++) {
						 APDUDataToWAVDataMCST(usApduData[m], usRepVa);
						 System.arraycopy(usRepVa, 0, usAudioVa[j],
								 0 + usAudioVaStereoMono * (m + 1), usRepVa.length);
					 }
					 // The tail is 8 samples: 32 bytes in stereo, 16 in mono.
					 int len = 8 * SampleInterval; // 尾部补1个码元
					 APDUDataToWAVDataMCSTTail(usRepVa);
					 System.arraycopy(usRepVa, 0, usAudioVa[j],	0 + usAudioVaStereoMono * (m + 1), len);
				 } else if (iRevered1 == 1) {
					 for (m = 0; m < iLength + 5 + 1; m++) {
						 APDUDataToWAVDataZheng(usApduData[m], usRepVa);
						 System.arraycopy(usRepVa, 0, usAudioVa[j],0 + usAudioVaStereoMono * m, usRepVa.length);
					 }
				 } else if (iRevered1 == 2) {
					 for (m = 0; m < iLength + 5 + 1; m++) {
						 APDUDataToWAVDataFan(usApduData[m], usRepVa);
						 System.arraycopy(usRepVa, 0, usAudioVa[j],	0 + usAudioVaStereoMono * m, usRepVa.length);
					 }
				 }
				 byte[] iApduData = new byte[iLength + 5 + 1];
				 System.arraycopy(usApduData, 0, iApduData, 0, iLength + 5 + 1);
				 if (TSP_FILE_LOG)
					 PubUtils.WriteLogHex("SendData", iApduData);
			}
			int j = 0;
			// Cycles through the parts, wrapping back to part 0, until a newer command changes
			// appid or the receiver clears isRunning. Each blocking write paces the loop.
			while (appid == sendingid && isRunning) {
				try { // 循环发送数据
					n = j; 
					if (n < partNum) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						audioTrack.write(usAudioVa[n], 0,usAudioVa[n].length);
						if (TSP_FILE_LOG) {
							try {
								os.write(usAudioVa[n]);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						j++;
						if (j == partNum) {
							j = 0;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (audioTrack != null)
				audioTrack.stop();
			if (TSP_FILE_LOG) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Renders one byte into a slot as 5-sample pulses that step up to a peak and back down over 3
	 * levels. A positive start pulse comes first, then the 8 bits least significant first, with a
	 * 1 as a negative pulse and a 0 as a positive one, then negative pulses to the end of the
	 * slot. For 0x05 the pulses for bits 0 and 2 are negative and the other six positive. Samples
	 * are little-endian 16-bit, written at usAudioVaStart with stride SampleInterval.
	 */
	private void APDUDataToWAVDataZheng(byte ucData, byte[] pPCMDataBuf) {// 假设比特间码元为5
		int SampleBit = 5 * SampleInterval;
		short usPCMSample;
		short HighValLevel[] = new short[3];
		short LowValLevel[] = new short[3];

		HighValLevel[0] = (short) 24576;
		HighValLevel[1] = (short) 28736;
		HighValLevel[2] = (short) 32767;
		LowValLevel[0] = (short) -24576;
		LowValLevel[1] = (short) -28737;
		LowValLevel[2] = (short) -32768;

		// Each pass writes 5 samples, with j advancing 4 strides in the body and 1 in the loop
		// update, so one pass fills the symbol and the loop ends.
		for (int j = 0; j < SampleBit; j += SampleInterval) {				// 帧头码元
			usPCMSample = HighValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = HighValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = HighValLevel[2];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = HighValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = HighValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample& 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8)& 0x00FF);
		}

		for (int i = 0; i < 8; i++) {							// 8个比特
			// The mask equals 1 << i for every i, so bits are taken least significant first.
			if ((ucData & ((i == 0) ? 0x01 : (0x01 << i))) != 0) {
				for (int j = (i + 1) * SampleBit; j < ((i + 1) * SampleBit + SampleBit); j += SampleInterval) {
					usPCMSample = LowValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = LowValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = LowValLevel[2];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;
					
					usPCMSample = LowValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = LowValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
				}
			} else {
				for (int j = (i + 1) * SampleBit; j < ((i + 1) * SampleBit + SampleBit); j += SampleInterval) {
					usPCMSample = HighValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8 )& 0x00FF);
					j = j + SampleInterval;

					usPCMSample = HighValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j+SampleInterval;

					usPCMSample = HighValLevel[2];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;
						
					usPCMSample = HighValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = HighValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
				}
			}
		}
		// Fills the rest of the slot with negative pulses: 3 pulses from byte 180 to 240 in
		// stereo, and 15 pulses from byte 90 in mono.
		for (int j = 9 * SampleBit; j < usAudioVaStereoMono; j += SampleInterval) {										// 帧尾码元
			usPCMSample = LowValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = LowValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = LowValLevel[2];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = LowValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = LowValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
		}
		return;
	}

	/**
	 * Same layout as the Zheng encoder with every sign inverted. The start pulse is negative, a 1
	 * bit is a positive pulse, a 0 bit is negative, and positive pulses fill the rest of the slot.
	 */
	private void APDUDataToWAVDataFan(byte ucData, byte[] pPCMDataBuf) {// 假设比特间码元为5
		int SampleBit = 5 * SampleInterval;
		short usPCMSample;
		short HighValLevel[] = new short[3];
		short LowValLevel[] = new short[3];

		HighValLevel[0] = (short) 24576;
		HighValLevel[1] = (short) 28736;
		HighValLevel[2] = (short) 32767;
		LowValLevel[0] = (short) -24576;
		LowValLevel[1] = (short) -28737;
		LowValLevel[2] = (short) -32768;

		for (int j = 0; j < SampleBit; j += SampleInterval) {				// 帧头码元
			usPCMSample = LowValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = LowValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = LowValLevel[2];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = LowValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = LowValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample& 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
		}

		for (int i = 0; i < 8; i++) {							// 8个比特
			if ((ucData & ((i == 0) ? 0x01 : (0x01 << i))) != 0) {
				for (int j = (i + 1) * SampleBit; j < ((i + 1) * SampleBit + SampleBit); j += SampleInterval) {
					usPCMSample = HighValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = HighValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = HighValLevel[2];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;
					
					usPCMSample = HighValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = HighValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
				}
			} else {
				for (int j = (i + 1) * SampleBit; j < ((i + 1) * SampleBit + SampleBit); j += SampleInterval) {
					usPCMSample = LowValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8 )& 0x00FF);
					j = j + SampleInterval;

					usPCMSample = LowValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j+SampleInterval;

					usPCMSample = LowValLevel[2];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;
						
					usPCMSample = LowValLevel[1];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
					j = j + SampleInterval;

					usPCMSample = LowValLevel[0];
					pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
					pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
				}
			}
		}
		for (int j = 9 * SampleBit; j < usAudioVaStereoMono; j += SampleInterval) {										// 帧尾码元
			usPCMSample = HighValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = HighValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;

			usPCMSample = HighValLevel[2];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = HighValLevel[1];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			usPCMSample = HighValLevel[0];
			pPCMDataBuf[j + usAudioVaStart] = (byte) (usPCMSample & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((usPCMSample >> 8) & 0x00FF);
		}
		return;
	}

	/**
	 * Renders one byte most significant bit first, 8 samples per bit, filling 64 samples. A 0 bit
	 * uses MCST0 in the polarity given by revertflag0. Each 1 bit moves the flags from (0,0) to
	 * (1,0) with MCST1_zheng, from (1,0) to (0,1) with MCST1_fan, and from (0,1) back to (1,0)
	 * with MCST1_zheng. So 1 bits alternate polarity, and 0 bits after an odd count of 1s use
	 * MCST0_fan.
	 */
	private void APDUDataToWAVDataMCST(byte ucData, byte[] pPCMDataBuf) {
		int SampleBit = SampleInterval * (8);
		
		for (int i = 0; i < 8; i++) {					// 8个比特，高位在前
			byte k = (byte) ((i == 0) ? 0x80 : (0x01 << (8 - i - 1)));
			if ((ucData & ((i == 0) ? 0x80 : (0x01 << (8 - i - 1)))) != 0) {
				if (revertflag0 == 1) {
					revertflag1 = 1;
					revertflag0 = 0;
				} else if (revertflag1 == 1) {
					revertflag1 = 0;
				}
				
				if (revertflag1 == 0) {
					revertflag0 = 1;
				}
				

				if (revertflag1 == 0) {
					// The body writes all 8 table samples and leaves j on the bit's last sample,
					// so the loop runs once per bit.
					for (int j = i * SampleBit; j < (i + 1) * SampleBit; j += SampleInterval) {
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[0] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[0] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[1] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[1] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[2] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[2] >> 8) & 0x00FF);
						j = j + SampleInterval;
							
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[3] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[3] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[4] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[4] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[5] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[5] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[6] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[6] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_zheng[7] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_zheng[7] >> 8) & 0x00FF);
					}
				} else {
					for (int j = i * SampleBit; j < (i + 1) * SampleBit; j += SampleInterval) {
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[0] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[0] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[1] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[1] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[2] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[2] >> 8) & 0x00FF);
						j = j + SampleInterval;
							
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[3] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[3] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[4] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[4] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[5] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[5] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[6] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[6] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST1_fan[7] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST1_fan[7] >> 8) & 0x00FF);
					}
				}
			} else {
				if (revertflag0 == 0) {
					for (int j = i * SampleBit; j < (i + 1) * SampleBit; j += SampleInterval) {
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[0] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[0] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[1] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[1] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[2] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[2] >> 8) & 0x00FF);
						j = j + SampleInterval;
							
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[3] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[3] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[4] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[4] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[5] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[5] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[6] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[6] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[7] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[7] >> 8) & 0x00FF);
					}
				} else {
					for (int j = i * SampleBit; j < (i + 1) * SampleBit; j += SampleInterval) {
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[0] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[0] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[1] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[1] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[2] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[2] >> 8) & 0x00FF);
						j = j + SampleInterval;
							
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[3] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[3] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[4] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[4] >> 8) & 0x00FF);
						j = j + SampleInterval;

						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[5] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[5] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[6] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[6] >> 8) & 0x00FF);
						j = j + SampleInterval;
						
						pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[7] & 0x00FF);
						pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[7] >> 8) & 0x00FF);
					}
				}
			}
		}
		return;
	}

	/**
	 * Writing the 32-sample header twice gives 64 samples, which fills one MCST slot.
	 */
	private void APDUDataToWAVDataMCSTHeader(byte[] pPCMDataBuf) {
		int i = 0;
		int j = 0;
		// 帧头波形连续写2遍
		for (int k = 0; k < 2; k++) {
			for (i = 0; i < 32; i++) {
				pPCMDataBuf[j + usAudioVaStart] =  (byte) (MCST_header[i] & 0x00FF);
				pPCMDataBuf[j + usAudioVaStart + 1] = (byte)((MCST_header[i] >> 8) & 0x00FF);
				j = j + SampleInterval;
			}
		}
	}

	/**
	 * Writes one 8-sample MCST0 symbol at the start of the buffer, in the polarity a 0 bit would
	 * get after the part's last byte. The rest of the buffer keeps its old contents, so the caller
	 * copies only 8 strides.
	 */
	private void APDUDataToWAVDataMCSTTail(byte[] pPCMDataBuf) {
		int j = 0;

		if (revertflag0 == 0) {
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[0] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[0] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[1] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[1] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[2] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[2] >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[3] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[3] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[4] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[4] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[5] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[5] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[6] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[6] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_zheng[7] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_zheng[7] >> 8) & 0x00FF);
		} else {
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[0] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[0] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[1] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[1] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[2] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[2] >> 8) & 0x00FF);
			j = j + SampleInterval;
				
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[3] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[3] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[4] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[4] >> 8) & 0x00FF);
			j = j + SampleInterval;

			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[5] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[5] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[6] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[6] >> 8) & 0x00FF);
			j = j + SampleInterval;
			
			pPCMDataBuf[j + usAudioVaStart] = (byte) (MCST0_fan[7] & 0x00FF);
			pPCMDataBuf[j + usAudioVaStart + 1] = (byte) ((MCST0_fan[7] >> 8) & 0x00FF);
		}
	}
}
