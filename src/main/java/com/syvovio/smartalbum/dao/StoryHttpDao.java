/*
 * Maps each story-square operation to a server action. Every call goes to HttpDao.post with the
 * matching StoryAPI name, except the two batch deletes, which go to postBatch. The constructor
 * fills the shared static client, so a StoryHttpDao has to exist before any request is sent.
 * Results arrive later through the caller's ResponseHandlerInterface. The IOException each method
 * declares comes from the envelope building in HttpDao.
 */
package com.syvovio.smartalbum.dao;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.storysquare.Story;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;

/**
 * The type argument is Story, yet no method here reads or returns a Story; parsing the response is
 * left to the handler.
 */
public class StoryHttpDao extends HttpDao<Story> {

    /**
     * The first instance creates the client through getAsyncHttpClient, and later instances get
     * the same object back and reassign it.
     */
    public StoryHttpDao(){
        super.asyncHttpClient = super.getAsyncHttpClient();
    }

    /**
     * requestParams is encrypted exactly as given, so its keys must already be the field names the
     * server expects.
     */
    public void createStory(Context context,JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.CREATE_STORY, requestParams, handler);
    }

    public void editStory(Context context,JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.UPDATE_STORY, requestParams, handler);
    }

    public void deleteStory(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.DELETE_STORY, requestParams, handler);
    }

    public void getUserPage(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_USERPAGE, requestParams, handler);
    }

    public void getPersonalPage(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_PERSONALPAGE, requestParams, handler);
    }

    public void getStorysByAuthor(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.FIND_STORYS, requestParams, handler);
    }

    public void getPersonalStorysByAuthor(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.FIND_PERSONALSTORYS, requestParams, handler);
    }

    /**
     * Passes null params, so only the action and the version identify this request.
     */
    public void getMusicList(Context context,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_MUSIC, null, handler);
    }

    /**
     * Like getMusicList, this sends no parameters.
     */
    public void getCategories(Context context,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_CATEGORY, null, handler);
    }

    public void getStorys(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_STORYS, requestParams, handler);
    }

    public void likeStory(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.LIKE_STORY, requestParams, handler);
    }

    public void cancelLikeStory(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.CANCEL_LIKE_STORY, requestParams, handler);
    }

    public void collectStory(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.COLLECT_STORY, requestParams, handler);
    }

    public void cancelCollectStory(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.CANCEL_COLLECT_STORY, requestParams, handler);
    }

    public void getCollectStorys(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.FIND_COLLECT_STORY, requestParams, handler);
    }

    /**
     * Sends no parameters; the ads come back through the handler.
     */
    public void getAds(Context context,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_ADS, null, handler);
    }


    public void getStoryDetail(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_STORY_DETAIL, requestParams, handler);
    }

    public void getStoryComments(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_STORY_COMMENT, requestParams, handler);
    }

    public void searchStorys(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.SEARCH_STORYS, requestParams, handler);
    }

    /**
     * Sends no parameters, like the other list queries without arguments.
     */
    public void getLabels(Context context,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.GET_LABELS, null, handler);
    }

    public void registerMsgUser(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException {
        super.post(context, StoryAPI.MSG_REGISTER, requestParams, handler);
    }

    public void findStatistics(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException{
        super.post(context, StoryAPI.FIND_STATISTICS, requestParams, handler);
    }

    public void addStoryComment(Context context, JSONObject requestParams,ResponseHandlerInterface handler) throws IOException{
        super.post(context, StoryAPI.ADD_STORY_COMMENT, requestParams, handler);
    }

    public void getStoryStatus(Context context,JSONObject requestParams,ResponseHandlerInterface handler) throws IOException{
        super.post(context, StoryAPI.GET_STORYS_STATUS, requestParams, handler);
    }

    public void getStoryPraise(Context context,JSONObject requestParams,ResponseHandlerInterface handler) throws IOException{
        super.post(context, StoryAPI.GET_STORY_PRAISE, requestParams, handler);
    }

    /**
     * Sends the same GET_STORY_COMMENT action as getStoryComments, so only the contents of
     * requestParams tell the two requests apart.
     */
    public void getStoryCommentByAuthor(Context context,JSONObject requestParams,ResponseHandlerInterface handler) throws IOException{
        super.post(context, StoryAPI.GET_STORY_COMMENT, requestParams, handler);
    }

    /**
     * requestParams is a preformatted String, which postBatch embeds as a quoted JSON string
     * inside the encrypted envelope rather than as an object.
     */
    public void deletePraise(Context context,String requestParams,ResponseHandlerInterface handler) throws  IOException{
        super.postBatch(context,StoryAPI.BATCH_DEL_PRAISE, requestParams, handler);
    }

    /**
     * Follows the same string-parameter batch route as deletePraise, but with the comment-delete
     * action.
     */
    public void deleteComment(Context context,String requestParams,ResponseHandlerInterface handler) throws  IOException{
        super.postBatch(context, StoryAPI.BATCH_DEL_COMMENT, requestParams, handler);
    }


}
