package tunerstandin;

/** Lets the tests wait for the tuner stand-in's thread to deliver what it has queued. */
public class StandIn {
    public static void flush() throws Exception {
        Middleware.thread.submit(() -> { }).get();
    }
}
