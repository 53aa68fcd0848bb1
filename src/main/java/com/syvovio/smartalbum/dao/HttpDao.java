/*
 * Sends story-service requests through one shared asynchronous HTTP client to the single endpoint
 * WS_ROOT, and the action name selects the server operation. getAsyncHttpClient lazily builds the
 * static client with 5-second timeouts. The post and postBatch methods use the static field
 * directly, so getAsyncHttpClient must have run first; StoryHttpDao calls it in its constructor.
 * The JSON-body variants wrap the action and parameters in one object, AES-encrypt its JSON text
 * with ConstData.ECOMMERCE_AES_KEY, and send only the ciphertext plus the app version code.
 * StoryAPI holds the action strings the server dispatches on.
 */
package com.syvovio.smartalbum.dao;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.setting.UpdateManager;
import com.syvovio.smartalbum.tools.AESUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;

import org.apache.http.entity.StringEntity;

/**
 * Abstract, so only concrete DAOs such as StoryHttpDao are created, and all of them share the
 * static client and endpoint.
 */
public abstract class HttpDao<T> implements BaseDao<T> {

    /**
     * WebSevice 调用的时字符转换设置
     */
    protected static final char API_SPLITE = '&';
    protected static final char API_DOT = '.';

    /**
     * Static and shared by every HttpDao subclass instance; it stays null until getAsyncHttpClient
     * assigns it.
     */
    protected static AsyncHttpClient asyncHttpClient;// 声明AsyncHttpClient对象
    public static final String CHARSET = "UTF-8";
    /**
     * 5 * 1000 gives 5000 ms, five seconds, and the same value is reused for the connect, socket
     * and response timeouts.
     */
    public static final int TIMEOUT = 5 * 1000; // 设置请求超时秒数
    public static final int CONNECTION_TIMEOUT = TIMEOUT;
    public static final int SOCKET_TIMEOUT = TIMEOUT;

