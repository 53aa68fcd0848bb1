/*
 * Static helpers for file work: MD5 digests of strings and file contents, HTTP URLs and derived
 * output paths, copying, recursive deletion and sizing of directories, byte-count formatting, and
 * re-encoding images as JPEG files. The methods share no state. getCompressPath names outputs with
 * getMd5ByString. The three compress methods read a bitmap through BitmapUtils.processBitmap and
 * write it to a destination path, which getCompressPath or getNewFilePathAddSuffix can supply.
 * Most failures are caught and printed, so callers see them only as null, empty or false results.
 */
package com.syvovio.smartalbum.tools;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * 根据字符串获得MD5
	 * @param string
	 * @return 十六进制MD5字符串，失败时返回null
	 */
	public static String getMd5ByString(String string) {
	    byte[] unicode;
		String md5Str = null;
		try {
			unicode = MessageDigest.getInstance("MD5")
					.digest(string.getBytes("UTF-8"));
			StringBuilder buf = new StringBuilder(unicode.length * 2);
			for (byte c : unicode) {
				// Bytes below 0x10 get a leading zero so each byte gives exactly two hex digits;
				// toHexString turns 0x0a into "a", which becomes "0a", so the result is always 32
				// characters.
				if ((c & 0xff) < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(c & 0xff));
			}
			md5Str = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return md5Str;
	}
	
	/**
	 * 根据文件获得MD5
	 * @param file
	 * @return 十六进制MD5字符串，失败时返回空字符串
	 */
	public static String getMd5ByFile(File file) {
		// Stays empty if opening, mapping or hashing the file throws.
		String md5Value = "";
		FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// Maps the whole file read-only and feeds it to the digest in a single update
				// instead of reading it in chunks.
				MappedByteBuffer byteBuffer = in.getChannel().map(
						FileChannel.MapMode.READ_ONLY, 0, file.length());
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(byteBuffer);
				// Signum 1 keeps the digest non-negative, and %032x restores the leading zeros
				// BigInteger drops, giving the same 32-digit hex form as getMd5ByString.
				BigInteger bi = new BigInteger(1, md5.digest());
				md5Value = String.format("%032x", bi);
			} catch (Exception e) {
				e.printStackTrace();
			}  finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		return md5Value;
	}
	
	/**
	 * 根据文件地址获取http的请求地址
	 * @param ipAddr
	 * @param filePath
	 */
	public static String getUrlFromFilePath(String ipAddr, String filePath) {
		if (!filePath.startsWith("http://")) {
			StringBuffer path = new StringBuffer();
			path.append("http://");
			path.append(ipAddr);
			path.append(":");
			path.append(54542);
			String[] files = filePath.split("/");
			for (String file : files) {
				// Empty segments from leading or doubled slashes are skipped, and each segment is
				// encoded on its own so the slashes between them survive; "/DCIM//a b.jpg" gives
				// "/DCIM/a+b.jpg" after the host and port.
				if (!file.equals("")) {
					path.append("/");
					file = URLEncoder.encode(file);
					path.append(file);
				}
			}
			filePath = path.toString();
		}
		return filePath;
	}
	
	/**
	 * 获得新的加后缀的文件路径（后缀加在扩展名之前）
	 * @param filePath 源文件路径
	 * @param suffix 后缀字符串
	 * @return 返回新的文件路径字符串
	 */
	public static String getNewFilePathAddSuffix(String filePath,
			String suffix) {
		String newPath;
		File file = new File(filePath);
		String fileName = file.getName();
		// filePath must have a parent directory; the new path stays in the source's directory.
		String fileDir = file.getParentFile().getAbsolutePath();
		if (!fileDir.endsWith(File.separator)) {
			fileDir = fileDir + File.separator;
		}
		int pos = fileName.lastIndexOf(".");
		// Without a dot the suffix goes at the end: with "_s", "/x/pic.jpg" gives "/x/pic_s.jpg"
		// and "/x/pic" gives "/x/pic_s". Only the last dot counts, so "a.tar.gz" gives
		// "a.tar_s.gz".
		if (pos < 0) {
			pos = fileName.length();
		}
		String extName = fileName.substring(pos);
		newPath = fileDir + fileName.substring(0, pos) + suffix + extName;
		return newPath;
	}
	
	/**
	 * 获得新的加后缀的文件路径（后缀加在扩展名之前）
	 * @param filePath 源文件路径
	 * @param destDir 新文件所在的文件夹路径
	 * @param suffix 后缀字符串
	 * @return 返回新的文件路径字符串
	 */
	public static String getNewFilePathAddSuffix(String filePath,
			String destDir, String suffix) {
		String newPath;
		File file = new File(filePath);
		String fileName = file.getName();
		// Works like the two-argument form but puts the result in destDir, adding a separator if
		// one is missing; only the name part of filePath is used.
		String fileDir = destDir;
		if (!fileDir.endsWith(File.separator)) {
			fileDir = fileDir + File.separator;
		}
		int pos = fileName.lastIndexOf(".");
		if (pos < 0) {
			pos = fileName.length();
		}
		String extName = fileName.substring(pos);
		newPath = fileDir + fileName.substring(0, pos) + suffix + extName;
		return newPath;
	}
	
	/**
	 * 文件复制函数
	 * @param srcPath 源文件路径
	 * @param dstPath 目的输出路径
	 */
	public static void copyFile(String srcPath, String dstPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			File oldFile = new File(srcPath);
			// A missing source is ignored and no destination is created; an existing destination
			// is overwritten.
			if (oldFile.exists()) { // 文件存在时
				inStream = new FileInputStream(srcPath); // 读入原文件
				fs = new FileOutputStream(dstPath);
				byte[] buffer = new byte[1024];
				int byteread = 0; // 读取的字节数
				// Copies in 1 KB chunks, writing only as many bytes as each read returned.
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fs) {
					fs.close();
				}
				if (null != inStream) {
					inStream.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * @param folderPath 文件夹路径
	 * @param delSelf 是否删除自己
	 */
	public static void deleteFolder(String folderPath, boolean delSelf) {
		File file = new File(folderPath);
		if (file.exists()) {
			if (file.isDirectory()) {
				// Children are removed first, recursing with true so nested directories go too; if
				// listFiles returns null, only the final delete of this directory is attempted.
				File[] fileList = file.listFiles();
				if (fileList != null) {
					for (int i = 0; i < fileList.length; i++) {
						deleteFolder(fileList[i].getPath(), true);
					}
				}
				// With delSelf false the directory is emptied but kept.
				if (delSelf)
					file.delete(); // 在最后删除
			}
			// A plain file path reaches here directly and is deleted whatever delSelf is.
			if (file.isFile()) {
				file.delete(); // 当file是文件的话，直接删掉
			}
		}
	}
	
	/**
	 * Sums the lengths of all files under a directory, recursing into subdirectories; a plain file
	 * has no listing, so it yields 0, as does a missing path.
	 */
	public static long getFileSize(File file) {
		long size = 0;
		if (file.exists()) {
			File flist[] = file.listFiles();
			if (flist != null) {
				for (int i = 0; i < flist.length; i++) {
					if (flist[i].isDirectory()) {
						size = size + getFileSize(flist[i]);
					} else {
						size = size + flist[i].length();
					}
				}
			}
		}
		return size;
	}
	
	/**
	 * 转换文件大小
	 * 
	 * @param size
	 */
	public static String formatFileSize(long size) {
		String fileSizeString = "";
		// Thresholds are powers of 1024, and "#.0" always shows one decimal: 1536 gives "1.5K" and
		// 1024 gives "1.0K", while 512 stays "512B".
		DecimalFormat df = new DecimalFormat("#.0");
		if (size < 1024) {
			fileSizeString = new StringBuilder(String.valueOf(size)).append("B").toString();
		} else if (size < 1048576) {
			fileSizeString = new StringBuilder(String.valueOf(df.format((float)size / 1024))).append("K").toString();
		} else if (size < 1073741824) {
			fileSizeString = new StringBuilder(String.valueOf(df.format((float)size / 1048576))).append("M").toString();
		} else {
			fileSizeString = new StringBuilder(String.valueOf(df.format((float)size / 1073741824))).append("G").toString();
		}
		return fileSizeString;
	}
	
	/**
	 * 获取压缩后的文件路径
	 * @param srcPath 源文件路径字符串
	 * @param destDir 压缩后文件存储的文件夹路径字符串
	 */
	public static String getCompressPath(String srcPath, String destDir) {
		String dstPath = null;
		// Naming by the MD5 of the source path makes the same source always map to the same output
		// file.
		String fileName = getMd5ByString(srcPath); // 获取文件名称
		int pos = srcPath.lastIndexOf(".");
		// The extension comes from the last dot in the whole path; with no dot, or a dot only at
		// index 0, null is returned. destDir is joined as is, so it must end with a separator:
		// "/sd/a.jpg" gives destDir + md5 + ".jpg".
		if (pos > 0) {
			String fileExtName = srcPath.substring(pos); //获取文件的扩展名
			dstPath = destDir + fileName + fileExtName;
		}
		return dstPath;
	}
	
	/**
	 * 压缩bitmap到指定的比率大小
	 * @param srcPath 源文件路径字符串
	 * @param percent 压缩的比率,根据制定的比率获取压缩后的大小，eg:0~100，值越大，质量越高
	 */
	public static boolean compressBitmapSrcToPercent(String srcPath, String dstPath, int percent) {
		Bitmap bmp =null;
		FileOutputStream fos = null;
		try {
			bmp = BitmapUtils.processBitmap(srcPath);
			if (TextUtils.isEmpty(dstPath)) {
				return false;
			}
			File file = new File(dstPath);
			// Any existing destination file is deleted before writing.
			if(file.exists()){
				file.delete();
			}
			fos = new FileOutputStream(file);
			// percent is used directly as the JPEG quality, from 0 to 100.
			bmp.compress(Bitmap.CompressFormat.JPEG, percent, fos);
			fos.flush();
			// Recycles the decoded bitmap after writing to free its pixels; it must not be used
			// afterwards.
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Only checked I/O failures return false; true means the JPEG was written and flushed.
		return true;
	}
	
	/**
	 * 压缩bitmap到指定的比率大小
	 * @param srcPath 源文件路径字符串
	 * @param percent 压缩的比率,根据制定的比率获取压缩后的大小，eg:0~100，值越大，质量越高
	 */
	public static boolean compressBitmapDstToPercent(String srcPath, String dstPath, int percent) {
		Bitmap srcbmp =null;
		Bitmap dstbmp = null;
		FileOutputStream fos = null;
		try {
			srcbmp = BitmapUtils.processBitmap(srcPath);
			// Here percent goes to BitmapUtils.compressBitmapToPercent, and the result is written
			// at JPEG quality 100, so any reduction comes from that step alone.
			dstbmp = BitmapUtils.compressBitmapToPercent(srcbmp,percent);
			if (TextUtils.isEmpty(dstPath)) {
				return false;
			}
			File file = new File(dstPath);
			if(file.exists()){
				file.delete();
			}
			fos = new FileOutputStream(file);
			dstbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			// Both the source and the derived bitmap are recycled after writing.
			if (!srcbmp.isRecycled()) {
				srcbmp.recycle();
			}
			if (!dstbmp.isRecycled()) {
				dstbmp.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * 压缩bitmap
	 * @param srcPath 源文件路径字符串
	 * @param miniSize 压缩后的最小尺寸
	 */
	public static boolean compressBitmapDstToMiniSize(String srcPath, String dstPath, int miniSize) {
		Bitmap srcbmp =null;
		Bitmap dstbmp = null;
		FileOutputStream fos = null;
		try {
			srcbmp = BitmapUtils.processBitmap(srcPath);
			// miniSize is passed to BitmapUtils.compressBitmapToMinSize, and the result is written
			// at JPEG quality 100.
			dstbmp = BitmapUtils.compressBitmapToMinSize(srcbmp,miniSize);
			if (TextUtils.isEmpty(dstPath)) {
				return false;
			}
			File file = new File(dstPath);
			if(file.exists()){
				file.delete();
			}
			fos = new FileOutputStream(file);
			dstbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			if (!srcbmp.isRecycled()) {
				srcbmp.recycle();
			}
			if (!dstbmp.isRecycled()) {
				dstbmp.recycle();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
