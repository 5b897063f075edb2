/*
 * Holds the static settings for the lobby: server host and ports, the seat layout for two-seat and
 * four-seat tables, and the factory that turns a game kind into its room canvas. setTableType must
 * run before RoomCanvas.initSeats, because it picks the table image and the seat offsets that
 * initSeats copies.
 */
package app.chat;

import game.ddp.TableScreen;

public final class GameConfig {

	public static long timeoutMillis = 2000;
	public static String ip = "lobby.example";
	public static String uIp = ip;

	public static String port = ":85";
	public static String servlet = "/servlet/server.ServerServlet";
	public static String port2 = ":85";

	public static String port3 = ":84";

	// 四人桌的座位偏移
	public static int[] seatOffsetXFourSeats = { 3 + 5, 3 + 29, 3 + 26,
		3 + 8 };

	public static int[] seatOffsetYFourSeats = { 18 + 3, 18 + 3, 0,
		0 };

	// 两人桌的座位偏移
	public static int[] seatOffsetXTwoSeats = { 3 + 5, 3 + 26 };

	public static int[] seatOffsetYTwoSeats = { 18 + 3, 0 };

	public static int[] seatOffsetX;

	public static int[] seatOffsetY;

	// 台布的类型
	public static int tableType;

	public static int currentGameId = 13;
	public static int games = 10;

	public static String tableImage;

	private GameConfig() {
	}

	/**
	 * Joins the socket scheme, uIp and port3.
	 */
	public static final String getSocketUrl() {
		return "socket://" + uIp + port3;
	}

	/**
	 * Table type 2 uses the two-seat offsets, and every other value uses the four-seat ones. The
	 * table image name is built from the type, for example "table4.png".
	 */
	public static final void setTableType(int tableType) {
		GameConfig.tableType = tableType;
		tableImage = "table" + GameConfig.tableType + ".png";
		if (tableType == 2) {
			seatOffsetX = seatOffsetXTwoSeats;
			seatOffsetY = seatOffsetYTwoSeats;
			return;
		}
		seatOffsetX = seatOffsetXFourSeats;
		seatOffsetY = seatOffsetYFourSeats;
	}

	/**
	 * Sets up the table type before the canvas is built, so kind 13 gives two seats and kind 20
	 * gives four. Any other kind returns null.
	 */
	public static final RoomCanvas createRoomCanvas(int gameKind) {
		switch (gameKind) {
		case 13:
			setTableType(2);
			return new TableScreen();
		case 20:
			setTableType(4);
			return new TableScreen();
		default:
			return null;
		}
	}
}
