/*
 * Sets up Universal Image Loader. One method builds the global loader configuration with a
 * size-bounded disk cache in the app's cache directory. Two methods return display presets that
 * share placeholder drawables and RGB_565 decoding but differ in corner radius and caching. The
 * two instance methods clear the memory or disk cache of the global ImageLoader singleton, so that
 * loader has to be initialized first.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.fenromex.story.mobile.android.R;

import java.io.File;
import java.io.IOException;

/**
 * 图片的本地存取设置
 */
public class ImageLoadOptions {
    /**
     * Global Universal Image Loader setup. The disk cache lives in its own app cache
     * directory, apart from downloaded files.
     */
    public static ImageLoaderConfiguration getImageConfiguration(Context context) {
        File cacheDir = StorageUtils.getIndividualCacheDirectory(context);
        DiskCache diskCache;
        try {
            // LRU cache capped at 50 MiB (52,428,800 bytes) and 100 files, with files named by URI
            // hash code and no reserve directory. If it cannot be opened, the fallback below has
            // no size or file-count limit.
            diskCache = new LruDiskCache(cacheDir, null, new HashCodeFileNameGenerator(), 50 * 1024 * 1024, 100);
        } catch (IOException e) {
            diskCache = new UnlimitedDiskCache(cacheDir);
        }
        // The disk size, file count and name generator set further down repeat the values already
        // built into diskCache. Thread priority NORM_PRIORITY - 2 equals 3, below ordinary
        // threads, and the memory cache keeps one decoded size per image, at most 480 by 800.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800) // default = device screen dimensions 内存缓存文件的最大长宽
                .threadPoolSize(3)//线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2) // 设置当前线程的优先级 -2
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(2 * 1024 * 1024) // 2 Mb 缓存的最大文件
                .memoryCacheSizePercentage(13) // default 可用内存的百分比
                .diskCache(diskCache)//缓存路径
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb 文件最大尺寸
                .diskCacheFileCount(100) // 缓存的文件数量
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()) // default//将保存的时候的URI名称用哈希值命名
                .imageDownloader(new BaseImageDownloader(context)) // default
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()) // default
                .build();
        return configuration;
    }

    /**
     * Preset for ordinary images: 15 px rounded corners, cached both in memory and on disk.
     * RGB_565 uses 2 bytes per pixel instead of 4 and drops the alpha channel.
     */
    public static DisplayImageOptions getImageLoadOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.story_default) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.load_image_error) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageForEmptyUri(R.drawable.app_no_pic)//设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(15))
                .build(); // 构建完成
        return options;
    }


    /**
     * Same placeholders and decoding as the preset above, but with a 360 px corner radius for
     * round outlines. Caching is off in both memory and disk, so each display loads the image from
     * its source again.
     */
    public static DisplayImageOptions getCircleOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.story_default) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.load_image_error) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageForEmptyUri(R.drawable.app_no_pic)//设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(360))
                .build(); // 构建完成
        return options;
    }


    public void onClearMemoryClick() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    public void onClearDiskClick() {
        ImageLoader.getInstance().clearDiskCache();
    }
}
