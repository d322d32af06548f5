/*
 * Packs a directory tree or a single file into a zip archive and unpacks an archive into one
 * directory. All copying goes through the instance's buf. readedBytes, zipOut, zipEntry and zipIn
 * are fields reused by every call, so one instance should run one operation at a time.
 */
package com.fenromex.story.mobile.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip压缩、解压缩的工具
 */
public class ZipUtil {
    /**读取写入流时的缓冲区大小*/
    private static int bufSize;
    /**读写缓冲区*/
    private byte[] buf;
    /**已读入的字节数*/
    private int readedBytes;
    private ZipOutputStream zipOut;
    private ZipEntry zipEntry;
    private ZipInputStream zipIn;

    /**
     * 无参构造函数,采用默认的缓冲区大小
     */
    public ZipUtil (){
        this(512);
    }

    /**
     * 构造函数,设置缓冲区大小
     * @param bufSize 缓冲区大小(单位:byte)
     */
    public ZipUtil(int bufSize) {
        // bufSize is static, so this assignment changes it for all instances, while each instance
        // keeps the buffer allocated here.
        this.bufSize = bufSize;
        this.buf = new byte[this.bufSize];
    }

    //-------------压缩

    /**
     * 递归压缩文件夹
     * 不用筛文件
     * @param zipDirectory 待压缩的文件夹
     * @param targetFile    文件目标目录及名字
     */
    public void doZip(String zipDirectory , String targetFile) {
        File zipDir = new File(zipDirectory);
        String zipFileName = targetFile;
        try {
            // Opening the target this way truncates any existing file of that name.
            zipOut = new ZipOutputStream( new BufferedOutputStream(new FileOutputStream(zipFileName)));
            handleDir(zipDir ,  zipOut);
            zipOut.close();
        } catch (Exception ioe) {
            LogUtil.e("异常");
            ioe.printStackTrace();
        } finally {
            try {
                // This close covers the exception path; after the close in the try it runs again,
                // and ZipOutputStream ignores a repeated close.
                if (zipOut != null) zipOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 只压缩其中的单个文件
     * @param zipDirectory
     * @param targetFile
     */
    public void doZipForOneFile(String zipDirectory, String targetFile) {
        File zipDir = new File(zipDirectory);
        String zipFileName = targetFile;
        try {
            zipOut = new ZipOutputStream( new BufferedOutputStream(new FileOutputStream(zipFileName)));
            handlerOneFile(zipDir ,  zipOut);
            zipOut.close();
        } catch (Exception ioe) {
            LogUtil.e("异常");
            ioe.printStackTrace();
        } finally {
            try {
                if (zipOut != null) zipOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handlerOneFile(File dir, ZipOutputStream zipOut)throws IOException {
        FileInputStream fileIn = new FileInputStream(dir);
        String name = dir.getName();
        LogUtil.e("backup name:"+name);
        try {
            // The entry is named by the file name alone, so it sits at the archive root.
            zipOut.putNextEntry( new ZipEntry( dir.getName().toString()));
            while ((readedBytes = fileIn.read(buf)) > 0) {
                zipOut.write(buf, 0, readedBytes);
            }
        } finally {
            fileIn.close();
        }
        zipOut.closeEntry();
        // After the loop, readedBytes holds the read result that ended it, not a total byte count.
        LogUtil.e("backup readedBytes:"+readedBytes);
    }

    private void handleDir(File dir, ZipOutputStream zipOut) throws Exception{
        FileInputStream fileIn;
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable directory; files.length then
        // throws, and the caller only prints the error.
        if(files.length == 0) {
            // An empty directory becomes an entry named by its path as given plus '/'.
            zipOut.putNextEntry(new ZipEntry(dir.toString()+"/"));
            zipOut.closeEntry();
        }
        else {
            for(File fileName: files) {
                if(fileName.isDirectory()) { // 判断是否为文件夹
                    handleDir(fileName, zipOut);
                }
                else {
                    fileIn = new FileInputStream(fileName);
                    String name = dir.getName();
                    try {
                        // Entry names use only the immediate parent's name: zipping folder a,
                        // which holds file x and sub-folder b holding y, gives entries a/x and
                        // b/y.
                        zipOut.putNextEntry(new ZipEntry(name+"/"+fileName.getName().toString()));
                        while((readedBytes = fileIn.read(buf)) > 0) {
                            zipOut.write(buf, 0, readedBytes);
                        }
                    } finally {
                        fileIn.close();
                    }
                    zipOut.closeEntry();
                }
            }
        }
    }

    //-------------解压缩

    /**
     * 将zip格式的文件解压缩到指定文件夹
     *
     * @param zipFileName zip压缩文件的文件名
     * @param targetPath 解压后放在此路径下
     *
     */
    public String unZip(String zipFileName, String targetPath) {
        // 解压出的文件的输出流
        FileOutputStream fileOut;
        // 压缩包中的当前条目
        File tmpFile;

        File targetDir = new File(targetPath);
        String newStr = "";
        try {
            zipIn = new ZipInputStream(new BufferedInputStream( new FileInputStream(zipFileName)));
            // 遍历压缩包下的各个文件
            while((zipEntry = zipIn.getNextEntry()) != null) {
                // 根据压缩包中文件名，生成文件对象
                tmpFile = new File(zipEntry.getName());
                // 判断zipIn的当前指向是否为文件夹
                if(zipEntry.isDirectory()) { // 如果是文件夹则创建文件夹
                    // Directory entries are created under the target with their full relative
                    // path, even though file contents are written flat below.
                    new File(targetDir, zipEntry.getName()).mkdirs();
                }
                else { // 如果为文件,覆盖已有文件并写内容
                    // 检查目标文件夹是否已经存在
                    if(!targetDir.exists() ) {
                        // mkdir creates only the last level, so the parent of targetPath must
                        // already exist for any file to be written.
                        targetDir.mkdir();
                    }
                    // 写入文件内容
                    fileOut = new FileOutputStream(targetPath+"/"+tmpFile.getName() );
                    newStr = targetPath+"/"+tmpFile.getName();
                    // 读入zip包中的某个文件的内容写到输出流中
                    while((readedBytes = zipIn.read( buf ) ) > 0) {
                        fileOut.write( buf , 0 , readedBytes );
                    }
                    fileOut.close( );
                }
                zipIn.closeEntry();
            }
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
            LogUtil.e("backup解压异常："+ioe.toString());
            // On failure the empty string is returned, even if some files were already written.
            newStr = "";
        }
        finally
        {
            try {
                if (zipIn != null) zipIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the path of the last file entry written, or an empty string if no file entry was
        // reached or unzipping failed.
        return newStr;
    }

    /**
     * 设置缓冲区大小
     * @param bufSize 缓冲区大小(单位:byte)
     */
    public void setBufSize(int bufSize) {
        this.bufSize = bufSize;
        // A new buffer replaces the old one, and the static size changes for all instances.
        this.buf = new byte[this.bufSize];
    }
}
