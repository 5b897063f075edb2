/*
 * Exercises chat and menus over the room in an emulator. It covers sending typed text and canned
 * phrases, incoming public and private messages, the traffic screen, a notice that lands over the
 * chat form, chatting to a chosen player, and quitting. An Emulator.Peer plays a second user: it
 * sends raw protocol messages and awaits what this client sends, so assertions check exact message
 * text. Methods run in name order so that the quit test, which ends the MIDlet, comes last. Every
 * test starts again with Emulator.start and a fresh registration.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuChatTest {

    /**
     * Pressing 5 while seated alone is expected to start the round at once, state 2, with no one
     * else to agree.
     */
    private static void startRoundAlone() throws Exception {
        Emulator.sitAtTheFirstSeat();
        Emulator.key('5');
        Emulator.waitFor("the round", () -> RoomCanvas.state == 2);
    }

    @Test
    public void chatGoesToTheRoomUnlessBlankAndPhrasesFillTheForm() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = new Emulator.Peer();
        Emulator.key('0');
        Emulator.type("hello all");
        Emulator.command(Command.OK);
        // Only the tail is checked, because the sender's name sits between the uid prefix and the
        // text.
        assertTrue(peer.await("6&uid=" + AppState.uid).endsWith("&text=hello all"));
        assertTrue(RoomCanvas.messages.lastElement().toString().endsWith("我->同室：hello all"));

        // A blank message must leave the log the same size and still return to the room.
        int logged = RoomCanvas.messages.size();
        Emulator.key('0');
        Emulator.type("   ");
        Emulator.command(Command.OK);
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
        assertEquals(logged, RoomCanvas.messages.size());

        Emulator.key('0');
        Emulator.waitFor("the chat form", () -> Emulator.showsText("聊天"));
        // SCREEN opens the phrase list. Choosing a phrase is expected to fill the chat field
        // rather than send it.
        Emulator.command(Command.SCREEN);
        Emulator.choose("再来一局！");
        Emulator.waitFor("the chat form", () -> Emulator.showsText("聊天"));
        assertEquals("再来一局！", ((TextField) ((Form) Emulator.current()).get(0)).getString());
    }

    @Test
    public void incomingChatMarksTheLogAndAPrivateOneOffersTheSendersMenu() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = new Emulator.Peer();
        peer.send("6&text=hi there");
        Emulator.waitFor("the new-message marker", () -> RoomCanvas.hasNewMessage);
        // Red in the frame marks the new message. Key # opens the log and is expected to clear the
        // marker.
        assertTrue(Emulator.paints(0xff0000));
        Emulator.key('#');
        Emulator.waitFor("the log", () -> Emulator.menuShows("返回") && Emulator.showsText("消息"));
        assertFalse(RoomCanvas.hasNewMessage);
        // The newest message is read from the entry before the last one in the log menu.
        assertTrue(MenuNavigator.getInstance().getString(MenuNavigator.getInstance().size() - 2).endsWith(":hi there"));
        Emulator.choose("返回");

        // touid and touname addressed to this player make the message private. OK on it is
        // expected to open the sender's menu and set targetUser to the peer's uid.
        peer.send("6&text=just you&touid=" + AppState.uid + "&touname=" + AppState.userName);
        Emulator.waitFor("the private message", () -> Emulator.showsText("just you"));
        Emulator.command(Command.OK);
        Emulator.waitFor("the sender's menu", () -> Emulator.menuShows("聊天") && Emulator.showsText("当前玩家"));
        assertEquals(peer.uid, RoomCanvas.targetUser);
    }

    @Test
    public void menusOpenOverTheRoomAndShowTheTraffic() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.key('*');
        Emulator.choose("流量");
        Emulator.waitFor("the traffic", () -> Emulator.showsText("流量") && Emulator.showsText("字节"));
        Emulator.command(Command.OK);
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
        Emulator.key('*');
        Emulator.choose("返回");
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
    }

    @Test
    public void aNoticeOverTheChatFormLeadsBackToTheRoomAndThePromptReentersIt() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        // With a start request pending, the peer's resp=0 is a refusal, and its notice pops up
        // over the open chat form.
        Emulator.Peer peer = Emulator.askAPeerToStart();
        Emulator.key('0');
        Emulator.waitFor("the chat form", () -> Emulator.showsText("聊天"));
        peer.send("28&resp=0");
        Emulator.waitFor("the notice", () -> Emulator.showsText("不同意现在开始"));
        Emulator.command(Command.OK);
        // After the notice the room comes back, not the chat form, and chat must still work from
        // there.
        Emulator.waitFor("the room", () -> Emulator.current() == RoomCanvas.activeCanvas);
        Emulator.key('0');
        Emulator.type("still here");
        Emulator.command(Command.OK);
        assertTrue(peer.await("6&uid=" + AppState.uid).endsWith("&text=still here"));

        Emulator.askToStart(peer);
        Emulator.agreeToStart(peer);
        // The peer sends 10 during the round. The client is expected to prompt that someone left,
        // and after OK seat 0 should be empty.
        peer.send("10");
        Emulator.waitFor("the prompt", () -> Emulator.showsText("离开了"));
        Emulator.command(Command.OK);
        Emulator.waitFor("the room", () -> RoomCanvas.state == -6 && RoomCanvas.seatIds[0].length() == 0);
    }

    @Test
    public void playersMenuChatsToThatPlayer() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = new Emulator.Peer();
        // Two presses of 6 should reach seat 1, the peer's, with the first landing on seat 0.
        peer.send("5&tbid=130&pos=1");
        Emulator.waitFor("the peer seated", () -> RoomCanvas.hasSeatUser(1));
        Emulator.key('6');
        Emulator.key('6');
        Emulator.key('5');
        Emulator.choose("聊天");
        Emulator.type("only you");
        Emulator.command(Command.OK);
        // A chat started from a player's menu is expected to end with priv=1.
        assertTrue(peer.await("6&uid=" + AppState.uid).endsWith("&text=only you&priv=1"));
    }

    /** Runs last: it ends the MIDlet. */
    @Test
    public void quitAsksInARoundAndEndsTheMidletFromTheRoom() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        // Quitting during a round first warns of a penalty. BACK keeps the round, and only quit
        // from the room ends the MIDlet.
        startRoundAlone();
        Emulator.key('*');
        Emulator.choose("退出");
        Emulator.waitFor("the warning", () -> Emulator.showsText("罚分"));
        Emulator.command(Command.BACK);
        Emulator.waitFor("the round", () -> Emulator.current() == RoomCanvas.activeCanvas);
        Emulator.key('*');
        Emulator.choose("回房间");
        Emulator.waitFor("the room", () -> RoomCanvas.state == -6);
        Emulator.key('*');
        Emulator.choose("退出");
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppState.midlet);
    }
}
