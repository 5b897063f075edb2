/*
 * Full-screen canvas that the splash and the room screens build on, and the statics they share:
 * the screen size, the font, the running channel, the menu that MenuNavigator.refresh opens over
 * the canvas, the cached HTTP URL and the sound and backlight settings.
 */
package app.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

    public static int screenWidth;
    public static int screenHeight;
    public static Font font = Font.getDefaultFont();

    /** The HTTP URL; PacketCodec builds it from GameConfig when null, the settings form clears it. */
    public static String cachedServerUrl = null;

    public static boolean soundOn = false;
    public static boolean backlightAlways = false;

    /** The menu MenuNavigator.refresh opens over the canvas. */
    static int menuMode = MenuNavigator.lobbyMenu;

    private static BaseCanvas instance;

    protected BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        instance = this;
    }

    /** The canvas built last. */
    public static final BaseCanvas getInstance() {
        return instance;
    }

    public static final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static final Channel channel() {
        return LoginService.session;
    }

    /** Starts the channel again without clearing its network-error state, so the login sends prior=1. */
    public final void reconnect() {
        channel().connect();
    }

    public final void sendCommand(String command) {
        channel().queueMessage(command);
    }

    public static final void setMode(int mode) {
        menuMode = mode;
    }

    public static final void setSound(boolean on) {
        soundOn = on;
    }

    public static final void setBacklight(boolean on) {
        backlightAlways = on;
        AppState.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
    }
}
