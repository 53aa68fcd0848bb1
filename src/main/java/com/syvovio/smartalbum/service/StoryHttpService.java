/*
 * Turns story, music, comment, like and collection operations into fastjson request bodies and
 * hands each body to a StoryHttpDao along with the caller's response handler. Every public method
 * returns void, so results reach the caller only through that handler. Each method copies its
 * arguments under fixed JSON keys, some snake_case such as plate_id and face_figure and the rest
 * camelCase. The only state is one DAO built in the constructor and shared by every call, and no
 * method depends on another having run first.
 */
package com.syvovio.smartalbum.service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.createstory.MusicItem;
import com.syvovio.smartalbum.dao.StoryHttpDao;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryBrick;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.util.List;

public class StoryHttpService extends HttpService<Story> {

	/**
	 * Set once in the constructor, so every method can use it without a null check.
	 */
	private StoryHttpDao storyDao = null;

	public StoryHttpService() {
		storyDao = new StoryHttpDao();
	}

	/**
	 * Missing optional parts are still sent. A null music becomes an empty object, and null
	 * keywords or content become empty arrays, so the music, keywords and content keys are always
	 * present. For example, two bricks produce a two-element content array.
	 */
	public void createStory(Context context, String authorId, String faceFigure, String title, List<StoryBrick> content, List<String> keywords,
	                        MusicItem music, int imgnum, boolean isHide, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		jsonObj.put("title", title);
		jsonObj.put("face_figure", faceFigure);
		jsonObj.put("figure_num", imgnum);
		jsonObj.put("isHide", isHide);
		JSONObject musicjson = new JSONObject();
		// Without music the key still holds {} rather than being left out.
		if (music != null) {
			musicjson.put("url", music.getUrl());
			musicjson.put("title", music.getTitle());
			musicjson.put("artist", music.getArtist());
		}
		jsonObj.put("music", musicjson);

		// Round-trips the list through a JSON string to get a JSONArray. The null check below
		// covers a parse that yields no array, so "keywords" always holds an array.
		JSONArray keywordsJson = JSON.parseArray(JSON.toJSONString(keywords));
		if (keywordsJson == null)
			keywordsJson = new JSONArray();

		jsonObj.put("keywords", keywordsJson);

		JSONArray jsonArray = new JSONArray();
		JSONObject itemJson;
		if (content != null) {
			for (StoryBrick item : content) {
				itemJson = new JSONObject();
				// The brick type is sent as text, so a type of 1 goes as "1". The format key
				// carries the brick's content alignment.
				itemJson.put("type", String.valueOf(item.getType()));
				itemJson.put("data", item.getData());
				itemJson.put("format", item.getContentAlign());
				jsonArray.add(itemJson);
			}
		}
		jsonObj.put("content", jsonArray);
		storyDao.createStory(context, jsonObj, responseHandler);
	}

	/**
	 * Builds the same music, keywords and content parts as createStory, adds the story's id,
	 * status, counters and URL, and sends the result to the DAO's edit call. The counters are sent
	 * exactly as supplied, so the caller must pass the values it wants stored.
	 */
	public void editStory(Context context, String id, String plateId, String status, int praiseNum, int readNum, int collectNum, int commentNum,
	                      String authorId, String faceFigure, String title, List<StoryBrick> content, List<String> keywords, MusicItem music, int imgnum,
	                      boolean isHide, String story_url, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("authorId", authorId);
		jsonObj.put("title", title);
		jsonObj.put("plate_id", plateId);
		jsonObj.put("face_figure", faceFigure);
		jsonObj.put("status", status);
		jsonObj.put("praise_num", praiseNum);
		jsonObj.put("read_num", readNum);
		jsonObj.put("collect_num", collectNum);
		jsonObj.put("comment_num", commentNum);
		jsonObj.put("figure_num", imgnum);
		jsonObj.put("isHide", isHide);
		jsonObj.put("story_url", story_url);

		JSONObject musicjson = new JSONObject();
		if (music != null) {
			musicjson.put("url", music.getUrl());
			musicjson.put("title", music.getTitle());
			musicjson.put("artist", music.getArtist());
		}
		jsonObj.put("music", musicjson);

		JSONArray keywordsJson = JSON.parseArray(JSON.toJSONString(keywords));
		if (keywordsJson == null)
			keywordsJson = new JSONArray();

		jsonObj.put("keywords", keywordsJson);

		JSONArray jsonArray = new JSONArray();
		JSONObject itemJson;
		if (content != null) {
			for (StoryBrick item : content) {
				itemJson = new JSONObject();
				itemJson.put("type", String.valueOf(item.getType()));
				itemJson.put("data", item.getData());
				itemJson.put("format", item.getContentAlign());
				jsonArray.add(itemJson);
			}
		}
		jsonObj.put("content", jsonArray);
		storyDao.editStory(context, jsonObj, responseHandler);
	}

