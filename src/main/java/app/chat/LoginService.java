/*
 * Starts a login session. loginMode says what the next login is: 0 again with the stored
 * credentials after a settings change, 1 registering a new player, 2 logging in from the login
 * form. login sets what the channels send, closes the session it replaces and connects a socket
 * channel on the high-speed setting, an HTTP channel otherwise.
 */
package app.chat;

import game.http.HttpChannel;
import game.socket.SocketChannel;

public final class LoginService {

    public static int loginMode = 2;
    public static Channel session = null;

    private LoginService() {
    }

    public static final void login(String user, String pass) {
        if (loginMode == 1) {
            // Registering: no number yet, the new name goes as uname and the password as uiv.
            AppState.uid = "";
            RoomCanvas.registerName = user;
            RoomCanvas.loginPassword = pass;
        } else {
            if (loginMode == 0 && AppState.userId.length() == 0) {
                ScreenController.getInstance().showLogin();
                return;
            }
            AppState.uid = AppState.userId;
            RoomCanvas.registerName = "";
            RoomCanvas.loginPassword = AppState.password;
        }
        if (session != null) {
            session.closeGracefully();
        }
        if (AppState.highSpeed) {
            session = new SocketChannel();
        } else {
            session = new HttpChannel();
        }
        session.connect();
    }
}
