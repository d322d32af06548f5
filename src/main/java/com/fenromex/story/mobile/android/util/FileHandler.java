/*
 * Creates the app's folder trees under MyConstant.SDSTORAGE and deletes files. createAPPDir and
 * delete each do their work on a new background thread and return at once, while createUserDir
 * runs on the caller's thread.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.constant.MyConstant;

import java.io.File;

public class FileHandler {
	private static String mainDir = MyConstant.SDSTORAGE + "main/";
	private static String webcahceDir = MyConstant.SDSTORAGE + "webcahce/";
	private static String resourceDir = MyConstant.SDSTORAGE + "resource/skin/";

	public void createAPPDir() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File msgDir = new File(mainDir);
				if (!msgDir.exists()) {
					msgDir.mkdirs();
				}
				File webcahceDirs = new File(webcahceDir);
				if (!webcahceDirs.exists()) {
					webcahceDirs.mkdirs();
				}
				File skinDir = new File(resourceDir);
				if (!skinDir.exists()) {
					skinDir.mkdirs();
				}
			}
		}).start();
	}

	/**
	 * Builds a per-user root with my and story subfolders beneath it; folders that already exist
	 * are left as they are.
	 */
	public void createUserDir(String userName) {
		String mainDir = MyConstant.SDSTORAGE + userName + "/";
		String webcahceDir = MyConstant.SDSTORAGE + userName + "/my/";
		String resourceDir = MyConstant.SDSTORAGE + userName + "/story/";

		File msgDir = new File(mainDir);
		if (!msgDir.exists()) {
			msgDir.mkdirs();
		}
		File webcahceDirs = new File(webcahceDir);
		if (!webcahceDirs.exists()) {
			webcahceDirs.mkdirs();
		}
		File skinDir = new File(resourceDir);
		if (!skinDir.exists()) {
			skinDir.mkdirs();
		}
	}

	/**
	 * For a directory, only its direct entries are deleted and the directory itself stays; results
	 * of File.delete are not checked.
	 */
	public void delete(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (file.exists()) {
					if (file.isDirectory()) {
						File[] files = file.listFiles();
						for (File f : files) {
							f.delete();
						}
					} else {
						file.delete();
					}
				}
			}
		}).start();

	}

}
