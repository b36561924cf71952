/*
 * Static helpers for voice clips. getRecorder builds a MediaRecorder that records the microphone
 * to an AMR-NB file. loadSDCardRecordFile reads a whole file into memory. getAmrDuration estimates
 * a clip's length by stepping through the header byte of each frame.
 */
package com.evnovio.fdoctor.sound;

import android.media.MediaRecorder;
import android.util.Log;

import com.evnovio.fdoctor.tools.FinalActions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaUtils {

	public static MediaRecorder getRecorder(String path) {

		MediaRecorder recorder = new MediaRecorder();

		// Creates the cache directory, but the output file is whatever path the caller passes.
		File file = new File(FinalActions.CACHE_SDCARD_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Any old file is deleted and recreated empty, so a new recording never appends to an
		// earlier one. If creation fails, it is only logged.
		File outFile = new File(path);
		if (outFile.exists()) {
			outFile.delete();
		}

		try {
			outFile.createNewFile();
		} catch (IOException e) {
			Log.e("recorder", "create new MediaRecorder file error!");
		}

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 设置输出格式，应当先设置输出格式，否则设置编码需要报错
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(outFile.getAbsolutePath());

		 recorder.setAudioSamplingRate(8000);
		 recorder.setAudioEncodingBitRate(16);

		return recorder;
	}

	/**
	 * 从SD卡加载已经录制的音频文件
	 * 
	 * @param path
	 * @return
	 */
	public static byte[] loadSDCardRecordFile(String path) throws FileNotFoundException {
		// Returns null for a null or empty path, a missing file, or a read error, since audio is
		// only set after a full read.
		if (isEmpty(path)) {
			return null;
		}

		byte[] audio = null;

		File file = new File(path);
		if (file.exists()) {
			FileInputStream input = null;
			ByteArrayOutputStream buffer = null;
			byte[] temp = new byte[4096];
			try {
				input = new FileInputStream(file);
				buffer = new ByteArrayOutputStream();

				// Reads in 4096-byte chunks until read returns -1.
				while (true) {
					int size = input.read(temp);
					if (size == -1) {
						break;
					}

					buffer.write(temp, 0, size);
				}

				audio = buffer.toByteArray();
			} catch (Exception e) {
				Log.e("recorder", "io error!");
			} finally {
				try {
					if (input != null) {
						input.close();
					}

					if (buffer != null) {
						buffer.close();
					}
				} catch (IOException e) {
					Log.e("recorder", "io error!");
				}
			}
		}

		return audio;
	}

	public static long getAmrDuration(String path) throws IOException {
		long duration = -1;
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,
				0, 0 };
		RandomAccessFile randomAccessFile = null;
		
		try {
			File file = new File(path);
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();// 文件的长度
			// Reading starts at byte 6; the bytes before it are never read.
			int pos = 6;// 设置初始位置
			int frameCount = 0;// 初始帧数
			int packedPos = -1;
			byte[] datas = new byte[1];// 初始数据值
			// Each pass reads one header byte and jumps ahead by the table entry for that header
			// plus one.
			while (pos <= length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					// Example: in a 656-byte file whose read at position 656 fails, this gives
					// (656-6)/650 = 1; after 50 frames the result is 1 + 50*20 = 1001.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// Bits 3 to 6 of the header byte give the index. The & 0x0F mask keeps it between
				// 0 and 15 even for negative bytes, so the 16-entry table is never overrun.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}

			// 帧数*20
			duration += frameCount * 20;
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		
		return duration;
	}

	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}
}
