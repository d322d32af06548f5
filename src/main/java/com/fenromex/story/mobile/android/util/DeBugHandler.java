/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * text report. The report is built from three parts: the existing log.txt under
 * MyConstant.SDSTORAGE, the stack trace chain with a timestamp, and user and device details. The
 * whole text is written back to the same file, then logged and handed to SendEmail2Server. init
 * must run before a crash for the handler to be active, and it supplies the Context used for the
 * user name, the version code and sending. A public string overload appends any text to the same
 * log.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread 的 Uncaught 异常处理类
 */
public class DeBugHandler implements Thread.UncaughtExceptionHandler {
	/** 单例模式的写法 */
	private static DeBugHandler deBugHandler = new DeBugHandler();

	public static DeBugHandler getInstance() {
		return deBugHandler;
	}

	private DeBugHandler() {
	}

	/** Thread 默认异常处理类 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/** 上下文 */
	private Context context;
	/** 时间格式设置 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Debug 的输出信息 */
	private Map<String, String> infos = new HashMap<String, String>();

	/**
	 * Replaces the default handler for all threads; calling init a second time saves this same
	 * instance as the previous handler.
	 */
	public void init(Context context) {
		// 设置本地变量，并在下面获取默认异常处理方法
		this.context = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		// A null throwable produces no report and no email.
		if (ex == null) {
			return;
		} else {
			String error = null;
			try {
				 // On success error holds the whole log text, including this crash; if the final
				 // write fails the method returns null instead of throwing, and that null goes on
				 // to the logger and sender.
				 error = saveDebugInfo2File(ex);
			} catch (Exception e) {
				Throwable tr = e;
				tr.printStackTrace();
				// Used when building the report throws: only the exception's own toString is
				// logged and sent.
				error = ex.toString();  
				LogUtil.e("异常");
			}
			LogUtil.e(error);
			LogUtil.e("准备发送邮件");
			initEmailReporter(error);
		}

	}

	private void initEmailReporter(final String error) {
		SendEmail2Server.getInstance().send(context, error);
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回写入文件的全部内容, 出错时返回 null
	 */
	private String saveDebugInfo2File(Throwable ex) {
		File app = new File(MyConstant.SDSTORAGE + "log.txt");
		// Above 1024*10000 = 10,240,000 bytes the log is cut to zero length by opening a
		// FileWriter in overwrite mode, so older reports are dropped before this one is added.
		if (app.exists() && app.isFile() && app.length() > 1024*10000) {
			try {
				FileWriter fileWriter = new FileWriter(app);
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!app.exists()) {
			try {
				app.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		StringBuffer sb = new StringBuffer();
		InputStreamReader converReader;
		BufferedReader reader;
		try {
			converReader = new InputStreamReader(new FileInputStream(app), "utf-8");
			reader = new BufferedReader(converReader);
			String line = "";
			String temp = "";
			// Lines are joined with their line breaks dropped, so earlier reports come back as one
			// continuous line.
			while ((line = reader.readLine()) != null) {
				temp += line;
			}
			reader.close();
			sb.append(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Writer buffer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(buffer, true);
		// 这里把刚才异常堆栈信息写入buffer缓冲流中
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// 循环着把所有的异常信息写入writer中
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		final long current = System.currentTimeMillis();
		// Local formatter with a month-day and hour-minute-second pattern, separate from the
		// field; the year is not included.
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH时mm分ss秒");
		printWriter.write(formatter.format(new Date(current)));
		LogUtil.e(formatter.format(new Date(current)));
		// 记得关闭
		printWriter.close();
		String result = buffer.toString();
		sb.append(result);
		sb.append("\n用户名：");
		String user =  DBHelper.getDBName(context);
		sb.append(user);
		sb.append("\n手机型号：" + Build.MODEL);
		sb.append("\nandroid 版本：" + Build.VERSION.SDK_INT);
		try {
			// If the package lookup fails, the version line is left out of the report.
			sb.append("\n软件版本：" + VersionControl.getVersionCode(context));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			String fileName = "log.txt";
			String path = MyConstant.SDSTORAGE;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			LogUtil.e(path + fileName);
			File file = new File(path + fileName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// The file is rewritten in full: the old content read above plus the new report,
			// encoded with the platform default charset.
			FileOutputStream fos = new FileOutputStream(path + fileName);
			fos.write(sb.toString().getBytes());
			fos.flush();
			fos.close();
			// Returns the entire text written, not just this crash.
			return sb.toString();
		} catch (Exception e) {
			LogUtil.e("testan error occured while writing file...", e);
		}
		return null;

	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称, 出错时返回 null
	 */
	public String saveDebugInfo2File(String ex) {

		File app = new File(MyConstant.SDSTORAGE + "log.txt");
		// Same 10,240,000-byte limit as the crash path, but a missing file is not created here;
		// the read below then fails and is only printed, and the FileOutputStream creates the
		// file.
		if (app.exists() && app.isFile() && app.length() > 1024*10000) {
			try {
				FileWriter fileWriter = new FileWriter(app);
				fileWriter.write("");
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		StringBuffer sb = new StringBuffer();
		InputStreamReader converReader;
		BufferedReader reader;
		try {
			converReader = new InputStreamReader(new FileInputStream(app), "utf-8");
			reader = new BufferedReader(converReader);
			String line = "";
			String temp = "";
			while ((line = reader.readLine()) != null) {
				temp += line;
			}
			reader.close();
			sb.append(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Writer buffer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(buffer, true);
		// 这里把传入的错误信息写入buffer缓冲流中
		printWriter.write(ex);
		// 记得关闭
		printWriter.close();
		String result = buffer.toString();
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = formatter.format(new Date());
			String fileName = "log.txt";
			String path = MyConstant.SDSTORAGE;
			FileOutputStream fos = new FileOutputStream(path + fileName);
			fos.write(sb.toString().getBytes());
			fos.close();
			// Returns the fixed name log.txt rather than the written text.
			return fileName;
		} catch (Exception e) {
			LogUtil.e("testan error occured while writing file...", e);
		}
		return null;
	}
}
