/*
 * Serves the story platform's func calls from memory. register binds each handler name to a method
 * here and resets the state, and every later server reset runs reset again, which empties the
 * stories, comments, likes and collections, restarts the ids and reloads the categories and ads
 * from story-square.json. A story exists only after create has stored it, so listing, reading,
 * commenting, liking and collecting all find nothing until then.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (part of the server replacement): the story platform's stories (POST .../func).
 * Categories and ads come from stubs/server/story-square.json; stories are the ones created
 * through addStorySquareHandler (or {@link #create}), kept in memory with their comments and the
 * users' likes and collections. Sections: square and search; detail and comments; like and
 * collect; creating.
 */
public final class StoryApi {

    /** Stories a page of a category or a search; comments a page. */
    static final int PAGE = 10;
    static final int COMMENT_PAGE = 10;

    public static final Map<String, JSONObject> STORIES = new LinkedHashMap<>();
    /** storyId → comments, oldest first. */
    public static final Map<String, List<JSONObject>> COMMENTS = new HashMap<>();
    /** userId → ids of the stories liked. */
    static final Map<String, List<String>> LIKES = new HashMap<>();
    /** userId → ids of the stories collected, oldest first. */
    static final Map<String, List<String>> COLLECTS = new HashMap<>();
    public static JSONArray plates = new JSONArray();
    static JSONArray ads = new JSONArray();
    private static int lastId;
    private static long lastTime;

    private StoryApi() {
    }

    public static void register() {
        ReplacementServer.onReset(StoryApi::reset);
        reset();
        // square and search
        ReplacementServer.func("findStoryPlatesHandler", p -> plates);
        ReplacementServer.func("findStoryByPlateIdHandler", p -> storiesOfPlate((JSONObject) p));
        ReplacementServer.func("findStoryListStatusHandler", p -> status((JSONObject) p));
        ReplacementServer.func("findRecmdAdHandler", p -> ads);
        ReplacementServer.func("storySearchHandler", p -> search((JSONObject) p));
        ReplacementServer.func("findHotLabel", p -> hotLabels());
        // detail and comments
        ReplacementServer.func("findDetailStoryHandler", p -> detail((JSONObject) p));
        ReplacementServer.func("findStoryCommentHandler", p -> comments((JSONObject) p));
        ReplacementServer.func("addStoryCommentHandler", p -> addComment((JSONObject) p));
        // like and collect
        ReplacementServer.func("addStoryPraiseHandler", p -> mark(LIKES, (JSONObject) p, "praise_num", "isPraise"));
        ReplacementServer.func("cancelStoryPraiseHandler", p -> unmark(LIKES, (JSONObject) p, "praise_num"));
        ReplacementServer.func("addStoryCollecHandler", p -> mark(COLLECTS, (JSONObject) p, "collect_num", "isCollect"));
        ReplacementServer.func("cancelStoryCollecHandler", p -> unmark(COLLECTS, (JSONObject) p, "collect_num"));
        // creating
        ReplacementServer.func("addStorySquareHandler", p -> {
            JSONObject s = create((JSONObject) p);
            JSONObject out = new JSONObject();
            out.put("storyId", s.getString("id"));
            out.put("story_url", s.getString("story_url"));
            return out;
        });
    }

    static synchronized void reset() {
        STORIES.clear();
        COMMENTS.clear();
        LIKES.clear();
        COLLECTS.clear();
        lastId = 0;
        JSONObject data = JSON.parseObject(readData("story-square.json"));
        plates = data.getJSONArray("plates");
        ads = data.getJSONArray("ads");
    }

    private static String readData(String name) {
        try {
            return new String(Files.readAllBytes(new File("stubs/server/" + name).toPath()), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server/" + name, e);
        }
    }

    /** A new time stamp (ms), later than every earlier one, as the stories' and comments' crtime. */
    static synchronized String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return String.valueOf(lastTime);
    }

    static String str(JSONObject p, String key) {
        String v = p == null ? null : p.getString(key);
        return v == null ? "" : v;
    }

    /** Approved (status not "0") and not hidden: what the square and the search show. */
    static boolean shown(JSONObject s) {
        return !"0".equals(s.getString("status")) && !s.getBooleanValue("isHide");
    }

    /** A copy of a story or comment with the name and avatar of its author (authorId or userId). */
    static JSONObject named(JSONObject o, String idKey) {
        JSONObject out = (JSONObject) o.clone();
        UserApi.Account a = UserApi.byId(o.getString(idKey));
        out.put("member_name", a == null ? "" : a.nickname);
        out.put("member_avatar", a == null ? "" : a.avatar);
        return out;
    }

