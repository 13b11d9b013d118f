package pl.dalnozo.app;

/** Sends batches while anything is pending; a batch that acknowledges nothing stops the drain. */
public final class SyncDrain {
    public interface Queue {
        int pending();
        int sendBatch() throws Exception;
    }

    public static void run(Queue queue) throws Exception {
        while (queue.pending() > 0)
            if (queue.sendBatch() == 0) throw new Exception("Serwer nie potwierdził przesyłki. Dane pozostają na telefonie.");
    }
}
