package stubserver;

/** Starts the server replacement alone, until the process is stopped. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer.start();
        System.out.println("server replacement listening on " + java.net.InetAddress.getByName("server.photos.example").getHostAddress()
                + " ports " + java.util.Arrays.toString(ReplacementServer.PORTS));
        Thread.currentThread().join();
    }
}
