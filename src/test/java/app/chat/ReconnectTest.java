/*
 * Tests dropping and restoring the socket connection. A Relay forwards the client's socket to the
 * emulator's server and can cut it, and seatedThenCut leaves each test seated with the
 * network-error form showing. The tests then check that reconnecting keeps the seat, the round and
 * the queued chat, that BACK lets a key reconnect, and that a refresh on a stopped channel asks
 * for a new login. The static table counter gives each test its own table.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ReconnectTest {

    /** Stands between the client's socket and the server; cut drops its connections and refuses new ones. */
    static final class Relay extends Thread {
        final ServerSocket listener;
        /**
         * Holds both ends of every relayed connection so cut can close them all. It is locked
         * because run adds entries on the relay thread while cut clears them on the test thread.
         */
        final List<Socket> open = new ArrayList<Socket>();
        /**
         * Volatile because the test thread flips it while the relay thread reads it on each
         * accept. While it is false, new connections are closed at once, so a reconnect fails.
         */
        volatile boolean up = true;

        Relay() throws Exception {
            listener = new ServerSocket(0);
            // As a daemon, a relay blocked in accept does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                while (true) {
                    Socket client = listener.accept();
                    if (!up) {
                        client.close();
                        continue;
                    }
                    Socket server = new Socket("127.0.0.1", Emulator.socketPort);
                    synchronized (open) {
                        open.add(client);
                        open.add(server);
                    }
                    // Each direction gets its own thread, so the loop goes straight back to
                    // accept.
                    pump(client.getInputStream(), server.getOutputStream());
                    pump(server.getInputStream(), client.getOutputStream());
                }
            } catch (Exception e) {
                // the listener closed
            }
        }

        private static void pump(InputStream in, OutputStream out) {
            Thread t = new Thread(() -> {
                try {
                    // Copies byte by byte until end of stream, or until cut closes a socket and
                    // the read or write throws.
                    for (int b; (b = in.read()) >= 0;) out.write(b);
                } catch (Exception e) {
                    // a side closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void cut() throws Exception {
            up = false;
            synchronized (open) {
                for (Socket s : open) s.close();
                open.clear();
            }
        }
    }

    /** Seated over the relay, then the connection drops: the network-error form shows. */
    private static int table = -1;
    private static int seat;

    private static Relay seatedThenCut() throws Exception {
        Emulator.start();
        Relay relay = new Relay();
        // table starts at -1, so the first call uses table 0. With two seats a table, table n's
        // first seat is 2n; for example, table 1 walks the cursor to seat 2.
        table++;
        // Pointing port3 at the relay before registering routes the socket login through it.
        GameConfig.port3 = ":" + relay.listener.getLocalPort();
        Emulator.registerAndEnter(true);
        // A table a test: the dropped player of an earlier test keeps their seat.
        while (RoomCanvas.selectedSeat < 2 * table) {
            // Each step is awaited before the next press, so presses cannot outrun the screen.
            int next = RoomCanvas.selectedSeat + 1;
            Emulator.key('6');
            Emulator.waitFor("seat " + next, () -> RoomCanvas.selectedSeat == next);
        }
        Emulator.key('5');
        Emulator.waitFor("seated", () -> RoomCanvas.state == -5);
        seat = RoomCanvas.selectedSeat;
        // The cut should raise the network-error form and stop the channel. Setting up back to
        // true lets the next connect through.
        relay.cut();
        Emulator.waitFor("the network error", () -> Emulator.showsText("网络错误"));
        assertTrue(LoginService.session.isStopped());
        relay.up = true;
        return relay;
    }

    @Test
    public void reconnectKeepsTheSeatAndTheRoundAndSendsWhatWasQueued() throws Exception {
        Relay relay = seatedThenCut();
        Emulator.Peer peer = new Emulator.Peer();
        // While the client is cut off, the peer takes seat 1 of the same table (tbid 13 followed
        // by the table number) and a chat is queued. OK on the error form then reconnects.
        peer.send("5&tbid=13" + table + "&pos=1");
        BaseCanvas.getInstance().sendCommand("6&text=while away");
        Emulator.command(Command.OK);
        Emulator.waitFor("the room with the seat kept", () -> RoomCanvas.state == -5 && RoomCanvas.selectedSeat == seat && Emulator.current() == RoomCanvas.activeCanvas);
        assertEquals(AppState.uid, RoomCanvas.seatIds[seat]);
        assertTrue(peer.await("6&uid=" + AppState.uid).endsWith("while away"));

        // A drop during a round: the login after it brings the round back, whose countdown ends it.
        Emulator.askToStart(peer);
        Emulator.agreeToStart(peer);
        relay.cut();
        Emulator.waitFor("the network error", () -> Emulator.showsText("网络错误"));
        relay.up = true;
        Emulator.command(Command.OK);
        // The round brought back by the new login is never played, so its countdown runs out and
        // this player scores -1.
        Emulator.waitFor("the scores", () -> RoomCanvas.state == -4);
        assertTrue(RoomCanvas.scoreLines[0].startsWith(AppState.userName + "  -1"));
    }

    @Test
    public void backGoesToTheRoomWhereAKeyReconnectsAndDoesItsWork() throws Exception {
        seatedThenCut();
        Emulator.command(Command.BACK);
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
        assertTrue(LoginService.session.isStopped());
        Emulator.key('4');
        // Key 4 is expected to log in again first and then do its own work, leaving the seat,
        // which empties the seat's id.
        Emulator.waitFor("the seat left after the new login", () -> RoomCanvas.state == -6 && "".equals(RoomCanvas.seatIds[seat]));
        assertTrue(!LoginService.session.isStopped());
    }

    @Test
    public void aRefreshWithTheChannelStoppedAsksToLogInAgain() throws Exception {
        seatedThenCut();
        Emulator.command(Command.BACK);
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
        // refreshRoom is called while the channel is stopped; the client must ask for a new login
        // instead of reconnecting.
        RoomCanvas.refreshRoom();
        Emulator.waitFor("GPRS中断", () -> Emulator.showsText("请重新登录"));
        Emulator.command(Command.OK);
        Emulator.waitFor("the main menu", () -> Emulator.menuShows("登录"));
    }
}
