/*
 * Chooses between production and test server roots with one compile-time flag and builds every
 * service URL from those roots. Because testFlag is private static final, every derived URL is
 * fixed when the class loads, and switching environments means editing the flag and rebuilding.
 * getTestFlag exposes the flag so StatsData can skip analytics in test builds.
 */
package com.syvovio.smartalbum.data;

public class URLData {

    private static final boolean testFlag = false; // APK测试标识

    // 生产与测试环境地址
    private static final String MANAGER_PLATFORM_FORMAL = "http://server.photos.example:8080";
    private static final String MANAGER_PLATFORM_TEST = "http://test.photos.example:3306";
    private static final String OFFICIAL_URL_FORMAL = "http://www.photos.example";
    private static final String OFFICIA_URL_TEST = "http://shoptest.photos.example/shop/index.php";
    private static final String ECOMMERCE_URL_FORMAL = "http://www.photos.example";
    private static final String ECOMMERCE_URL_TEST = "http://shoptest.photos.example";

    // 对外统一URL链接，对应于生产或者测试环境
    private static final String MANAGER_PLATFORM = testFlag ? MANAGER_PLATFORM_TEST : MANAGER_PLATFORM_FORMAL;
    public static final String OFFICIAL_URL = testFlag ? OFFICIA_URL_TEST : OFFICIAL_URL_FORMAL;
    public static final String ECOMMERCE_URL = testFlag ? ECOMMERCE_URL_TEST : ECOMMERCE_URL_FORMAL;

    // 数字媒体服务链接
    public static final String FEEDBACK_URL = MANAGER_PLATFORM + "/albumthird/mobile/func"; // 意见反馈
    /**
     * FEEDBACK_URL, UPDATE_URL and STORY_WEB_URL all resolve to the same path.
     */
    public static final String UPDATE_URL = MANAGER_PLATFORM + "/albumthird/mobile/func";// 软件更新链接
    public static final String LOAD_QUERY_URL = MANAGER_PLATFORM + "/albumthird/mobile/getLaunchImage";// 启动图片查询链接
    public static final String GET_LINK_URL = MANAGER_PLATFORM + "/cs/fileapi/info/imgurl";

    // 官方网站链接
    public static final String CHAT_URL = OFFICIAL_URL + ":8090";
    public static final String UPLOAD_IMAGE_URL = MANAGER_PLATFORM + "/cs/fileapi/file/getPublicUploadToken?json=";
    public static final String STORY_IMG_URL = "http://img.photos.example";
    public static final String STORY_WEB_URL = MANAGER_PLATFORM + "/albumthird/mobile/func";

    // 电商相关链接
    public static final String PAY_SIGN_URL = ECOMMERCE_URL + "/mobile/index.php?act=alipay&op=pay"; // 支付宝商户平台链接
    /**
     * Not final, so it can be reassigned at run time; its starting value is 3.
     */
    public static int DDMEITU_STORE_ID = 3; // 电子相册门店ID

    // 应用下载地址
    public static final String DOWNLOAD_APK_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.smartalbum";

    public static boolean getTestFlag(){
        return testFlag;
    }
}
