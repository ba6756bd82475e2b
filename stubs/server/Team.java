// Part of the stand-in for the game's server: teams (request 39 makes one, 40 invites, 41 answers an
// invitation, 44 leaves or changes following), and the packets each member's client reads in
// GameScreen.handlePacket cases 39 to 44.
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Packet;

public final class Team {

    /** Members a team holds at most, the leader included. */
    public static final int MAX = 5;

    /** Teams by Integer id, and the team of each Role. */
    private static final Hashtable byId = new Hashtable();
    private static final Hashtable byRole = new Hashtable();
    private static int nextId = 1;
    private static Thread watcher;

    public final int id;
    /** The members (Role), the leader first. */
    public final Vector members = new Vector();
    /** Per member: 1 follows the leader, 0 does not. */
    private final Hashtable status = new Hashtable();
    /** Roles invited and not yet answered. */
    private final Vector invited = new Vector();

    private Team(int id) {
        this.id = id;
    }

    public Role leader() {
        return (Role) members.elementAt(0);
    }

    /** The team of a role, or null. */
    public static synchronized Team of(Role r) {
        return r == null ? null : (Team) byRole.get(r);
    }

    /** The members of the role's team (Roles, the leader first), or null outside a team. */
    public static synchronized Vector members(Role r) {
        Team t = of(r);
        return t == null ? null : (Vector) t.members.clone();
    }

    /** Request 39 {}: a new team led by the sender; packet 39 {int teamId}. */
    public static synchronized Packet[] create(Session session) throws IOException {
        Role leader = session.role();
        if (leader == null) {
            return new Packet[] { Session.error(39, "请先登录") };
        }
        Team t = of(leader);
        if (t != null && t.leader() != leader) {
            return new Packet[] { Session.error(39, "你已经在队伍中") };
        }
        if (t == null) {
            t = make(leader);
            t.line(leader, "创建了队伍");
        }
        return new Packet[] { created(t) };
    }

    /**
     * Request 40 {int teamId, int 0, String name, int targetId}: the leader invites a player (by id,
     * else by name). An inviter without a team gets one first (packet 39). The invited player gets
     * packet 40 {int teamId, int leaderId, String leaderName, int 0}, the invite dialog.
     */
    public static synchronized Packet[] invite(World world, Session session, Request r) throws IOException {
        Role from = session.role();
        if (from == null) {
            return new Packet[] { Session.error(40, "请先登录") };
        }
        int targetId = r.intAt(3, 0);
        Role to = null;
        if (targetId != 0) {
            Vector online = world.online((short) -1, null);
            for (int i = 0; i < online.size(); i++) {
                if (((Role) online.elementAt(i)).id == targetId) {
                    to = (Role) online.elementAt(i);
                }
            }
        } else if (r.stringAt(2).length() > 0) {
            to = world.byName(r.stringAt(2));
        }
        Team t = of(from);
        if (to == null || to.session == null) {
            return new Packet[] { Session.error(40, "对方不在线") };
        }
        if (to == from) {
            return new Packet[] { Session.error(40, "不能邀请自己") };
        }
        if (t != null && t.leader() != from) {
            return new Packet[] { Session.error(40, "只有队长才能邀请") };
        }
        if (of(to) != null) {
            return new Packet[] { Session.error(40, to.name + "已经在队伍中") };
        }
        if (t != null && t.members.size() >= MAX) {
            return new Packet[] { Session.error(40, "队伍已满") };
        }
        Vector reply = new Vector();
        if (t == null) {
            t = make(from);
            reply.addElement(created(t));
            t.line(from, "创建了队伍");
        }
        if (!t.invited.contains(to)) {
            t.invited.addElement(to);
        }
        Packet p = new Packet((short) 40);
        p.writeInt(t.id);
        p.writeInt(from.id);
        p.writeString(from.name);
        p.writeInt(0);
        p.finish();
        to.session.push(new Packet[] { p });
        reply.addElement(Session.ack());
        return toArray(reply);
    }

    /**
     * Request 41 {int teamId, byte answer, String reason}: 0 accepts, anything else refuses. A
     * refusal tells the leader (packet 41 {int teamId, byte 1, String who}); a player who joins is
     * sent to every member in packet 42 (the member list, leader first) and then follows the leader
     * (packet 44 {teamId, id, 1}). A team that is gone or full answers packet 43.
     */
    public static synchronized Packet[] answer(World world, Session session, Request r) throws IOException {
        Role who = session.role();
        Team t = (Team) byId.get(new Integer(r.intAt(0, 0)));
        int answer = r.intAt(1, 1);
        if (who == null || t == null || !t.invited.contains(who)) {
            return new Packet[] { answer == 0 ? failed() : Session.ack() };
        }
        t.invited.removeElement(who);
        if (answer != 0) {
            String reason = r.stringAt(2);
            Packet p = new Packet((short) 41);
            p.writeInt(t.id);
            p.writeByte((byte) 1);
            p.writeString(reason.length() > 0 ? who.name + "：" + reason : who.name);
            p.finish();
            send(t.leader(), new Packet[] { p });
            return new Packet[] { Session.ack() };
        }
        if (of(who) != null || t.members.size() >= MAX) {
            return new Packet[] { failed() };
        }
        t.members.addElement(who);
        t.status.put(who, new Byte((byte) 1));
        byRole.put(who, t);
        Packet[] news = new Packet[] { t.list(), change(t, who.id, (byte) 1) };
        t.sendOthers(who, news);
        t.line(who, "加入了队伍");
        return news;
    }

