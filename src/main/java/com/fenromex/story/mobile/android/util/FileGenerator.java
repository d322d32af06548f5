/*
 * Writes a record-based binary file: header, secret key, format description, one size entry per
 * record, the record data, a signature and a 4-byte trailer. The header's count gives the number
 * of records and its item value the number of byte arrays per record. The flat list from setData
 * is read as records in sequence, so entry i*item+j is item j of record i. setData must be called
 * before write, and the list must hold at least count*item arrays. The stream opened by
 * writeFileHeader is shared by the later private steps.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileFormatDescribe;
import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 文件生成器<br>
 * 这里写入文件采用了 DataOutputStream, 目的在于将二进制转化为指定类型的fileStrim<br>
 * 而不是按字节01写入<br>
 * 它由数据类型 FileHeader 和 byte 类型组成<br>
 * see@ {@linkplain FileHeader}<br>
 * 
 * 
 */
public class FileGenerator {

	private FileHeader mFileHeader;

	/**
	 * Flat list of record items in record order, indexed as item*recordIndex + itemIndex.
	 */
	private ArrayList<byte[]> arrayListBytes;

	private DataOutputStream dataOutputStream;

	/**
	 * 实例化一个文件生成器
	 * 
	 * @param mFileHeader
	 *            一个文件头信息, 它包含了文件的所有信息 如密钥宽度索引个数等 请确定的它是正确的<br>
	 * @see{@link FileHeader}<br>
	 */
	public FileGenerator(FileHeader mFileHeader) {
		this.mFileHeader = mFileHeader;
	}

	/**
	 * 写入文件的核心方法<br>
	 * 它是同步的, 所以数据量很大时可能会阻塞<br>
	 * 
	 * @param file
	 * @param fileFormatDescribe
	 * @throws IOException
	 */
	public void write(File file, FileFormatDescribe fileFormatDescribe) throws IOException {
		try {
			writeFileHeader(file);
			writeSecretKey();
			writeFileFormat(fileFormatDescribe);
			writeIndexes();
			writeData();
			writeSign();
			writeEnd();
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}
	}

	/**
	 * 传入要写入的数据，它是不规则的二进制数据,<br>
	 * 它们在添加时的顺序应该和文件头中的一致<br>
	 * 
	 * @param bytes
	 *            byte 数组。请确保顺序<br>
	 */
	public void setData(byte[]... bytes) {
		// Each call starts a new list, dropping data from any earlier call.
		arrayListBytes = new ArrayList<>();
		for (byte[] dataByte : bytes) {
			arrayListBytes.add(dataByte);
		}
	}

	/**
	 * 它是 setData(byte[]... bytes) 的另一种形式<br>
	 * 
	 * @param arrayListBytes
	 * @see #setData(byte[]...)
	 */
	public void setData(ArrayList<byte[]> arrayListBytes) {
		// Keeps the caller's list object, so changes the caller makes to it before write affect
		// what is written.
		this.arrayListBytes = arrayListBytes;
	}

	/**
	 * 写入文件头
	 */
	private void writeFileHeader(File file) throws IOException {
		LogUtil.e("写头文件");
		// An existing file is overwritten, so the record always starts at offset zero.
		dataOutputStream = new DataOutputStream(new FileOutputStream(file));
		dataOutputStream.write(mFileHeader.getFileStartSymbol());
		dataOutputStream.writeInt(mFileHeader.getVersion());
		dataOutputStream.writeInt(mFileHeader.getSecretKeySize());
		dataOutputStream.writeInt(mFileHeader.getSignSize());
		// Record count and items per record drive the loops in writeIndexes and writeData.
		dataOutputStream.writeInt(mFileHeader.getCount());
		dataOutputStream.writeInt(mFileHeader.getItem());
		dataOutputStream.write(mFileHeader.getSpace());
	}

	/**
	 * 获取文件头实例
	 */
	public FileHeader getFileHeader() {
		return mFileHeader;
	}

	private void writeFileFormat(FileFormatDescribe fileFormatDescribe) throws IOException {
		if (fileFormatDescribe.getDescribe().length != mFileHeader.getItem()) {
		}
		// Explanation bytes are written before the describe bytes, both without length prefixes.
		dataOutputStream.write(fileFormatDescribe.getDescribeExplains());
		dataOutputStream.write(fileFormatDescribe.getDescribe());
	}

	/**
	 * 写入密钥
	 * 
	 * @throws IOException
	 */
	private void writeSecretKey() throws IOException {
		dataOutputStream.write(mFileHeader.getSecretKey());
	}

	/**
	 * 写入索引，每组数据占用的大小(各项数据长度之和加上每项 4 字节的长度头) 它必须是int 类型的
	 * 
	 * @throws IOException
	 * 
	 */
	private void writeIndexes() throws IOException {
		int everyCountSize = 0;

		for (int i = 0; i < mFileHeader.getCount(); i++) {
			for (int j = 0; j < mFileHeader.getItem(); j++) {
				// Sums the raw lengths of this record's items.
				everyCountSize += arrayListBytes.get(mFileHeader.getItem() * i + j).length;
			}
			LogUtil.e("写入的索引大小：" + everyCountSize);
			// Adds 4 bytes per item for the length ints that writeData puts before the contents:
			// with 2 items of 3 and 5 bytes, the entry is 2*4 + 8 = 16.
			dataOutputStream.writeInt(mFileHeader.getItem() * 4 + everyCountSize);
			// Reset so each index entry covers one record only.
			everyCountSize = 0;
		}
	}

	/**
	 * 写入数据，每组先写入各项的长度再写入各项的内容 必须按照顺序存储!!!<br>
	 */
	private void writeData() throws IOException {
		if (mFileHeader.getCount() * mFileHeader.getItem() != arrayListBytes.size()) {
		}
		for (int i = 0; i < mFileHeader.getCount(); i++) {

			for (int j = 0; j < mFileHeader.getItem(); j++) {
				// All length ints of a record come first, then all its contents, which matches the
				// size computed in writeIndexes.
				dataOutputStream.writeInt((arrayListBytes.get(mFileHeader.getItem() * i + j)).length);
			}

			for (int j = 0; j < mFileHeader.getItem(); j++) {
				dataOutputStream.write(arrayListBytes.get(mFileHeader.getItem() * i + j));
			}

		}

	}

	/**
	 * 写入签名
	 * 
	 * @throws IOException
	 **/
	private void writeSign() throws IOException {
		LogUtil.e("sign" + mFileHeader.getSign().length);
		dataOutputStream.write(mFileHeader.getSign());

	}

	/**
	 * 写入结束标志
	 * 
	 * @throws IOException
	 */
	private void writeEnd() throws IOException {

		// Fixed 4-byte end marker; flush and close finish the file before the finally in write
		// runs.
		dataOutputStream.writeInt(5527);
		dataOutputStream.flush();
		dataOutputStream.close();
		LogUtil.e("写入完毕");
	}

}
