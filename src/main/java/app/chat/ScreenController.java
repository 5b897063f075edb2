/*
 * Builds the application's LCDUI forms (dialogs, progress, settings, login, registration, chat
 * input) and handles every command from them in this single listener. Each show method sets the
 * static mode before making its form current, and commandAction branches on mode to decide what
 * OK, BACK or SCREEN does, so mode must always match the visible form. Settings persist as ten
 * records, ids 1 to 10, in record store "s", encoded through PacketCodec. loadSettings reads them
 * once per process and saveSettings rebuilds the store. The statics previousScreen, lastRequestId
 * and pendingUserId carry context from the code that opens a form to the handling of its commands.
 */
package app.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ScreenController implements CommandListener {

    /**
     * Set by the constructor, so the most recently constructed controller wins; getInstance
     * creates one lazily.
     */
    public static ScreenController instance = null;
    public static Displayable previousScreen;
    public static String lastRequestId = "";
    public static int mode = 0;
    /**
     * Static guard that makes loadSettings read the store only once, even when several controllers
     * are constructed.
     */
    private static boolean initialized = false;
    public static String pendingUserId = "";
    private RecordStore recordStore;

    public ScreenController() {
        instance = this;
        // Loads stored settings at once so AppState, BaseCanvas and RoomCanvas hold saved values
        // before any form is shown.
        loadSettings();
    }

    public static final ScreenController getInstance() {
        if (instance == null) new ScreenController();
        return instance;
    }

    // ── Dialog helpers ──

    public final void showDialog(String title, String okLabel, String cancelLabel, String message, int screenMode) {
        // mode is set before the form appears, so commands from it are routed to the branch for
        // screenMode. A null label omits that command; showMessageAndNotify passes a null cancel
        // label, so its dialog has only OK.
        mode = screenMode;
        Form form = new Form(title);
        form.append(new StringItem(null, message));
        if (okLabel != null) form.addCommand(new Command(okLabel, Command.OK, 1));
        if (cancelLabel != null) form.addCommand(new Command(cancelLabel, Command.BACK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    public final void showConfirm(String message, int screenMode) {
        // Offers both OK and BACK. The caller's screenMode (for example 3, 5 to 8, 11, 13 or 14)
        // decides what each choice does in commandAction.
        showDialog("\u786e\u8ba4\uff1f", "\u786e\u5b9a", "\u53d6\u6d88", message, screenMode);
    }

    public final void showProgress(String message) {
        // Mode 1 forms offer only BACK, which commandAction routes to AppState.goBack.
        mode = 1;
        Form form = new Form("\u6b63\u5728");
        form.append(new StringItem(null, message));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    public final void showSettings() {
        mode = 9;
        Form form = new Form("\u8bbe\u7f6e");
        form.addCommand(new Command("\u786e\u8ba4", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));

        // Item order matters: commandAction reads the form's items by position, with 0 as
        // connection, 1 as avatar, 2 as backlight and 3 as sound.
        String[] proxyOptions = {"cmwap\u4ee3\u7406", "cmwap\u76f4\u8fde", "\u9ad8\u901f(cmnet)"};
        // Maps the two flags to the three choices: highSpeed selects index 2, cmwapProxy alone
        // selects index 0, and both false selects index 1.
        boolean[] proxyFlags = {AppState.cmwapProxy, !AppState.highSpeed && !AppState.cmwapProxy, AppState.highSpeed};
        ChoiceGroup proxyGroup = new ChoiceGroup("\u8fde\u63a5\u65b9\u5f0f", ChoiceGroup.EXCLUSIVE, proxyOptions, null);
        proxyGroup.setSelectedFlags(proxyFlags);
        form.append(proxyGroup);

        String[] avatars = {"小奥MM", "小奥GG", "小奥姐姐", "小奥弟弟"};
        ChoiceGroup avatarGroup = new ChoiceGroup("请选择形象", ChoiceGroup.EXCLUSIVE, avatars, null);
        // Preselects the stored avatar index held in RoomCanvas.avatarIndex; commandAction writes
        // the choice back to that same field.
        if (RoomCanvas.avatarIndex >= 0 && RoomCanvas.avatarIndex <= avatars.length) {
            avatarGroup.setSelectedIndex(RoomCanvas.avatarIndex, true);
        }
        form.append(avatarGroup);

        String[] backlightOptions = {"常开", "系统自动"};
        boolean[] backlightFlags = {BaseCanvas.backlightAlways, !BaseCanvas.backlightAlways};
        ChoiceGroup backlightGroup = new ChoiceGroup("背光", ChoiceGroup.EXCLUSIVE, backlightOptions, null);
        backlightGroup.setSelectedFlags(backlightFlags);
        form.append(backlightGroup);

        String[] soundOptions = {"开", "关"};
        ChoiceGroup soundGroup = new ChoiceGroup("声音", ChoiceGroup.EXCLUSIVE, soundOptions, null);
        soundGroup.setSelectedFlags(new boolean[]{BaseCanvas.soundOn, !BaseCanvas.soundOn});
        form.append(soundGroup);

        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    public final void showNetworkError(String message) {
        mode = 4;
        Form form = new Form("\u7f51\u7edc\u9519\u8bef");
        // Records the screen shown before the error in previousScreen.
        if (!AppState.display.getCurrent().equals(form)) {
            previousScreen = AppState.display.getCurrent();
        }
        form.append(new StringItem(null, message));
        form.addCommand(new Command("\u91cd\u8fde", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    public final void showChat(TextField textField) {
        // In mode 2, OK sends the text, SCREEN opens menu 5 and anything else returns to the room
        // canvas. commandAction reads the first TextField on the form, so the field passed in must
        // be its only text field.
        mode = 2;
        Form form = new Form("\u804a\u5929");
        form.append(textField);
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.addCommand(new Command("\u5e38\u7528\u8bed", Command.SCREEN, 1));
        form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    public final void showChatInput() {
        // Accepts up to 100 characters of any kind.
        TextField field = new TextField("\u8f93\u5165\u5185\u5bb9", null, 100, TextField.ANY);
        showChat(field);
    }

    /**
     * Leaves mode unchanged; when dismissed, the alert shows nextScreen, so a validation alert
     * returns to the same form with its mode intact.
     */
    public static final void showAlert(String title, String message, Displayable nextScreen) {
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        AppState.display.setCurrent(alert, nextScreen);
    }

    public final void showMessage(String title, String message, Displayable nextScreen) {
        showMessageAndNotify(title, message, nextScreen, true);
    }

    public final void showMessageAndNotify(String title, String message, Displayable nextScreen, boolean notify) {
        // A null title is replaced by a default. nextScreen goes into previousScreen, and mode 12
        // makes OK return there. With notify true, "title:message" is also appended to the room
        // chat log.
        if (title == null) title = "\u670d\u52a1\u6d88\u606f";
        previousScreen = nextScreen;
        if (notify) {
            RoomCanvas.addChatMessage(title + ":" + message, "");
        }
        showDialog(title, "\u786e\u5b9a", null, message, 12);
    }

    // ── RMS ──

    private final String readRecord(int recordId) {
        try {
            // Any failure prints the stack trace and yields "", which the boolean settings in
            // loadSettings read as false.
            byte[] data = this.recordStore.getRecord(recordId);
            return PacketCodec.decode(data);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private final void writeRecord(boolean isAdd, int recordId, String value) {
        try {
            byte[] encoded = PacketCodec.encode(value).getBytes();
            // A fresh store assigns ids from 1 in insertion order, so calls made in order 1 to 10
            // give ids that match recordId. addRecord itself ignores recordId. Errors are
            // swallowed, so one failed write does not stop the later ones.
            if (isAdd) {
                this.recordStore.addRecord(encoded, 0, encoded.length);
            } else {
                this.recordStore.setRecord(recordId, encoded, 0, encoded.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Registration ──

    public final void showRegister() {
        // Mode 10 form with the username field, the password field and the avatar group as item 2,
        // which commandAction casts by that position.
        mode = 10;
        Form form = new Form("\u7528\u6237\u6ce8\u518c");
        TextField userField = new TextField("\u7528\u6237\u540d:", null, 20, TextField.ANY);
        TextField passwordField = new TextField("\u5bc6\u7801:", null, 20, TextField.PASSWORD);
        String[] avatars = {"小奥MM", "小奥GG", "小奥姐姐", "小奥弟弟"};
        form.append(userField);
        form.append(passwordField);
        ChoiceGroup avatarGroup = new ChoiceGroup("请选择形象", ChoiceGroup.EXCLUSIVE, avatars, null);
        if (RoomCanvas.avatarIndex >= 0 && RoomCanvas.avatarIndex <= avatars.length) {
            avatarGroup.setSelectedIndex(RoomCanvas.avatarIndex, true);
        }
        form.append(avatarGroup);
        form.addCommand(new Command("\u6ce8\u518c", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    // ── Settings I/O ──

    public final void loadSettings() {
        if (!initialized) {
            try {
                initialized = true;
                this.recordStore = RecordStore.openRecordStore("s", true);
                int count = this.recordStore.getNumRecords();
                // A store holding fewer than 10 records, for example a new one, is left unread and
                // the defaults stay.
                if (count >= 10) {
                    RoomCanvas.avatarIndex = PacketCodec.toInt(readRecord(1));
                    AppState.cmwapProxy = "1".equals(readRecord(2));
                    AppState.highSpeed = "1".equals(readRecord(3));
                    AppState.autoLogin = "1".equals(readRecord(4));
                    BaseCanvas.setSound("1".equals(readRecord(5)));
                    BaseCanvas.setBacklight("1".equals(readRecord(6)));
                    AppState.userId = readRecord(7);
                    AppState.password = readRecord(8);
                    AppState.keepOnline = "1".equals(readRecord(9));
                    // Record 10 goes through Integer.parseInt; if it throws, the outer catch skips
                    // closing the store.
                    GameConfig.currentGameId = Integer.parseInt(readRecord(10));
                }
                // The store is open only while loading or saving; recordStore is null at all other
                // times.
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void showLogin() {
        // Mode 0 login form, prefilled with the last userId and password kept in AppState.
        mode = 0;
        Form form = new Form("\u767b\u5f55");
        TextField userField = new TextField("XO\u53f7:", null, 20, TextField.ANY);
        TextField passwordField = new TextField("\u5bc6\u7801:", null, 20, TextField.PASSWORD);
        userField.setString(AppState.userId);
        passwordField.setString(AppState.password);
        form.append(userField);
        form.append(passwordField);
        form.addCommand(new Command("\u767b\u5f55", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        AppState.display.setCurrent(form);
    }

    private final String getFieldText(Form form, int fieldIndex) {
        int textFieldCount = 0;
        // Counts only items whose class name contains "TextField" and returns the string of the
        // fieldIndex-th one. In the registration form, index 1 is the password field, and the
        // ChoiceGroup is never counted. Returns "" when there are fewer text fields.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i).getClass().getName().indexOf("TextField") > -1) {
                if (textFieldCount == fieldIndex) {
                    return ((TextField) form.get(i)).getString();
                }
                textFieldCount++;
            }
        }
        return "";
    }

    private final void readLoginFields(Form form) {
        AppState.userId = getFieldText(form, 0);
        AppState.password = getFieldText(form, 1);
    }

    private final void doLogin(Form form) {
        // Copies the form's values into AppState before validating. The user id is checked after
        // trimming, the password without trimming. Alerts return to this form, which keeps mode 0.
        readLoginFields(form);
        if (AppState.userId == null || AppState.userId.trim().equals("")) {
            showAlert("\u9519\u8bef", "\u8bf7\u8f93\u5165XO\u53f7\u6216\u7528\u6237\u540d\uff01\u5982\u6ca1\u6709\u8bf7\u6ce8\u518c\uff01", form);
            return;
        }
        if (AppState.password == null || AppState.password.equals("")) {
            showAlert("\u9519\u8bef", "\u8bf7\u8f93\u5165\u5bc6\u7801!", form);
        } else {
            showProgress("\u5c0f\u5965\u6b63\u5728\u767b\u5f55\u670d\u52a1\u5668...   \u6b22\u8fce\u8bbf\u95eechatgame.example");
            // Uses login mode 2 with the session cleared. login gets empty strings here, while
            // readLoginFields has already placed the entered values in AppState.
            LoginService.loginMode = 2;
            LoginService.session = null;
            LoginService.login("", "");
        }
    }

    public final void restoreConnection() {
        showProgress("\u6b63\u5728\u6062\u590d\u7f51\u7edc\u8fde\u63a5...");
        BaseCanvas.getInstance().reconnect();
    }

    public final void doRegister(String username, String password) {
        showProgress("\u5c0f\u5965\u6b63\u5728\u5411\u670d\u52a1\u5668\u6ce8\u518c...");
        // Registration uses login mode 1 and passes the credentials directly.
        LoginService.loginMode = 1;
        LoginService.login(username, password);
    }

    public final void saveSettings() {
        try {
            // Deleting first makes every save write a fresh store. A failed delete, for example
            // when no store exists yet, is ignored.
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {
            // ignore
        }
        try {
            this.recordStore = RecordStore.openRecordStore("s", true);
            // isAdd is true when the reopened store is empty; then records are appended in order 1
            // to 10, matching the ids that loadSettings reads.
            boolean isAdd = this.recordStore.getNumRecords() < 1;
            writeRecord(isAdd, 1, String.valueOf(RoomCanvas.avatarIndex));
            writeRecord(isAdd, 2, AppState.cmwapProxy ? "1" : "0");
            writeRecord(isAdd, 3, AppState.highSpeed ? "1" : "0");
            writeRecord(isAdd, 4, AppState.autoLogin ? "1" : "0");
            writeRecord(isAdd, 5, BaseCanvas.soundOn ? "1" : "0");
            writeRecord(isAdd, 6, BaseCanvas.backlightAlways ? "1" : "0");
            // credentials of ids starting with '-' are not kept
            if (AppState.userId == null || (AppState.userId.length() > 1 && AppState.userId.charAt(0) == '-')) {
                writeRecord(isAdd, 7, "");
                writeRecord(isAdd, 8, "");
            } else {
                writeRecord(isAdd, 7, AppState.userId);
                writeRecord(isAdd, 8, AppState.password);
            }
            writeRecord(isAdd, 9, AppState.keepOnline ? "1" : "0");
            writeRecord(isAdd, 10, String.valueOf(GameConfig.currentGameId));
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared whether or not the writes succeeded.
        this.recordStore = null;
    }

    // ── Command handling ──

    public final void commandAction(Command cmd, Displayable displayable) {
        // Branches return early; modes that reach the end of the method (3, 5 to 8, 11, 14) return
        // to the room canvas.
        int cmdType = cmd.getCommandType();

        // Mode 12 message dialogs have only OK, which restores the screen saved in previousScreen.
        if (mode == 12) {
            if (cmdType == Command.OK) {
                AppState.display.setCurrent(previousScreen);
            }
            return;
        }

        if (mode == 13) {
            if (cmdType == Command.OK) {
                // Mode 13: OK opens chat with pendingUserId, and any other command returns to the
                // canvas.
                RoomCanvas.openChat(pendingUserId, "");
            } else {
                RoomCanvas.showCanvas(true);
            }
            return;
        }

        if (mode == 1 || mode == 4) {
            // Only the network-error form (mode 4) has an OK, which reconnects. In both modes BACK
            // goes back.
            if (cmdType == Command.OK && mode == 4) {
                restoreConnection();
                return;
            }
            if (cmdType == Command.BACK) {
                AppState.goBack();
                return;
            }
        }

        if (mode == 9) {
            // Leaving the settings form by any command other than OK discards the changes.
            if (cmdType != Command.OK) {
                AppState.handleBack();
                return;
            }
            Form form = (Form) displayable;
            for (int i = 0; i < form.size(); i++) {
                // Every item is cast to ChoiceGroup because the settings form holds only choice
                // groups.
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                if (group != null) {
                    if (i == 0) {
                        AppState.cmwapProxy = group.isSelected(0);
                        AppState.highSpeed = group.isSelected(2);
                        // Selecting the high-speed choice forces the proxy flag off. The cached
                        // server URL is cleared whenever the connection choice is applied.
                        if (AppState.highSpeed) AppState.cmwapProxy = false;
                        BaseCanvas.cachedServerUrl = null;
                    } else if (i == 2) {
                        BaseCanvas.setBacklight(group.isSelected(0));
                    } else if (i == 3) {
                        BaseCanvas.setSound(group.isSelected(0));
                    } else if (i == 1) {
                        RoomCanvas.avatarIndex = group.getSelectedIndex();
                        // getSelectedIndex gives -1 when nothing is selected; that is stored as 0.
                        if (RoomCanvas.avatarIndex == -1) {
                            RoomCanvas.avatarIndex = 0;
                        }
                    }
                }
            }
            // Saves first, then logs in again with mode 0 under the new connection settings.
            saveSettings();
            showProgress("\u5c0f\u5965\u6b63\u5728\u8bbe\u7f6e\u7f51\u7edc...");
            LoginService.loginMode = 0;
            LoginService.login("", "");
            return;
        }

        if (mode == 10) {
            if (cmdType != Command.OK) {
                AppState.goBack();
                return;
            }
            Form form = (Form) displayable;
            String user = getFieldText(form, 0);
            String pass = getFieldText(form, 1);
            ChoiceGroup avatarGroup = (ChoiceGroup) form.get(2);
            if (avatarGroup != null) {
                // The avatar choice is applied even if the validation below rejects the input.
                RoomCanvas.avatarIndex = avatarGroup.getSelectedIndex();
            }
            if (user == null || user.equals("")) {
                showAlert("\u9519\u8bef", "\u8bf7\u8f93\u5165\u7528\u6237\u540d!", form);
                return;
            }
            // Checked after trimming, so " ab " is rejected.
            if (user.trim().length() < 3) {
                showAlert("\u9519\u8bef", "\u7528\u6237\u540d\u8981\u6c42\u81f3\u5c11\u4e09\u4e2a\u5b57!", form);
                return;
            }
            try {
                // Round-trip test: "12345" parses and prints back unchanged, so it is rejected.
                // "0123" prints as "123" and is accepted. "abc" throws and is accepted.
                if (String.valueOf(Integer.parseInt(user)).equals(user)) {
                    showAlert("\u9519\u8bef", "\u7528\u6237\u540d\u4e0d\u80fd\u5168\u662f\u6570\u5b57!", form);
                    return;
                }
            } catch (Exception e) {
                // not a number, fine
            }
            if (pass == null || pass.equals("")) {
                showAlert("\u9519\u8bef", "\u8bf7\u8f93\u5165\u7528\u6237\u5bc6\u7801!", form);
                return;
            }
            doRegister(user, pass);
            return;
        }

        if (mode == 0) {
            if (cmdType != Command.OK) {
                AppState.goBack();
                return;
            }
            Form form = (Form) displayable;
            doLogin(form);
            return;
        }

        if (mode == 2) {
            String text = getFieldText((Form) displayable, 0);
            if (cmdType == Command.OK && text != null && text.trim().length() > 0) {
                // With no target user the text goes out without touid and touname. The local echo
                // labels the target by RoomCanvas.targetName, or by one of two labels chosen by
                // RoomCanvas.state < RoomCanvas.gameStateSeated.
                BaseCanvas.getInstance().sendCommand(
                        "6&text=" + text + (RoomCanvas.targetUser == null ? "" : "&touid=" + RoomCanvas.targetUser + "&touname=" + RoomCanvas.targetName));
                RoomCanvas.addChatMessage(
                        "我->" + (RoomCanvas.targetUser == null ? (RoomCanvas.state < RoomCanvas.gameStateSeated ? "\u540c\u5ba4" : "\u540c\u684c") : RoomCanvas.targetName) + "\uff1a" + text, "");
            }
            // SCREEN opens menu 5. Every other command, including OK after sending or OK with
            // blank text, returns to the room canvas.
            if (cmdType == Command.SCREEN) {
                MenuNavigator.getInstance().goTo(MenuNavigator.phrases);
                return;
            }
            RoomCanvas.showCanvas(true);
            return;
        }

        if (mode == 3) {
            // Mode 3: OK exits the game, and BACK falls through to the canvas.
            if (cmdType == Command.OK) {
                RoomCanvas.exitGame();
                return;
            }
        } else if (mode == 14) {
            // OK answers "1"; otherwise the refusal carries the request id. For example,
            // lastRequestId "42" sends "28&resp=0&requid=42".
            String resp = cmdType == Command.OK ? "1" : "0&requid=" + lastRequestId;
            BaseCanvas.getInstance().sendCommand("28&resp=" + resp);
        }

        if (mode == 5) {
            // Modes 5 and 6 answer requests the same way under codes 17 and 18. Modes 7 and 8 send
            // a request under those codes, only on OK.
            String resp = cmdType == Command.OK ? "1" : "0&requid=" + lastRequestId;
            BaseCanvas.getInstance().sendCommand("17&resp=" + resp);
        } else if (mode == 6) {
            String resp = cmdType == Command.OK ? "1" : "0&requid=" + lastRequestId;
            BaseCanvas.getInstance().sendCommand("18&resp=" + resp);
        } else if (mode == 7) {
            if (cmdType == Command.OK) {
                BaseCanvas.getInstance().sendCommand("17&req=1");
            }
        } else if (mode == 8) {
            if (cmdType == Command.OK) {
                BaseCanvas.getInstance().sendCommand("18&req=1");
            }
        } else if (mode == 11) {
            if (cmdType == Command.OK) {
                RoomCanvas.enterRoom();
            }
        }
        RoomCanvas.showCanvas(true);
    }

    public static final void debugLog(Object msg) {
        // Debug output goes both to the console and, prefixed with "DEBUG:", into the room chat
        // log.
        if (AppState.debugEnabled) {
            System.out.println(msg);
            RoomCanvas.addChatMessage("DEBUG:" + msg, "");
        }
    }
}
