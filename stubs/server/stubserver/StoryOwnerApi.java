package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (part of the server replacement): the story platform's owner side (POST .../func), on
 * {@link StoryApi}'s stories, likes, collections and comments: the music list (from
 * stubs/server/story-music.json, each track served as a short tone under /music/), editing and
 * deleting a story, a user's counts, an author's page and stories a page at a time, and a user's
 * collections a page at a time.
 */
public final class StoryOwnerApi {

    /** Stories of an author a page; collections a page. */
    static final int AUTHOR_PAGE = 5;
    static final int COLLECT_PAGE = 10;

    private static JSONArray music = new JSONArray();

    private StoryOwnerApi() {
    }

    public static void register() {
        ReplacementServer.onReset(StoryOwnerApi::reset);
        reset();
        ReplacementServer.func("findMusicHandler", p -> music);
        ReplacementServer.path("/music/", StoryOwnerApi::track);
        ReplacementServer.func("updateStorySquareHandler", p -> update((JSONObject) p));
        ReplacementServer.func("deleteStorySquareHandler", p -> delete((JSONObject) p));
        ReplacementServer.func("findStatistics", p -> statistics((JSONObject) p));
        ReplacementServer.func("findHomePage", p -> counts(StoryApi.str((JSONObject) p, "authorId"), true));
        ReplacementServer.func("findPersonalPage", p -> counts(StoryApi.str((JSONObject) p, "authorId"), false));
        ReplacementServer.func("findStoryByAuthorIdHandler", p -> ofAuthor((JSONObject) p, true));
        ReplacementServer.func("findPersonalStoryByAuthorIdHandler", p -> ofAuthor((JSONObject) p, false));
        ReplacementServer.func("findStoryCollecHandler", p -> collections((JSONObject) p));
    }

