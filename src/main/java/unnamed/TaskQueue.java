/*
 * Hands packets to a single listener on a background thread and keeps each handled packet for 60
 * seconds so an equal one is not queued again. enqueue adds to pending unless an equal packet is
 * already pending or active. On each 50 ms pass the worker takes one pending packet, calls the
 * listener, stamps handledTime and moves the packet to active; idle passes expire old active
 * packets. setListener must run first, since it creates the instance that starts the thread.
 */
package unnamed;

import java.util.Vector;

import pip.WuLin2MIDLet;

public final class TaskQueue implements Runnable {
    public static TaskQueue instance;
    private static Vector pending = new Vector();
    private static Callback listener = null;
    private static Vector active = new Vector();

    public static final void setListener(Callback callback) {
        listener = callback;
        if (instance == null) {
            instance = new TaskQueue();
        }
    }

    public static final void enqueue(Packet packet) {
        // Nothing is queued without a connection.
        if (GameScreen.connection == null) return;
        if (!active.contains(packet) && !pending.contains(packet)) {
            pending.addElement(packet);
        }
    }

    public static final void cancel(Packet packet) {
        for (int i = 0; i < active.size(); i++) {
            // Matches on the serial rather than identity, and removes only the first match.
            if (((Packet) active.elementAt(i)).serial == packet.serial) {
                active.removeElementAt(i);
                return;
            }
        }
    }

    private Packet poll() {
        if (pending.size() == 0) {
            return null;
        } else {
            Packet packet = (Packet) pending.firstElement();
            pending.removeElement(packet);
            return packet;
        }
    }

    private TaskQueue() {
        new Thread(this).start();
    }

    public static final int now() {
        // The value is truncated to int; now minus handledTime still gives the right difference
        // across wraparound for spans under about 24 days.
        return (int) System.currentTimeMillis();
    }

    private void addActive(Packet packet) {
        active.addElement(packet);
    }

    private void expireActive() {
        Vector expired = new Vector();
        int now = now();
        for (int i = 0; i < active.size(); i++) {
            Packet packet = (Packet) active.elementAt(i);
            // After 60 s a handled packet leaves active and an equal packet may be queued again.
            if (now - packet.handledTime > 60000) {
                expired.addElement(packet);
            }
        }

        for (int i = 0; i < expired.size(); i++) {
            Packet packet = (Packet) expired.elementAt(i);
            active.removeElement(packet);
        }
    }

    public static final long packKey(short high, short mid, short low) {
        // Puts high in bits 32-47, mid in bits 16-31 and low in bits 0-15; packKey(11, 5, 7) is
        // 0xB00050007.
        return (long) high << 32 | (long) mid << 16 | (long) low;
    }

    public final void run() {
        // The loop runs while the MIDlet's started flag is set.
        while (WuLin2MIDLet.instance.started) {
            try {
                if (listener != null) {
                    Packet packet;
                    if ((packet = poll()) != null) {
                        listener.handle(packet);
                        packet.handledTime = now();
                        this.addActive(packet);
                    } else {
                        this.expireActive();
                    }
                } else {
                    this.expireActive();
                }
            } catch (Throwable ex) {
                // A packet whose handler throws has already left pending and never reaches active,
                // so it is dropped and an equal one may be queued at once.
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                }
                continue;
            }

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
            }
        }
    }
}