    /**
     * Creates and configures the client only when the field is null and returns the same instance
     * afterwards, so the timeouts below are applied once; later changes must be made on the
     * returned client.
     */
    public static AsyncHttpClient getAsyncHttpClient() {
        if (asyncHttpClient == null) {
            synchronized (new Object()) {
                asyncHttpClient = new AsyncHttpClient();// 创建异步请求的客户端对象
                asyncHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);// 设置连接超时时间
                asyncHttpClient.setTimeout(SOCKET_TIMEOUT);// 设置请求超时时间
                // The response timeout also gets 5000 ms, so a slow reply fails after five seconds
                // just like a slow connect.
                asyncHttpClient.setResponseTimeout(SOCKET_TIMEOUT);
            }
        }
        return asyncHttpClient;
    }


    // web service 访问路径数据地址
    protected final static String WS_ROOT = URLData.STORY_WEB_URL;

    /**
     * Each StoryHttpDao method passes one of these strings as its action. Renaming a Java constant
     * changes nothing that is sent, but changing a string value changes the action the server
     * receives.
     */
    protected static final class StoryAPI {
        public static final String GET_PERSONALPAGE = "findPersonalPage";
        public static final String GET_USERPAGE = "findHomePage";
        public static final String FIND_PERSONALSTORYS = "findPersonalStoryByAuthorIdHandler";
        public static final String FIND_STORYS = "findStoryByAuthorIdHandler";

        public static final String CREATE_STORY = "addStorySquareHandler";
        public static final String UPDATE_STORY = "updateStorySquareHandler";
        public static final String DELETE_STORY = "deleteStorySquareHandler";
        public static final String GET_MUSIC = "findMusicHandler";
        public static final String GET_CATEGORY = "findStoryPlatesHandler";//获取分类信息
        public static final String GET_STORY_DETAIL = "findDetailStoryHandler";
        public static final String GET_STORYS = "findStoryByPlateIdHandler";
        public static final String GET_STORY_PRAISE = "findStoryPraiseHandler";//获取表态
        public static final String GET_USER_INFO = "batchUserinfoHandler";//批量获取用户信息
        public static final String LIKE_STORY = "addStoryPraiseHandler";
        public static final String CANCEL_LIKE_STORY = "cancelStoryPraiseHandler";
        public static final String COLLECT_STORY = "addStoryCollecHandler";
        public static final String CANCEL_COLLECT_STORY = "cancelStoryCollecHandler";
        public static final String FIND_COLLECT_STORY = "findStoryCollecHandler";
        public static final String GET_STORY_COMMENT = "findStoryCommentHandler";
        public static final String ADD_STORY_COMMENT = "addStoryCommentHandler";
        public static final String GET_ADS = "findRecmdAdHandler";//获取广告位
        public static final String SEARCH_STORYS = "storySearchHandler";//搜索故事
        public static final String MSG_REGISTER = "regMsgUserHandler";//消息注册接口
        public static final String GET_STORYS_STATUS = "findStoryListStatusHandler";//获取故事列表状态
        public static final String GET_LABELS = "findHotLabel";//获取热门标签
        public static final String FIND_STATISTICS = "findStatistics";//获取统计
        //删除属性接口
        public static final String BATCH_DEL_PRAISE = "deleteStoryPraiseHandler";//批量删除表态接口
        public static final String BATCH_DEL_COMMENT = "deleteStoryCommentHandler";//批量删除评论接口
    }

    /**
     * Sends params as ordinary request parameters straight to WS_ROOT, with no encryption and no
     * version field, unlike the JSON overload below.
     */
    protected void post(String action,RequestParams params,ResponseHandlerInterface responseHandlerInterface){
        JSONObject req = new JSONObject();
        req.put("action",action);
        asyncHttpClient.post(WS_ROOT,params,responseHandlerInterface);
    }

    /**
     * POST REQUEST
     * @param action 请求的作用
     * @param requestParams 相应的请求参数
     * @throws IOException
     */
    protected void post(Context context, String action, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        // requestParams may be null, because getMusicList, getCategories, getAds and getLabels
        // pass null.
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("param", requestParams);
        // Encryption has to happen while action and param are still in the object, because both
        // are removed just after and travel only inside this ciphertext.
        String dataJSON = AESUtils.encrypt(data.toJSONString(), ConstData.ECOMMERCE_AES_KEY);
        data.put("json",dataJSON);
        // The version code sits outside the ciphertext as plain JSON next to it.
        data.put("version", UpdateManager.getVersionCode(context));
        // After these removals the body holds exactly two keys, json and version.
        data.remove("param");
        data.remove("action");
        // Encoded as UTF-8 so Chinese text keeps its bytes, matching the charset in the content
        // type passed on the next line.
        StringEntity se = new StringEntity(data.toJSONString(), CHARSET);
        // Uses the static client without a null check, so a NullPointerException follows if no
        // StoryHttpDao or getAsyncHttpClient call has set it.
        asyncHttpClient.post(context,WS_ROOT, se, "application/json;charset=utf-8", handler);
    }

    /**
     * Same envelope as the JSON post, but param is a String, so fastjson writes it as a quoted
     * string value: the input [1,2] is encrypted as "param":"[1,2]" instead of as a nested array.
     */
    protected void postBatch(Context context, String action, String requestParams,ResponseHandlerInterface handler) throws IOException {
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("param",requestParams);
        String dataJSON = AESUtils.encrypt(data.toJSONString(), ConstData.ECOMMERCE_AES_KEY);
        data.put("json",dataJSON);
        data.put("version", UpdateManager.getVersionCode(context));
        data.remove("param");
        data.remove("action");
        StringEntity se = new StringEntity(data.toJSONString(), CHARSET);
        asyncHttpClient.post(context,WS_ROOT, se, "application/json;charset=utf-8", handler);
    }
}
