/*
 * Serializes a break-point record to a binary file with DataOutputStream, so every int takes 4
 * bytes big-endian and the long takes 8. The constructor takes the header, and setData supplies
 * the recommended and total point arrays. write then emits the header, secret key, identification
 * info, both point arrays, signature and a 4-byte trailer in that fixed order. The stream opened
 * in writeFileHeader is shared by the later private steps, so they only work inside write, and
 * setData must be called before it.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.FileBreakPointHeader;
import com.fenromex.story.mobile.android.entity.PointFileInformation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件生成器<br>
 * 这里写入文件采用了 DataOutputStream, 目的在于将二进制转化为指定类型的fileStrim<br>
 * 而不是按字节01写入<br>
 * 它由数据类型 FileBreakPointHeader 和 byte 类型组成<br>
 * see@ {@linkplain FileBreakPointHeader}<br>
 * see@ {@linkplain BreakPoint}<br>
 * 
 * 
 */
public class FileBreakPointGenerator {

	private FileBreakPointHeader mFileBreakPointHeadern;
	/**
	 * Both arrays must be non-null when write runs; an empty array simply writes no points.
	 */
	private BreakPoint[] recomPoint;
	private BreakPoint[] totalPoint;
	/**
	 * Opened by writeFileHeader and reused by every later write step.
	 */
	private DataOutputStream dataOutputStream;

	/**
	 * 实例化一个文件生成器
	 * 
	 * @param mFileBreakPointHeader
	 *            一个文件头信息, 它包含了文件的所有信息 如密钥宽度索引个数等 请确定的它是正确的<br>
	 * @see{@link FileBreakPointHeader}<br>
	 */
	public FileBreakPointGenerator(FileBreakPointHeader mFileBreakPointHeader) {
		mFileBreakPointHeadern = mFileBreakPointHeader;
	}

	/**
	 * 写入文件的核心方法<br>
	 * 它是同步的, 所以数据量很大时可能会阻塞<br>
	 * 
	 * @param file
	 * @param pointFileInformation
	 * @throws IOException
	 */
	public void write(File file, PointFileInformation pointFileInformation) throws IOException {
		// If any step throws, the finally block still closes whatever stream was opened; on
		// success writeEnd has already closed it and the finally closes it again.
		try {
			writeFileHeader(file);
			writeSecretKey();
			writeFileIdentiInfo(pointFileInformation);
			writeRecommendPoint();
			writeBreakTotalPoint();
			writeSign();
			writeEnd();
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}
	}

	/**
	 * 传入要写入的数据，包括推荐点和全部点，<br>
	 * write 时将先写入 recomPoint<br>
	 * 写完所有的recomPoint后再写入totalPoint<br>
	 * 
	 * @param recomPoint
	 *            推荐点
	 * @param totalPoint
	 *            所有分割点
	 */
	public void setData(BreakPoint[] recomPoint, BreakPoint[] totalPoint) {
		this.recomPoint = recomPoint;
		this.totalPoint = totalPoint;
	}

	/**
	 * 写入文件头
	 */
	private void writeFileHeader(File file) throws IOException {
		LogUtil.e("写头文件");
		// The file is opened in overwrite mode, so writing to an existing file replaces its old
		// content.
		dataOutputStream = new DataOutputStream(new FileOutputStream(file, false));
		// The identification bytes are written raw with no length prefix, so a reader must know
		// their length in advance.
		dataOutputStream.write(mFileBreakPointHeadern.getFileIndentification());
		dataOutputStream.writeInt(mFileBreakPointHeadern.getVersion());
		dataOutputStream.writeInt(mFileBreakPointHeadern.getSecretKeySize());
		dataOutputStream.writeInt(mFileBreakPointHeadern.getSignatrueSize());
		// These counts tell a reader how many points follow, but they come from the header, not
		// from the arrays given to setData.
		dataOutputStream.writeInt(mFileBreakPointHeadern.getPointRecommed());
		dataOutputStream.writeInt(mFileBreakPointHeadern.getPointTotalCount());
		// The only field written as a long, taking 8 bytes.
		dataOutputStream.writeLong(mFileBreakPointHeadern.getUpdataTime());
		dataOutputStream.write(mFileBreakPointHeadern.getSpace());
	}

	/**
	 * 写入密钥
	 * 
	 * @throws IOException
	 */
	private void writeSecretKey() throws IOException {
		dataOutputStream.write(mFileBreakPointHeadern.getSecretKey());
	}

	/**
	 * 写入文件标识信息
	 * 
	 * @param pointFileInformation
	 * @throws IOException
	 * 
	 */
	private void writeFileIdentiInfo(PointFileInformation pointFileInformation) throws IOException {
		// Byte arrays in this block are written raw without lengths, while each int takes 4 bytes.
		dataOutputStream.write(pointFileInformation.getStoryName());
		dataOutputStream.writeInt(pointFileInformation.getNodeId());
		dataOutputStream.writeInt(pointFileInformation.getStoryId());
		dataOutputStream.writeInt(pointFileInformation.getFileSize());
		dataOutputStream.writeInt(pointFileInformation.getAudioTimeLengh());
		dataOutputStream.writeInt(pointFileInformation.getSamplingRate());
		dataOutputStream.writeInt(pointFileInformation.getChannelCount());
		dataOutputStream.write(pointFileInformation.getIdentiSpace());
		dataOutputStream.writeInt(pointFileInformation.getThreshold());
		dataOutputStream.writeInt(pointFileInformation.getNoQuietZoneCount());
		dataOutputStream.writeInt(pointFileInformation.getSentenceTimeLengh());
		dataOutputStream.writeInt(pointFileInformation.getAverageVolume());
		dataOutputStream.write(pointFileInformation.getAlgorithmSpace());
	}

	/**
	 * 写入推荐点, 每个点依次写入序号、时间、停顿时间和是否人工
	 * 
	 * @throws IOException
	 * 
	 */
	private void writeRecommendPoint() throws IOException {
		// Each point takes 16 bytes as four ints; for example, 3 recommended points add 48 bytes.
		for (BreakPoint bp : recomPoint) {
			dataOutputStream.writeInt(bp.getOrder());
			dataOutputStream.writeInt(bp.getTime());
			dataOutputStream.writeInt(bp.getPauseTime());
			dataOutputStream.writeInt(bp.getIsArtificial());
		}
	}

	/**
	 * 写入全部分割点, 格式与推荐点相同<br>
	 */
	private void writeBreakTotalPoint() throws IOException {
		for (BreakPoint bp : totalPoint) {
			dataOutputStream.writeInt(bp.getOrder());
			dataOutputStream.writeInt(bp.getTime());
			dataOutputStream.writeInt(bp.getPauseTime());
			dataOutputStream.writeInt(bp.getIsArtificial());
		}

	}

	/**
	 * 写入签名
	 * 
	 * @throws IOException
	 **/
	private void writeSign() throws IOException {
		// Signature bytes come from the header object; nothing in this class computes them.
		dataOutputStream.write(mFileBreakPointHeadern.getSingatrue());

	}

	/**
	 * 写入结束标志
	 * 
	 * @throws IOException
	 */
	private void writeEnd() throws IOException {

		// Fixed 4-byte end marker, the same value FileGenerator writes.
		dataOutputStream.writeInt(5527);
		dataOutputStream.flush();
		dataOutputStream.close();
		LogUtil.e("pau写入完毕");
	}

}
