/*
 * Builds a file of per-entry byte pieces from parallel arrays. Each entry holds an order number, a
 * time point and a duration as 4-byte ints, the language and text as UTF-8 bytes, and the full
 * contents of an audio file and a recording file. The outer class forwards every call to an inner
 * FileGenerator subclass. Callers construct it with a count or a header, then call a setDatas
 * overload whose arrays match that count, then call startWrite. startWrite passes the pieces to
 * setData and writes them with a fixed 7-byte format description.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileFormatDescribe;
import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ATA文件生成，传入音频文件和录音文件数组以及对应的时间点、时长和语言
 */
public class ATAFileCreate {

	private ATAFileCreateI mTTAFileCreateI;

	/**
	 * count fixes how many entries setDatas accepts and how many handleFile emits.
	 */
	public ATAFileCreate(int count) {
		mTTAFileCreateI = new ATAFileCreateI(count);
	}

	/**
	 * 根据文件头创建
	 * 
	 * @param mFileHeader
	 */
	public ATAFileCreate(FileHeader mFileHeader) {
		mTTAFileCreateI = new ATAFileCreateI(mFileHeader);
	}

	/**
	 * 新文件设置数据
	 * 
	 * @param timePoint
	 * @param timelength
	 * @param language
	 * @param text
	 * @param audFiles
	 * @param recordfiles
	 */
	public void setDatas(int[] order, int[] timePoint, int[] timelength,
			String[] language, String[] text, File[] audFiles,
			File[] recordfiles) {
		mTTAFileCreateI.setDatas(order, timePoint, timelength, language, text,
				audFiles, recordfiles);
	}

	/**
	 * 设置文件中数据
	 * 
	 * @param timePoint
	 * @param timelength
	 * @param language
	 * @param text
	 * @param arrAudioFiles
	 * @param arrRecordFiles
	 */
	public void setDatas(int[] order, int[] timePoint, int[] timelength,
			String[] language, String[] text, ArrayList<String> arrAudioFiles,
			ArrayList<String> arrRecordFiles) {
		File[] recordfiles = new File[arrRecordFiles.size()];
		// Both arrays are sized from the recording list. The audio list is read by the same
		// indexes, so it needs at least as many entries.
		File[] audFiles = new File[arrRecordFiles.size()];
		for (int i = 0; i < arrRecordFiles.size(); i++) {
			recordfiles[i] = new File(arrRecordFiles.get(i));
			audFiles[i] = new File(arrAudioFiles.get(i));
		}
		mTTAFileCreateI.setDatas(order, timePoint, timelength, language, text,
				audFiles, recordfiles);
	}

	/**
	 * @param timePoint
	 * @param timelength
	 * @param language
	 * @param text
	 * @param arrAudioFiles
	 * @param arrRecordFiles
	 */
	public void setDatas(int[] timePoint, int[] timelength, String[] language,
			String[] text, ArrayList<String> arrAudioFiles,
			Map<Integer, String> arrRecordFiles) {
		LogUtil.e("arrRecordFiles.size():" + arrRecordFiles.size());
		// The map keys become the order values, sorted ascending, and each recording file is
		// placed next to its key. For keys {5, 2}, order is [2, 5] and the recordings are [get(2),
		// get(5)]. Audio files keep their list order by index instead.
		File[] recordfiles = new File[arrRecordFiles.size()];
		File[] audFiles = new File[arrRecordFiles.size()];
		int order[] = new int[arrRecordFiles.size()];
		int temp[] = new int[arrRecordFiles.size()];
		Set<Integer> set = arrRecordFiles.keySet();
		Iterator<Integer> its = set.iterator();
		int i=0;
		// This collects the keys in the map's own iteration order, which need not be sorted. The
		// sort below fixes that.
		while (its.hasNext()) {
			temp[i]=its.next();
			i++;
		}
		Arrays.sort(temp);
		for (i = 0; i < temp.length; i++) {
			order[i]=temp[i];
			recordfiles[i] = new File(arrRecordFiles.get(temp[i]));
		}
		for (i = 0; i < arrRecordFiles.size(); i++) {
			audFiles[i] = new File(arrAudioFiles.get(i));
		}
		mTTAFileCreateI.setDatas(order, timePoint, timelength, language, text,
				audFiles, recordfiles);
	}

	/**
	 * 开始写入文件
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void startWrite(File file) throws IOException {
		LogUtil.e("开始写文件");
		mTTAFileCreateI.startWrite(file);
	}

	/**
	 * 数据实现类
	 */
	private class ATAFileCreateI extends FileGenerator {

		private int[] order;

		private int[] timelength;

		private File[] recrodFile;

		private int[] timePoint;

		private String[] txt;

		private String[] language;

		private File[] audioFile;

		/**
		 * startWrite passes these bytes to FileFormatDescribe. Their length of 7 has to match the
		 * second argument to FileHeader in the count constructor.
		 */
		private byte[] descByte = { 0x69, 0x69, 0x69, 0x71, 0x71, 0x6f, 0x70 };// 特定文件描述

