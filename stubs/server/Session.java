// Stand-in for the game's server: one client connection (its own thread), answering each request
// from the shared World and from what the client sent, under the request's serial.
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import unnamed.Packet;

public final class Session implements Runnable {

    /** A packet the client's handlers read nothing from (GameScreen case 4000). */
    public static final short ACK = 4000;

    private final World world;
    private final Socket socket;
    private final Link link;
    private final int sessionId;
    private Role role;

    public Session(World world, Socket socket) throws IOException {
        this.world = world;
        this.socket = socket;
        this.link = new Link(new DataInputStream(socket.getInputStream()),
                new DataOutputStream(socket.getOutputStream()));
        this.sessionId = world.newSession();
    }

    public void run() {
        log("connected from " + socket.getRemoteSocketAddress());
        try {
            Link.Frame f;
            while ((f = link.read()) != null) {
                if (f.userId != null) {
                    log("user id line \"" + f.userId + "\"");
                    continue;
                }
                if (!f.checkOk) {
                    // The client waits for an answer under this serial: it gets an error, not silence.
                    log("frame #" + f.serial + " has a bad check byte, answered with an error");
                    int id = f.data.length >= 2 ? (short) Packet.readUnsigned(f.data, 0, 2) : -1;
                    link.write(sessionId, f.serial, new Packet[] { error(id, "数据校验错误") });
                    continue;
                }
                Packet[] packets = Link.packets(f);
                for (int i = 0; i < packets.length; i++) {
                    Packet[] reply;
                    try {
                        Request r = new Request(packets[i]);
                        log(r.toString());
                        reply = answer(r);
                    } catch (RuntimeException e) {
                        // A request whose fields cannot be read is answered with an error.
                        log("request " + packets[i].msgId + " #" + f.serial + " not understood: " + e);
                        reply = new Packet[] { error(packets[i].msgId, "请求无法识别") };
                    }
                    if (reply != null && reply.length > 0) {
                        link.write(sessionId, f.serial, reply);
                    }
                }
            }
        } catch (IOException e) {
            log("connection ends: " + e.getMessage());
        } catch (RuntimeException e) {
            log("connection ends on an error: " + e);
            e.printStackTrace();
        } finally {
            if (role != null) {
                world.release(role, this);
            }
            Social.leave(world, this, role);
            close();
            log("closed");
        }
    }

    /** The role logged in on this connection, or null. */
    public Role role() {
        return role;
    }

