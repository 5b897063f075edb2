/*
 * Runs the room screen of a table game lobby, where the player sees tables, picks or changes a
 * seat, reads chat and views scores, and where subclasses draw the game itself. All room data
 * lives in static fields, so the static helpers, the paint code and the key and pointer handlers
 * share one room model and reach the screen through activeCanvas. The int field state chooses what
 * paint draws and how input is handled: free and seated room states show the table grid,
 * gameStateScores shows scores, and other states go to the overlay and key hooks that
 * subclasses override. initSeats must run after GameConfig.setTableType, because it sizes the seat
 * arrays from the table type and copies the seat offsets chosen there.
 */
package app.chat;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoomCanvas extends BaseCanvas {
	/**
	 * Canvas that repaintCanvas, showCanvas and startGame act on; while it is null those calls do
	 * nothing to the screen.
	 */
	public static RoomCanvas activeCanvas;
	/**
	 * Start state. onExitRequest quits the app from here, and checkConnection resets to it.
	 */
	public static final int gameStateStart = -600;

	public static final int gameStateFree = -6;
	public static final int gameStateSeated = -5;
	public static final int gameStateScores = -4;
	private static final int gameStateUpdate = -2;
	private static final int roomModeBeforeGame = 0;

	public static boolean hasPointer = false;
	public static boolean hasRepeat = false;

	/**
	 * Blink flag toggled by onTimerTick; paintRoom draws the selected empty seat only while it is
	 * true.
	 */
	static boolean seatBlinkOn;

	public RoomCanvas() {
		hasPointer = hasPointerEvents();
		hasRepeat = hasRepeatEvents();

		initMenuImage();
	}

	private static final String roomFullText = "此房已满请换房！";

	/**
	 * Seats whose seatMarked flag stays fixed while state is gameStateUpdate; unlocked seats flip
	 * on every timer tick.
	 */
	public static boolean[] seatLocked;

	public static boolean[] seatMarked;
	public static String[] seatTitles;
	public static String[] seatTags;

	public static Image headsImage = null;
	public static int headsWidth;
	public static int headsHeight;
	public static int avatarIndex = 0;
	/**
	 * A value of -1 means no entry is pending.
	 */
	public static int pendingIndex = -1;

	/**
	 * Negative values are lobby states and positive values are game states; onExitRequest and
	 * keyPressed depend on that sign split.
	 */
	public static int state = gameStateStart;

	public static String notice = "";
	public static String lastNotice = "";
	public static String registerName = "";

	/**
	 * Every per-seat array gets GameConfig.tableType entries, and seatStates starts at -1 so
	 * drawSeatName skips every seat until it is filled.
	 */
	public final void initSeats() {
		seatCount = GameConfig.tableType;
		seatOffsetX = GameConfig.seatOffsetX;
		seatOffsetY = GameConfig.seatOffsetY;
		seatStates = new int[seatCount];
		seatUsers = new String[seatCount];
		seatInfo = new String[seatCount];
		scoreLines = new String[seatCount];
		seatLocked = new boolean[seatCount];
		seatMarked = new boolean[seatCount];
		seatTitles = new String[seatCount];
		seatTags = new String[seatCount];
		for (int i = 0; i < seatStates.length; i++) {
			seatStates[i] = -1;
		}
		countdown = -1;

		// The previous timer is cancelled first so that only one heartbeat runs, even when
		// initSeats is called again for another room.
		if (timer != null) {
			timer.cancel();
			heartbeat = null;
			timer = null;
		}
		// Runs the heartbeat every 1000 ms, starting 1000 ms from now.
		timer = new Timer();
		heartbeat = new HeartbeatTask();
		timer.scheduleAtFixedRate(heartbeat, 1000, 1000);

		// seatPieces is indexed by seat position: 0 uses l.png, 1 uses b.png on tables with more
		// than two seats and r.png otherwise, 2 uses r.png, and 3 uses t.png only on four-seat
		// tables.
		tableImage = loadImage("/u/images/" + GameConfig.tableImage);
		seatPieces[0] = loadImage("/u/images/l.png");
		if (seatCount > 2)
			seatPieces[1] = loadImage("/u/images/b.png");
		else
			seatPieces[1] = loadImage("/u/images/r.png");
		seatPieces[2] = loadImage("/u/images/r.png");
		if (seatCount > 3)
			seatPieces[3] = loadImage("/u/images/t.png");

		// The heads image is loaded only once and then reused by every later room.
		if (headsImage == null)
			headsImage = loadImage("/u/images/heads.png");
		headsWidth = headsImage.getWidth();
		headsHeight = headsImage.getHeight();
	}

	public static int countdown = -1;

	public static Timer timer = null;

	public static HeartbeatTask heartbeat = null;

	/**
	 * Because the check runs before each add, the list grows to at most 11 entries: at size 10
	 * nothing is removed and the list grows to 11, and at size 11 the oldest entry is dropped
	 * before the new one is added.
	 */
	private static final int msgLimit = 10;

	public static Vector messages = new Vector();

	public static boolean hasNewMessage = false;

	/**
	 * Stores each entry as "from|msg". An empty or null sender adds the entry without setting the
	 * new-message flag, and so does the player's own name.
	 */
	public static final void addChatMessage(String msg, String from) {
		if (messages.size() > msgLimit)
			messages.removeElementAt(0);
		messages.addElement(from + "|" + msg);
		if (from != null && !from.equals("")) {
			if (!AppState.userName.equals(from))
				hasNewMessage = true;
		}
	}

	public static final String[] waitingLabels = { "请稍等" };

	private static final String seatListTitle = "当前玩家";

	public static String[] defaultLabels = waitingLabels;

	public static String[] labelsA = waitingLabels;

	public static String[] labelsB = waitingLabels;

	public static String[] scoreLines;

	public static final void showMessages() {
		MenuNavigator.getInstance().showList(messages);
	}

	private static final String key5Label = "5键";

	/**
	 * Clears the menu selection and records the chosen user's id and name in targetUser and
	 * targetName, then shows the room menu titled with the player list.
	 */
	public static final void openChat(String user, String name) {
		MenuNavigator.getInstance().selected = -1;
		targetUser = user;
		targetName = name;
		MenuNavigator.getInstance().showScreen(MenuNavigator.userMenu);
		MenuNavigator.getInstance().setTitle(seatListTitle);
		AppState.reconnect();
	}

	public static int pingCount = 0;

	public static String loginPassword;

	public static String targetUser;

	public static String targetName;

	public static int gameId = GameConfig.currentGameId;

	public static int bishaiFlag = 0;

	public static int turnCount = 0;

	/**
	 * Applies only on pointer devices. The menu image is pinned to the bottom-left corner with a 2
	 * px margin, and isInRect uses the same bounds to detect taps on it.
	 */
	public static final void initMenuImage() {
		if (hasPointer && menuImage == null) {
			menuImage = loadImage("/u/images/menu.png");
			menuWidth = menuImage.getWidth();
			menuHeight = menuImage.getHeight();
			menuX = 2;
			menuY = screenHeight - menuHeight - 2;
		}
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the screen is current when the
	 * caller continues.
	 */
	public static final void repaintCanvas() {
		if (activeCanvas != null) {
			activeCanvas.repaint();
			activeCanvas.serviceRepaints();
		}
	}

	/**
	 * Every call lowers countdown by one. Free and seated states toggle the seat blink, the update
	 * state flips every unlocked seat mark, and other states count toward the server message and
	 * repaint the countdown.
	 */
	static final void onTimerTick() {
		countdown--;
		if (state == gameStateFree || state == gameStateSeated) {
			// 选中的座位闪烁
			seatBlinkOn = !seatBlinkOn;
			repaintCanvas();
		} else if (state == gameStateUpdate) {
			for (int i = 0; i < seatMarked.length; i++) {
				if (!seatLocked[i]) {
					seatMarked[i] = !seatMarked[i];
				}
			}
			repaintCanvas();
		} else if (!AppState.debug) {
			// 倒计时到 -10 时向服务器发送 25&
			if (countdown == -10 && state > 1) {
				// countdown starts at -1 after initSeats, so this fires on the ninth call after
				// that.
				channel().queueMessage("25&");
			}
			repaintCanvas();
		}
	}

	public void paintOverlay(Graphics g) {
	}

	static final void paintBackground(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		paintMessageMarker(g);
	}

	static final void paintMessageMarker(Graphics g) {
		if (hasNewMessage) {
			g.setColor(0xff0000);
			g.drawString("#", screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Chooses the screen by state: the table grid for free or seated, the score table for
	 * gameStateScores, and otherwise the subclass overlay with the new-message marker.
	 */
	public final void paint(Graphics g) {
		g.setFont(font);
		if (state == gameStateFree || state == gameStateSeated) {
			paintBackground(g);
			if (hasPointer)
				g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			paintRoom(g);
		} else if (state == gameStateScores) {
			paintBackground(g);
			paintScores(g);
		} else {
			paintOverlay(g);
			paintMessageMarker(g);
		}
	}

	/**
	 * Draws the text in yellow at four diagonal one-pixel offsets and then in black in the middle,
	 * so it stays readable over the table images.
	 */
	public static final void drawOutlinedText(Graphics g, String str, int x, int y, int anch) {
		g.setColor(0xffff00);
		g.drawString(str, x - 1, y - 1, anch);
		g.drawString(str, x + 1, y - 1, anch);
		g.drawString(str, x - 1, y + 1, anch);
		g.drawString(str, x + 1, y + 1, anch);

		g.setColor(0x000000);
		g.drawString(str, x, y, anch);
	}

	/**
	 * True when the slot holds any non-empty id, including "0". A negative index, an index past
	 * the end or a missing array gives false.
	 */
	static final boolean hasSeatUser(int i) {
		if (seatIds == null || i <= -1 || seatIds.length <= i || seatIds[i] == null
				|| "".equals(seatIds[i]))
			return false;
		else
			return true;
	}

	/**
	 * True only when the id is exactly "0", a computer player. keyPressed uses this to tell a seat
	 * it should take apart from a seat whose occupant gets the user menu.
	 */
	static final boolean isComputerSeat(int i) {
		if (seatIds == null || i <= -1 || seatIds.length <= i || seatIds[i] == null
				|| !"0".equals(seatIds[i]))
			return false;
		else
			return true;
	}

	/**
	 * Until tableCount is at least 1 it shows only a loading line. After that it draws the hint
	 * lines, a grid of tables three per row, the seat pieces, and for a selected occupied seat a
	 * red frame and a name panel.
	 */
	private static final void paintRoom(Graphics g) {
		g.setColor(0x000000);
		if (tableCount < 1) {
			drawOutlinedText(g, "正在读取房间数据..", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}

		int tableW = tableImage.getWidth();
		int tableH = tableImage.getHeight();

		if (state == gameStateFree) {
			if (roomFull) {
				g.drawString(roomFullText, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
			} else {

				if (!hasPointer && selectedSeat > -1 && hasSeatUser(selectedSeat))
					drawOutlinedText(g, key5Label + (isComputerSeat(selectedSeat) ? "换人" : "弹用户菜单"),
							screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
				else
					drawOutlinedText(g, seatHint, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);

				if (!hasPointer)
					drawOutlinedText(g, "方向键找位5键座", screenWidth / 2,
							screenHeight - 3 - 3 - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			drawOutlinedText(g, "已选位 请等人", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);

			if (!hasPointer)
				drawOutlinedText(g, "按5键直接开始", screenWidth / 2,
						screenHeight - 3 - 3 - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			else {
				g.drawString("开始", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}

		if (!hasPointer) {
			if (hasNewMessage) {
				g.drawString("按#查看新消息", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				drawOutlinedText(g, "按*键弹出菜单", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		// The grid starts below the top hint line: 3 px margin, 4 px gap, then one line of font
		// height. pointerPressed uses the same value for hit testing.
		int starty = 3 + 4 + g.getFont().getHeight();
		for (int tb = 0; tb < tableCount; tb++)// 台次
		{
			// Table tb sits in column tb % 3 and row tb / 3, with a 5 px gap. For example, table 4
			// is in column 1 and row 1, so startx = 2 + tableW + 5.
			int startx = 2 + (tb % 3) * (tableW + 5);
			int ty = starty + (tb / 3) * (tableH + 5);

			drawSpriteFrame(g, tableImage, startx, ty, 1, 1, 0, 0);
			g.drawString("" + (tb + 1), startx + tableImage.getWidth() / 2, ty + tableImage.getHeight() - 5,
					Graphics.TOP | Graphics.HCENTER);

			for (int ps = 0; ps < seatCount; ps++)// 人数
			{
				// Seat numbers are flat: seat = table * seatCount + position. A seat piece is
				// drawn when the seat is occupied, and an empty selected seat is drawn only on
				// blink ticks.
				if (hasSeatUser(tb * seatCount + ps) || (seatBlinkOn && selectedSeat == tb * seatCount + ps)) {
					drawSpriteFrame(g, seatPieces[ps], startx + seatOffsetX[ps], ty + seatOffsetY[ps], 1, 1, 0, 0);
				}
			}
		}

		// With seatCount 4 and selectedSeat 9, the seat is on table 2, position 1, in grid column
		// 2 and row 0.
		if (state == gameStateFree && selectedSeat > -1 && hasSeatUser(selectedSeat)) {
			int tx = 2 + ((selectedSeat / seatCount) % 3) * (tableW + 5) + seatOffsetX[selectedSeat % seatCount] + 2;
			int ty = starty + (selectedSeat / seatCount / 3) * (tableH + 5) + seatOffsetY[selectedSeat % seatCount]
					+ tableH / 2;
			// cx and cy keep the seat piece's own corner for the red frame, because tx and ty are
			// moved for the panel and then clamped.
			int cx = tx - 2;
			int cy = ty - tableH / 2;
			// For position 3 the panel is moved up by one table height and right by half a table
			// width.
			if (selectedSeat % seatCount == 3) {
				ty -= tableH;
				tx += tableW / 2;
			}
			String user = userLabel + seatNames[selectedSeat];
			int w = g.getFont().stringWidth(user) + 4;
			int h = g.getFont().getHeight() * 2 + 3;

			// 检查坐标越界，防止画出屏幕
			if (ty < 0)
				ty = 1;
			// Left and top clamps run before right and bottom, so a panel wider than the screen
			// ends at the right edge.
			if (tx < 0)
				tx = 1;
			if (tx + w > screenWidth)
				tx = screenWidth - w;
			if (ty + h > screenHeight)
				ty = screenHeight - h;

			// 红框标出选中的座位
			g.setColor(0xff0000);
			g.drawRect(cx - 3, cy - 2, seatPieces[selectedSeat % seatCount].getWidth() + 6,
					seatPieces[selectedSeat % seatCount].getHeight() + 4);
			drawPanel(g, tx, ty, w, h);

			g.setColor(0x000000);
			g.drawString(user, tx + 2, ty + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("级别:" + seatLevels[selectedSeat], tx + 2, ty + g.getFont().getHeight() + 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * gameStateStart quits straight away and other negative states exit through exitGame. From state 0
	 * upward a confirm dialog is shown, and it warns of a score penalty while countdown is still
	 * above -5.
	 */
	public static final void onExitRequest() {
		if (state == gameStateStart) {
			AppState.midlet.quit();
		} else if (state < roomModeBeforeGame) {
			exitGame();
		} else
			ScreenController.getInstance().showConfirm(countdown > -5
					? "此时退出将被罚分！您可以在本局结束后正常退出，"
					: "确认现在退出吗？", 3);
	}

	public static final void exitGame() {
		AppState.midlet.quit();
	}

	/**
	 * Turns the flat seat number back into a table and a position. With tableOffset 10, seatCount
	 * 2 and selectedSeat 5, the message is "5&tbid=12&pos=1".
	 */
	public static final void takeSeat() {
		tableId = tableOffset + selectedSeat / seatCount;
		channel().queueMessage("5&tbid=" + tableId + "&pos=" + selectedSeat % seatCount);
		refreshRoom();
	}

	public final static boolean checkConnection() {
		if (channel().isStopped()) {
			state = gameStateStart;
			MenuNavigator.getInstance().reset();
			ScreenController.getInstance().showMessage("GPRS中断", "请重新登录！", MenuNavigator.getInstance());
			return false;
		}
		return true;
	}

	private static final String statusUpdating = "正读数据...";
	public static String statusText = "";

	/**
	 * Clears all seat states to -1 and enters the update state, where the timer blinks the marks,
	 * then brings this canvas to the front if it exists.
	 */
	public final static void refreshRoom() {
		if (!checkConnection())
			return;
		statusText = statusUpdating;

		if (seatStates != null) {
			for (int i = 0; i < seatStates.length; i++) {
				seatStates[i] = -1;
			}
		}
		state = gameStateUpdate;
		repaintCanvas();
		if (activeCanvas != null)
			AppState.display.setCurrent(activeCanvas);
	}

	/**
	 * Clears the table and seat selection before asking for the room, so the previous room's
	 * selection is not reused.
	 */
	public final static void enterRoomById(int rid) {
		tableId = -1;
		selectedSeat = -1;
		refreshRoom();
		channel().queueMessage("3&room=" + rid + "&gameid=" + GameConfig.currentGameId);
	}

	public final static void enterRoom() {
		tableId = -1;
		state = gameStateFree;
		channel().queueMessage("3&room=" + roomId + "&lefttime=" + countdown);
	}

	public final static void requestStart() {
		refreshRoom();
		channel().queueMessage("20");
	}

	/**
	 * Keys '#' and '0' are handled first in every state. Keys 5, 2, 4, 8 and 6 are mapped to FIRE,
	 * UP, LEFT, DOWN and RIGHT, overriding the device's own mapping, so keypad phones can move
	 * through seats.
	 */
	protected final void keyPressed(int keyCode) {
		if (channel().isStopped()) {
			AppState.update();
		}

		if (keyCode == '#') {
			showMessages();// 显示所有消息
			return;
		} else if (keyCode == '0') {
			ScreenController.getInstance().showChatInput();
			return;
		}

		// getGameAction can throw for key codes the device does not know; action then stays 0 and
		// matches no case.
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (keyCode == '5')
			action = Canvas.FIRE;
		else if (keyCode == '2')
			action = Canvas.UP;
		else if (keyCode == '4')
			action = Canvas.LEFT;
		else if (keyCode == '8')
			action = Canvas.DOWN;
		else if (keyCode == '6')
			action = Canvas.RIGHT;

		// In the seated state FIRE asks to start the round and any arrow key sends enterRoom. In the
		// free state FIRE on an occupied seat whose id is not "0" opens the user menu, and
		// otherwise it takes the seat.
		if (tableCount >= 0 && (state == gameStateFree || state == gameStateSeated)) {
			seatBlinkOn = true;
			if (action == Canvas.FIRE && selectedSeat >= 0) {
				if (state == gameStateSeated) {
					requestStart();
					return;
				} else {
					if (hasSeatUser(selectedSeat) && !isComputerSeat(selectedSeat)) {
						openChat(seatIds[selectedSeat], seatNames[selectedSeat]);
						return;
					}
					takeSeat();
					repaintCanvas();
					return;
				}
			} else {
				// Arrows wrap around all seatCount * tableCount seats. With 2 tables of 4 seats,
				// UP from seat 2 gives 8 - 4 + 2 = 6, DOWN from 2 gives (2 + 4) % 8 = 6, and LEFT
				// from 0 gives 7.
				int totalSeats = seatCount * tableCount;
				if (state == gameStateSeated) {
					switch (action) {
					case Canvas.UP:
					case Canvas.DOWN:
					case Canvas.LEFT:
					case Canvas.RIGHT:
						enterRoom();
						break;
					}
				} else {
					switch (action) {
					case Canvas.UP:
						if (selectedSeat >= seatCount)
							selectedSeat -= seatCount;
						else
							selectedSeat = totalSeats - seatCount + selectedSeat;
						break;
					case Canvas.LEFT:
						if (selectedSeat <= 0)
							selectedSeat = totalSeats - 1;
						else
							selectedSeat--;
						break;
					case Canvas.RIGHT:
						if (selectedSeat >= totalSeats - 1)
							selectedSeat = 0;
						else
							selectedSeat++;
						break;
					case Canvas.DOWN:
						if (totalSeats > 0)
							selectedSeat = (selectedSeat + seatCount) % totalSeats;
						break;
					}
				}
				repaintCanvas();
			}
		}

		// The score screen ends the input handling here: FIRE asks to continue and any other key
		// goes back through the menu and reconnects.
		if (state == gameStateScores) {
			if (action == Canvas.FIRE) {
				showWaiting();
			} else {
				MenuNavigator.getInstance().reset();
				AppState.reconnect();
			}
			return;
		} else if ((state == gameStateStart || state == gameStateFree || state == gameStateSeated
				|| state == gameStateUpdate || state > 0)
				&& (keyCode == Canvas.KEY_STAR || keyCode == -6 || keyCode == -7)) {
			// In lobby states and in positive game states '*' and the soft keys toggle the menu
			// instead of being sent to the game.
			MenuNavigator.refresh();// 显示/隐藏菜单
		} else if (state != gameStateUpdate && state != gameStateStart
				&& state != gameStateFree && state != gameStateSeated) {
			// onKeyAction is reached only in states that are neither lobby states nor the score
			// screen, and key repeats go to it when the device reports them.
			onKeyAction(keyCode, action);
		}

	}

	protected final void keyRepeated(int keyCode) {
		if (hasRepeat)
			onKeyAction(keyCode, getGameAction(keyCode));
	}

	public static int tableId = -1;

	public static int selectedSeat = -1;

	public static int tableCount = 0;

	public static int tableOffset = 0;

	public static int roomId = 0;

	public static String seatHint = "";

	public static boolean roomFull = false;

	public static int seatStates[];

	public static int seatCount;

	public static String seatUsers[];

	public static String seatInfo[];

	public static String seatIds[];

	public static String seatNames[];

	public static String seatFlagsA[];

	public static String seatFlagsB[];

	public static String seatLevels[];

	public static Image tableImage = null;

	public static Image[] seatPieces = new Image[4];

	static int[] seatOffsetX = GameConfig.seatOffsetX;

	static int[] seatOffsetY = GameConfig.seatOffsetY;

	public static Image menuImage = null;

	public static int menuX, menuY, menuWidth, menuHeight;

	public static String title;

	/**
	 * Repaints first, then brings the canvas to the front when bringToFront is set or when it is
	 * already the current screen.
	 */
	public static final void showCanvas(boolean bringToFront) {
		repaintCanvas();
		if (bringToFront || AppState.display.getCurrent().equals(activeCanvas)) {
			AppState.display.setCurrent(activeCanvas);
		}
	}

	/**
	 * Shows "please wait" with a count of 1 out of seatCount players, enters the update state,
	 * then sends message 14.
	 */
	private static final void showWaiting() {
		statusText = "请稍等[1/" + seatCount + "]";
		state = gameStateUpdate;
		repaintCanvas();
		channel().queueMessage("14");
	}

	/**
	 * Setting state to 1 makes paint and key handling treat the canvas as a game screen before the
	 * subclass hook runs.
	 */
	public static final void startGame(PacketCodec dp) {
		state = 1;
		setMode(4);
		ScreenController.debugLog("startGame.");
		if (activeCanvas != null) {
			activeCanvas.onGameStart(dp);
			ScreenController.debugLog("doStartGame.");
		}
	}

	protected void onGameStart(PacketCodec dp) {
	}

	public void onGameEnd(PacketCodec dp) {
	}

	public void onKeyAction(int key, int action) {
	}

	public void onPointer(int x, int y) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public final boolean isModal() {
		return false;
	}

	/**
	 * Fills white, draws a black border, then a red border one pixel up and to the left, which
	 * gives a shadowed panel.
	 */
	public static final void drawPanel(Graphics g, int tx, int ty, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(tx, ty, w, h);
		g.setColor(0x000000);
		g.drawRect(tx, ty, w, h);
		g.setColor(0xff0000);
		g.drawRect(tx - 1, ty - 1, w, h);
	}

	/**
	 * Treats the image as a grid of equal frames: width is divided by columns and height by rows,
	 * and the frame at column and row is shown by clipping to one frame and shifting the image. With
	 * a 64 px wide image and 4 columns, column 2 is drawn at x - 32.
	 */
	public static final void drawSpriteFrame(Graphics g, Image image, int x, int y,
			int columns, int rows, int column, int row) {
		if (image == null) {
			return;
		}
		int fw = image.getWidth();
		int fh = image.getHeight();

		fw /= columns;
		fh /= rows;
		g.setClip(x, y, fw, fh);
		g.drawImage(image, x - fw * column, y - fh * row,
				Graphics.TOP | Graphics.LEFT);
		// The clip is reset to the full screen so that later drawing is not limited to the frame.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Under a header at y = 3, each score line moves down by font height + 2 px. A null line
	 * leaves an empty row, so the rows stay lined up with the seat order.
	 */
	public final void paintScores(Graphics g) {
		int y = 3;
		drawOutlinedText(g, "玩家\u3000得分\u3000总分", 3, 3, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		for (int i = 0; i < scoreLines.length; i++) {
			y += (g.getFont().getHeight() + 2);
			if (scoreLines[i] != null)
				g.drawString(scoreLines[i], 3, y, Graphics.TOP | Graphics.LEFT);
		}
		if (hasPointer) {
			g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			g.drawString("继续", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		drawOutlinedText(g, "数字5继续", screenWidth / 2, screenHeight - 3 - 3
				- g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedText(g, "按*键弹出菜单", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draws only seats with a non-negative state whose mark is on. The mark flips every tick in
	 * the update state, so those heads blink. The state picks one of four head frames, and titles
	 * in the right third of the screen are centred.
	 */
	public static final void drawSeatName(Graphics g, int i, int x, int y) {
		if (i >= 0 && seatStates[i] >= 0 && seatMarked[i]) {
			drawSpriteFrame(g, headsImage, x, y, 4, 1, seatStates[i], 0);
			if (seatTitles[i] != null) {
				g.setColor(0xffffff);
				g.drawString(seatTitles[i], x + 1, y + headsImage.getHeight() + 2,
						((x > screenWidth / 3 * 2) ? Graphics.HCENTER : Graphics.LEFT) + Graphics.TOP);
			}
		}
	}

	// 左下角返回 7，右下角返回 4，其余返回 1
	public static final int getHitZone(int x, int y) {
		// The hot zones are the bottom strip that starts font height + 10 px above the screen
		// bottom, with a width equal to two characters plus 10 px at either edge.
		final int h = screenHeight - font.getHeight() - 10;
		System.out.println("screenHeight=" + screenHeight);
		System.out.println("font.getHeight()=" + font.getHeight());
		System.out.println("h=" + h);
		System.out.println("y=" + y);
		final int w = font.stringWidth("两字") + 10;
		if (x < w && y > h)
			return 7;
		else if (x > screenWidth - w && y > h)
			return 4;
		return 1;
	}

	/**
	 * Taps are ignored without pointer support. Score and lobby states handle their own taps, the
	 * menu image and the bottom-right zone first, and all other states pass the tap to onPointer.
	 */
	protected final void pointerPressed(int x, int y) {
		if (!hasPointer)
			return;

		if (channel().isStopped()) {
			AppState.update();
		}
		if (state == gameStateScores) {
			if (getHitZone(x, y) == 4) {
				showWaiting();
				return;
			}
			if (isInRect(x, y, menuX, menuY, menuWidth, menuHeight)) {
				MenuNavigator.refresh();
			}
			return;
		} else if (state == gameStateFree || state == gameStateSeated) {
			if (isInRect(x, y, menuX, menuY, menuWidth, menuHeight)) {
				MenuNavigator.refresh();
				return;
			} else if (state == gameStateSeated && getHitZone(x, y) == 4) {
				requestStart();
				return;
			}
			int starty = 3 + font.getHeight() + 4;
			for (int tb = 0; tb < tableCount; tb++)// 台次
			{
				for (int ps = 0; ps < seatCount; ps++)// 人数
				{
					// Hit boxes use the same grid and offsets as paintRoom. Tapping a free seat
					// selects and takes it, tapping an occupied seat opens its user menu, and
					// tapping the occupied seat that is already selected does nothing.
					if (isInRect(x, y, 2 + (tb % 3) * (tableImage.getWidth() + 5) + seatOffsetX[ps],
							starty + (tb / 3) * (tableImage.getHeight() + 5) + seatOffsetY[ps],
							seatPieces[ps].getWidth(),
							seatPieces[ps].getHeight())) {
						int seat = tb * seatCount + ps;
						if (hasSeatUser(seat)) {
							if (selectedSeat == seat)
								return;
							openChat(seatIds[seat], seatNames[seat]);
							return;
						}
						selectedSeat = seat;
						takeSeat();
						repaintCanvas();
						return;
					}
				}
			}
			return;
		}
		onPointer(x, y);
	}

	/**
	 * Always false without pointer support. The box includes its left and top edges but not its
	 * right and bottom ones.
	 */
	public static final boolean isInRect(int x, int y, int bx, int by, int w, int h) {
		return hasPointer && x >= bx && y >= by && x < bx + w && y < by + h;
	}

	private static final String userLabel = "用户名:";
}
