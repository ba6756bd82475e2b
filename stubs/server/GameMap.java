// Stand-in for the game's server: the one map, read from a plain text data file (map1.txt), and the
// map and placeholder art replies of request 11.
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.Packet;

public final class GameMap {

    public static final String DEFAULT_FILE = "stubs/server/map1.txt";
    /** Row characters and their tile numbers; the last two are blocked. */
    public static final String TILE_CHARS = ".,#~";
    public static final int FIRST_BLOCKED = 2;
    /** Tiles are 16 x 16 pixels. */
    public static final int TILE_SHIFT = 4;

    public int index = 1;
    public String name = "";
    public int width, height;
    public byte[][] tiles;
    public boolean[][] blocked;
    public int startX, startY;
    /** Gathering points: the client's columns (GameWorld.gatherNodes) as int[8], and their names. */
    public final Vector nodes = new Vector();
    public final Vector nodeNames = new Vector();

    /** Reads the map file at path, or map1.txt from the class path, or from stubs/server/. */
    public static GameMap load(String path) throws IOException {
        InputStream in = null;
        if (path == null) {
            in = GameMap.class.getResourceAsStream("/server/map1.txt");
            if (in == null) {
                path = DEFAULT_FILE;
            }
        }
        if (in == null) {
            in = new FileInputStream(path);
        }
        try {
            return parse(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
    }

    public static GameMap parse(BufferedReader r) throws IOException {
        GameMap m = new GameMap();
        Vector rows = new Vector();
        boolean inRows = false;
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("#") && !inRows || line.trim().length() == 0) {
                continue;
            }
            if (inRows) {
                rows.addElement(line.trim());
                continue;
            }
            int sp = line.indexOf(' ');
            String key = sp < 0 ? line.trim() : line.substring(0, sp);
            String value = sp < 0 ? "" : line.substring(sp + 1).trim();
            if (key.equals("index")) {
                m.index = Integer.parseInt(value);
            } else if (key.equals("name")) {
                m.name = value;
            } else if (key.equals("gather")) {
                String[] f = value.split("\\s+");
                int[] node = new int[8];
                for (int i = 0; i < node.length; i++) {
                    node[i] = Integer.parseInt(f[i]);
                }
                m.nodes.addElement(node);
                m.nodeNames.addElement(f[8]);
            } else if (key.equals("rows")) {
                inRows = true;
            }
        }
        m.height = rows.size();
        for (int y = 0; y < m.height; y++) {
            m.width = Math.max(m.width, ((String) rows.elementAt(y)).length());
        }
        m.tiles = new byte[m.height][m.width];
        m.blocked = new boolean[m.height][m.width];
        for (int y = 0; y < m.height; y++) {
            String row = (String) rows.elementAt(y);
            for (int x = 0; x < m.width; x++) {
                char c = x < row.length() ? row.charAt(x) : '#';
                if (c == 'S') {
                    m.startX = x;
                    m.startY = y;
                    c = '.';
                }
                int t = TILE_CHARS.indexOf(c);
                if (t < 0) {
                    throw new IOException("map row " + y + ": unknown tile '" + c + "'");
                }
                m.tiles[y][x] = (byte) t;
                m.blocked[y][x] = t >= FIRST_BLOCKED;
            }
        }
        return m;
    }