    /**
     * Sends packets the client did not ask for (another player, chat, an invitation) under serial
     * 0, which matches no request the client waits for.
     */
    public void push(Packet[] packets) {
        try {
            link.write(sessionId, 0, packets);
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** Builds the reply packets of one request. */
    Packet[] answer(Request r) throws IOException {
        switch (r.id) {
            case 9:
                return login(r);
            case 11:
                return Others.enter(world, this, r, resource(r));
            case 23:
                return role == null ? Others.talk(r) : Quests.join(Others.talk(r), Quests.talked(role, r.intAt(0, -1)));
            case 258:
                return Others.moved(world, this, r);
            case 55:
                return savePosition(r);
            case 95:
            case 97:
                return world.map.gather(role, r);
            case 101:
                return Items.details(r);
            case 33:
                return Items.action(role, r);
            case 35:
                return Items.view(world, r);
            case 60:
            case 63:
            case 64:
            case 66:
            case 46:
                return Duel.answer(world, this, r);
            case 39:
                return Team.create(this);
            case 40:
                return Team.invite(world, this, r);
            case 41:
                return Team.answer(world, this, r);
            case 44:
                return Team.change(world, this, r);
            case 72:
                return Chat.answer(world, this, r);
            case 87:
                return Social.answer(world, this, r);
            case 86:
            case 88:
                return Quests.answer(world, this, r);
            default:
                // Requests this stand-in has no game logic for still get an answer, so the client
                // sees no timeout.
                return new Packet[] { ack() };
        }
    }

    /**
     * Request 9: account, password, role name, device, version, a byte, user id, key. A fresh login
     * gets packet 8; a role whose connection was lost while in the world gets packet 10 (the
     * answer GameScreen reads on its reconnect path).
     */
    private Packet[] login(Request r) throws IOException {
        String account = r.stringAt(0);
        if (account.length() == 0) {
            return new Packet[] { error(9, "请输入帐号") };
        }
        Role ro = world.login(account, r.stringAt(2));
        boolean reconnect = world.isReconnect(ro);
        Session old = world.take(ro, this);
        if (old != null) {
            old.close();
        }
        if (role != null && role != ro) {
            world.release(role, this);
        }
        role = ro;
        log((reconnect ? "reconnect of " : "login of ") + account + " as " + ro.name + " (" + ro.id + ")");
        Packet p;
        if (reconnect) {
            p = new Packet((short) 10);
            p.writeByte((byte) 0);
        } else {
            p = new Packet((short) 8);
            Others.held(world, this);
        }
        p.writeInt(ro.id);
        p.writeString(ro.name);
        p.writeInt(0);
        p.writeShort(ro.mapId);
        p.writeShort(ro.x);
        p.writeShort(ro.y);
        p.writeBytes(ro.toBytes());
        p.writeInt(0);
        p.writeInt(0);
        if (!reconnect) {
            p.writeString("");
            p.writeBytes(ro.companionBytes());
            p.writeInt(0); // clan word: none
            p.writeInt(0); // clan
            p.writeByte((byte) 0); // flags
            p.writeInt(0); // credits
        }
        p.finish();
        return new Packet[] { p, serverTime() };
    }

    /** Request 11: device, -1, resource type, id, ... The map (type 1) and the art the client asks for. */
    private Packet[] resource(Request r) throws IOException {
        int type = r.intAt(2, -1);
        int id = r.intAt(3, -1);
        if (type == 1) {
            if (role == null) {
                return new Packet[] { error(11, "请先登录") };
            }
            role.inWorld = true;
            Social.enterWorld(world, this, role);
            return new Packet[] { world.map.mapReply(role, id) };
        }
        return new Packet[] { world.map.resourceReply(type, id, r) };
    }

    /**
     * Request 55: map id, x, y, saved bytes, logout. Keeps the position; a logout leaves the world,
     * and the friends hear it.
     */
    private Packet[] savePosition(Request r) throws IOException {
        if (role != null) {
            // The client sends its position in pixels, y at the feet (GameWorld.enterMap puts a
            // role on tile ty at y = (ty + 1) << 4); the role keeps the tile.
            int tx = r.intAt(1, -1) >> GameMap.TILE_SHIFT;
            int ty = (r.intAt(2, 0) - 1) >> GameMap.TILE_SHIFT;
            if (world.map.isFree(tx, ty)) {
                role.mapId = (short) r.intAt(0, role.mapId);
                role.x = (short) tx;
                role.y = (short) ty;
            }
            if (r.boolAt(4)) {
                role.inWorld = false;
                Social.announce(world, role);
                log(role.name + " leaves the world");
            }
        }
        return new Packet[] { ack() };
    }

    static Packet ack() {
        Packet p = new Packet(ACK);
        p.finish();
        return p;
    }

    /** Packet -1: the request id and the text the client shows. */
    static Packet error(int requestId, String text) throws IOException {
        Packet p = new Packet((short) -1);
        p.writeShort((short) requestId);
        p.writeString(text);
        p.finish();
        return p;
    }

    /** Packet 90: the server clock in seconds. */
    static Packet serverTime() throws IOException {
        Packet p = new Packet((short) 90);
        p.writeInt((int) (System.currentTimeMillis() / 1000L));
        p.finish();
        return p;
    }

    private void log(String s) {
        System.out.println("[" + sessionId + "] " + s);
    }
}
