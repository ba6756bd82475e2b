// Part of the stand-in for the game's server: duels (requests 60, 63, 64), fights with the map's
// monsters (request 46) and a plain turn-based fight (request 66), with the packets the client reads:
// 60 (the challenge), 63 (refused), 52 + 65 (the duel starts), 52 + 46 (a monster fight starts), 66
// (a round), 67 (over) and 3001 (the HP the fight took).
package server;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import unnamed.Packet;

public final class Duel {

    /** How long the last round stays on the battle stage before packet 67 ends the fight. */
    static final long END_DELAY = 2500L;
    /** How long a monster takes before its attack answers the role's move. */
    static final long MONSTER_DELAY = 1000L;

    /** Open challenges: duel key -> {challenger id, target id}. */
    private static final Hashtable challenges = new Hashtable();
    private static int nextKey = 1;
    /** Fights: role id -> its Fight. */
    private static final Hashtable fights = new Hashtable();
    private static int nextFight = 1;
    private static final Random random = new Random();

    /** Two roles, their HP in the fight, whose turn it is. */
    static final class Fight {
        int id;
        final Role[] sides = new Role[2];
        final int[] hp = new int[2];
        final int[] maxHp = new int[2];
        final int[] startHp = new int[2];
        int turn;
        boolean over;
    }

    private Duel() {
    }

    public static Packet[] answer(World world, Session session, Request r) throws IOException {
        Role me = session.role();
        if (me == null) {
            return new Packet[] { Session.error(r.id, "请先登录") };
        }
        synchronized (Duel.class) {
            switch (r.id) {
                case 60:
                    return challenge(world, me, r);
                case 63:
                    return refuse(world, me, r);
                case 64:
                    return accept(world, session, me, r);
                case 46:
                    return monster(me, r);
                default:
                    return act(me, r);
            }
        }
    }

    /**
     * Request 60 {String name, int bet}: packet 60 to the named role, fields as GameScreen case 60
     * reads them: id, name, map id, level, bet, duel key (one per challenge), arena, prompt.
     * Whether the target is busy is the target client's to say (it answers 63 itself).
     */
    private static Packet[] challenge(World world, Role me, Request r) throws IOException {
        String name = r.stringAt(0);
        Role target = world.byName(name);
        if (target == null || !target.inWorld) {
            return new Packet[] { Session.error(60, name + "不在线") };
        }
        if (target == me) {
            return new Packet[] { Session.error(60, "不能向自己挑战") };
        }
        int key = nextKey++;
        challenges.put(new Integer(key), new int[] { me.id, target.id });
        Packet p = new Packet((short) 60);
        p.writeInt(me.id);
        p.writeString(me.name);
        p.writeInt(me.mapId);
        p.writeShort(me.level);
        p.writeInt(r.intAt(1, 0));
        p.writeInt(key);
        p.writeBoolean(false);
        p.writeBoolean(true);
        p.finish();
        target.session.push(new Packet[] { p });
        log(me.name + " challenges " + target.name);
        return new Packet[] { Session.ack() };
    }

    /** Request 63 {byte, String reason, int duel key}: the reason goes back to the challenger as 63. */
    private static Packet[] refuse(World world, Role me, Request r) throws IOException {
        int key = r.intAt(2, -1);
        int[] c = (int[]) challenges.remove(new Integer(key));
        Role challenger = c == null ? null : world.byId(c[0]);
        if (challenger != null) {
            Packet p = new Packet((short) 63);
            p.writeByte((byte) 0);
            p.writeString(r.stringAt(1));
            p.writeInt(key);
            p.finish();
            challenger.session.push(new Packet[] { p });
            log(me.name + " refuses " + challenger.name + ": " + r.stringAt(1));
        }
        return new Packet[] { Session.ack() };
    }

    /**
     * Request 64 {int duel key, short level}: the fight starts. Each side gets 52 (the battle is
     * being prepared) and 65 (the start packet, its own side first); the challenger moves first.
     */
    private static Packet[] accept(World world, Session session, Role me, Request r) throws IOException {
        int key = r.intAt(0, -1);
        int[] c = (int[]) challenges.remove(new Integer(key));
        Role challenger = c == null ? null : world.byId(c[0]);
        if (c == null || c[1] != me.id || challenger == null) {
            return new Packet[] { Session.error(64, "挑战已失效") };
        }
        Fight f = fight(challenger, me);
        log("fight " + f.id + ": " + challenger.name + " vs " + me.name);
        challenger.session.push(new Packet[] { prepare(), start(f, 0, (short) 65) });
        return new Packet[] { prepare(), start(f, 1, (short) 65) };
    }

    /**
     * Request 46 {int spawn index}: a fight with that monster of the map (server.Others), held as a
     * role of its name with no connection, which attacks on its own turn. The role gets 52 and 46
     * (the start packet, as 65's) and moves first; an unknown monster ends the battle (67).
     */
    private static Packet[] monster(Role me, Request r) throws IOException {
        Others.Mob m = Others.mob(r.intAt(0, -1));
        if (m == null) {
            Packet over = new Packet((short) 67);
            over.finish();
            return new Packet[] { over };
        }
        Fight f = fight(me, new Role(m.id, "", m.name));
        log("fight " + f.id + ": " + me.name + " vs " + m.name);
        return new Packet[] { prepare(), start(f, 0, (short) 46) };
    }

