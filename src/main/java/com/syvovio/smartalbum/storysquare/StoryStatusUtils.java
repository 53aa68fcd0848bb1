/*
 * Keeps one shared list of listeners and passes each story change to every registered listener, in
 * registration order, by calling the matching listener method. Changes are like/collect-style
 * handler toggles, deletions and updates. The instance is created on first use and stays alive for
 * the life of the process, so each listener must remove itself or the list keeps it reachable.
 */
package com.syvovio.smartalbum.storysquare;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理故事数据变化的管理单例
 */
public class StoryStatusUtils {

    private static StoryStatusUtils storyStatusUtils;

    /**
     * Instance is created lazily on the first call, and every later call returns that same object.
     */
    public static StoryStatusUtils getInstance() {
        if (storyStatusUtils == null) {
            storyStatusUtils = new StoryStatusUtils();
        }
        return storyStatusUtils;
    }

    /**
     * An ArrayList accepts the same listener twice, which means two calls per notification, and
     * remove takes out only the first match.
     */
    private List<StoryChangeLinstener> linsteners = new ArrayList<StoryChangeLinstener>();

    //注册故事变化监听器
    public void   addStoryHandlerLinstener(StoryChangeLinstener linstener){
        this.linsteners.add(linstener);
    }

    //注销故事变化监听器
    public void removeStoryHandlerLinstener(StoryChangeLinstener linstener){
        this.linsteners.remove(linstener);
    }
    /**
     * Handler names the kind of change. StorySearchFragment treats "comment" specially and passes
     * any other name straight to its page.
     */
    public void notifyHandlerChange(String storyId, String handler, boolean isActive){
        for (StoryChangeLinstener linstener : linsteners){
            linstener.onHandlerChange(storyId, handler, isActive);
        }
    }

    public void notifyDeleteStory(String storyId){
        for (StoryChangeLinstener linstener : linsteners){
            linstener.onDelete(storyId);
        }
    }

    public void notifyUpdateStory(String storyId, Story story){
        for (StoryChangeLinstener linstener : linsteners){
            linstener.onUpdate(storyId, story);
        }
    }

    public interface StoryChangeLinstener{
        void onHandlerChange(String storyId, String handler, boolean isActive);
        void onDelete(String storyId);
        void onUpdate(String storyId, Story story);
    }

}
