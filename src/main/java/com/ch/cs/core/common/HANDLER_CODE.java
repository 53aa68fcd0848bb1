/*
 * Defines the integer result codes and message strings that backend handling returns. Codes are
 * grouped in hexadecimal blocks: 0x10xx for general outcomes, 0x11xx for upload, 0x12xx for
 * image-info retrieval and 0x13xx for download tokens. Each block's success code (0x1100, 0x1200,
 * 0x1300) equals the matching OPERATION_TYPE value. All fields are static and not final, so an
 * assignment anywhere changes the value for every reader.
 */
package com.ch.cs.core.common;

/**
 * 后台处理结果错误码定义.<br>
 * 特别说明：   各种业务处理成功的HANDLER_CODE应该独立定义一个值，这样根据这个值，可以很快查到该结果是属于哪个业务处理成功
 */
public class HANDLER_CODE {

    /**
     * 操作成功码;
     */
    public static int SUCCESS = 0x1000;
    /**
     * 操作错误码;
     */
    public static int FAILURE = 0x1001;

    /**
     * 权限认证失败码
     */
    public static int AUTH_FAILURE = 0x1002;


    //Success Code
    public static String MSG_SUCCESS = "SUCCESS";

    //Failure
    public static String MSG_FAILURE = "FAILURE";


    /**
     * 权限认证失败信息
     */
    public static String MSG_AUTH_FAILURE = "User Auth Failure";


    /**
     * 上传单张成功码
     */
    public static int UPLOAD_SINGLE_SUCCESS = 0x1100;

    /**
     * 上传单张失败码
     */
    public static int UPLOAD_SINGLE_FAILURE = 0x1101;
    /**
     * This is the message text paired with code 0x1101, and it is spelled the same as the code
     * constant's name.
     */
    public static String MSG_UPLOAD_SINGLE_FAILURE = "UPLOAD_SINGLE_FAILURE";
    /**
     * 上传的文件已存在
     */
    public static int UPLOAD_SINGLE_FILE_EXITS = 0x1102;

    /**
     * This is the message text paired with code 0x1102.
     */
    public static String MSG_UPLOAD_SINGLE_FILE_EXITS = "File is exist";

    /**
     * 文件不存在返回码
     */
    public static int FILE_NOTEXITS_CODE = 0x1103;
    /**
     * 文件不存在返回文本消息
     */
    public static String FILE_NOTEXITS_MSG = "File not exist";

    /**
     * 批量上传码
     */
    public static int UPLOAD_MUTIL = 0x1121;


    /**
     * 获取用户图片信息所有
     */
    public static int GET_INFOS_ALL_SUCCESS = 0x1200;
    /**
     * 获取用户图片信息失败
     */
    public static int GET_INFOS_FAILURE = 0x1201;
    /**
     * 获取用户图片信息失败日志
     */
    public static String LOG_GET_INFOS_FAILURE = "未获取到该用户图片信息";

    /**
     * 下载单张token返回码
     */
    public static int DOWNLOAD_SINGLE_SUCCESS = 0x1300;

    /**
     * 下载单张token失败返回码
     */
    public static int DOWNLOAD_SINGLE_FAILURE = 0x1301;

    /**
     * 下载单张token失败日志
     */
    public static String LOG_DOWNLOAD_SINGLE_FAILURE = "获取下载单张图片Token失败";

}
