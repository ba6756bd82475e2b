package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Queues outgoing packets under an increasing sequence number and tracks the ones whose message id
 * expects a reply, so that reportTimeouts() can report replies that never came.
 */
public final class PacketSender implements Runnable, Callback {
    private Vector pending;
    private static int sequence = 1;
    // sequence number -> { message id, send time } of packets awaiting a reply
    public static Hashtable sentTimes = new Hashtable();
    // one bit per message id that expects a reply
    public static final int[] replyBits;
    
    public PacketSender(final String url) {
        try {
            this.pending = new Vector();
            // The reply table is static and shared, so a new sender drops every entry left over
            // from an earlier one.
            PacketSender.sentTimes.clear();
            final HttpConnection conn = Packet.openConnection(url, Settings.getInt("httpproxy") == 2);
            conn.setRequestMethod("POST");
            final int respCode = conn.getResponseCode();
            conn.close();
            // Any status other than 200 becomes an IOException, which sneakyThrow passes out of
            // the constructor unchecked.
            if (respCode != 200) {
                throw new IOException();
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final void start() {
        new Thread(this).start();
    }
    
    /**
     * Reports and forgets every tracked packet older than 60000 ms.
     */
    public final void reportTimeouts() {
        if (PacketSender.sentTimes.size() > 0) {
            final Vector toRemove = new Vector();
            final Enumeration en = PacketSender.sentTimes.keys();
            final int now = TaskQueue.now();
            while (en.hasMoreElements()) {
                final Integer key = (Integer)en.nextElement();
                final int[] stamp = (int[])PacketSender.sentTimes.get(key);
                // no reply within 60 seconds
                if (now - stamp[1] > 60000) {
                    toRemove.addElement(key);
                }
            }
            // Keys are collected first and removed in this second pass, so the Hashtable is never
            // changed while its key enumeration is being walked.
            for (int i = 0; i < toRemove.size(); ++i) {
                final Integer key = (Integer)toRemove.elementAt(i);
                final int[] stamp = (int[])PacketSender.sentTimes.get(key);
                PacketSender.sentTimes.remove(key);
                sendTimeoutNotice(stamp[0], key.intValue());
            }
        }
    }
    
    /**
     * Builds a packet with message id -1 that carries the message id and sequence as text, and
     * hands it to GameScreen.queuePacket. Any exception is swallowed, so a notice that cannot be
     * built is lost silently.
     */
    public static final void sendTimeoutNotice(final int msgId, final int seq) {
        try {
            final Packet p = new Packet((short)-1);
            p.writeByte((byte)0);
            p.writeString(new StringBuffer().append("\u670d\u52a1\u5668\u8d85\u65f6: ").append(msgId).append(" , ").append(seq).toString());
            p.finish();
            p.serial = seq;
            GameScreen.queuePacket(p);
        }
        catch (Exception ex) {}
    }
    
    public static final boolean needsReply(final Packet packet) {
        final int msgId = packet.msgId & 0xFFFF;
        // Bit (id % 32) of word (id / 32): id 70 is bit 6 of word 2. The table has 5 words, so ids
        // 160 and above never expect a reply.
        final int word = msgId / 32;
        final int bit = msgId % 32;
        return word < PacketSender.replyBits.length && (PacketSender.replyBits[word] & 1 << bit) != 0x0;
    }
    
    public static final void recordSent(final Packet packet) {
        if (needsReply(packet)) {
            // Keyed by the sequence that send() stores in serial. A repeated sequence overwrites the
            // earlier entry.
            final Integer key = new Integer(packet.serial);
            final int[] stamp = { packet.msgId & 0xFFFF, TaskQueue.now() };
            PacketSender.sentTimes.put(key, stamp);
        }
    }
    
    public final int send(final Packet packet, final boolean nextSequence) {
        if (nextSequence) {
            // The counter is incremented before use, so the first packet gets 2. If it passes the
            // int maximum, it restarts at 0.
            synchronized (this) {
                ++PacketSender.sequence;
                if (PacketSender.sequence < 0) {
                    PacketSender.sequence = 0;
                }
                packet.serial = PacketSender.sequence;
            }
        }
        // When nextSequence is false, the packet keeps whatever serial it already had, and that
        // serial is returned.
        recordSent(packet);
        this.pending.addElement(packet);
        return packet.serial;
    }
    
    public final int handle(final Packet packet) {
        return this.send(packet, true);
    }
    
    @Override
    public final void run() {
    }
    
    @Override
    public final void close() {
        this.handle(new Packet((short)91));
    }
    
    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        replyBits = new int[] { 260554752, 0, -2081944384, -24963, 50312 };
    }
}
