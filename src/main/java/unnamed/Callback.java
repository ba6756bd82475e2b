package unnamed;

/**
 * Implementers receive setup, update, packet and teardown calls; handle returns an int.
 */
public interface Callback {
    public void init();

    public void update();

    public int handle(Packet packet);

    public void release();

}
