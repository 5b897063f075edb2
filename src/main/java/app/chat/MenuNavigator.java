/*
 * The app's menus in one list, which is its own command listener: the main menu before login, the
 * user menu of a chosen player, the lobby menu over the room, the chat log, the game menu in a
 * round (the lobby menu plus the requests and the way back to the room) and the common phrases.
 * Items are told apart by their labels, so the game menu can repeat the lobby menu's.
 */
package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class MenuNavigator extends List implements CommandListener {

    public static final int mainMenu = 0;
    /** The menu of a player chosen in the room. */
    public static int userMenu = 1;
    public static final int lobbyMenu = 2;
    public static final int messageLog = 3;
    public static final int phrases = 5;

    private static final String requestDraw = "请求和局";
    private static final String requestRestart = "请求重开";

    private static final String[] titles = { "主菜单", "当前玩家", "菜单", "消息", "菜单", "常用语" };
    private static final String[][] menus = {
        { "登录", "注册", "设置", "退出" },
        { "聊天", "返回" },
        { "返回", "聊天", "消息", "设置", "流量", "退出" },
        { },
        { "返回", "聊天", "消息", "设置", "流量", "退出", requestDraw, requestRestart, "回房间" },
        { "你好！", "快点吧！", "再来一局！", "谢谢！", "再见！" } };

    private static MenuNavigator instance;

    /** The item highlighted when a menu shows; -1 none. */
    public int selected = -1;
    private int current = mainMenu;

    private MenuNavigator() {
        super(titles[mainMenu], List.IMPLICIT);
        setCommandListener(this);
    }

    public static final MenuNavigator getInstance() {
        if (instance == null) instance = new MenuNavigator();
        return instance;
    }

    /** The navigator holding its current menu, to show after an alert. */
    public static final Displayable getCurrentScreen() {
        return getInstance();
    }

    /** Fills the list with that menu and shows it. */
    public final void showScreen(int menu) {
        fill(menu, menus[menu]);
    }

    public final void goTo(int menu) {
        showScreen(menu);
    }

    /** The top menu: the main menu before login, else the one chosen for the room. */
    public final void reset() {
        showScreen(RoomCanvas.state == RoomCanvas.gameStateStart ? mainMenu : BaseCanvas.menuMode);
    }

    /** Between the canvas and the menu chosen by BaseCanvas.setMode. */
    public static final void refresh() {
        if (AppState.display.getCurrent() == getInstance()) {
            RoomCanvas.showCanvas(true);
        } else {
            getInstance().showScreen(BaseCanvas.menuMode);
        }
    }

    /** The chat log, a row a "from|msg" entry; reading it clears the new-message marker. */
    public final void showList(Vector messages) {
        RoomCanvas.hasNewMessage = false;
        String[] rows = new String[messages.size() + 1];
        for (int i = 0; i < messages.size(); i++) {
            String entry = (String) messages.elementAt(i);
            int bar = entry.indexOf('|');
            String from = entry.substring(0, bar);
            String msg = entry.substring(bar + 1);
            rows[i] = from.length() == 0 || from.equals("null") ? msg : from + ":" + msg;
        }
        rows[messages.size()] = "返回";
        fill(messageLog, rows);
    }

    private final void fill(int menu, String[] items) {
        current = menu;
        deleteAll();
        for (int i = 0; i < items.length; i++) {
            append(items[i], null);
        }
        if (selected >= 0 && selected < size()) {
            setSelectedIndex(selected, true);
        }
        setTitle(titles[menu]);
        AppState.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        int index = getSelectedIndex();
        if (index < 0) return;
        selected = index;
        String item = getString(index);
        ScreenController screens = ScreenController.getInstance();
        if (current == messageLog) {
            RoomCanvas.showCanvas(true);
        } else if (current == phrases) {
            screens.showChat(new TextField("输入内容", item, 100, TextField.ANY));
        } else if (item.equals("登录")) {
            screens.showLogin();
        } else if (item.equals("注册")) {
            screens.showRegister();
        } else if (item.equals("设置")) {
            screens.showSettings();
        } else if (item.equals("退出")) {
            RoomCanvas.onExitRequest();
        } else if (item.equals("聊天")) {
            if (current != userMenu) RoomCanvas.targetUser = null;
            screens.showChatInput();
        } else if (item.equals("消息")) {
            RoomCanvas.showMessages();
        } else if (item.equals("流量")) {
            Channel channel = BaseCanvas.channel();
            screens.showMessageAndNotify("流量", "在线" + channel.getElapsedText() + "，流量" + channel.getTotalBytes() + "字节",
                    RoomCanvas.activeCanvas, false);
        } else if (item.equals(requestDraw)) {
            screens.showConfirm("向同桌" + requestDraw + "？", 7);
        } else if (item.equals(requestRestart)) {
            screens.showConfirm("向同桌" + requestRestart + "？", 8);
        } else if (item.equals("回房间")) {
            RoomCanvas.enterRoom();
            RoomCanvas.showCanvas(true);
        } else {
            RoomCanvas.showCanvas(true);
        }
    }
}
