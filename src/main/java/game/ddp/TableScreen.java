/*
 * The room canvas of the table games: the room grid comes from RoomCanvas, this screen draws the
 * table itself while waiting for a round and during it, and reads the round's start and end.
 * GameConfig.createRoomCanvas builds it after setTableType, so initSeats sizes the seats for the
 * game kind.
 */
package game.ddp;

import javax.microedition.lcdui.Graphics;

import app.chat.GameConfig;
import app.chat.MessageDispatcher;
import app.chat.PacketCodec;
import app.chat.RoomCanvas;

public final class TableScreen extends RoomCanvas {

	public TableScreen() {
		initSeats();
	}

	/**
	 * Each position sits where its piece sits on the small table of the room grid, scaled to the
	 * screen: a head and a name, then the status line while waiting, or the seconds left in a round.
	 */
	public final void paintOverlay(Graphics g) {
		g.setColor(0x006000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		for (int i = 0; i < seatCount; i++) {
			drawSeatName(g, i, 4 + GameConfig.seatOffsetX[i] * 4, 24 + GameConfig.seatOffsetY[i] * 5);
		}
		String status = state > 0 ? "剩余" + (countdown + 10) + "秒" : statusText;
		drawOutlinedText(g, status, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	protected final void onGameStart(PacketCodec dp) {
		MessageDispatcher.readSeats(dp);
		countdown = 0;
		state = 2;
	}

	public final void onGameEnd(PacketCodec dp) {
		String[] scores = dp.getList("scores");
		for (int i = 0; i < scoreLines.length; i++) {
			scoreLines[i] = i < scores.length ? scores[i] : null;
		}
		state = gameStateScores;
	}
}
