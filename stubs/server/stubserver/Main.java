package stubserver;

/** Starts the server replacement alone, until the process is stopped. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer.start();
        System.out.println("server replacement listening on 127.0.0.1 ports 80, 8080, 8090");
        Thread.currentThread().join();
    }
}
