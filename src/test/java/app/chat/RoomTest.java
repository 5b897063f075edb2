/*
 * Checks the room view in an emulator. It covers what entering shows, where the second row of
 * tables is drawn, how the number keys move the selected seat, taking, leaving and starting a
 * seat, a full room, and the four-seat tables of kind 20. Results come from RoomCanvas's static
 * fields and from colours found on the painted screen.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RoomTest {

    @Test
    public void enteringShowsReadingThenTheTables() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        // Right after entering, the status still shows the reading text while the tables already
        // paint in their green.
        assertEquals("正读数据...", RoomCanvas.statusText);
        assertEquals(2, RoomCanvas.seatCount);
        assertTrue("the tables", Emulator.paints(0x2e8b57));
    }

    @Test
    public void aSecondRowOfTablesIsOneTableHeightLowerAsItsTapsHaveIt() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Image square = RoomCanvas.tableImage;
        // A 40×20 image is wider than it is tall, so the pixel check tells a row drawn one table
        // height lower from one drawn one width lower. It is restored in finally because
        // tableImage is static.
        Image wide = Image.createImage(40, 20);
        Graphics g = wide.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 40, 20);
        RoomCanvas.tableImage = wide;
        try {
            // The fourth table opens the second row, 20 + 5 px below the first, where
            // pointerPressed looks for its seats.
            int y = 3 + 4 + BaseCanvas.font.getHeight() + 25;
            // Masking with 0xffffff drops the alpha byte before the colours are compared.
            assertEquals(0x123456, Emulator.screen()[y * BaseCanvas.screenWidth + 3] & 0xffffff);
        } finally {
            RoomCanvas.tableImage = square;
        }
    }

    @Test
    public void arrowsWrapRoundTheSeats() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        // Key-and-seat pairs applied in order from the unseated start. 4 and 6 step one seat and 2
        // and 8 step two, wrapping round the eight seats: 4 gives 7, 6 gives 0, 2 gives 6, 8 gives
        // 0 again.
        int[][] moves = { { '4', 7 }, { '6', 0 }, { '2', 6 }, { '8', 0 }, { '6', 1 }, { '2', 7 }, { '8', 1 } };
        for (int[] move : moves) {
            Emulator.key(move[0]);
            Emulator.waitFor("seat " + move[1], () -> RoomCanvas.selectedSeat == move[1]);
        }
    }

    @Test
    public void aPlayersSeatShowsTheirPanelAndAFreeSeatIsTaken() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.Peer peer = new Emulator.Peer();
        peer.send("5&tbid=130&pos=1");
        Emulator.waitFor("the peer seated", () -> RoomCanvas.hasSeatUser(1));
        // No red shows until the peer's seat is selected; then the player's panel is expected to
        // paint red.
        assertFalse(Emulator.paints(0xff0000));
        Emulator.key('6');
        Emulator.key('6');
        Emulator.waitFor("the peer's seat", () -> RoomCanvas.selectedSeat == 1);
        assertTrue(Emulator.paints(0xff0000));

        // Seat 5 is table 2 (130 + 2), position 1; the room view comes back with it.
        for (int i = 0; i < 4; i++) Emulator.key('6');
        Emulator.waitFor("seat 5", () -> RoomCanvas.selectedSeat == 5);
        Emulator.key('5');
        Emulator.waitFor("seated", () -> RoomCanvas.state == -5);
        assertEquals(5, RoomCanvas.selectedSeat);
        assertEquals(132, RoomCanvas.tableId);
        assertEquals(AppState.uid, RoomCanvas.seatIds[5]);
    }

    @Test
    public void seatedAnArrowLeavesAndFiveStartsWithTheOthersConsent() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        Emulator.sitAtTheFirstSeat();
        // Sends the canvas's own code for LEFT rather than the character '4'.
        Emulator.key(RoomCanvas.activeCanvas.getKeyCode(Canvas.LEFT));
        Emulator.waitFor("back to choosing", () -> RoomCanvas.state == -6 && !AppState.uid.equals(RoomCanvas.seatIds[0]));

        // A second registration gives a fresh player for the round with a peer, whose seat title
        // starts with the peer's name.
        Emulator.registerAndEnter(false);
        Emulator.roundWithAPeer();
        assertTrue(RoomCanvas.seatTitles[1].startsWith("peer"));
    }

    @Test
    public void aFullRoomSaysSoAndAnArrowAsksForTheRoomAgain() throws Exception {
        Emulator.start();
        Emulator.registerAndEnter(false);
        // The room view is dispatched directly. full=1 with this player's uid in seat 0 should set
        // roomFull and the seated state -5, and the arrow then asks for a fresh view that is not
        // full.
        MessageDispatcher.dispatch("3&room=1&offset=130&tables=1&full=1&hint=h&ids=" + AppState.uid + ",0&names=a,b&levels=1,1&seat=0");
        assertTrue(RoomCanvas.roomFull);
        assertEquals(-5, RoomCanvas.state);
        Emulator.key('4');
        Emulator.waitFor("the room view that answers the arrow", () -> !RoomCanvas.roomFull && RoomCanvas.state == -6);
    }

    @Test
    public void kindTwentyFromTheStoredSettingHasFourSeatTables() throws Exception {
        Emulator.start();
        // Kind 20 is saved, then the field is set back to 13, so only loadSettings can bring 20
        // back. Clearing activeCanvas makes entering build a new canvas for that kind.
        GameConfig.currentGameId = 20;
        ScreenController.getInstance().saveSettings();
        GameConfig.currentGameId = 13;
        Emulator.loadSettings();
        RoomCanvas.activeCanvas = null;
        try {
            Emulator.registerAndEnter(false);
            assertEquals(4, RoomCanvas.seatCount);
            assertEquals("table4.png", GameConfig.tableImage);
            // Four presses of 6 reach seat 3, the last seat of table 0, so tableId equals the
            // offset with no table added.
            for (int i = 0; i < 4; i++) Emulator.key('6');
            Emulator.key('5');
            Emulator.waitFor("the first table's fourth seat", () -> RoomCanvas.state == -5 && RoomCanvas.selectedSeat == 3);
            assertEquals(RoomCanvas.tableOffset, RoomCanvas.tableId);
        } finally {
            // Resets the kind and the canvas so later tests build the two-seat room again.
            GameConfig.currentGameId = 13;
            RoomCanvas.activeCanvas = null;
        }
    }
}
