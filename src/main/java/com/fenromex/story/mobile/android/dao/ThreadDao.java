package com.fenromex.story.mobile.android.dao;

import com.fenromex.story.mobile.android.entity.ThreadInfo;

import java.util.List;

/**
 * 线程信息的访问接口
 */
public interface ThreadDao 
{
	/**
	 * 插入线程信息
	 * @param threadInfo 线程对象
	 */
	public void insertThread(ThreadInfo threadInfo);
	/**
	 * 删除线程信息
	 */
	public void deleteThread(String path);
	/**
	 * 更新线程的下载进度
	 * @param url 下载路径
	 * @param thread_id 下载线程ID
	 * @param finished	已下载进度
	 */
	public void updateThread(String url,int thread_id,int finished,String temppath);
	/**
	 * 查询指定下载路径的线程信息
	 * @param url 下载路径
	 * @return  该路径所有的下载信息
	 */
	public List<ThreadInfo> getThreads(String url);
	/**
	 * 判断线程是否已存在
	 * @param url 下载路径
	 * @param thread_id 线程id
	 * @return true该线程已存在 false该线程非存在
	 */
	public boolean isExists(String url,int thread_id);
}
