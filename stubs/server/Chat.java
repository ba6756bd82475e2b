// Part of the stand-in for the game's server: chat (request 72), relayed as packet 72 with the fields
// GameScreen.handlePacket case 72 reads: int sender id, String sender name, int channel, String text,
// String target, byte source type.
package server;

import java.io.IOException;
import java.util.Vector;

import unnamed.Packet;

public final class Chat {

    /** Channels of the chat form (GameScreen.channelIds) and the whisper channel. */
    public static final int WORLD = -1, REGION = -2, GUILD = -3, SECT = -4, TEAM = -5, WHISPER = -8;

    private Chat() {
    }

    /**
     * Request 72 {int 0, String "", int channel, String text}. A channel line goes to the players of
     * the channel, the sender included (his own line comes back the same way). A whisper
     * "/name text" goes to the named player and back to the sender, with channel = the other
     * party's id (a channel >= 0 makes the client's ChatMessage a whisper) and target = his name.
     */
    public static Packet[] answer(World world, Session session, Request r) throws IOException {
        Role from = session.role();
        if (from == null) {
            return new Packet[] { Session.error(72, "请先登录") };
        }
        int channel = r.intAt(2, WORLD);
        String text = r.stringAt(3);
        if (channel == WHISPER) {
            String[] split = splitWhisper(text);
            if (split == null || split[1].trim().length() == 0) {
                return new Packet[] { Session.error(72, "请输入聊天内容") };
            }
            Role to = world.byName(split[0]);
            if (to == null) {
                return new Packet[] { Session.error(72, split[0] + "不在线") };
            }
            Packet[] line = new Packet[] { message(from, to.id, split[1], to.name) };
            if (to != from) {
                to.session.push(line);
            }
            from.session.push(line);
            return new Packet[] { Session.ack() };
        }
        if (text.trim().length() == 0) {
            return new Packet[] { Session.error(72, "请输入聊天内容") };
        }
        Vector to;
        switch (channel) {
            case WORLD:
                to = world.online((short) -1, null);
                break;
            case REGION:
                to = world.online(from.mapId, null);
                break;
            case SECT: {
                // The sect follows the class: the players of the same class.
                Vector all = world.online((short) -1, null);
                to = new Vector();
                for (int i = 0; i < all.size(); i++) {
                    if (((Role) all.elementAt(i)).classIndex == from.classIndex) {
                        to.addElement(all.elementAt(i));
                    }
                }
                break;
            }
            case TEAM:
                // The team's members (Team.java); outside a team the line reaches the sender only.
                to = Team.members(from);
                if (to == null) {
                    to = new Vector();
                    to.addElement(from);
                }
                break;
            default:
                // Guild and team: this stand-in keeps neither, so the line reaches the sender only.
                to = new Vector();
                to.addElement(from);
                break;
        }
        Packet[] line = new Packet[] { message(from, channel, text, "") };
        for (int i = 0; i < to.size(); i++) {
            Session s = ((Role) to.elementAt(i)).session;
            if (s != null) {
                s.push(line);
            }
        }
        return new Packet[] { Session.ack() };
    }

    /**
     * The text of a whisper as the chat form builds it: "/" + name + " " + text. Returns {name,
     * text}, or null when the text does not start with "/" or has no space after the name.
     */
    public static String[] splitWhisper(String text) {
        if (text == null || !text.startsWith("/")) {
            return null;
        }
        int space = text.indexOf(' ');
        if (space < 0) {
            return null;
        }
        return new String[] { text.substring(1, space), text.substring(space + 1) };
    }

    /** Packet 72 as GameScreen case 72 reads it. */
    static Packet message(Role from, int channel, String text, String target) throws IOException {
        Packet p = new Packet((short) 72);
        p.writeInt(from.id);
        p.writeString(from.name);
        p.writeInt(channel);
        p.writeString(text);
        p.writeString(target);
        p.writeByte((byte) 0);
        p.finish();
        return p;
    }
}
