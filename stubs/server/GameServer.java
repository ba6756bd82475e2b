// Stand-in for the game's server (the real one is not rebuilt): listens on a local port and gives
// each client connection its own thread over one shared in-memory World.
// Usage: java -cp target/classes:microemulator-2.0.4.jar server.GameServer [port [map file]]
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class GameServer implements Runnable {

    public static final int DEFAULT_PORT = 7777;

    public final World world;
    private final ServerSocket listener;

    public GameServer(int port, GameMap map) throws IOException {
        this.world = new World(map);
        this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(new Session(world, s), "session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameMap map = args.length > 1 ? GameMap.load(args[1]) : GameMap.load(null);
        GameServer server = new GameServer(port, map);
        System.out.println("server stand-in listening on 127.0.0.1:" + server.port() + ", map " + map.index
                + " (" + map.width + "x" + map.height + " tiles)");
        server.run();
    }
}
