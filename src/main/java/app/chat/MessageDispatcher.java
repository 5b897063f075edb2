/*
 * Reads what the lobby server sends: a reply holds one or more `code&key=value` messages joined
 * by '|', and each is handed to the part of the client it concerns (see the protocol notes for
 * each code).
 */
package app.chat;

import javax.microedition.lcdui.AlertType;

public final class MessageDispatcher {

    private MessageDispatcher() {
    }

    public static final void dispatch(String reply) {
        int start = 0;
        while (start < reply.length()) {
            int end = reply.indexOf('|', start);
            if (end < 0) end = reply.length();
            handle(reply.substring(start, end));
            start = end + 1;
        }
    }

    private static final void handle(String message) {
        PacketCodec dp = new PacketCodec();
        dp.parse(message);
        int amp = message.indexOf('&');
        int code = PacketCodec.toInt(amp < 0 ? message : message.substring(0, amp));
        ScreenController screens = ScreenController.getInstance();
        switch (code) {
        case 27: // logged in
            AppState.uid = dp.getValue("uid");
            AppState.userName = dp.getValue("uname");
            if (LoginService.loginMode == 1) {
                // A new registration: its number and password are stored for the next login.
                AppState.userId = AppState.uid;
                AppState.password = RoomCanvas.loginPassword;
            }
            screens.saveSettings();
            if (RoomCanvas.activeCanvas == null) {
                RoomCanvas.activeCanvas = GameConfig.createRoomCanvas(GameConfig.currentGameId);
            }
            RoomCanvas.enterRoomById(PacketCodec.toInt(dp.getValue("room")));
            break;
        case 3: // the room
            RoomCanvas.roomId = PacketCodec.toInt(dp.getValue("room"));
            RoomCanvas.tableOffset = PacketCodec.toInt(dp.getValue("offset"));
            RoomCanvas.tableCount = PacketCodec.toInt(dp.getValue("tables"));
            RoomCanvas.roomFull = "1".equals(dp.getValue("full"));
            RoomCanvas.seatHint = dp.getValue("hint");
            RoomCanvas.seatIds = dp.getList("ids");
            RoomCanvas.seatNames = dp.getList("names");
            RoomCanvas.seatLevels = dp.getList("levels");
            int seat = PacketCodec.toInt(dp.getValue("seat"));
            if (seat >= 0) {
                // Seated and waiting for the round.
                RoomCanvas.selectedSeat = seat;
                RoomCanvas.tableId = RoomCanvas.tableOffset + seat / RoomCanvas.seatCount;
                RoomCanvas.state = RoomCanvas.gameStateSeated;
            } else {
                // Choosing a seat.
                RoomCanvas.state = RoomCanvas.gameStateFree;
            }
            BaseCanvas.setMode(MenuNavigator.lobbyMenu);
            RoomCanvas.showCanvas(false);
            break;
        case 20: // the table while waiting for a round
            readSeats(dp);
            String[] ready = dp.getList("ready");
            for (int i = 0; i < RoomCanvas.seatLocked.length && i < ready.length; i++) {
                RoomCanvas.seatLocked[i] = "1".equals(ready[i]);
            }
            RoomCanvas.repaintCanvas();
            break;
        case 15: // a round starts
            RoomCanvas.startGame(dp);
            RoomCanvas.showCanvas(true);
            break;
        case 16: // the round ended
            RoomCanvas.activeCanvas.onGameEnd(dp);
            RoomCanvas.showCanvas(true);
            break;
        case 6: // chat
            RoomCanvas.addChatMessage(dp.getValue("text"), dp.getValue("uname"));
            playSound();
            if ("1".equals(dp.getValue("priv"))) {
                ScreenController.pendingUserId = dp.getValue("uid");
                screens.showConfirm(dp.getValue("uname") + ":" + dp.getValue("text"), 13);
            } else {
                RoomCanvas.repaintCanvas();
            }
            break;
        case 12: // a notice
            screens.showMessage(dp.getValue("title"), dp.getValue("text"), RoomCanvas.activeCanvas);
            break;
        case 11: // a prompt whose OK re-enters the room
            screens.showConfirm(dp.getValue("text"), 11);
            break;
        case 17:
        case 18:
        case 28: // a request from another player
            ScreenController.lastRequestId = dp.getValue("requid");
            playSound();
            screens.showConfirm(dp.getValue("text"), code == 17 ? 5 : code == 18 ? 6 : 14);
            break;
        default:
            ScreenController.debugLog("unknown:" + message);
        }
    }

    /** seatTitles, seatStates (the avatar, -1 empty) and seatMarked (occupied) of each position. */
    public static final void readSeats(PacketCodec dp) {
        String[] names = dp.getList("names");
        String[] heads = dp.getList("heads");
        for (int i = 0; i < RoomCanvas.seatStates.length && i < heads.length && i < names.length; i++) {
            RoomCanvas.seatTitles[i] = names[i];
            RoomCanvas.seatStates[i] = PacketCodec.toInt(heads[i]);
            RoomCanvas.seatMarked[i] = RoomCanvas.seatStates[i] >= 0;
        }
    }

    private static final void playSound() {
        if (BaseCanvas.soundOn) {
            AlertType.INFO.playSound(AppState.display);
        }
    }
}
