/*
 * Drives the chat client in an emulator through its login paths. It covers the checks on the
 * register and login forms, which channel type the session ends up on, a wrong password, logging
 * in again after the settings change, cancelling a pending connection, the packet codec round trip
 * and the proxy host header. Most tests begin with Emulator.start and read their results from the
 * static fields of AppState, LoginService and RoomCanvas. Tests that point GameConfig.port3 or the
 * proxy fields elsewhere restore them in finally blocks, so later tests reach the usual server.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import game.http.HttpChannel;
import game.socket.SocketChannel;

public class LoginTest {

    @Test
    public void registerChecksTheFormThenRegistersOverHttp() throws Exception {
        Emulator.start();
        Emulator.logOut();
        Emulator.choose("注册");
        // Each row is a user name, a password and the alert it should raise. After every rejection
        // the register form must come back, so the next row types into it. All rows run before any
        // valid registration is made.
        String[][] rejected = { { "", "pw", "请输入用户名" }, { " ab ", "pw", "至少三个字" }, { "12345", "pw", "不能全是数字" }, { "alice", "", "请输入用户密码" } };
        for (String[] input : rejected) {
            Emulator.type(input[0], input[1]);
            Emulator.command(Command.OK);
            Emulator.alert(input[2]);
            Emulator.waitFor("the form again", () -> Emulator.showsText("用户注册"));
        }
        String name = Emulator.registerAndEnter(false);
        assertEquals(name, AppState.userName);
        assertTrue(LoginService.session instanceof HttpChannel);
        // The server assigns the user id, so only its all-digit form can be checked, not its
        // value.
        assertTrue(AppState.userId.matches("\\d+"));
        assertEquals("pw", AppState.password);
    }

    @Test
    public void loginFormHoldsTheStoredPlayerAndLogsInOverTheSocket() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        String number = AppState.userId;
        Emulator.logOut();
        // Setting highSpeed before choosing login is the one change from the registering run, and
        // the test expects it to put the session on a SocketChannel.
        AppState.highSpeed = true;
        Emulator.choose("登录");
        Emulator.waitFor("the login form", () -> Emulator.showsText("登录"));
        Form form = (Form) Emulator.current();
        // The form should come pre-filled with the id and password stored by the registration just
        // made. Empty fields are then tried one at a time, each with its own alert, before the
        // valid pair is sent.
        assertEquals(number, ((TextField) form.get(0)).getString());
        assertEquals("pw", ((TextField) form.get(1)).getString());
        Emulator.type("", "pw");
        Emulator.command(Command.OK);
        Emulator.alert("请输入XO号");
        Emulator.type(number, "");
        Emulator.command(Command.OK);
        Emulator.alert("请输入密码");
        Emulator.type(number, "pw");
        Emulator.command(Command.OK);
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas && RoomCanvas.state == -6);
        assertEquals(2, LoginService.loginMode);
        assertTrue(LoginService.session instanceof SocketChannel);
    }

    @Test
    public void wrongPasswordShowsTheServersReasonAndStops() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.logOut();
        Emulator.choose("登录");
        Emulator.type(AppState.userId, "wrong");
        Emulator.command(Command.OK);
        Emulator.alert("用户名或密码错误");
        Emulator.waitFor("the channel to stop", () -> LoginService.session.isStopped());
    }

    @Test
    public void settingsLogInAgainUnderTheNewConnection() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = new Emulator.Peer();
        Emulator.key('*');
        Emulator.choose("设置");
        Emulator.waitFor("the settings", () -> Emulator.showsText("设置"));
        // Forcing state to -2 before confirming means the wait below can only pass once the new
        // login has set it back to -6.
        RoomCanvas.state = -2;
        Emulator.command(Command.OK);
        // The old session's close limit is outlasted by half a second before the peer chats, so a
        // message that still arrives came through the new session.
        long confirmed = System.currentTimeMillis();
        Emulator.waitFor("the room again over HTTP", () -> RoomCanvas.state == -6 && LoginService.session instanceof HttpChannel);
        Emulator.waitFor("the old session's 3 s close limit to pass", () -> System.currentTimeMillis() - confirmed > 3500);
        peer.send("6&text=still heard");
        Emulator.waitFor("the chat after the unchanged settings", () -> RoomCanvas.messages.toString().contains("still heard"));

        Emulator.key('*');
        Emulator.choose("设置");
        Emulator.waitFor("the settings", () -> Emulator.showsText("设置"));
        ((javax.microedition.lcdui.ChoiceGroup) ((Form) Emulator.current()).get(0)).setSelectedIndex(2, true);
        // With index 2 of the first choice group selected, the same confirm is expected to land on
        // a SocketChannel with loginMode 0.
        RoomCanvas.state = -2;
        Emulator.command(Command.OK);
        Emulator.waitFor("the room again", () -> RoomCanvas.state == -6 && LoginService.session instanceof SocketChannel);
        assertEquals(0, LoginService.loginMode);
    }

    @Test
    public void backOnTheProgressFormStopsTheChannel() throws Exception {
        Emulator.start();
        Emulator.logOut();
        // A listener that accepts but never answers keeps the login pending, so the progress form
        // stays up long enough for BACK.
        try (ServerSocket silent = new ServerSocket(0)) {
            GameConfig.port3 = ":" + silent.getLocalPort();
            AppState.highSpeed = true;
            Emulator.choose("登录");
            Emulator.type("10001", "pw");
            Emulator.command(Command.OK);
            Emulator.waitFor("the progress form", () -> Emulator.showsText("正在"));
            Emulator.command(Command.BACK);
            Emulator.waitFor("the main menu", () -> Emulator.menuShows("登录"));
            assertTrue(LoginService.session.isStopped());
            // The listener is closed only after BACK has stopped the channel; the failure alert is
            // still expected afterwards.
            silent.close();
            Emulator.alert("连接服务器失败");
        } finally {
            // Restores the emulator's own socket port so later tests connect to the usual server.
            GameConfig.port3 = ":" + Emulator.socketPort;
        }
    }

    @Test
    public void encodeAndDecodeCarryTextUnchanged() throws Exception {
        // The sample holds Chinese, a full-width comma, a raw '%' and the framing characters & =
        // |. The encoded form may use only the characters the regex allows, and decoding must give
        // the exact text back.
        String text = "6&text=你好，小奥 100%!|3&room=1";
        String encoded = PacketCodec.encode(text);
        assertTrue(encoded.matches("[A-Za-z0-9&=|,\\-_.%]*"));
        assertEquals(text, PacketCodec.decode(encoded.getBytes()));
    }

    @Test
    public void theProxyChoiceNamesTheLobbyHost() throws Exception {
        Emulator.start();
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler, which runs on the server's thread, hand the header
        // back to the test.
        String[] seen = new String[1];
        probe.createContext("/", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("X-Online-Host");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        probe.start();
        try {
            AppState.cmwapProxy = true;
            // Pointing the cached URL at the probe makes openConnection reach it. With cmwapProxy
            // on, the request is expected to name the lobby's ip and port in X-Online-Host.
            BaseCanvas.cachedServerUrl = "http://127.0.0.1:" + probe.getAddress().getPort() + "/";
            assertEquals(200, PacketCodec.openConnection().getResponseCode());
            assertEquals(GameConfig.ip + GameConfig.port, seen[0]);
        } finally {
            probe.stop(0);
            AppState.cmwapProxy = false;
            BaseCanvas.cachedServerUrl = null;
        }
    }
}