    /** Two sides at the HP they have (1 to the fight's maximum); the first moves first. */
    private static Fight fight(Role first, Role second) {
        Fight f = new Fight();
        f.id = nextFight++;
        f.sides[0] = first;
        f.sides[1] = second;
        for (int i = 0; i < 2; i++) {
            Role ro = f.sides[i];
            f.maxHp[i] = maxHp(ro);
            f.hp[i] = Math.max(1, Math.min(ro.hp, f.maxHp[i]));
            f.startHp[i] = f.hp[i];
            fights.put(new Integer(ro.id), f);
        }
        f.turn = first.id;
        return f;
    }

    /** Request 66 {int fight id, byte action}: the role's move, on its turn. */
    private static Packet[] act(Role me, Request r) throws IOException {
        Fight f = (Fight) fights.get(new Integer(me.id));
        if (f == null || f.over || f.turn != me.id) {
            return new Packet[] { Session.ack() };
        }
        return new Packet[] { move(f, f.sides[0] == me ? 0 : 1, r.intAt(1, 0)) };
    }

    /**
     * Side a's move: 0 attacks (damage from the stats held here), 1 flees (the other side wins). The
     * other side gets its packet 66 (a monster answers with its attack a moment later); a finished
     * fight ends with 67. Returns side a's packet 66.
     */
    private static Packet move(final Fight f, int a, int action) throws IOException {
        Role me = f.sides[a];
        final int d = 1 - a;
        String text;
        if (action == 1) {
            f.over = true;
            text = me.name + " 逃跑了，" + f.sides[d].name + " 获胜！";
        } else {
            int damage = damage(f.sides[a], f.sides[d]);
            f.hp[d] = Math.max(0, f.hp[d] - damage);
            text = me.name + " 攻击 " + f.sides[d].name + "，造成 " + damage + " 点伤害";
            if (f.hp[d] == 0) {
                f.over = true;
                text = text + "。" + me.name + " 获胜！";
            }
        }
        f.turn = f.over ? -1 : f.sides[d].id;
        log("fight " + f.id + ": " + text);
        Session other = f.sides[d].session;
        if (other != null) {
            other.push(new Packet[] { round(f, d, text) });
        }
        if (f.over || other == null) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(f.over ? END_DELAY : MONSTER_DELAY);
                        if (f.over) {
                            end(f);
                        } else {
                            synchronized (Duel.class) {
                                move(f, d, 0);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
        return round(f, a, text);
    }

    /** Packet 67 to both, then 3001 with the HP each lost; a side at 0 is left with 1. */
    static void end(Fight f) throws IOException {
        synchronized (Duel.class) {
            for (int i = 0; i < 2; i++) {
                Role ro = f.sides[i];
                if (f.hp[i] < 1) {
                    f.hp[i] = 1;
                }
                ro.hp += f.hp[i] - f.startHp[i];
                fights.remove(new Integer(ro.id));
                Packet over = new Packet((short) 67);
                over.finish();
                Packet hp = new Packet((short) 3001);
                hp.writeIntArray(new int[] { f.hp[i] - f.startHp[i], 0 });
                hp.writeBoolean(false);
                hp.finish();
                if (ro.session != null) {
                    ro.session.push(new Packet[] { over, hp });
                }
            }
            log("fight " + f.id + " over");
        }
    }

    private static Packet prepare() {
        Packet p = new Packet((short) 52);
        p.finish();
        return p;
    }

    /** Packet 65 or 46: fight id, side count, per side id, name, level, hp, max hp (`first` first), whose turn. */
    private static Packet start(Fight f, int first, short id) throws IOException {
        Packet p = new Packet(id);
        p.writeInt(f.id);
        p.writeByte((byte) 2);
        for (int k = 0; k < 2; k++) {
            int i = k == 0 ? first : 1 - first;
            p.writeInt(f.sides[i].id);
            p.writeString(f.sides[i].name);
            p.writeShort(f.sides[i].level);
            p.writeInt(f.hp[i]);
            p.writeInt(f.maxHp[i]);
        }
        p.writeInt(f.turn);
        p.finish();
        return p;
    }

    /** Packet 66: whose turn (-1 = over), the HP of both sides in the receiver's order, the text. */
    private static Packet round(Fight f, int first, String text) throws IOException {
        Packet p = new Packet((short) 66);
        p.writeInt(f.turn);
        p.writeInt(f.hp[first]);
        p.writeInt(f.hp[1 - first]);
        p.writeString(text);
        p.finish();
        return p;
    }

    /**
     * The fight's HP. The client's own maximum comes from formulas this stand-in does not hold; a
     * low fight maximum keeps the HP the client loses (sent as a change in 3001) within its own.
     */
    static int maxHp(Role r) {
        return 60 + 10 * r.level;
    }

    static int damage(Role from, Role to) {
        int d = 15 + from.strength * 2 + from.level * 3 + random.nextInt(10) - to.vitality;
        return d < 1 ? 1 : d;
    }

    private static void log(String s) {
        System.out.println("[duel] " + s);
    }
}
