/*
 * Stand-in: the WCS upload SDK's single-file listener type (com.chinanetcenter.wcs.android), which
 * no registry serves. The app only names the type.
 */
package com.chinanetcenter.wcs.android.listener;

public abstract class FileUploaderListener {
}
