/*
 * Keeps received pictures visible: addImage asks the media scanner to index the file and at once
 * puts a matching ImageItem into the shared ImageSet, then tells its add listeners.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.ImageSet;

import java.io.File;

/**
 * 存储空间管理: 判断SD卡, 把收到的图片加入图库
 */
public class MyFileManager {

	/**
	 * 是否有可写的SD卡
	 */
	public static boolean hasSDCard() {
		// Only the writable mounted state counts; read-only media returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 通知媒体库扫描该文件, 并加到相册图片列表的最前面
	 */
	public void addImage(File file, Context context) {
		// The scan runs asynchronously, and the item below is built from the file itself, so
		// imageId and thumbnailPath stay unset.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		ImageItem imageItem = new ImageItem();
		imageItem.imageName = file.getName();
		imageItem.imagePath = file.getAbsolutePath();
		imageItem.imageSize = String.valueOf(file.length());
		imageItem.imageTime = String.valueOf(file.lastModified());
		imageItem.imageDate = ImageSet.getInstance().getDateByMillionSecond(imageItem.imageTime);
		imageItem.imageTimeInterval = ImageSet.getInstance().getTimeInterval(file.lastModified(), System.currentTimeMillis());
		ImageSet.getInstance().addImage(imageItem, true);
		ImageSet.getInstance().notifyAllAddListener();
	}
}