    static synchronized void reset() {
        try {
            music = JSON.parseArray(new String(Files.readAllBytes(new File("stubs/server/story-music.json").toPath()), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/story-music.json", e);
        }
    }

    /** GET /music/{id}.wav: a second of a tone whose pitch follows the id, as a WAV file. */
    private static void track(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/music/".length());
        int id = name.replaceAll("\\D", "").isEmpty() ? 1 : Integer.parseInt(name.replaceAll("\\D", ""));
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        le(out, 36 + rate, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes("US-ASCII"));
        le(out, rate, 4);
        for (int i = 0; i < rate; i++) {
            out.write(128 + (int) (40 * Math.sin(2 * Math.PI * (220 * id) * i / rate)));
        }
        ReplacementServer.send(ex, 200, "audio/wav", out.toByteArray());
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    /** For tests: a copy of a stored story (null when none). */
    public static JSONObject story(String id) {
        synchronized (StoryApi.class) {
            JSONObject s = StoryApi.STORIES.get(id);
            return s == null ? null : (JSONObject) s.clone();
        }
    }

    /** For tests: a user collects a story, as addStoryCollecHandler does. */
    public static void collect(String user, String storyId) {
        JSONObject p = new JSONObject();
        p.put("userId", user);
        p.put("storyId", storyId);
        StoryApi.mark(StoryApi.COLLECTS, p, "collect_num", "isCollect");
    }

    // ---- editing and deleting

    /** Takes over what the editor changes; the counters, status and time stay the server's. */
    static Object update(JSONObject p) {
        synchronized (StoryApi.class) {
            JSONObject s = StoryApi.STORIES.get(StoryApi.str(p, "id"));
            if (s == null) {
                return new ReplacementServer.Reply(3001, "story deleted", null);
            }
            for (String k : new String[] {"title", "face_figure", "figure_num", "isHide", "music", "keywords", "content"}) {
                if (p.containsKey(k)) {
                    s.put(k, p.get(k));
                }
            }
            if (p.containsKey("plate_id") && p.getString("plate_id") != null) {
                s.put("plate_id", p.getString("plate_id"));
            }
            return null;
        }
    }

    /** Removes the story with its comments, likes and collections. */
    static Object delete(JSONObject p) {
        String id = StoryApi.str(p, "id");
        synchronized (StoryApi.class) {
            StoryApi.STORIES.remove(id);
            StoryApi.COMMENTS.remove(id);
            for (List<String> ids : StoryApi.LIKES.values()) {
                ids.remove(id);
            }
            for (List<String> ids : StoryApi.COLLECTS.values()) {
                ids.remove(id);
            }
        }
        return null;
    }

    // ---- counts and pages

    /** The Me tab: the user's stories and the stories the user collected. */
    static Object statistics(JSONObject p) {
        String user = StoryApi.str(p, "userId");
        JSONObject out = new JSONObject();
        out.put("worksNum", byAuthor(user, true).size());
        out.put("collectNum", collected(user).size());
        return out;
    }

    /** An author's page: the number of stories and the likes, collections, comments they got. */
    static Object counts(String author, boolean own) {
        int collect = 0, comment = 0, praise = 0;
        List<JSONObject> list = byAuthor(author, own);
        for (JSONObject s : list) {
            collect += s.getIntValue("collect_num");
            comment += s.getIntValue("comment_num");
            praise += s.getIntValue("praise_num");
        }
        JSONObject out = new JSONObject();
        out.put("collectNum", collect);
        out.put("commentNum", comment);
        out.put("praiseNum", praise);
        out.put("worksNum", list.size());
        return out;
    }

    /** Newest first, all of them for the author's own page, else only those the square shows. */
    public static List<JSONObject> byAuthor(String author, boolean own) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : StoryApi.stories()) {
            if (s.getString("authorId").equals(author) && (own || StoryApi.shown(s))) {
                list.add(s);
            }
        }
        return list;
    }

    /** The stories older than earliestTime (a crtime), a page, each with its author's name. */
    static Object ofAuthor(JSONObject p, boolean own) {
        String author = StoryApi.str(p, "authorId");
        String before = StoryApi.str(p, "earliestTime");
        JSONArray out = new JSONArray();
        for (JSONObject s : byAuthor(author, own)) {
            if (out.size() < AUTHOR_PAGE && (before.isEmpty() || Long.parseLong(s.getString("crtime")) < Long.parseLong(before))) {
                out.add(StoryApi.named(s, "authorId"));
            }
        }
        return out;
    }

    /** The stories the user collected that still exist, the latest collected first. */
    public static List<JSONObject> collected(String user) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (StoryApi.class) {
            List<String> ids = new ArrayList<>(StoryApi.COLLECTS.getOrDefault(user, Collections.emptyList()));
            Collections.reverse(ids);
            for (String id : ids) {
                if (StoryApi.STORIES.containsKey(id)) {
                    list.add(StoryApi.STORIES.get(id));
                }
            }
        }
        return list;
    }

    /** earliestTime is the cursor this gave before: the id of the last story of the page before. */
    static Object collections(JSONObject p) {
        List<JSONObject> list = collected(StoryApi.str(p, "userId"));
        String cursor = StoryApi.str(p, "earliestTime");
        int from = 0;
        for (int i = 0; i < list.size() && !cursor.isEmpty(); i++) {
            if (list.get(i).getString("id").equals(cursor)) {
                from = i + 1;
            }
        }
        if (!cursor.isEmpty() && from == 0) {
            from = list.size();
        }
        JSONArray page = new JSONArray();
        for (JSONObject s : list.subList(Math.min(from, list.size()), Math.min(list.size(), from + COLLECT_PAGE))) {
            JSONObject o = new JSONObject();
            for (String k : new String[] {"id", "face_figure", "title", "authorId", "status", "content"}) {
                o.put(k, s.get(k));
            }
            page.add(o);
        }
        JSONObject out = new JSONObject();
        out.put("earliestTime", page.isEmpty() ? cursor : page.getJSONObject(page.size() - 1).getString("id"));
        out.put("storyIdList", page);
        return out;
    }
}
