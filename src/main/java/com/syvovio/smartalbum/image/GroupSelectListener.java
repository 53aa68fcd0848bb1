/*
 * Single callback: the count is passed as is, with no other selection state.
 */
package com.syvovio.smartalbum.image;

/** Told the number of pictures selected after each change of the selection. */
public interface GroupSelectListener {
	void onSelectCount(int count);
}
