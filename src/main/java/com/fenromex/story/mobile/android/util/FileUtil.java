/*
 * Downloads pictures into the directory given by DownloadService.getDownloadPath() and provides
 * helpers that total, format and delete directory contents. Each local file is named after the
 * last path segment of its URL. The two downloadfile methods call x.http() asynchronously and skip
 * the request when that file already exists. downloadfileGetPath instead deletes any existing
 * copy, passes the download to RequestManager and returns the target path at once. After a
 * successful download, the StoryInformation variant writes the local path into the story table row
 * with the matching story_url and broadcasts an UPDATE_LIST state.
 */
package com.fenromex.story.mobile.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;

import java.io.File;
import java.text.DecimalFormat;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FileUtil {


    /**
     * 自动下载文件
     *
     * @param context
     * @param storyInformation
     */
    public void downloadfile(final Context context, final StoryInformation
            storyInformation, final DBManager dbManager) {
        // The download directory is created first so that the save path set below has a parent
        // directory.
        File file = new File(DownloadService.getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        String pictureUrl = storyInformation.getStoryPictureUrl();
        // picName is everything after the last slash, so ".../img/a.jpg" gives "a.jpg". If there
        // is no slash, lastIndexOf returns -1 and the whole URL becomes the name.
        final String picName = pictureUrl.substring(pictureUrl.lastIndexOf("/") + 1, pictureUrl.length());
        // If a file with this name already exists, the picture counts as downloaded, so no request
        // is made and the database row is not touched.
        if (!new File(DownloadService.getDownloadPath() + picName).exists()) {
            // The encoded URL replaces the one stored on storyInformation itself, so the caller's
            // object changes before the request. picName was taken from the URL before encoding.
            storyInformation.setStoryPictureUrl(Common.parseEncodeByZZ(storyInformation.getStoryPictureUrl()));
            RequestParams params = new RequestParams(storyInformation.getStoryPictureUrl());
            LogUtil.e(DownloadService.getDownloadPath() + picName);
            params.setSaveFilePath(DownloadService.getDownloadPath() + picName);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onSuccess(File result) {
                    LogUtil.e("下载图片成功");
                    // Runs asynchronously once xUtils has saved the file to the path set above.
                    // The local path is first stored on the same storyInformation object and then
                    // persisted.
                    storyInformation.setStoryLocalPicture(DownloadService.getDownloadPath() + picName);
                    // The update matches rows by story_url, so only the row whose story_url equals
                    // this story's URL gets the new local picture path. Listeners are then told to
                    // refresh through the broadcast's state extra.
                    ContentValues values = new ContentValues();
                    values.put("story_local_picture", storyInformation.getStoryLocalPicture());
                    LogUtil.e("更新数据库 下载图片:" + storyInformation.getStoryLocalPicture());
                    /**更新数据库*/
                    dbManager.update(DBHelper.DB_STORY_TABLE,
                            values,
                            "story_url=?",
                            new String[]{storyInformation.getStoryUrl()});
                    // 通知图片下载完成
                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast")
                            .putExtra("state", DownLoadManager.UPDATE_LIST));
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failures are only logged, so the row keeps its previous local picture value.
                    LogUtil.e("下载图片错误" + ex);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // onFinished runs after both success and error; it does nothing beyond
                    // logging.
                    LogUtil.e("下载图片错误执行完成");
                }
            });
        }
    }

    /**
     * 自动下载文件
     *
     * @param context
     * @param pictureUrl
     */
    public void downloadfile(final Context context, final String pictureUrl) {
        File file = new File(DownloadService.getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        final String picName = pictureUrl.substring(pictureUrl.lastIndexOf("/") + 1, pictureUrl.length());
        // Uses the same skip rule as the story variant, but on success it only logs and updates no
        // state.
        if (!new File(DownloadService.getDownloadPath() + picName).exists()) {
            // Unlike the story variant, the encoded URL is used only for the request, and the
            // argument itself is left as passed.
            RequestParams params = new RequestParams(Common.parseEncode(pictureUrl));
            params.setSaveFilePath(DownloadService.getDownloadPath() + picName);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onSuccess(File result) {
                    LogUtil.e("pic: 下载成功" + result.getPath());
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.e("pic: 失败" + ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    LogUtil.e("pic: onFinished");
                }
            });
        }
    }

    /**
     * 自动下载文件并返回下载地址
     *
     * @param context
     * @param pictureUrl
     */
    public String downloadfileGetPath(final Context context, final String pictureUrl) {
        File file = new File(DownloadService.getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        final String picName = pictureUrl.substring(pictureUrl.lastIndexOf("/") + 1, pictureUrl.length());
        File file1 = new File(DownloadService.getDownloadPath() + picName);
        // Any earlier copy is removed so that the new download replaces it instead of being
        // skipped.
        if (file1.exists()) {
            file1.delete();
        }

        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.downLoadFile(Common.parseEncode(pictureUrl),
                DownloadService.getDownloadPath() + picName,
                new RequestManager.ReqCallBack<File>() {
                    @Override
                    public void onReqSuccess(File result) {
                        LogUtil.e("pic: 下载成功:" + result.getPath());
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LogUtil.e("pic: 下载失败:" + errorMsg);
                    }
                });
        // The path is returned as soon as the request has been handed over. Callers cannot rely on
        // the file existing yet, or on the download having succeeded.
        return DownloadService.getDownloadPath() + picName;
    }

    /**
     * 获取文件夹大小
     *
     * @param file File实例
     * @return long
     */
    public static long getDirSize(File file) {
        // Both null and a non-directory give 0, so a plain file passed in reports no size.
        if (file == null) {
            return 0;
        }
        if (file.isDirectory()) {
            //如果是文件夹,就获取其中的所有文件
            File[] sonFile = file.listFiles();
            long size = 0;
            // For each child, a file adds its length. A subdirectory adds its own length() plus
            // the recursive total of its contents. For example, a 100-byte file and a subdirectory
            // holding a 50-byte file give 100 + the subdirectory's length() + 50.
            for (File f : sonFile) {
                //递归调用继续统计
                if (f.isFile()) {
                    size = size + f.length();
                } else if (f.isDirectory()) {
                    size = size + f.length();
                    size = size + getDirSize(f);
                }
            }
            return size;
        } else {
            //不是文件夹时返回0
            return 0;
        }
    }

    /**
     * 转换文件大小
     *
     * @param fileS ,fileS是从getDirSize()方法得到的大小,单位是b
     * @return
     */
    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#0.00");
        String fileSizeString = "";
        // Below 1073741824 bytes the size is shown in MB with two decimals: 1572864 bytes gives
        // "1.50MB", and 512 bytes gives "0.00MB". From that size upward it is shown in G, so
        // 1610612736 gives "1.50G".
        if (fileS < 1024 * 1024 * 1024) {
            fileSizeString = df.format(fileS / (double) (1024 * 1024)) + "MB";
        } else {
            fileSizeString = df.format(fileS / (double) (1024 * 1024 * 1024)) + "G";
        }
        return fileSizeString;
    }

    /**
     * 删除指定目录下文件及目录
     *
     * @param folderPath    文件路径
     * @param deleteThisPath 如果为false则只删除folderPath下的所有文件
     *                      如果为true 则删除传入的文件夹及文件夹下内容
     */
    public static void deleteFolderFile(String folderPath, boolean deleteThisPath) {
        // An empty path is ignored.
        if (!"".equals(folderPath)) {
            try {
                File file = new File(folderPath);
                if (file.isDirectory()) {
                    File files[] = file.listFiles();

                    // 遍历
                    for (int i = 0; i < files.length; i++) {
                        // Each child is deleted recursively with deleteThisPath true, so every
                        // subdirectory is emptied and then removed itself.
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    // A plain file is deleted directly. A directory is deleted only if the loop
                    // above left it empty, because File.delete cannot remove a directory that
                    // still has entries.
                    if (!file.isDirectory()) {
                        boolean deleted = file.delete();
                        LogUtil.e("删除：" + deleted);
                    } else {
                        //如果是一个空的文件夹
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the caller gets no signal that
                // deletion was only partial.
                LogUtil.e("删除异常");
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除文件夹中的所有文件
     * @param filePath
     */
    public static void deleteAllFile(String filePath){
        // For a directory, all of its contents are removed but the directory itself remains. A
        // path that is not a directory is deleted as a file.
        if (!"".equals(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    // 遍历
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                } else {
                    boolean deleted = file.delete();
                    LogUtil.e("删除：" + deleted);
                }
            } catch (Exception e) {
                LogUtil.e("删除异常");
                e.printStackTrace();
            }
        }
    }
}
