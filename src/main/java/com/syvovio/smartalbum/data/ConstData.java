/*
 * Holds app-wide constants: storage folders under one external-storage root, SharedPreferences
 * file names and keys, network status labels, the AES key HttpDao uses to encrypt request
 * envelopes, retry limits and result codes. The path fields are computed once, when the class
 * first loads, from the external storage directory Android reports at that moment. ScreenHeight,
 * ScreenWidth, MSG_HISTORY_MAXDAY are mutable static fields shared across the whole app.
 */
package com.syvovio.smartalbum.data;

import android.os.Environment;

public class ConstData {
    // 软件生产所在目录
    public static final String APPDIR = Environment.getExternalStorageDirectory() + "/SmartAlbum/";// 软件应用程序生产目录
    /**
     * Every directory constant ends in a slash, so callers append a bare file name, for example
     * PHOTO_DIR + "a.jpg".
     */
    public static final String PHOTO_DIR = APPDIR +  "Photo/"; // 照片目录

    public static final String FASTPASS_DIR = APPDIR + "FastPass/"; // 快传缓存目录
    public static final String HISTORY_DIR = APPDIR + "History/"; // 历史记录目录
    public static final String FACE_DIR = APPDIR + "Face/"; // 人脸目录
    public static final String SAVE_DIR = APPDIR + "Save/"; // 保存目录
    public static final String COMPRESS_DIR = APPDIR + "Compress/"; // 图片压缩目录
    public static final String TEMPLATE_DIR = APPDIR + "Template/"; // 模板目录

    public static final String FEATURE_DIR = APPDIR + "Feature/"; // 照片特征值目录
    public static final String BACKGROUD_DIR = APPDIR + "Background/"; // 背景缓存目录

    public static final String ALBUM_DIR = APPDIR + "Album/"; // 数字相册根目录
    /**
     * Nested under ALBUM_DIR, so it resolves to APPDIR + "Album/UnLogin/".
     */
    public static final String ALBUM_DIR_UNLOGIN = ALBUM_DIR + "UnLogin/"; // 未登录数字相册目录
    public static final String THUMBNAIL_DIR = APPDIR + "Thumbnail/"; // 缩略图目录
    public static final String UPDATE_DIR = APPDIR + "Update/"; // 升级APK保存目录
    public static final String CACHE_DIR = APPDIR +"Cache/"; // 临时文件目录

    // 存放在本地的文件名称
    public static final String HEAD_NAME = "head.png";
    /**
     * SharedPreferences file names; the PREF_KEY_ constants below are keys within those files, and
     * nothing here ties each key to a particular file.
     */
    public static final String PREF_NAME_FACE = "preference_face"; // 面孔相关SP文件
    public static final String PREF_NAME_SETTING = "preference_setting"; // 设置相关SP文件
    public static final String PREF_NAME_USER = "preference_user"; // 用户相关SP文件
    public static final String PREF_NAME_ORDER = "preference_order"; // 电商相关SP文件

    public static final String PREF_NAME_MSG = "preference_msg"; // 消息相关SP文件
    public static final String PREF_NAME_VERSION = "preference_version"; // 版本相关SP文件
    public static final String PREF_KEY_PLAY_MUSIC = "play_music"; // 播放音乐
    public static final String PREF_KEY_LAST_SCANTIME = "face_lasttime"; // 最后一次扫面时间
    public static final String PREF_KEY_FIRST_SCAN = "face_firstscan"; // 首次扫面状态
    public static final String PREF_KEY_SHIPPING_ADDRESS = "shipping_address"; // 用户收货地址
    public static final String PREF_KEY_USER_INFO = "user_store_info"; // 用户信息
    public static final String PREF_KEY_PUSH_MESSAGE = "push_message"; // 消息推送
    public static final String PREF_KEY_MESSAGE_SOUND = "message_sound"; // 消息声音
    public static final String PREF_KEY_LOGIN_STATE = "user_login_state";// 登录状态
    public static final String PREF_KEY_MSG_DATA = "msg_data";// 消息实时数据
    public static final String PREF_KEY_VERSION_NAME = "version_name";// 最新版本名称
    public static final String PREF_KEY_VERSION_CODE = "version_code";// 最新版本号
    public static final String PREF_KEY_UPDATE_NAME = "update_name";// 最新升级名称
    public static final String PREF_KEY_UPDATE_FLAG = "update_flag";// 可强制升级标示
    public static final String PREF_KEY_UPDATE_INFO = "update_info";// 可升级信息
    public static final String PREF_KEY_LOADING_MD5 = "loading_md5";
    public static final String PREF_STORY_DATA = "story_data";

    /**
     * Not final, so it can be reassigned at run time; it starts at 30 days.
     */
    public static int MSG_HISTORY_MAXDAY = 30; // 保存最多30天的消息记录

    /*********************************************************************************************************/
    public static final int COMPRESS_BITMAP_PERCENT = 90; // 图片保存百分比
    public static final String PKG_NAME = "com.syvovio.smartalbum";// 数字相册包名
    /**
     * Network type labels held as display text; MOBILE_NET and NO_CONNECT are in Chinese, while
     * WIFI is in English.
     */
    public static final String MOBILE_NET = "数据流量"; // 数据流量
    public static final String WIFI = "WiFi"; // 无线连接
    public static final String NO_CONNECT = "未联网"; // 未联网
    public static final String CONNECT_SUCCESS = "connect_success"; // 连接成功
    public static final String CONNECT_FALSE = "connect_false"; // 连接失败

    /**
     * AESUtils.encrypt receives this key for every HttpDao envelope, and the receiving side must
     * decrypt with the same key, so both must change together.
     */
    public static final String ECOMMERCE_AES_KEY = "AES_KEY_16_BYTES"; // 电商AES密钥

    /**
     * Fast pass is capped at 5 connect attempts and 30 send attempts.
     */
    public static final int FASTPASS_MAX_CONNECT_NUM = 5; // 快传最大尝试连接次数
    public static final int FASTPASS_MAX_SEND_NUM = 30; // 快传最大尝试发送次数

    // 设备分辨率
    public static int ScreenHeight;
    /**
     * Like ScreenHeight, this is not final and holds 0 until some code assigns it.
     */
    public static int ScreenWidth;

    /**
     * The result codes sit next to each other: HTTP_SUCCESS is 1500, HTTP_EXCEPTION 1501 and
     * SIGN_EXCEPTION 1502.
     */
    public static final int SIGN_EXCEPTION = 1502;
    public static final int HTTP_EXCEPTION = 1501;
    public static final int HTTP_SUCCESS = 1500;

    /**
     * Caps of 5 stored addresses and 50 images per story.
     */
    public static final int ADDRESS_MAX_NUM = 5; // 最多保存5个地址
    public static final int STORY_MAX_IMAGE_NUM = 50; // 每个故事中最多保存50张图片

}