    /** Newest first. */
    static synchronized List<JSONObject> stories() {
        List<JSONObject> list = new ArrayList<>(STORIES.values());
        Collections.reverse(list);
        return list;
    }

    /** A page of a list, or an empty array when the page is past the end (the end of paging). */
    static Object page(List<JSONObject> list, int from, int size, String key, Object next) {
        if (from >= list.size()) {
            return new JSONArray();
        }
        JSONObject out = new JSONObject();
        out.put(key, new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        if (next != null) {
            out.put("next", next);
        }
        return out;
    }

    // ---- square and search

    static Object storiesOfPlate(JSONObject p) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : stories()) {
            if (shown(s) && str(p, "plate_id").equals(s.getString("plate_id"))) {
                list.add(named(s, "authorId"));
            }
        }
        int from = str(p, "next").isEmpty() ? 0 : Integer.parseInt(str(p, "next"));
        return page(list, from, PAGE, "storyList", String.valueOf(from + PAGE));
    }

    static synchronized Object status(JSONObject p) {
        String user = str(p, "userId");
        JSONArray out = new JSONArray();
        for (Object id : p.getJSONArray("storyIdList")) {
            JSONObject st = new JSONObject();
            st.put("storyId", id);
            st.put("isPraise", has(LIKES, user, (String) id) ? 1 : 0);
            st.put("isCollect", has(COLLECTS, user, (String) id) ? 1 : 0);
            out.add(st);
        }
        return out;
    }

    static Object search(JSONObject p) {
        String key = str(p, "keyword").toLowerCase();
        boolean hidden = p.getBooleanValue("isContainHide");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : stories()) {
            if ("0".equals(s.getString("status")) || (!hidden && s.getBooleanValue("isHide"))) {
                continue;
            }
            StringBuilder text = new StringBuilder(str(s, "title"));
            for (Object k : s.getJSONArray("keywords")) {
                text.append('\n').append(k);
            }
            for (Object b : s.getJSONArray("content")) {
                if ("0".equals(((JSONObject) b).getString("type"))) {
                    text.append('\n').append(((JSONObject) b).getString("data"));
                }
            }
            if (!key.isEmpty() && text.toString().toLowerCase().contains(key)) {
                list.add(named(s, "authorId"));
            }
        }
        int index = Math.max(1, p.getIntValue("pageIndex"));
        return page(list, (index - 1) * PAGE, PAGE, "list", null);
    }

    /** The labels of the shown stories, the most used first. */
    static Object hotLabels() {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (JSONObject s : stories()) {
            if (shown(s)) {
                for (Object k : s.getJSONArray("keywords")) {
                    count.merge(String.valueOf(k), 1, Integer::sum);
                }
            }
        }
        List<String> labels = new ArrayList<>(count.keySet());
        labels.sort((a, b) -> count.get(b) - count.get(a));
        return labels.subList(0, Math.min(10, labels.size()));
    }

    // ---- detail and comments

    /** A story that is gone, or unapproved and asked for by someone else than its author. */
    static JSONObject find(String storyId, String userId) {
        JSONObject s;
        synchronized (StoryApi.class) {
            s = STORIES.get(storyId);
        }
        if (s == null || ("0".equals(s.getString("status")) && !s.getString("authorId").equals(userId))) {
            return null;
        }
        return s;
    }

    static synchronized Object detail(JSONObject p) {
        String user = str(p, "userId");
        JSONObject s = find(str(p, "storyId"), user);
        if (s == null) {
            return new ReplacementServer.Reply(3001, "story deleted or not approved", null);
        }
        s.put("read_num", s.getIntValue("read_num") + 1);
        JSONObject out = named(s, "authorId");
        out.put("isPraise", has(LIKES, user, s.getString("id")) ? "1" : "0");
        out.put("isCollect", has(COLLECTS, user, s.getString("id")) ? "1" : "0");
        boolean commented = false;
        for (JSONObject c : COMMENTS.getOrDefault(s.getString("id"), Collections.emptyList())) {
            commented |= c.getString("userId").equals(user);
        }
        out.put("isCommented", commented ? "1" : "0");
        return out;
    }

    /** Newest first; earliestTime (a crtime) asks for the comments older than it. */
    static synchronized Object comments(JSONObject p) {
        List<JSONObject> all = new ArrayList<>(COMMENTS.getOrDefault(str(p, "storyId"), Collections.emptyList()));
        Collections.reverse(all);
        String before = str(p, "earliestTime");
        JSONArray out = new JSONArray();
        for (JSONObject c : all) {
            if (out.size() < COMMENT_PAGE && (before.isEmpty() || Long.parseLong(c.getString("crtime")) < Long.parseLong(before))) {
                out.add(named(c, "userId"));
            }
        }
        return out;
    }

    public static synchronized Object addComment(JSONObject p) throws Exception {
        JSONObject s = find(str(p, "storyId"), str(p, "userId"));
        if (s == null) {
            return new ReplacementServer.Reply(3001, "story deleted or not approved", null);
        }
        JSONObject c = new JSONObject(new LinkedHashMap<>());
        c.put("id", String.valueOf(++lastId));
        c.put("storyId", s.getString("id"));
        c.put("userId", str(p, "userId"));
        c.put("content", URLDecoder.decode(str(p, "content"), "UTF-8"));
        c.put("crtime", now());
        COMMENTS.computeIfAbsent(s.getString("id"), k -> new ArrayList<>()).add(c);
        s.put("comment_num", s.getIntValue("comment_num") + 1);
        JSONObject out = new JSONObject();
        out.put("id", c.getString("id"));
        return out;
    }

    // ---- like and collect

    static boolean has(Map<String, List<String>> marks, String user, String storyId) {
        return marks.getOrDefault(user, Collections.emptyList()).contains(storyId);
    }

    /** Marks a story for a user; the reply's flag is 1 when it was marked before (nothing changes). */
    static synchronized Object mark(Map<String, List<String>> marks, JSONObject p, String counter, String flag) {
        String id = str(p, "storyId");
        JSONObject s = find(id, str(p, "userId"));
        if (s == null) {
            return new ReplacementServer.Reply(3001, "story deleted or not approved", null);
        }
        JSONObject out = new JSONObject();
        out.put(flag, has(marks, str(p, "userId"), id) ? 1 : 0);
        if (!has(marks, str(p, "userId"), id)) {
            marks.computeIfAbsent(str(p, "userId"), k -> new ArrayList<>()).add(id);
            s.put(counter, s.getIntValue(counter) + 1);
        }
        return out;
    }

    /** Takes the marks off the story (storyId) or stories (storyIdList) given. */
    static synchronized Object unmark(Map<String, List<String>> marks, JSONObject p, String counter) {
        List<String> ids = new ArrayList<>();
        if (p.containsKey("storyIdList")) {
            ids.addAll(p.getJSONArray("storyIdList").toJavaList(String.class));
        } else {
            ids.add(str(p, "storyId"));
        }
        List<String> mine = marks.getOrDefault(str(p, "userId"), new ArrayList<>());
        for (String id : ids) {
            JSONObject s = STORIES.get(id);
            if (mine.remove(id) && s != null) {
                s.put(counter, Math.max(0, s.getIntValue(counter) - 1));
            }
        }
        return null;
    }

    // ---- creating

    /**
     * Stores a story from the create request's body: approved at once, in the category the body
     * names (plate_id) or else the first one.
     */
    public static synchronized JSONObject create(JSONObject p) {
        JSONObject s = new JSONObject(new LinkedHashMap<>());
        String id = String.valueOf(++lastId);
        s.put("id", id);
        s.put("authorId", str(p, "authorId"));
        s.put("plate_id", p.containsKey("plate_id") ? p.getString("plate_id") : plates.getJSONObject(0).getString("id"));
        s.put("face_figure", str(p, "face_figure"));
        s.put("title", str(p, "title"));
        s.put("status", "1");
        s.put("keywords", p.containsKey("keywords") ? p.getJSONArray("keywords") : new JSONArray());
        s.put("crtime", now());
        for (String n : new String[] {"read_num", "praise_num", "collect_num", "comment_num"}) {
            s.put(n, 0);
        }
        s.put("figure_num", p.getIntValue("figure_num"));
        s.put("content", p.containsKey("content") ? p.getJSONArray("content") : new JSONArray());
        s.put("music", p.containsKey("music") ? p.getJSONObject("music") : new JSONObject());
        s.put("isHide", p.getBooleanValue("isHide"));
        s.put("story_url", "http://www.photos.example/story/story_detail.html?storyId=" + id + "&authorId=" + str(p, "authorId"));
        STORIES.put(id, s);
        return s;
    }
}
