package com.syvovio.smartalbum.dlna;

import java.util.Hashtable;

import org.cybergarage.upnp.Device;

/**
 * Controls a DLNA media renderer over UPnP. It covers discovering renderers, choosing the current
 * one, pushing a URL or a local file, and sending transport commands to it.
 */
public interface IUpnpController
{
    /**
     * 启动开启发现推送设备服务 
     */
    void startDMC();
    
    /**
     * Re-runs renderer discovery on the existing controller without reinitialising it.
     */
    void restartSearch();
    
    /**
     * 推送文件路径到设备
     * @param filepath
     * @return boolean
     */
    boolean setPath2Dmr(String filepath);
    
    /**
     * 推送文件URL到设备
     * @param url
     * @return
     */
    boolean setUrl2Dmr(String url);
    
    /**
     * 返回当前Device
     * @return
     */
    Device getCurDmr();
    
    /**
     * 播放
     * @return boolean 
     */
    boolean play();
    
    /**
     * 暂停或者恢复
     * @return
     */
    boolean pause();
    
    /**
     * 播放到指定位置
     * @param time
     * @return boolean
     */
    boolean seekTo(int time);
    
    /**
     * 停止播放 
     * @return boolean
     */
    boolean stop();
    
    /**
     * 下一首
     * @return
     */
    boolean next();

    /**
     * 上一首
     * @return
     */
    boolean previous();
    
    /**
     * 是否在播放中
     * @return boolean
     */
    boolean isPlaying();
    
    /**
     * 设置播放状态 
     * @return boolean
     */
    boolean setPlayMode(String status);
    
    /**
     * 是否在播放暂停状态 
     * @return
     */
    boolean canPause();
    
    /**
     * 获取状态
     */
    void getDmrStatus();
    
    /**
     *获取视频，媒体文件总时间
     */
    void getDmrDuration();

    /**
     *获取播放时间 
     */
    boolean getPositionInfo();  
    
    /**
     * 获取投屏设备
     * @return Hashtable<String, Device>
     */
    Hashtable<String, Device> getDmrDevice(IupdateDeviceIntf upDevListener);
    
    /**
     * 设置设备 
     * @return boolean
     */
    boolean setDmrDevice(Device dmrDevice);
    
    /**
     * 销毁设备
     */
    void destroy();
    
    /**
     * 获取状态
     * @return boolean
     * 
     */
    boolean getUpnpStatus();
    
    /**
     * 旋转 
     * @return
     */
    boolean rotateImage();
    
    /**
     * 停止开启发现推送设备服务 
     */
    void stopDMC();
    
    /**
     * 获取本机IP地址
     * @return string
     */
    String getHostIp();

    /**
     * Reports whether the controller stack itself started, while getUpnpStatus reflects the last
     * init result and stopDMC.
     */
    boolean isUpnpControllerOK();
}
