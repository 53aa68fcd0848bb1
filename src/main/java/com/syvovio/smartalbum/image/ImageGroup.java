/*
 * Plain holder with public fields and no logic; selectCount is stored, not computed from
 * imageList.
 */
package com.syvovio.smartalbum.image;

import java.util.List;

/**
 * A named list of pictures (a folder, a date, a place). selectAll and selectCount are the picker's
 * marks for a long press on the group.
 */
public class ImageGroup {
	public String groupName;
	public String groupPath;
	public List<ImageItem> imageList;
	public boolean selectAll = false;
	public int selectCount = 0;
}
