/*
 * Holds one story as exchanged as JSON through fastjson: each @JSONField maps a server key onto a
 * field, for example plate_id onto cateId and content onto the brick list. The ordered StoryBrick
 * list is the story body. getImageList, getUploadImageList and toString each walk that list and
 * filter it by brick type, so all three need bricks to be non-null. Getters marked serialize =
 * false are derived values and stay out of JSON output. Equality depends on id alone.
 */
package com.syvovio.smartalbum.storysquare;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syvovio.smartalbum.createstory.MusicItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Story implements Serializable {
    private static final long serialVersionUID = 8707772899179868590L;

    /**
     * These status values are strings, to match the String status field, so they must be compared
     * with equals rather than ==.
     */
    public static final String STATUS_NO_PASS = "0";
    public static final String STATUS_PASS = "1";
    public static final String STATUS_BEST = "3";

    /**
     * Unlike the status strings above, this is an int, so it cannot be compared with the status
     * field directly.
     */
    public static final int STATUS_NOT_EXISTS = 3001;

    @JSONField(name = "id")
    private String id;
    @JSONField(name = "authorId")
    private String authorId;
    /**
     * Category id, read from the plate_id key.
     */
    @JSONField(name = "plate_id")
    private String cateId;
    @JSONField(name = "face_figure")
    private String cover;
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "status")
    private String status;
    /**
     * Read from keywords. It may be null, and isEmpty treats null the same as an empty list.
     */
    @JSONField(name = "keywords")
    private List<String> lables;
    @JSONField(name = "crtime")
    private String createTime;
    @JSONField(name = "read_num")
    private int viewCount;
    @JSONField(name = "praise_num")
    private int likeCount;
    @JSONField(name = "collect_num")
    private int collectionCount;
    @JSONField(name = "comment_num")
    private int commentCount;
    /**
     * Collected and liked flags are kept as strings, not booleans.
     */
    @JSONField(name = "isCollect")
    private String isCollected;
    @JSONField(name = "isPraise")
    private String isLiked;
    @JSONField(name = "figure_num")
    private int imgCount;
    private String isCommented;
    /**
     * Starts as an empty list so that the brick-walking methods can iterate over a freshly built
     * Story.
     */
    @JSONField(name = "content")
    private List<StoryBrick> bricks = new ArrayList<StoryBrick>();
    private MusicItem music;
    @JSONField(name = "member_name")
    private String memberName;
    private User user;
    @JSONField(name = "member_avatar")
    private String memberAvatar;
    @JSONField(name = "isHide")
    private boolean isHide = false;
    @JSONField(name = "story_url")
    private String sharedUrl;
    private List<Comment> commentList = new ArrayList<Comment>();

    /**
     * Two stories are equal when their ids are set and match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        // A story whose id is null equals only itself. The other story's id may be null, because
        // equals is called on this.id.
        return this == o || (o != null && (o instanceof Story) && this.id != null && this.id.equals(((Story) o).getId()));
    }

    public String getAuthorId() {
        return authorId;
    }

    public List<StoryBrick> getBricks() {
        return bricks;
    }

    public String getCateId() {
        return cateId;
    }

    public int getCollectionCount() {
        return collectionCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    public String getCover() {
        return cover;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean isHide) {
        this.isHide = isHide;
    }

    /**
     * Collects the data of image bricks in body order, whether each is a URL or a local path. For
     * example, bricks [text, image a, image b] give [a, b]. This getter is not marked serialize =
     * false.
     */
    public List<String> getImageList() {
        List<String> imgs = new ArrayList<String>();
        for (StoryBrick storyBrick : bricks) {
            if (storyBrick.getType() == StoryBrick.IMAGE_BRICK) {
                imgs.add(storyBrick.getData());
            }
        }
        return imgs;
    }

    public int getImgCount() {
        return imgCount;
    }

    public String getIsCollected() {
        return isCollected;
    }

    public String getIsCommented() {
        return isCommented;
    }

    public String getIsLiked() {
        return isLiked;
    }

    public List<String> getLables() {
        return lables;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getMemberAvatar() {
        return memberAvatar;
    }

    public String getMemberName() {
        return memberName;
    }

    public MusicItem getMusic() {
        return music;
    }

    public String getSharedUrl() {
        return sharedUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    @JSONField(serialize = false)
    public List<String> getUploadImageList() {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(cover) && !cover.startsWith("http://")) {
            list.add(cover);
        }

        for (StoryBrick item : bricks) {
            // Empty image data is skipped before the prefix check, so startsWith is never called
            // on null.
            if (item.getType() == StoryBrick.IMAGE_BRICK && !TextUtils.isEmpty(item.getData())) {
                String imgPath = item.getData();
                if (!imgPath.startsWith("http://")) {
                    list.add(imgPath);
                }
            }
        }
        return list;
    }

    public User getUser() {
        return user;
    }

    public int getViewCount() {
        return viewCount;
    }

    @JSONField(serialize = false)
    public boolean hasData() {
        // True when the title, the cover or a non-empty brick list is present. Music and labels
        // are ignored here. Because && binds tighter than ||, the null check guards the size test.
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(cover) || bricks != null && bricks.size() != 0;
    }

    @JSONField(serialize = false)
    public boolean isEmpty() {
        // Stricter than !hasData, because music and labels must also be absent. A story holding
        // only music is therefore neither hasData nor isEmpty.
        return TextUtils.isEmpty(cover) && TextUtils.isEmpty(title) && music == null &&
                (bricks == null || bricks.size() <= 0) && (lables == null || lables.size() <= 0);
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    /**
     * Replaces the list by reference. Passing null makes the for-each loops in getImageList,
     * getUploadImageList and toString throw a NullPointerException.
     */
    public void setBricks(List<StoryBrick> bricks) {
        this.bricks = bricks;
    }

    public void setCateId(String cateId) {
        this.cateId = cateId;
    }

    public void setCollectionCount(int collectionCount) {
        this.collectionCount = collectionCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImgCount(int imgCount) {
        this.imgCount = imgCount;
    }

    public void setIsCollected(String isCollected) {
        this.isCollected = isCollected;
    }

    public void setIsCommented(String isCommented) {
        this.isCommented = isCommented;
    }

    public void setIsLiked(String isLiked) {
        this.isLiked = isLiked;
    }

    public void setLables(List<String> lables) {
        this.lables = lables;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setMemberAvatar(String memberAvatar) {
        this.memberAvatar = memberAvatar;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMusic(MusicItem music) {
        this.music = music;
    }

    public void setSharedUrl(String sharedUrl) {
        this.sharedUrl = sharedUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    @Override
    public String toString() {
        // Returns only the body text: the data of each text brick followed by a newline, in order.
        // Image bricks are skipped, so [text A, image, text B] gives "A\nB\n", and a story with no
        // text bricks gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (StoryBrick storyBrick : bricks) {
            if (storyBrick.getType() == StoryBrick.TEXT_BRICK) {
                sb.append(storyBrick.getData() + "\n");
            }
        }
        return sb.toString();
    }
}
