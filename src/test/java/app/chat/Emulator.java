/*
 * Test helper: one stand-in lobby server (stubs/LobbyServer.java, on free ports) and one MIDlet in
 * MicroEmulator's headless emulator for the whole test run, with the key presses, commands and
 * menu choices a user makes, delivered through the emulator's display.
 */
package app.chat;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {

    static int httpPort, socketPort;
    private static Process server;
    private static int names;
    private static final List<Peer> peers = new ArrayList<Peer>();

    private Emulator() {
    }

    /** Starts the server and the MIDlet once and returns when the main menu shows. */
    static synchronized void start() throws Exception {
        if (server != null) return;
        httpPort = freePort();
        socketPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/LobbyServer.java", String.valueOf(httpPort), String.valueOf(socketPort))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor("the stand-in server", () -> {
            try (Socket s = new Socket("127.0.0.1", socketPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        System.setProperty("java.awt.headless", "true");
        GameConfig.ip = GameConfig.uIp = "127.0.0.1";
        GameConfig.port = ":" + httpPort;
        GameConfig.port3 = ":" + socketPort;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.chat.AppState" });
        waitFor("the splash", () -> current() instanceof SplashCanvas);
        key('1');
        waitFor("the main menu", () -> menuShows("登录"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("waited for " + what + ", showing " + describe(current()) + ", state " + RoomCanvas.state + ", seat "
                    + RoomCanvas.selectedSeat, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AppState.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return AppState.display == null ? null : display().getCurrent();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** A command of that type from the form shown, as its soft key gives it. */
    static void command(int type) {
        display().commandAction(new Command("", type, 1), current());
    }

    /** Waits for an alert holding that text and dismisses it. */
    static void alert(String text) throws Exception {
        waitFor("the alert " + text, () -> current() instanceof Alert && showsText(text));
        display().commandAction(Alert.DISMISS_COMMAND, current());
    }

    /** Asks for the navigator only once it shows, so the test thread never builds a second one. */
    static boolean menuShows(String item) {
        return current() instanceof MenuNavigator && indexOf(item) >= 0;
    }

    private static int indexOf(String item) {
        MenuNavigator menu = MenuNavigator.getInstance();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) return i;
        }
        return -1;
    }

    static void choose(String item) throws Exception {
        waitFor("the menu item " + item, () -> menuShows(item));
        MenuNavigator.getInstance().setSelectedIndex(indexOf(item), true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, MenuNavigator.getInstance());
    }

    /** Fills the form's text fields in order. */
    static void type(String... values) throws Exception {
        waitFor("a form", () -> current() instanceof Form);
        Form form = (Form) current();
        int field = 0;
        for (int i = 0; i < form.size() && field < values.length; i++) {
            if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[field++]);
        }
    }

    static boolean showsText(String text) {
        return describe(current()).indexOf(text) >= 0;
    }

    static String describe(Displayable d) {
        if (d == null) return "nothing";
        StringBuffer sb = new StringBuffer(d.getClass().getName()).append(' ').append(d.getTitle());
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                sb.append(' ').append(form.get(i).getLabel());
                if (form.get(i) instanceof StringItem) sb.append(' ').append(((StringItem) form.get(i)).getText());
            }
        } else if (d instanceof Alert) {
            sb.append(' ').append(((Alert) d).getString());
        }
        return sb.toString();
    }

    /** Registers a new player through the main menu and returns the name; the room shows after it. */
    static String registerAndEnter(boolean socket) throws Exception {
        for (Peer peer : peers) peer.send("10");
        peers.clear();
        logOut();
        AppState.highSpeed = socket;
        String name = "player" + (++names);
        choose("注册");
        type(name, "pw");
        command(Command.OK);
        waitFor("the room", () -> current() == RoomCanvas.activeCanvas && RoomCanvas.state == -6 && RoomCanvas.tableCount > 0);
        return name;
    }

    /** Whether the room canvas, painted now, has a pixel of that colour. */
    static boolean paints(int color) {
        int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) return true;
        }
        return false;
    }

    /** The room canvas painted now: its pixels row by row, screenWidth a row. */
    static int[] screen() {
        int w = BaseCanvas.screenWidth, h = BaseCanvas.screenHeight;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        RoomCanvas.activeCanvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Reads the stored settings again, as the MIDlet does when it starts. */
    static void loadSettings() throws Exception {
        java.lang.reflect.Field initialized = ScreenController.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        new ScreenController();
    }

    /** Takes the first seat of the room (table 130, position 0) with the keys. */
    static void sitAtTheFirstSeat() throws Exception {
        key('6');
        key('5');
        waitFor("seated", () -> RoomCanvas.state == -5);
    }

    /** Another player at table 130, whom this one, in the first seat, has asked to start now. */
    static Peer askAPeerToStart() throws Exception {
        Peer peer = new Peer();
        peer.send("5&tbid=130&pos=1");
        sitAtTheFirstSeat();
        askToStart(peer);
        return peer;
    }

    /** A round at table 130 with another player, who agreed to start it now. */
    static Peer roundWithAPeer() throws Exception {
        Peer peer = askAPeerToStart();
        agreeToStart(peer);
        return peer;
    }

    /** This player, seated at the peer's table, presses 5, and the peer is asked to start now. */
    static void askToStart(Peer peer) throws Exception {
        key('5');
        peer.await("28&requid=" + AppState.uid);
    }

    /** The asked peer agrees, and the round starts. */
    static void agreeToStart(Peer peer) throws Exception {
        peer.send("28&resp=1");
        waitFor("the round", () -> RoomCanvas.state == 2);
    }

    /** Back to the main menu with no session, as after GPRS中断. */
    static void logOut() throws Exception {
        if (LoginService.session != null) LoginService.session.closeGracefully();
        waitFor("the closed channel's thread to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("game.") && f.getMethodName().equals("run"))));
        RoomCanvas.state = -600;
        MenuNavigator.getInstance().reset();
    }

    /** Another player: a socket client of the stand-in that collects what it is sent. */
    static final class Peer {
        final List<String> received = new ArrayList<String>();
        private final DataInputStream in;
        private final DataOutputStream out;
        String uid;

        /** Registers a new player and enters the room of kind 13. */
        Peer() throws Exception {
            Socket socket = new Socket("127.0.0.1", socketPort);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            peers.add(this);
            uid = send("27&prior=0&imgidx=2&uid=&uiv=pw&uname=peer" + (++names)).replaceAll("^27&uid=(\\d+).*", "$1");
            send("3&room=1&gameid=13");
        }

        synchronized String send(String request) throws Exception {
            out.writeUTF(request);
            String reply = in.readUTF();
            for (String part : reply.split("\\|")) {
                if (part.length() > 0) received.add(part);
            }
            return reply;
        }

        /** Polls until a message starting with that text has come; returns it. */
        String await(String prefix) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (String m : received) {
                    if (m.startsWith(prefix)) {
                        received.remove(m);
                        return m;
                    }
                }
                send("");
                Thread.sleep(100);
            }
            throw new AssertionError("peer waited for " + prefix + ", got " + received);
        }
    }
}
