/*
 * Declares one callback, refreshMsgNum, with no arguments or result.
 */
package com.syvovio.smartalbum.message;

public interface NumRefreshInterface {

    void refreshMsgNum();
}
