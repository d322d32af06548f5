/*
 * Builds a PAU file in one of two ways: through a native routine from "native-lib", which takes
 * the total and recommended break-point arrays with explicit counts, or through a
 * FileBreakPointGenerator subclass. The generator path needs calls in this order: the header
 * constructor, then setPoint to load the points, then startWrite with the target file and its
 * information. The no-argument constructor leaves the generator null, so only startBC works after
 * it.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.FileBreakPointHeader;
import com.fenromex.story.mobile.android.entity.PointFileInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 负责创建PAU
 */

public class PAUFileCreateO {
	private MyFileBreakPointGenerator mMyFileBreakPointGenerator;
	public void startBC(String path,int sizeTotal,BreakPoint[] breakPointsTotal,int sizeRecommend,BreakPoint[] breakPointsRecommend)
	{
		createPauByC(path, sizeTotal, breakPointsTotal, sizeRecommend, breakPointsRecommend);
	}
	/**
	 * Copies only the first sizeTotal and sizeRecommend entries into arrays. For example, a list
	 * of 5 with sizeTotal 3 passes its first three entries, while a size larger than the list
	 * throws IndexOutOfBoundsException.
	 */
	public void startBC(String path,int sizeTotal,ArrayList<BreakPoint> breakPointsTotal,int sizeRecommend,ArrayList<BreakPoint> breakPointsRecommend)
	{
		BreakPoint[] total = new BreakPoint[sizeTotal];
		for (int i = 0;i<sizeTotal;i++)
		{
			total[i] = breakPointsTotal.get(i);
		}
		BreakPoint[] recommend = new BreakPoint[sizeRecommend];
		for (int i = 0;i<sizeRecommend;i++)
		{
			recommend[i] = breakPointsRecommend.get(i);
			LogUtil.e(""+recommend[i].getTime());
		}
		LogUtil.e("recomm "+sizeRecommend);
		LogUtil.e("total "+sizeTotal);
		createPauByC(path, sizeTotal, total, sizeRecommend, recommend);
	}
	/**
	 * Implemented in native code, which receives each array together with its count.
	 */
	private  native void createPauByC(String path,int sizeTotal,BreakPoint[] breakPointsTotal,int sizeRecommend,BreakPoint[] breakPointsRecommend);

	 public void setPoint(BreakPoint[] recomPoint,BreakPoint[] totalPoint){
		mMyFileBreakPointGenerator.setData(recomPoint, totalPoint);
	}

	/**
	 * Copies whole lists into arrays, keeping the argument order of recommended points first and
	 * total points second, as setData expects.
	 */
	public void setPoint(ArrayList<BreakPoint> recomPointArr,ArrayList<BreakPoint> totalPointArr){
		BreakPoint[] recomPoint = new BreakPoint[recomPointArr.size()];
		BreakPoint[] totalPoint = new BreakPoint[totalPointArr.size()];
		for (int i = 0;i<recomPointArr.size();i++)
		{
			recomPoint[i] = recomPointArr.get(i);
		}
		for (int i = 0;i<totalPointArr.size();i++)
		{
			totalPoint[i] = totalPointArr.get(i);
		}
		mMyFileBreakPointGenerator.setData(recomPoint, totalPoint);
	}

	public void startWrite(File f,PointFileInformation mPointFileInformation) throws IOException {
		LogUtil.e("开始写");
		mMyFileBreakPointGenerator.write(f,mPointFileInformation);
	}

	/**
	 * Adds no members of its own and only passes the header to the base generator.
	 */
	private class MyFileBreakPointGenerator extends FileBreakPointGenerator{

		public MyFileBreakPointGenerator(FileBreakPointHeader mFileBreakPointHeadern) {
			super(mFileBreakPointHeadern);
		}
	}

	public PAUFileCreateO(){

	}

	public PAUFileCreateO(FileBreakPointHeader mFileBreakPointHeadern){
		mMyFileBreakPointGenerator = new MyFileBreakPointGenerator(mFileBreakPointHeadern);
	}


	static {
		// Loads the native library when the class is initialised, before any createPauByC call; if
		// the library is missing, loading the class fails with UnsatisfiedLinkError.
		System.loadLibrary("native-lib");
	}
}