    /**
     * Request 44 {int teamId, int 0, byte res}: res 2 leaves the team (the leader leaving dissolves
     * it); 0 and 1 stop and start following the leader. Every member gets packet 44 {teamId, id, res}.
     */
    public static synchronized Packet[] change(World world, Session session, Request r) throws IOException {
        Role who = session.role();
        Team t = of(who);
        int res = r.intAt(2, 2);
        if (t == null) {
            return new Packet[] { Session.ack() };
        }
        if (res == 2) {
            t.leave(who);
            return new Packet[] { Session.ack() };
        }
        t.status.put(who, new Byte((byte) res));
        Packet[] news = new Packet[] { change(t, who.id, (byte) res) };
        t.sendOthers(who, news);
        return news;
    }

    /** A member goes: all others are told; without its leader the team is dissolved. */
    private void leave(Role who) throws IOException {
        boolean wasLeader = leader() == who;
        members.removeElement(who);
        status.remove(who);
        byRole.remove(who);
        sendOthers(who, new Packet[] { change(this, who.id, (byte) 2) });
        line(who, wasLeader ? "离开了队伍，队伍解散" : "离开了队伍");
        if (wasLeader) {
            for (int i = 0; i < members.size(); i++) {
                byRole.remove(members.elementAt(i));
            }
            members.removeAllElements();
            invited.removeAllElements();
            byId.remove(new Integer(id));
        }
    }

    private static Team make(Role leader) {
        Team t = new Team(nextId++);
        t.members.addElement(leader);
        t.status.put(leader, new Byte((byte) 1));
        byId.put(new Integer(t.id), t);
        byRole.put(leader, t);
        if (watcher == null) {
            watcher = new Thread(new Runnable() {
                public void run() {
                    watch();
                }
            }, "teams");
            watcher.setDaemon(true);
            watcher.start();
        }
        return t;
    }

    /**
     * A member who quits the game (logout or lost connection) leaves the team, as with request 44;
     * checked once a second.
     */
    private static void watch() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Team.class) {
                Vector gone = new Vector();
                for (Enumeration e = byRole.keys(); e.hasMoreElements();) {
                    Role r = (Role) e.nextElement();
                    if (r.session == null || !r.inWorld) {
                        gone.addElement(r);
                    }
                }
                for (int i = 0; i < gone.size(); i++) {
                    Team t = of((Role) gone.elementAt(i));
                    if (t != null) {
                        try {
                            t.leave((Role) gone.elementAt(i));
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /** Packet 42: int teamId, byte count, then per member int id, byte status, String name. */
    private Packet list() throws IOException {
        Packet p = new Packet((short) 42);
        p.writeInt(id);
        p.writeByte((byte) members.size());
        for (int i = 0; i < members.size(); i++) {
            Role m = (Role) members.elementAt(i);
            p.writeInt(m.id);
            p.writeByte(((Byte) status.get(m)).byteValue());
            p.writeString(m.name);
        }
        p.finish();
        return p;
    }

    private static Packet created(Team t) throws IOException {
        Packet p = new Packet((short) 39);
        p.writeInt(t.id);
        p.finish();
        return p;
    }

    private static Packet change(Team t, int roleId, byte res) throws IOException {
        Packet p = new Packet((short) 44);
        p.writeInt(t.id);
        p.writeInt(roleId);
        p.writeByte(res);
        p.finish();
        return p;
    }

    private static Packet failed() {
        Packet p = new Packet((short) 43);
        p.finish();
        return p;
    }

    /** A team-channel chat line from a member, to every member (the sender included). */
    private void line(Role from, String text) throws IOException {
        Packet[] line = new Packet[] { Chat.message(from, Chat.TEAM, text, "") };
        send(from, line);
        sendOthers(from, line);
    }

    private void sendOthers(Role except, Packet[] packets) {
        for (int i = 0; i < members.size(); i++) {
            if (members.elementAt(i) != except) {
                send((Role) members.elementAt(i), packets);
            }
        }
    }

    private static void send(Role r, Packet[] packets) {
        Session s = r.session;
        if (s != null) {
            s.push(packets);
        }
    }

    private static Packet[] toArray(Vector v) {
        Packet[] a = new Packet[v.size()];
        v.copyInto(a);
        return a;
    }
}
