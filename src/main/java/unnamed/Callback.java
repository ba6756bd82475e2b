package unnamed;

/**
 * A link to the server: start runs its thread, handle queues a packet and returns its serial,
 * reportTimeouts runs each tick for requests still without a reply, and close ends it.
 */
public interface Callback {
    public void close();

    public void start();

    public int handle(Packet packet);

    public void reportTimeouts();

}
