/*
 * Reports usage events to the analytics SDK through MobclickAgent. The *_ID strings are event
 * identifiers, and the Chinese strings are module names and action labels that callers pass as the
 * attribute key or value. upload sends one key/value attribute per call. Nothing is sent when the
 * network can't be used, or when URLData reports the test environment, so events from test builds
 * are never recorded.
 */
package com.syvovio.smartalbum.data;

import android.content.Context;

import com.syvovio.smartalbum.tools.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class StatsData {
    /**
     * Event identifiers, one per feature area, passed to upload as eventId.
     */
    public static final String UMEVENT_STORY_ID = "story_module";
    public static final String UMEVENT_FASTPASS_ID = "fast_pass";
    public static final String UMEVENT_TVSHOW_ID = "tv_show";
    public static final String UMEVENT_SOCIALSHARE_ID = "social_share";
    public static final String UMEVENT_ECOMMERCE_ID = "e_commerce";
    public static final String UMEVENT_USERSYSTEM_ID = "user_system";
    public static final String UMEVENT_SETTINGABOUT_ID = "setting_about";

    /**
     * Each group starts with a module label and continues with the labels for that module's
     * actions.
     */
    public static final String UMEVENT_SETTINGABOUT = "设置关于";
    public static final String UMEVENT_SETTINGABOUT_UPDATE = "软件更新";
    public static final String UMEVENT_SETTINGABOUT_FEEDBACK = "意见反馈";
    public static final String UMEVENT_SETTINGABOUT_CLEARCACHE = "清空缓存";

    public static final String UMEVENT_STORY = "故事";
    public static final String UMEVENT_STORY_CREATE = "创建故事";
    public static final String UMEVENT_STORY_EDIT = "编辑故事";
    public static final String UMEVENT_STORY_SYNC = "同步故事";
    public static final String UMEVENT_STORY_LIKE = "点赞故事";
    public static final String UMEVENT_STORY_COLLECT = "收藏故事";
    public static final String UMEVENT_STORY_COMMENT = "评论故事";
    public static final String UMEVENT_STORY_DELETE = "删除故事";

    public static final String UMEVENT_FASTPASS = "快传";
    public static final String UMEVENT_FASTPASS_SEND = "发送图片";
    public static final String UMEVENT_FASEPASS_RECEIVE = "接收图片";
    public static final String UMEVENT_FASTPASS_RECORD = "查看传输记录";

    public static final String UMEVENT_TVSHOW = "电视放映";
    public static final String UMEVENT_TVSHOW_SEARCH = "搜索电视";
    public static final String UMEVENT_TVSHOW_PLAY = "放映图片";

    public static final String UMEVENT_SOCIALSHARE = "社交分享";
    public static final String UMEVENT_SOCIALSHARE_STORY = "分享故事";
    public static final String UMEVENT_SOCIALSHARE_COUPON = "分享优惠券";
    public static final String UMEVENT_SOCIALSHARE_APP = "推荐APP";

    public static final String UMEVENT_USERSYSTEM = "用户系统";
    public static final String UMEVENT_USERSYSTEM_LOGIN = "登录";
    public static final String UMEVENT_USERSYSTEM_REGISTER = "注册";
    public static final String UMEVENT_USERSYSTEM_LOGOUT = "退出";
    public static final String UMEVENT_USERSYSTEM_RESETPWD = "重置密码";
    public static final String UMEVENT_USERSYSTEM_HEAD = "修改头像";
    public static final String UMEVENT_USERSYSTEM_NICKNAME = "修改昵称";
    public static final String UMEVENT_USERSYSTEM_FINDPWD = "找回密码";

    public static final String UMEVENT_ECOMMERCE = "电商平台";
    public static final String UMEVENT_ECOMMERCE_GOOD_DETAIL = "查看商品";
    public static final String UMEVENT_ECOMMERCE_ORDER_CREATE = "创建订单";
    public static final String UMEVENT_ECOMMERCE_ORDER_PAY = "支付订单";
    public static final String UMEVENT_ECOMMERCE_ORDER_CANCEL = "取消订单";
    public static final String UMEVENT_ECOMMERCE_ADDRESS_ADD = "添加地址";
    public static final String UMEVENT_ECOMMERCE_ADDRESS_EDIT = "编辑地址";
    public static final String UMEVENT_ECOMMERCE_ADDRESS_DELETE = "删除地址";
    public static final String UMEVENT_ECOMMERCE_ADDRESS_DEFAULT = "设置默认地址";

    /**
     * 数据上传统计
     * @param context 上下文环境
     * @param eventId 事件标识
     * @param keyId 事件关键字
     * @param key 关键字内容
     */
    public static void upload(final Context context, String eventId, String keyId, String key){
        // canUseNet is checked first, so the test flag is read only when a network is usable. With
        // testFlag false in URLData, events are uploaded whenever a network is available.
        if(!NetUtil.canUseNet(context) || URLData.getTestFlag()){
            return;
        }
        // Builds a new single-entry map on each call, with keyId mapped to key, so sending two
        // attributes takes two calls; HashMap stores a null key or value as given.
        Map<String,String> event = new HashMap<String, String>();
        event.put(keyId,key);
        // eventId becomes the event name and the map supplies its attributes.
        MobclickAgent.onEvent(context,eventId,event);
    }
}
