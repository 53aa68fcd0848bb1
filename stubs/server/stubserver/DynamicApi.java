package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in (part of the server replacement): the story platform's "dynamics" of an author, the
 * likes and comments others gave their stories (findStoryPraiseHandler, findStoryCommentHandler
 * with an authorId), and the author's deleting of them from that list. Comments are read from
 * {@link StoryApi}'s store; likes are recorded here as they come, since StoryApi keeps no time for
 * them: this class wraps addStoryPraiseHandler, so it must come after StoryApi in AREAS.
 * An item: {id, storyId, userId, member_name, member_avatar, content, crtime}; crtime is
 * yyyyMMddHHmmssSSS (the app reads its first 12 digits as the date), newest first, paged by
 * earliestTime.
 */
public final class DynamicApi {

    static final int PAGE = 10;

    /** Likes given: {id, storyId, userId, crtime}, oldest first. */
    private static final List<JSONObject> PRAISES = new ArrayList<>();
    /** Ids of the likes ("p…") and comments ("c…") the authors deleted from their lists. */
    private static final Set<String> DELETED = new HashSet<>();
    private static int lastId;

    private DynamicApi() {
    }

    public static void register() {
        ReplacementServer.onReset(DynamicApi::reset);
        ReplacementServer.func("addStoryPraiseHandler", p -> praise((JSONObject) p));
        ReplacementServer.func("findStoryPraiseHandler", p -> list((JSONObject) p, true));
        ReplacementServer.func("findStoryCommentHandler", p -> ((JSONObject) p).containsKey("authorId")
                ? list((JSONObject) p, false) : StoryApi.comments((JSONObject) p));
        ReplacementServer.func("deleteStoryPraiseHandler", p -> delete((JSONArray) p));
        ReplacementServer.func("deleteStoryCommentHandler", p -> delete((JSONArray) p));
    }

    static synchronized void reset() {
        PRAISES.clear();
        DELETED.clear();
        lastId = 0;
    }

    private static Object praise(JSONObject p) {
        String user = StoryApi.str(p, "userId");
        String story = StoryApi.str(p, "storyId");
        synchronized (StoryApi.class) {
            boolean before = StoryApi.has(StoryApi.LIKES, user, story);
            Object r = StoryApi.mark(StoryApi.LIKES, p, "praise_num", "isPraise");
            if (!before && StoryApi.has(StoryApi.LIKES, user, story)) {
                synchronized (DynamicApi.class) {
                    JSONObject d = new JSONObject();
                    d.put("id", "p" + (++lastId));
                    d.put("storyId", story);
                    d.put("userId", user);
                    d.put("crtime", StoryApi.now());
                    PRAISES.add(d);
                }
            }
            return r;
        }
    }

    /** The author's likes (or comments) still standing and not deleted, newest first. */
    private static Object list(JSONObject p, boolean praises) {
        String author = StoryApi.str(p, "authorId");
        String before = StoryApi.str(p, "earliestTime");
        List<JSONObject> all = new ArrayList<>();
        synchronized (StoryApi.class) {
            synchronized (DynamicApi.class) {
                if (praises) {
                    for (JSONObject d : PRAISES) {
                        if (StoryApi.has(StoryApi.LIKES, d.getString("userId"), d.getString("storyId"))) {
                            all.add(item(d, d.getString("id"), ""));
                        }
                    }
                } else {
                    for (List<JSONObject> cs : StoryApi.COMMENTS.values()) {
                        for (JSONObject c : cs) {
                            all.add(item(c, "c" + c.getString("id"), c.getString("content")));
                        }
                    }
                }
                JSONArray out = new JSONArray();
                all.sort((a, b) -> Long.compare(b.getLongValue("crtime"), a.getLongValue("crtime")));
                for (JSONObject d : all) {
                    JSONObject s = StoryApi.STORIES.get(d.getString("storyId"));
                    if (s != null && author.equals(s.getString("authorId")) && !DELETED.contains(d.getString("id"))
                            && (before.isEmpty() || d.getLongValue("crtime") < Long.parseLong(before))
                            && out.size() < PAGE) {
                        out.add(d);
                    }
                }
                return out;
            }
        }
    }

    private static JSONObject item(JSONObject from, String id, String content) {
        JSONObject d = new JSONObject(new LinkedHashMap<>());
        d.put("id", id);
        d.put("storyId", from.getString("storyId"));
        d.put("userId", from.getString("userId"));
        UserApi.Account a = UserApi.byId(from.getString("userId"));
        d.put("member_name", a == null ? "" : a.nickname);
        d.put("member_avatar", a == null ? "" : a.avatar);
        d.put("content", content);
        d.put("crtime", Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS")
                .format(new Date(Long.parseLong(from.getString("crtime"))))));
        return d;
    }

    /** param: [{id}] */
    private static synchronized Object delete(JSONArray ids) {
        for (int i = 0; i < ids.size(); i++) {
            DELETED.add(ids.getJSONObject(i).getString("id"));
        }
        return null;
    }
}