	/**
	 * Only the story id is sent; no author or user accompanies the delete.
	 */
	public void deleteStory(Context context, String id, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		storyDao.deleteStory(context, jsonObj, responseHandler);
	}

	/**
	 * Takes no parameters beyond the handler, so the DAO sends the request without a body built
	 * here. getCategories, getAds and getLabels work the same way.
	 */
	public void getMusicList(Context context, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.getMusicList(context, responseHandler);
	}

	public void getCategories(Context context, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.getCategories(context, responseHandler);
	}

	/**
	 * Differs from getPersonalPage by also sending the viewing user's id next to the author's.
	 */
	public void getUserPage(Context context, String authorId, String userId, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		jsonObj.put("userId", userId);
		storyDao.getUserPage(context, jsonObj, responseHandler);
	}

	public void getPersonalPage(Context context, String authorId, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		storyDao.getPersonalPage(context, jsonObj, responseHandler);
	}

	/**
	 * earliestTime is passed through unchanged as a string. getPersonalStorysByAuthor sends the
	 * same body without userId.
	 */
	public void getStorysByAuthor(Context context, String authorId, String userId, String earliestTime, ResponseHandlerInterface responseHandler)
	        throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		jsonObj.put("userId", userId);
		jsonObj.put("earliestTime", earliestTime);
		storyDao.getStorysByAuthor(context, jsonObj, responseHandler);
	}

	public void getPersonalStorysByAuthor(Context context, String authorId, String earliestTime, ResponseHandlerInterface responseHandler)
	        throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		jsonObj.put("earliestTime", earliestTime);
		storyDao.getPersonalStorysByAuthor(context, jsonObj, responseHandler);
	}

	/**
	 * The category id goes under plate_id, and next is forwarded unchanged.
	 */
	public void getStorys(Context context, String userId, String cateId, String next, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("userId", userId);
		jsonObj.put("next", next);
		jsonObj.put("plate_id", cateId);
		storyDao.getStorys(context, jsonObj, responseHandler);
	}

	/**
	 * cateId is sent as plate_id, the same key mapping used by getStorys and addStoryComment.
	 */
	public void likeStory(Context context, String storyId, String cateId, String userId, String authorId, ResponseHandlerInterface responseHandler)
	        throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("plate_id", cateId);
		jsonObj.put("userId", userId);
		jsonObj.put("authorId", authorId);
		storyDao.likeStory(context, jsonObj, responseHandler);
	}

	public void cancelLikeStory(Context context, String storyId, String userId, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("userId", userId);
		storyDao.cancelLikeStory(context, jsonObj, responseHandler);
	}

	/**
	 * Sends the author's id as well as the collecting user's id.
	 */
	public void collectStory(Context context, String storyId, String userId, String authorId, ResponseHandlerInterface responseHandler)
	        throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("userId", userId);
		jsonObj.put("authorId", authorId);
		storyDao.collectStory(context, jsonObj, responseHandler);
	}

	/**
	 * Converts the array into a list of strings under storyIdList, so several stories are
	 * un-collected in one request. A one-element array still goes as a one-element list.
	 */
	public void cancelCollectStory(Context context, String[] storyIds, String userId, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyIdList", JSON.parseArray(JSON.toJSONString(storyIds), String.class));
		jsonObj.put("userId", userId);
		storyDao.cancelCollectStory(context, jsonObj, responseHandler);
	}

	public void getCollectStorys(Context context, String userId, String earliestTime, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("userId", userId);
		jsonObj.put("earliestTime", earliestTime);
		storyDao.getCollectStorys(context, jsonObj, responseHandler);
	}

	public void getAds(Context context, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.getAds(context, responseHandler);
	}

	// The requesting user is sent as the author as well.
	public void getStoryDetail(Context context, String storyId, String userId, ResponseHandlerInterface responseHandler) throws IOException {
		// Uses the same DAO call as the five-argument overload and differs only in the authorId
		// value.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("userId", userId);
		jsonObj.put("authorId", userId);
		storyDao.getStoryDetail(context, jsonObj, responseHandler);
	}

	/**
	 * Lets the viewing user and the story's author be different people.
	 */
	public void getStoryDetail(Context context, String storyId, String userId, String authorId, ResponseHandlerInterface responseHandler)
	        throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("userId", userId);
		jsonObj.put("authorId", authorId);
		storyDao.getStoryDetail(context, jsonObj, responseHandler);
	}

	/**
	 * Comments are requested per story, with earliestTime passed through as a string.
	 */
	public void getStoryComments(Context context, String storyId, String earliestTime, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("earliestTime", earliestTime);
		storyDao.getStoryComments(context, jsonObj, responseHandler);
	}

	/**
	 * isContainHide is fixed to false, so a search never asks for hidden stories.
	 */
	public void searchStorys(Context context, String keyWord, long pageIndex, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("keyword", keyWord);
		jsonObj.put("pageIndex", pageIndex);
		jsonObj.put("isContainHide", false);
		storyDao.searchStorys(context, jsonObj, responseHandler);
	}

	public void getLabels(Context context, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.getLabels(context, responseHandler);
	}

	/**
	 * Statistics are requested for a single user id.
	 */
	public void findStatistics(Context context, String userId, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("userId", userId);
		storyDao.findStatistics(context, jsonObj, responseHandler);
	}

	/**
	 * Here "content" is the comment's plain text, not the brick array that createStory sends under
	 * the same key.
	 */
	public void addStoryComment(Context context, String storyId, String userId, String content, String cateId, String authorId,
	                            ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("storyId", storyId);
		jsonObj.put("userId", userId);
		jsonObj.put("content", content);
		jsonObj.put("plate_id", cateId);
		jsonObj.put("authorId", authorId);
		storyDao.addStoryComment(context, jsonObj, responseHandler);
	}

	/**
	 * JSON.toJSON converts the list directly rather than round-tripping through a string as the
	 * keyword code does.
	 */
	public void getStoryStatus(Context context, String userId, List<String> storyIds, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("userId", userId);
		jsonObj.put("storyIdList", JSON.toJSON(storyIds));
		storyDao.getStoryStatus(context, jsonObj, responseHandler);
	}

	/**
	 * earliestTime is sent only when positive, so passing 0 sends a body holding just authorId.
	 */
	public void getStoryPraise(Context context, String authorId, long earliestTime, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		if (earliestTime > 0)
			jsonObj.put("earliestTime", earliestTime);
		storyDao.getStoryPraise(context, jsonObj, responseHandler);
	}

	/**
	 * Applies the same positive-only rule to earliestTime as getStoryPraise.
	 */
	public void getStoryCommentByAuthor(Context context, String authorId, long earliestTime, ResponseHandlerInterface responseHandler) throws IOException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("authorId", authorId);
		if (earliestTime > 0)
			jsonObj.put("earliestTime", earliestTime);
		storyDao.getStoryCommentByAuthor(context, jsonObj, responseHandler);
	}

	/**
	 * idsJson arrives as JSON text and is forwarded unchanged, unlike the other methods, which
	 * build a JSONObject here.
	 */
	public void deletePraise(Context context, String idsJson, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.deletePraise(context, idsJson, responseHandler);
	}

	/**
	 * Like deletePraise, forwards caller-built JSON text without wrapping it.
	 */
	public void deleteComment(Context context, String idsJson, ResponseHandlerInterface responseHandler) throws IOException {
		storyDao.deleteComment(context, idsJson, responseHandler);
	}
}
