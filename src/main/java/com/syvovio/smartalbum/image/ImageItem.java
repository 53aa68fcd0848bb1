/*
 * Public-field record with no logic, with every value kept as a string; as MyFileManager fills it,
 * imageSize holds the byte length.
 */
package com.syvovio.smartalbum.image;

/**
 * One picture of the media store, as ImageSet reads it: imageTime is DATE_MODIFIED in ms as text,
 * imageDate the same time as "yyyy/M/d HH:mm:ss" (or ImageSet.UnknownDate).
 */
public class ImageItem {
	public String imageId;
	public String imageName;
	public String imagePath;
	public String imageSize;
	public String imageTime;
	public String imageDate;
	public String thumbnailPath;
	public String imageLatitude;
	public String imageLongitude;
	public String imageTimeInterval;
}