		private int count;
		/**
		 * Each readFile call replaces this stream, so it only holds the last file read.
		 */
		ByteArrayOutputStream byteArrayOutputStream;

		public ATAFileCreateI(int count) {
			// 7 为 descByte 的长度
			super(new FileHeader(count, 7));
			this.count = count;
		}

		public ATAFileCreateI(FileHeader mFileHeader) {
			super(mFileHeader);
			if (mFileHeader.getCount() <= 0) {

			}
			count = mFileHeader.getCount();
		}

		/**
		 * 数据设置
		 * 
		 * @param timePoint
		 * @param timelength
		 * @param language
		 * @param txt
		 * @param audioFile
		 * @param recrodFile
		 */
		public void setDatas(int[] order, int[] timePoint, int[] timelength,
				String[] language, String[] txt, File[] audioFile,
				File[] recrodFile) {
			// A length mismatch logs and returns without storing anything. order then stays null,
			// unless an earlier call succeeded, and startWrite throws IOException.
			if (order.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			if (timelength.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			if (recrodFile.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			if (timePoint.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			if (language.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			if (audioFile.length != count) {
				LogUtil.e("数据有误");
				return;
			}
			this.order=order;
			this.timelength = timelength;
			LogUtil.e("recrodFile:" + recrodFile[0].getPath());
			this.recrodFile = recrodFile;
			this.timePoint = timePoint;
			this.txt = txt;
			this.audioFile = audioFile;
			this.language = language;
			LogUtil.e("数据设置完毕");
		}

		/**
		 * For each entry this adds seven pieces in a fixed order: order, time point, duration,
		 * language, text, audio contents, recording contents. The list therefore holds 7 × count
		 * arrays. The three ints are always 4 bytes, while the other pieces vary in length.
		 */
		private ArrayList<byte[]> handleFile() throws IOException {
			ArrayList<byte[]> mArrayList = new ArrayList<byte[]>();
			for (int i = 0; i < count; i++) {
				mArrayList.add(int2byte(order[i]));
				LogUtil.e("长度为:" + int2byte(order[i]).length);
				mArrayList.add(int2byte(timePoint[i]));
				mArrayList.add(int2byte(timelength[i]));
				LogUtil.e("长度为:" + int2byte(timelength[i]).length);
				mArrayList.add(language[i].getBytes("utf-8"));
				LogUtil.e("recrodFile:" + language[i].getBytes("utf-8"));
				mArrayList.add(txt[i].getBytes("utf-8"));
				LogUtil.e("recrodFile:" + txt[i].getBytes("utf-8"));
				mArrayList.add(readFile(audioFile[i]));
				LogUtil.e("recrodFile:" + recrodFile[i]);

				mArrayList.add(readFile(recrodFile[i]));
			}
			LogUtil.e("handleFile完毕");
			return mArrayList;
		}

		private FileFormatDescribe fileFormatDescribe;

		/**
		 * 开始写入文件
		 * 
		 * @param file
		 * @throws IOException
		 */
		public void startWrite(File file) throws IOException {
			// order is assigned only after every length check in setDatas passes, so null here
			// means no valid data was ever set.
			if (order == null) {
				throw new IOException("数据有误");
			}
			// The pieces go to the superclass through setData before write runs, so write works
			// with this data.
			setData(handleFile());
			fileFormatDescribe = new FileFormatDescribe(descByte);
			write(file, fileFormatDescribe);
		}

		/**
		 * 将int转为高字节在前，低字节在后的byte数组
		 */
		private byte[] int2byte(int num) {
			// The bytes come out big-endian. For example, 258 (0x00000102) becomes {0, 0, 1, 2},
			// and -1 becomes four 0xFF bytes because the cast keeps only the low 8 bits.
			byte[] byteNum = new byte[4];
			byteNum[0] = (byte) ((num & 0xFF000000) >> 24);
			byteNum[1] = (byte) ((num & 0x00FF0000) >> 16);
			byteNum[2] = (byte) ((num & 0x0000FF00) >> 8);
			byteNum[3] = (byte) (num & 0x000000FF);
			return byteNum;
		}

		private byte[] readFile(File file) throws IOException {
			FileInputStream fileInputStream = new FileInputStream(file);
			byteArrayOutputStream = new ByteArrayOutputStream(1024);
			byte buffer[];
			// 空文件也用1024的缓冲区，否则read一直返回0
			if (file.length() < 1024 && file.length() > 0) {
				buffer = new byte[(int) file.length()];
			} else {
				buffer = new byte[1024];
			}
			int count;
			// The loop appends exactly the bytes each read returns and stops at end of file (-1).
			while ((count = fileInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, count);
			}
			fileInputStream.close();
			LogUtil.e("ATA文件产生完毕");
			return byteArrayOutputStream.toByteArray();
		}

	}

}
