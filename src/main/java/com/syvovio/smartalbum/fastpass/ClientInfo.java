package com.syvovio.smartalbum.fastpass;

/**
 * 快传连接用户的信息
 */
public class ClientInfo {

    /**
     * 该用户的用户名称
     */
    public String usename;

    /**
     * 该用户ip
     */
    public String ip;

    /**
     * 该用户是否被选择,默认为false,用于标识发送图片
     */
    public boolean isSelect = false;

    /***
     * 发送失败
     */
    public boolean isSendFaild = false;
}
