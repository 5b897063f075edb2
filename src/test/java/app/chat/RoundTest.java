/*
 * Plays rounds in an emulator. One is alone against the computer and ends when its countdown runs
 * out. The other is with a peer and covers draw and restart requests and waiting for everyone
 * before the next round.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class RoundTest {

    @Test
    public void theCountdownEndsTheRoundAfterTenTicksWithTheScores() throws Exception {
        Emulator.start();
        String name = Emulator.registerAndEnter(false);
        Emulator.sitAtTheFirstSeat();
        Emulator.key('5');
        Emulator.waitFor("the round", () -> RoomCanvas.state == 2);
        // Timing starts once state 2 is seen. The 8.5 to 12 s window allows ten ticks of about a
        // second, with slack for the emulator.
        long started = System.currentTimeMillis();
        assertEquals(name, RoomCanvas.seatTitles[0]);
        assertEquals("电脑", RoomCanvas.seatTitles[1]);
        assertTrue("the heads", Emulator.paints(0xf0c090));
        Emulator.waitFor("the scores", () -> RoomCanvas.state == -4);
        long elapsed = System.currentTimeMillis() - started;
        assertTrue("ten ticks, took " + elapsed, elapsed >= 8500 && elapsed < 12000);
        // Each line holds the name, this round's score and the total: -1 for the player whose time
        // ran out and +1 for the computer.
        assertEquals(name + "  -1  -1", RoomCanvas.scoreLines[0]);
        assertEquals("电脑  1  1", RoomCanvas.scoreLines[1]);

        // Any key but 5 goes back through the menu.
        Emulator.key('1');
        Emulator.waitFor("the game menu", () -> Emulator.menuShows("回房间"));
    }

    @Test
    public void theNextRoundWaitsForEveryoneAndRequestsAreAnswered() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = Emulator.roundWithAPeer();

        Emulator.key('*');
        Emulator.choose("请求和局");
        Emulator.waitFor("the request confirm", () -> Emulator.showsText("请求和局"));
        Emulator.command(Command.OK);
        // The peer awaits the draw request and agrees with resp=1. A restart request refused with
        // BACK is expected back at the peer as a 12 message.
        peer.await("17&requid=" + AppState.uid);
        peer.send("17&resp=1");
        Emulator.waitFor("the answer", () -> Emulator.showsText("同意了您的和局请求"));
        Emulator.command(Command.OK);
        peer.send("18&req=1");
        Emulator.waitFor("the peer's request", () -> Emulator.showsText("请求重开"));
        Emulator.command(Command.BACK);
        assertTrue(peer.await("12&").contains("拒绝了您的重开请求"));

        peer.send("25&");
        Emulator.waitFor("the scores", () -> RoomCanvas.state == -4 && Emulator.current() == RoomCanvas.activeCanvas);
        Emulator.key('5');
        // After the scores, 5 marks this player ready: [1/2] counts one of two players and state
        // -2 is the wait. Only the peer's 14 starts the next round.
        Emulator.waitFor("the wait for the others", () -> "请稍等[1/2]".equals(RoomCanvas.statusText));
        Emulator.waitFor("the table with this player ready", () -> RoomCanvas.seatLocked[0] && !RoomCanvas.seatLocked[1]);
        assertEquals(-2, RoomCanvas.state);
        peer.send("14");
        Emulator.waitFor("the next round", () -> RoomCanvas.state == 2);
    }
}