    public boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && !blocked[y][x];
    }

    /** The version the client keeps with its copy of the map and sends back in request 11. */
    public static final byte VERSION = 1;
    /**
     * Shape of the blank placeholder sprite: as the client's own placeholder.pip, enough palettes
     * and frames for any sprite the world draws, each frame 16 x 24 transparent pixels.
     */
    public static final int BLANK_PALETTES = 8, BLANK_FRAMES = 96, BLANK_WIDTH = 16, BLANK_HEIGHT = 24;

    /**
     * The packet 11 map reply: kind 1, the index, the version, width and height in tiles, then the
     * tile ids and the blocked cells, row by row. Only this one map exists, so any index is
     * answered with it under the index asked for.
     */
    public Packet mapReply(Role role, int requestedIndex) throws IOException {
        Packet p = new Packet((short) 11);
        p.writeShort((short) 1);
        p.writeShort((short) requestedIndex);
        p.writeByte(VERSION);
        p.writeShort((short) width);
        p.writeShort((short) height);
        byte[] t = new byte[width * height];
        byte[] b = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                t[y * width + x] = tiles[y][x];
                b[y * width + x] = (byte) (blocked[y][x] ? 1 : 0);
            }
        }
        p.writeBytes(t);
        p.writeBytes(b);
        p.writeBytes(Others.monsterBlock());
        p.writeBytes(gatherBlock());
        p.finish();
        return p;
    }

    /** The gathering points as GameWorld reads them: a count, each point's columns as shorts, its name. */
    synchronized byte[] gatherBlock() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeByte(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            int[] node = (int[]) nodes.elementAt(i);
            for (int c = 0; c < node.length; c++) {
                o.writeShort(node[c]);
            }
            o.writeUTF((String) nodeNames.elementAt(i));
        }
        o.flush();
        return bos.toByteArray();
    }

    /**
     * Requests 95 (may the point be gathered) and 97 (gathered: id, score): a point whose state
     * (column 6) is 0 is refused. 95 is granted with packet 95; 97 empties the point and puts its
     * item (column 7, a kind of items.txt) into the bag, answered with batch packet 94.
     */
    public synchronized Packet[] gather(Role role, Request r) throws IOException {
        int[] node = null;
        for (int i = 0; i < nodes.size(); i++) {
            if (((int[]) nodes.elementAt(i))[0] == r.intAt(0, -1)) {
                node = (int[]) nodes.elementAt(i);
            }
        }
        if (role == null || node == null || node[6] == 0) {
            return new Packet[] { Session.error(r.id, "这里没有可采集的资源") };
        }
        if (r.id == 95) {
            Packet p = new Packet((short) 95);
            p.finish();
            return new Packet[] { p };
        }
        for (int i = 0; i < role.bag.size(); i++) {
            Role.BagItem b = (Role.BagItem) role.bag.elementAt(i);
            if (b.kind == (byte) node[7]) {
                node[6] = 0;
                b.count++;
                Vector records = new Vector();
                records.addElement(Items.bagChange(b, 1));
                return new Packet[] { Items.batch(records) };
            }
        }
        return new Packet[] { Session.error(r.id, "物品不存在") };
    }

    /** The packet 11 reply to a request for art: kind, id and blank placeholder bytes. */
    public Packet resourceReply(int kind, int id, Request r) throws IOException {
        Packet p = new Packet((short) 11);
        p.writeShort((short) kind);
        p.writeShort((short) id);
        p.writeBytes(kind == 20 ? new byte[] { 1, 0, 0, 0, 0 } : blankSprite());
        p.finish();
        return p;
    }

    /**
     * A sprite as PipSprite reads it: "PIP", palettes of one transparent entry, then frames of
     * transparent pixels, stored plain ("DUNZ", not inflated) with no tag.
     */
    public static byte[] blankSprite() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeBytes("PIP");
        o.writeByte(BLANK_PALETTES);
        for (int i = 0; i < BLANK_PALETTES; i++) {
            o.writeInt(1);
            o.writeBytes("PLTE");
            o.writeInt(0x00000000);
        }
        o.writeByte(BLANK_FRAMES);
        byte[] pixels = new byte[BLANK_WIDTH * BLANK_HEIGHT];
        for (int i = 0; i < BLANK_FRAMES; i++) {
            o.writeInt(pixels.length + 6);
            o.writeBytes("DUNZ");
            o.writeByte(0);
            o.writeByte(0);
            o.writeShort(BLANK_WIDTH);
            o.writeShort(BLANK_HEIGHT);
            o.writeByte(0);
            o.write(pixels);
        }
        o.flush();
        return bos.toByteArray();
    }
}
