/*
 * Reads a GDA file in two steps that must be called in order on the same instance. startHeadParse
 * opens the file and reads a 256-byte header, and startDataParse continues on the same open stream
 * and closes it. Header and size integers are 4-byte big-endian values. count is the number of
 * records and item the number of modules in each record, and the result is a flat list of count ×
 * item byte arrays, record by record.
 */
package com.fenromex.story.mobile.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 解析GDA文件 First:HeadParse Second:DataParse
 */

public class ParseGDAFile {
	/**
	 * Opened in startHeadParse and left open until startDataParse closes it.
	 */
	private FileInputStream fileInputStream;
	private int version;
	private int secret;
	private int sign;
	private int count;
	private int item;

	/**
	 * 解析头
	 */
	public void startHeadParse(File f) throws IOException {
		fileInputStream = new FileInputStream(f);
		byte[] headbuff = new byte[256];
		try {
			// A short file fills fewer than 256 bytes, and the unread rest stays zero, so the
			// missing header fields read as 0.
			fileInputStream.read(headbuff);
		} catch (IOException e) {
			fileInputStream.close();
			throw e;
		}
		int i = 0;
		// Bytes 0 to 7 are only logged.
		for (i = 0; i < 8; i++) {
			LogUtil.e("前八位为：" + headbuff[i]);
		}
		for (i = 8; i < 12; i++) {
			LogUtil.e(i + ":" + headbuff[i]);
			// Builds the value big-endian. Bytes 00 00 01 02 give 0x0102, which is 258, and & 0xff
			// stops negative bytes from sign-extending.
			version = (version << 8) | (headbuff[i] & 0xff);
		}
		LogUtil.e("version:" + version);
		for (i = 12; i < 16; i++) {
			secret = (secret << 8) | (headbuff[i] & 0xff);
		}
		LogUtil.e("secret:" + secret);
		for (i = 16; i < 20; i++) {
			sign = (sign << 8) | (headbuff[i] & 0xff);
		}
		LogUtil.e("sign:" + sign);
		for (i = 20; i < 24; i++) {
			count = (count << 8) | (headbuff[i] & 0xff);
		}
		LogUtil.e("count:" + count);
		for (i = 24; i < 28; i++) {
			item = (item << 8) | (headbuff[i] & 0xff);
		}
		LogUtil.e("item:" + item);
	}

	private ArrayList<byte[]> mByteArrayList;
	private int[] indexInt;

	/**
	 * 解析数据，返回各模块的字节数组列表
	 */
	public ArrayList<byte[]> startDataParse() throws IOException {
		try {
			return parseData();
		} finally {
			// Closes the stream whether parsing returns or throws.
			fileInputStream.close();
		}
	}

	private ArrayList<byte[]> parseData() throws IOException {
		// Rejects negative header sizes before anything is allocated.
		if (count < 0 || item < 0) {
			throw new IOException("Invalid GDA header: count=" + count + ", item=" + item);
		}
		// 读取格式区
		checkAvailable((long) item + 40);
		byte[] formatBuff = new byte[item + 40];
		fileInputStream.read(formatBuff);
		for (int i : formatBuff) {
			LogUtil.e("format:" + i);
		}

		// 获取索引
		checkAvailable((long) count * 4);
		byte[] indexBuff = new byte[count * 4];
		fileInputStream.read(indexBuff);
		indexInt = new int[count];
		for (int i = 0; i < count; i++) {
			int index = 0;
			for (int j = 0; j < 4; j++) {
				LogUtil.e("" + indexBuff[i * 4 + j]);
				index = (index << 8) | (indexBuff[i * 4 + j] & 0xff);
			}
			LogUtil.e("index:" + index);
			indexInt[i] = index;
		}

		// 获取每个模块大小
		mByteArrayList = new ArrayList<>();
		// Every record needs at least item × 4 bytes for its module size table, so this much must
		// remain.
		checkAvailable((long) count * item * 4);
		int[][] itemSize = new int[count][item];
		for (int i = 0; i < count; i++) {
			checkAvailable(indexInt[i]);
			// A record must be at least as long as its own size table, or the loop below would
			// read past it.
			if (indexInt[i] < (long) item * 4) {
				throw new IOException("Invalid GDA data size: " + indexInt[i]);
			}
			byte[] byteArr = new byte[indexInt[i]];
			fileInputStream.read(byteArr);
			LogUtil.e("读取数量" + byteArr.length);
			for (int j = 0; j < item; j++) {
				int index = 0;
				for (int k = 0; k < 4; k++) {
					index = (index << 8) | (byteArr[j * 4 + k] & 0xff);
				}
				LogUtil.e("模块" + j + ":" + index);
				itemSize[i][j] = index;
			}
			// 将数据读取出来
			byte[] byte2;
			int length = 0;

			for (int j = 0; j < item; j++) {
				// Each module starts right after the size table plus the modules before it. For
				// example, with item 2, a 20-byte record and sizes 5 and 7, the modules take bytes
				// 8–12 and 13–19. Any bytes left after the last module are ignored.
				if (itemSize[i][j] < 0 || (long) item * 4 + length + itemSize[i][j] > byteArr.length) {
					throw new IOException("Invalid GDA data size: " + itemSize[i][j]);
				}
				byte2 = new byte[itemSize[i][j]];

				LogUtil.e("读取开始位置:" + (item * 4 + length));
				for (int k = 0; k < itemSize[i][j]; k++) {
					byte2[k] = byteArr[item * 4 + k + length];
				}
				length += itemSize[i][j];
				mByteArrayList.add(byte2);
				LogUtil.e("" + byte2.length);
			}
			LogUtil.e("mByteArrayList length:" + mByteArrayList.size());
		}

		return mByteArrayList;
	}

	/**
	 * For a file stream, available() gives the bytes still unread. Taking a long lets products
	 * such as count × item × 4 be checked without int overflow.
	 */
	private void checkAvailable(long size) throws IOException {
		if (size < 0 || size > fileInputStream.available()) {
			throw new IOException("Invalid GDA data size: " + size);
		}
	}

	private interface GoBack {
		void callBack(int[] arr, int length, byte[] arr1);
	}
}
