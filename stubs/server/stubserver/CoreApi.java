package stubserver;

/**
 * Stand-in (part of the server replacement): the launch image, the update record and the feedback
 * of the story platform.
 */
public final class CoreApi {

    private CoreApi() {
    }

    public static void register() {
        ReplacementServer.onReset(CoreApi::reset);
    }

    static synchronized void reset() {
    }
}
