/*
 * The MIDlet and the program's start. Holds the settings and the identity of the player that the
 * forms, the channels and the dispatcher share as statics, and the navigation steps that leave a
 * form: handleBack after the splash and a cancelled settings form, goBack from the login, register,
 * progress and network-error forms, and reconnect when a stopped channel is needed again.
 */
package app.chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppState extends MIDlet {

    public static AppState midlet;
    public static Display display;

    // Settings, stored by ScreenController.saveSettings.
    public static boolean cmwapProxy = false;
    public static boolean highSpeed = false;
    public static boolean autoLogin = false;
    public static boolean keepOnline = false;
    public static String userId = "";
    public static String password = "";

    /** Sent as uid=; the server's number for this player once logged in. */
    public static String uid = "";
    /** The server's name for this player; "" until logged in. */
    public static String userName = "";
    public static String version = "1.0";
    public static boolean autoStart = false;
    public static boolean paused = false;
    /** HttpChannel sends each request in the autodata header instead of the body. */
    public static boolean sendInHeader = false;
    public static boolean debug = false;
    public static boolean debugEnabled = false;

    /**
     * The first call sets up the display, points the lobby at the host named by the Lobby-Host
     * app property when it is set, loads the settings and shows the splash. Later calls resume.
     */
    protected final void startApp() {
        if (midlet != null) {
            paused = false;
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        String host = getAppProperty("Lobby-Host");
        if (host != null) {
            GameConfig.ip = host;
            GameConfig.uIp = host;
        }
        ScreenController.getInstance();
        display.setCurrent(new SplashCanvas());
    }

    protected final void pauseApp() {
        paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        if (LoginService.session != null) {
            LoginService.session.closeGracefully();
        }
        notifyDestroyed();
    }

    /** Shows the menu the user came from. */
    public static final void handleBack() {
        MenuNavigator.getInstance().reset();
    }

    /**
     * In a room the canvas comes back, where a key restarts a stopped channel; otherwise the
     * channel is stopped if it runs and the main menu shows.
     */
    public static final void goBack() {
        if (RoomCanvas.state > RoomCanvas.gameStateStart) {
            RoomCanvas.showCanvas(true);
            return;
        }
        if (LoginService.session != null && !LoginService.session.isStopped()) {
            LoginService.session.reset();
        }
        MenuNavigator.getInstance().reset();
    }

    /** Starts the channel again when it has stopped. */
    public static final void reconnect() {
        if (LoginService.session != null && LoginService.session.isStopped()) {
            BaseCanvas.getInstance().reconnect();
        }
    }

    public static final void update() {
        reconnect();
    }
}
