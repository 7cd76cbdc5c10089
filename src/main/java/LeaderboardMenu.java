/*
 * Runs the online leaderboard menu: it keeps up to two saved logins in the record "mib_gm", builds
 * each menu screen when asked, and drives a server client through register, login, score lookup,
 * score upload and ranking requests. The UI calls handleEvent: type 30 builds a screen in
 * buildScreen, type 32 goes through handleBack, and every other type reaches handleMessage for the
 * screen now showing. Server callbacks are posted back as events 125, 126 and 127, so replies
 * arrive through handleMessage too, and while waiting screen 103 is up handleReply acts on them
 * according to pendingAction. Each public open or submit call first goes through setState, which
 * remembers the screen to return to and empties the back stack used by pushScreen and popScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Besides stock UI items, the menu draws two widget kinds of its own, 111 for an animated avatar
 * cell and 112 for the score list, and the UI hands their painting and input back through
 * paintElement and handleElementInput.
 */
public final class LeaderboardMenu {

	/* Text shown before entering new or existing account details */

	private static final int EDIT_NEW_ACCOUNT = 55;
	/**
	 * Shown through showLoginPrompt only while newAccountDone or loginDone, for the chosen mode,
	 * is still false.
	 */
	private static final int EDIT_LOGIN_ACCOUNT = 56;

	private GameServerClient client;

	private GameScreen ui;

	private int canvasWidth, canvasHeight;

	/* Leaderboard menu current state */

	private static final int STATE_MAIN_MENU = 0;
	/**
	 * Values of currentState; exitState restores the remembered screen for states 1 and 7 but not
	 * for 0 and 6.
	 */
	private static final int STATE_SLOT_MENU = 1;
	private static final int STATE_SAVE_SCORE = 6;
	private static final int STATE_RANKINGS = 7;

	/* Screen ids */

	private static final int INPUT_NAME = 102;
	/**
	 * buildScreen also builds 101 (slot list), 106 (rankings choice), 107 (retry after an
	 * unhandled reply), 108 (asked before removeSlot(0)) and 109 (offered when submitting from the
	 * last slot alone).
	 */
	private static final int WAITING = 103;
	private static final int MESSAGE = 104;
	private static final int SCORE_SELECT = 105;

	/* Pending server request */

	private static final int ACTION_REGISTER = 2;
	/**
	 * Values of pendingAction; handleReply picks its branch by it and screen 107 retries it.
	 * ACTION_RETRIEVE and ACTION_VERIFY_NEW are matched only in handleReply, where their replies
	 * are ignored.
	 */
	private static final int ACTION_RETRIEVE = 3;
	private static final int ACTION_TOP_SCORES = 4;
	private static final int ACTION_RETRIEVE_POS = 5;
	private static final int ACTION_SUBMIT_SCORE = 6;
	private static final int ACTION_VERIFY_NEW = 7;
	private static final int ACTION_GET_SCORE = 8;

	/**
	 * Read from an application property in the constructor and passed with every leaderboard
	 * request.
	 */
	private int leaderboardId;

	/**
	 * True when item 28 was chosen on screen 101 or option 1 on screen 109; credentials then go to
	 * client.register instead of client.login, and titles and error texts change.
	 */
	private boolean registerMode;

	private int pendingAction, currentState, pendingScore, pendingTextId;

	private String statusMessage;

	/**
	 * Where confirming status screen 104 leads: -1 pops back, -2 leaves the menu, any other value
	 * is a screen id.
	 */
	private int statusNext;

	/**
	 * Selects title 37 and an avatar cell with arrow on screen 104.
	 */
	private boolean showBack;

	private int normalStyle, selectedStyle, fieldStyle;

	/**
	 * Parallel arrays with room for two entries; a score of -1 means none fetched yet for that
	 * slot.
	 */
	private String[] slotNames, slotPasswords;

	private int[] slotScores;

	private int slotCount;

	/**
	 * Slot whose name and password are used for login and score requests; persisted with the
	 * slots.
	 */
	public int currentSlot;

	/**
	 * Set to slotCount - 1 by addSlot and removeSlot. That slot keeps the entry made from text 31
	 * with an empty password when no record existed, and submitScore and screen 106 treat it apart
	 * from other slots.
	 */
	private int lastSlot;

	/**
	 * Set by setState from the UI before the menu changes anything, and restored by exitState.
	 */
	public int savedState, savedFocus;

	/**
	 * Labels handed to the display's select and deselect; getSlotLabel maps every slot to one of
	 * them.
	 */
	private String[] saveSlotNames = { "mib_sav1", "mib_sav2" };

	private boolean noSaveData;

	private boolean newAccountDone, loginDone;

	/**
	 * Last credentials entered; kept so screen 107 can resend them and so a successful reply can
	 * store them in a new slot.
	 */
	private String username, password;

	/**
	 * Success text prepared when an account reply succeeds, shown after the score lookup that
	 * follows.
	 */
	private String infoText;

	/**
	 * Back stack of screen ids and focus indexes, with stackDepth entries in use and room for ten.
	 */
	private int[] stateStack;

	private int[] focusStack;

	private int stackDepth;

	public LeaderboardMenu(GameScreen ui) {
		// -1 means no menu state has been set yet.
		currentState = -1;

		pendingAction = -1;

		pendingScore = 0;

		pendingTextId = 0;

		statusMessage = "";

		statusNext = 0;

		showBack = false;

		slotNames = new String[2];
		slotPasswords = new String[2];
		slotScores = new int[2];

		username = "";
		password = "";

		infoText = "";

		stateStack = new int[10];
		focusStack = new int[10];

		stackDepth = 0;

		this.ui = ui;

		canvasWidth = GameContext.screenWidth;
		canvasHeight = GameContext.screenHeight;

		String url = MIB.getMidlet().getAppProperty("Gamarama-URL");
		// Integer.parseInt throws if either numeric property is missing or not a number, so
		// construction needs all three properties.
		int gameId = Integer.parseInt(MIB.getMidlet().getAppProperty("Gamarama-GameID"));

		leaderboardId = Integer.parseInt(MIB.getMidlet().getAppProperty("Gamarama-Leaderboard"));

		client = new GameServerClient(url, 3, gameId);
		// Server callbacks come back through requestSucceeded, requestRefused and requestFailed.
		client.listener = this;
		// The three styles are passed to createTextField as selected, normal and field styles in
		// addTextField.
		fieldStyle = ui.createStyle(131, 2, 126, 0, 3, 3, 3);

		selectedStyle = ui.createStyle(131, 1, 126, 1, 3, 3, 3);

		normalStyle = ui.createStyle(131, 0, 126, 1, 3, 3, 3);

		// Runs last because it uses getDisplay, which needs ui set above.
		loadSlots();
	}

	/**
	 * Load login details.
	 */
	private void loadSlots() {
		byte[] data = getDisplay().readRecord("mib_gm");

		// No record: start with one entry named by text 31 and an empty password, which addSlot
		// makes both slot 0 and the last slot.
		if (data == null) {
			loginDone = false;
			newAccountDone = false;

			noSaveData = true;
			slotCount = 0;

			addSlot(getText(31), "");
		} else {
			noSaveData = false;

			try {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream dataIn = new DataInputStream(input);

				// Layout matching saveSlots: count, current and last slot as bytes, then name,
				// password and score for each slot, then the two flags.
				slotCount = dataIn.readByte();
				currentSlot = dataIn.readByte();
				lastSlot = dataIn.readByte();

				for (int slot = 0; slot < slotCount; slot++) {
					slotNames[slot] = dataIn.readUTF();
					slotPasswords[slot] = dataIn.readUTF();
					slotScores[slot] = dataIn.readInt();
				}

				newAccountDone = dataIn.readBoolean();
				loginDone = dataIn.readBoolean();

				dataIn.close();
			} catch (Exception ex) {
				// unreadable save data is ignored
			}
		}

		// Marks the current slot's label as selected on the display, whichever branch ran.
		getDisplay().select(getSlotLabel(currentSlot));
	}

	/**
	 * Save login details.
	 */
	private void saveSlots() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(buffer);

			dataOut.writeByte(slotCount);
			dataOut.writeByte(currentSlot);
			dataOut.writeByte(lastSlot);

			// Only the first slotCount entries are written, so stale array entries beyond it are
			// not stored.
			for (int slot = 0; slot < slotCount; slot++) {
				dataOut.writeUTF(slotNames[slot]);
				dataOut.writeUTF(slotPasswords[slot]);
				dataOut.writeInt(slotScores[slot]);
			}

			dataOut.writeBoolean(newAccountDone);
			dataOut.writeBoolean(loginDone);

			getDisplay().writeRecord("mib_gm", buffer.toByteArray());
			dataOut.close();
		} catch (Exception ex) {
			// save failures are ignored
		}
	}

	/**
	 * Delete login details.
	 */
	private void removeSlot(int index) {
		// Removing the current slot first moves the display selection to the last slot's label.
		if (currentSlot == index) {
			getDisplay().select(getSlotLabel(lastSlot));
		}

		for (int slot = index; slot < slotCount - 1; slot++) {
			slotNames[slot] = slotNames[slot + 1];
			slotPasswords[slot] = slotPasswords[slot + 1];
			slotScores[slot] = slotScores[slot + 1];
		}

		slotCount--;
		// The last slot becomes current; for example removing slot 0 of two leaves count 1, with
		// the former slot 1 now at index 0 and current.
		lastSlot = slotCount - 1;
		currentSlot = lastSlot;

		saveSlots();
	}

	/**
	 * Add login details as the first slot and save them.
	 * 
	 * @param name
	 * @param password
	 */
	private void addSlot(String name, String password) {
		// Shifts every entry up one place so the new login goes to index 0 and the entry that was
		// last stays last; with slotCount 1, old slot 0 moves to 1.
		for (int slot = slotCount; slot > 0; slot--) {
			slotNames[slot] = slotNames[slot - 1];
			slotPasswords[slot] = slotPasswords[slot - 1];
			slotScores[slot] = slotScores[slot - 1];
		}

		slotNames[0] = name;
		slotPasswords[0] = password;
		// -1 marks the score unknown, so handleScore fetches it from the server before comparing.
		slotScores[0] = -1;

		slotCount++;

		lastSlot = slotCount - 1;
		currentSlot = 0;

		// Both labels are deselected and the display marked dirty before slot 0's label is
		// selected; slot 0 uses the first label when two slots exist and the second when it is the
		// only slot.
		getDisplay().deselect(getSlotLabel(currentSlot));
		getDisplay().setDirty(true);
		getDisplay().deselect(getSlotLabel(lastSlot));
		getDisplay().select(getSlotLabel(currentSlot));

		saveSlots();
	}

	public final String getSlotLabel(int slot) {
		// The last slot gets "mib_sav2", every other slot "mib_sav1".
		return (saveSlotNames[(isLastSlot(slot) ? 1 : 0)]);
	}

	private String getSlotName(int slot) {
		return (slotNames[slot]);
	}

	private String getSlotPassword(int slot) {
		return (slotPasswords[slot]);
	}

	private int getSlotScore(int slot) {
		return (slotScores[slot]);
	}

	private void setSlotScore(int slot, int score) {
		slotScores[slot] = score;
	}

	private boolean isLastSlot(int slot) {
		return slot == lastSlot;
	}

	private void setCurrentSlot(int slot) {
		// No display change and no save when the slot is already current.
		if (currentSlot != slot) {
			getDisplay().deselect(getSlotLabel(currentSlot));
			getDisplay().select(getSlotLabel(slot));

			currentSlot = slot;

			saveSlots();
		}
	}

	/**
	 * Set the current menu state.
	 * 
	 * @param state
	 */
	private void setState(int state) {
		// Captures the screen and focus the UI had before this menu took over, for exitState.
		savedState = ui.screenId;
		savedFocus = ui.focusIndex;

		currentState = state;

		clearStack();

		// The UI stays in mode 1 while a menu state is active; exitState sets mode 0.
		ui.setMode(1, -1);
	}

	/**
	 * Exit the current menu state.
	 */
	private void exitState() {
		ui.setMode(0, currentState);

		// Case 0 falls through into case 6: both only leave mode 1 and do not restore a screen,
		// and the main menu also clears noSaveData so its slot list appears only once.
		switch (currentState) {
		case 0:
			noSaveData = false;
		case 6:
			return;
		}

		ui.changeScreen(savedState);
		ui.selectItem(savedFocus);
	}

	/**
	 * Open the main menu.
	 */
	public final void openMainMenu() {
		setState(STATE_MAIN_MENU);

		// The slot list shows only when loadSlots found no record; otherwise the state is left at
		// once.
		if (noSaveData) {
			gotoScreen(101);
		} else {
			exitState();
		}
	}

	/**
	 * Open the slot menu.
	 */
	public final void openSlotMenu() {
		setState(STATE_SLOT_MENU);

		gotoScreen(101);
	}

	/**
	 * Open the rankings screen.
	 */
	public final void openRankings() {
		setState(STATE_RANKINGS);

		gotoScreen(106);
	}

	/**
	 * Begin the save score routine.
	 * 
	 * @param score
	 */
	public final void submitScore(int score) {
		pendingScore = score;

		setState(STATE_SAVE_SCORE);

		// A slot other than the last goes straight to handleScore; the last slot alone is offered
		// registration on screen 109; the last slot among two just leaves.
		if (!isLastSlot(currentSlot)) {
			handleScore(false);
		} else if (slotCount == 1) {
			gotoScreen(109);
		} else {
			exitState();
		}
	}

	/**
	 * Prompt for login details if none have been entered.
	 */
	private void showLoginPrompt() {
		int target = -1;

		// The introduction text appears only the first time for each mode; its status screen then
		// leads on to INPUT_NAME through statusNext.
		if (!newAccountDone && registerMode) {
			target = EDIT_NEW_ACCOUNT;
		} else if (!loginDone && !registerMode) {
			target = EDIT_LOGIN_ACCOUNT;
		}

		if (target != -1) {
			username = "";
			password = "";

			showStatus(getText(target), INPUT_NAME, false);
		} else {
			username = "";
			password = "";

			pushScreen(INPUT_NAME);
		}
	}

	/**
	 * Display a message informing the player the game is contacting the GameServer
	 * client.
	 * 
	 * @param textId
	 */
	private void showWaiting(int textId) {
		pendingTextId = textId;

		// From retry screen 107 or an existing waiting screen the screen is replaced instead of
		// pushed, so repeated requests do not pile up on the back stack.
		if (ui.screenId != 107 && ui.screenId != 103) {
			pushScreen(WAITING);
		} else {
			gotoScreen(WAITING);
		}
	}

	/**
	 * Submit the account details entered to the GameServer client.
	 * 
	 * @param user
	 * @param pass
	 */
	private void submitCredentials(String user, String pass) {
		username = user;
		password = pass;
		// Registration and login both use ACTION_REGISTER, so handleReply treats their replies
		// alike apart from registerMode.
		pendingAction = ACTION_REGISTER;

		if (registerMode) {
			showWaiting(41);
			client.register(user, 0, pass);
		} else {
			showWaiting(42);
			client.login(user, pass);
		}
	}

	/**
	 * Request the top ten high scores from the GameServer client.
	 */
	private void requestTopScores() {
		pendingAction = ACTION_TOP_SCORES;

		showWaiting(45);
		// Screen 105 later reads at most ten names back from the client.
		client.getLeaderBoardRecords(leaderboardId, 0, 10);
	}

	/**
	 * Request to login.
	 */
	private void requestLogin() {
		// In handleReply a successful login (param 3) leads to getNeighbors and then screen 105
		// with the current player highlighted.
		pendingAction = ACTION_RETRIEVE_POS;

		showWaiting(45);
		client.login(getSlotName(currentSlot), getSlotPassword(currentSlot));
	}

	/**
	 * Request to save the score. First we must see if a score has already been
	 * submitted.
	 */
	private void requestScoreSave() {
		// The reply, handled as ACTION_GET_SCORE, stores the player's server score in the current
		// slot before any upload is decided.
		pendingAction = ACTION_GET_SCORE;

		showWaiting(46);
		client.getNeighbors(leaderboardId, 1);
	}

	/**
	 * Send a request to save a score to the webserver.
	 * 
	 * @param fullMenu
	 */
	private void handleScore(boolean fullMenu) {
		// Set first, but requestScoreSave and requestLogin replace it with their own action.
		pendingAction = ACTION_SUBMIT_SCORE;

		int score = getSlotScore(currentSlot);

		// Example: stored 500 with pendingScore 800 logs in and then uploads; stored 900 with
		// pendingScore 800 shows the position list when fullMenu is true and otherwise leaves
		// without a request.
		if (score == -1) {
			requestScoreSave();
		} else if (score < pendingScore) {
			showWaiting(44);
			client.login(getSlotName(currentSlot), getSlotPassword(currentSlot));
		} else if (fullMenu) {
			requestLogin();
		} else {
			exitState();
		}
	}

	/**
	 * Create the status screen.
	 * 
	 * @param message
	 * @param next
	 * @param showBack
	 */
	private void showStatus(String message, int next, boolean showBack) {
		this.statusMessage = message;
		this.statusNext = next;
		this.showBack = showBack;

		// On the waiting screen the status replaces it, so back does not return to a finished
		// wait.
		if (ui.screenId == 103) {
			gotoScreen(104);
		} else {
			pushScreen(MESSAGE);
		}
	}

	/**
	 * Event handler.
	 * 
	 * @param type
	 * @param param
	 */
	public final void handleEvent(int type, int param) {
		if (type == 30) {
			buildScreen(param);
		} else if (type == 32) {
			handleBack(param);
		} else {
			handleMessage(ui.screenId, type, param);
		}
	}

	/**
	 * Back handler.
	 * 
	 * @param screen
	 */
	private void handleBack(int screen) {
		// On the slot list of the main menu state, back is handed on as event 102 to the game
		// context instead of leaving the state.
		if (currentState == STATE_MAIN_MENU && screen == 101) {
			((GameContext) getDisplay()).postEvent(102, -1, null);
			return;
		} else if (screen == MESSAGE) {
			// Outside the slot menu, back on a status screen acts like confirming it with 1023, so
			// statusNext decides what follows.
			if (currentState != STATE_SLOT_MENU) {
				handleMessage(screen, 20, 1023);
				return;
			}
		} else if (screen == 101 || screen == 106 || screen == 109
				|| (currentState == STATE_SAVE_SCORE && screen == 102)
				|| (currentState == STATE_SAVE_SCORE && screen == 105)) {
			// These screens, and the input and score screens while saving a score, leave the menu
			// state instead of popping.
			exitState();
			return;
		}

		popScreen();
	}

	/**
	 * Build the UI display for the screen ID specified.
	 * 
	 * @param screen
	 */
	private void buildScreen(int screen) {
		ui.openPageLayout(screen);

		// The panel starts 20 pixels down and leaves room for image 98 at the bottom; with a
		// 320-pixel canvas and a 30-pixel image its height is 320 - 20 - 30 - 5 = 265.
		GlyphSheet sheet = ((GameContext) getDisplay()).getImage(98);

		int parent = ui.createPanel(ui.rootPanel, canvasWidth, canvasHeight - 20 - sheet.height - 5);

		ui.setOffset(parent, 0, 20);

		switch (screen) {
		case 101: {
			if (currentState != STATE_MAIN_MENU) {
				ui.drawTitleBar(26);
			}

			int list = ui.createPanel(parent, canvasWidth, 0);

			// Items 28 and 29 come first, then one item per slot whose id is the slot index;
			// handleMessage case 101 relies on these ids.
			ui.createLabel(list, 28, getText(28));
			ui.createLabel(list, 29, getText(29));

			for (int slot = 0; slot < slotCount; slot++) {
				int item = ui.createLabel(list, slot, getText(30) + " " + getSlotName(slot));

				if (currentSlot == slot) {
					ui.selectItem(item);
				}
			}

			ui.setSpacing(list, 0, 0, false);
			ui.setMargins(list, 0, 0, 0, 0);
			ui.centerIn(list, parent);

			// Outside the main menu state, a line at the bottom names the current slot after text
			// 32.
			if (currentState != STATE_MAIN_MENU) {
				String info = getText(32);
				String name = getSlotName(currentSlot);

				int label = ui.addTextItem(parent, info + name, 96, 0, -1);

				ui.attachToBottom(label, parent);
				ui.anchorItem(label, parent, parent, 0, 0, 0, 128);
			}

			break;
		}

		case 102: {
			if (registerMode) {
				ui.drawTitleBar(28);
			} else {
				ui.drawTitleBar(29);
			}

			// One row per field: the fields get ids 33 and 34, which updateConfirmEnabled and
			// handleMessage read back.
			int parent1 = ui.createPanel(parent, 0, 0);
			int parent2 = ui.createPanel(parent1, 0, 0);
			int parent3 = ui.createPanel(parent1, 0, 0);

			int item = ui.addTextItem(parent2, getText(33), 96, 0, -1);
			int item2 = addTextField(parent2, 33, username);

			ui.attachItem(item, item2, item2, 0, 0, 0, 128);
			ui.setSpacing(parent2, 5, 10, true);
			ui.setMargins(parent2, 0, 0, 0, 0);

			item = ui.addTextItem(parent3, getText(34), 96, 0, -1);
			item2 = addTextField(parent3, 34, password);
			ui.setPassword(item2, true);

			ui.attachItem(item, item2, item2, 0, 0, 0, 128);
			ui.setSpacing(parent3, 5, 10, true);
			ui.setMargins(parent3, 0, 0, 0, 0);

			ui.setSpacing(parent1, 3, 3, false);
			ui.setMargins(parent1, 0, 0, 0, 0);

			ui.anchorItem(parent3, -1, parent1, 0, 0, 0, 0xffffffff);
			ui.anchorItem(parent2, -1, parent1, 0, 0, 0, 0xffffffff);

			ui.anchorItem(parent1, parent, parent, 0, 0, 0, 128);

			// Item 35 is the confirm button checked by handleMessage; updateConfirmEnabled runs
			// after both fields exist, so 35 starts disabled while either is empty.
			item = ui.createSelectableList(parent, new int[] { 35, 25 }, new boolean[] { false, true }, false);

			ui.attachToBottom(item, parent);
			ui.attachItem(parent1, parent, item, 0, 0, 0, 128);

			updateConfirmEnabled();

			break;
		}

		case 103: {
			ui.drawTitleBar(5);

			int parent1 = ui.createPanel(parent, 0, 0);

			int avatar = addAvatarCell(parent1, false);
			int item = ui.addTextItem(parent1, getText(pendingTextId), 96, 0, -1);

			ui.attachItem(item, avatar, -1, 0, 3, 0, 0xffffffff);
			ui.anchorItem(item, avatar, avatar, 0, 0, 0, 128);
			ui.setMargins(parent1, 0, 0, 0, 0);

			int button = ui.createLabelRow(parent, 40, true);

			ui.attachToBottom(button, parent);
			ui.attachItem(parent1, parent, button, 0, 0, 0, 128);
			ui.anchorItem(parent1, parent, parent, 0, 0, 0, 128);

			// The bottom line is one of the texts from 52 upward, chosen by
			// MathUtil.randomRange(0, 2).
			String message = getText(52 + MathUtil.randomRange(0, 2));

			item = ui.addTextItem(ui.rootPanel, message, 96, 0, canvasWidth);

			ui.setAlignment(item, 128, 128);
			ui.centerIn(item, button);

			break;
		}

		case 104: {
			int title = (showBack ? 37 : registerMode ? 28 : 29);

			ui.drawTitleBar(title);

			int list = ui.createSelectableList(parent, new int[] { 23 }, new boolean[] { true }, false);

			ui.attachToBottom(list, parent);

			int parent1 = ui.createPanel(parent, 0, 0);
			int left = 0;

			if (showBack) {
				left = addAvatarCell(parent1, true);
			}

			int item = ui.addTextItem(parent1, statusMessage, 96, 0, canvasWidth - 10);

			ui.setAlignment(item, 128, 128);

			if (showBack) {
				ui.attachItem(item, left, -1, 0, 3, 0, 0xffffffff);
				ui.anchorItem(item, left, left, 0, 0, 0, 128);
			}

			ui.setMargins(parent1, 0, 0, 0, 0);
			ui.anchorItem(parent1, parent, parent, 0, 0, 0, 128);
			ui.attachItem(parent1, parent, list, 0, 0, 0, 128);

			break;
		}

		case 105: {
			// The title follows which request filled the client: 60 after requestLogin, 59
			// otherwise.
			ui.drawTitleBar(pendingAction == ACTION_RETRIEVE_POS ? 60 : 59);

			int numScores = 0;

			// Names are counted until the first null, up to ten, so the list holds only filled
			// rows.
			for (int i = 0; i < 10; i++) {
				if (client.getPlayerName(i) == null) {
					break;
				}

				numScores++;
			}

			String[] names = new String[numScores];
			int[] scores = new int[numScores];

			for (int i = 0; i < numScores; i++) {
				names[i] = client.getPlayerName(i);
				scores[i] = client.getScore(i);
			}

			// Ranks start at the client's position for entry 0; highlighting is asked for only
			// when the list came from requestLogin.
			int item = addScoreList(parent, ui.getItemHeight(parent), names, scores, client.getPosition(0),
					pendingAction == ACTION_RETRIEVE_POS);

			ui.centerIn(item, parent);
			break;
		}

		case 106: {
			ui.drawTitleBar(5);

			int list = ui.createList(parent, new int[] { 59, 60 });

			// Item 60, which leads to requestLogin, is disabled while the last slot is current.
			if (isLastSlot(currentSlot)) {
				ui.setItemEnabled(ui.findItem(60), false);
			}

			ui.centerIn(list, parent);
			break;
		}

		case 107: {
			ui.drawTitleBar(37);

			int parent1 = ui.createPanel(parent, 0, 0);

			int left = addAvatarCell(parent1, true);
			int item = ui.addTextItem(parent1, getText(57), 96, 0, canvasWidth - 10);

			ui.setAlignment(item, 128, 128);

			ui.attachItem(item, left, -1, 0, 3, 0, 0xffffffff);
			ui.anchorItem(item, left, left, 0, 0, 0, 128);
			ui.setMargins(parent1, 0, 0, 0, 0);

			item = ui.createSelectableList(parent, new int[] { 36, 25 }, new boolean[] { false, true }, false);

			ui.attachToBottom(item, parent);
			ui.attachItem(parent1, parent, item, 0, 0, 0, 128);
			ui.anchorItem(parent1, parent, parent, 0, 0, 0, 128);
			break;
		}

		case 108: {
			if (registerMode) {
				ui.drawTitleBar(28);
			} else {
				ui.drawTitleBar(29);
			}

			int label = ui.addTextItem(parent, getText(51), 96, 0, canvasWidth - 10);

			ui.setAlignment(label, 128, 128);

			int list = ui.createList(parent, new int[] { 1, 2 });

			ui.selectItem(ui.findItem(2));
			ui.attachToBottom(list, parent);
			ui.anchorItem(label, parent, parent, 0, 0, 0, 128);
			ui.attachItem(label, parent, list, 0, 0, 0, 128);
			break;
		}

		case 109: {
			ui.drawTitleBar(28);

			int label = ui.addTextItem(parent, getText(58), 96, 0, canvasWidth - 10);

			ui.setAlignment(label, 128, 128);

			int list = ui.createList(parent, new int[] { 1, 2 });

			ui.attachToBottom(list, parent);
			ui.anchorItem(label, parent, parent, 0, 0, 0, 128);
			ui.attachItem(label, parent, list, 0, 0, 0, 128);
			break;
		}
		}

		// The footer's second argument is false only on the waiting screen.
		ui.setFooter(ui.rootPanel, screen != WAITING, true);
	}

	/**
	 * Enable/disable the "Confirm" button so it is only enabled when both
	 * username/password entries are filled in.
	 */
	private void updateConfirmEnabled() {
		int nameLen = ui.getFieldText(ui.findItem(33)).length();
		int pwdLen = ui.getFieldText(ui.findItem(34)).length();

		// Called when screen 102 is built and on every type-35 event from it.
		ui.setItemEnabled(ui.findItem(35), nameLen > 0 && pwdLen > 0);
	}

	/**
	 * Message handler.
	 * 
	 * @param screen
	 * @param type
	 * @param param
	 */
	private void handleMessage(int screen, int type, int param) {
		switch (screen) {

		case 101:
			if (type == 20) {
				if (param == 28 || param == 29) {
					registerMode = (param == 28);

					// With more than one slot stored, screen 108 is asked first; its option 1
					// removes slot 0 before the login prompt.
					if (slotCount > 1) {
						pushScreen(108);
					} else {
						showLoginPrompt();
					}

					return;
				}

				// Any other id is a slot index from the list built in buildScreen.
				setCurrentSlot(param);
				exitState();
			}

			break;

		case 102:
			if (type == 20) {
				if (param == 35) {
					String name = ui.getFieldText(ui.findItem(33));
					String password = ui.getFieldText(ui.findItem(34));

					boolean found = false;

					// The check ignores case, so "Bob" matches a stored "bob"; text 47 is shown
					// and confirming it pops back to the form. The last slot's name takes part
					// too.
					for (int slot = 0; slot < slotCount; slot++) {
						if (getSlotName(slot).toLowerCase().equals(name.toLowerCase())) {
							showStatus(getText(47), -1, true);
							found = true;
							break;
						}
					}

					if (!found) {
						submitCredentials(name, password);
					}

					return;
				} else if (param == 1025) {
					handleBack(screen);
					return;
				}
			} else if (type == 35) {
				updateConfirmEnabled();
				return;
			}

			break;

		case 103:
			handleReply(type, param);
			return;

		// Only confirm (1023) is handled, and statusNext picks the step.
		case 104:
			if (type == 20) {
				if (param == 1023) {
					if (statusNext == -1) {
						popScreen();
					} else if (statusNext == -2) {
						exitState();
					} else {
						gotoScreen(statusNext);
					}
				}
			}

			break;

		case 105:
			if (type == 31) {
				handleBack(screen);
				return;
			}

			break;

		case 106:
			if (type != 20) {
				return;
			}

			// For 59 the switch breaks after the request and the method ends.
			if (param == 59) {

				requestTopScores();

			} else if (param == 60) {

				requestLogin();
				return;
			}

			break;

		case 107:
			if (type != 20) {
				return;
			}

			if (param == 1025) {
				handleBack(screen);
				return;
			} else if (param != 36) {
				return;
			}

			// Confirming the retry screen resends the request named by pendingAction, using the
			// stored credentials or score.
			switch (pendingAction) {
			case ACTION_TOP_SCORES:
				requestTopScores();
				return;

			case ACTION_RETRIEVE_POS:
				requestLogin();
				return;

			case ACTION_REGISTER:
				submitCredentials(username, password);
				return;

			case ACTION_SUBMIT_SCORE:
				submitScore(pendingScore);
				return;
			}

			break;

		case 108:
			if (type != 20) {
				return;
			}

			// Option 1 drops slot 0, returns from screen 108 and goes on to the login prompt; any
			// other choice acts as back.
			if (param == 1) {
				removeSlot(0);

				popScreen();

				showLoginPrompt();
				return;
			}

			handleBack(screen);
			return;

		case 109:
			if (type != 20) {
				return;
			}

			// Option 1 starts registration on the input screen, replacing 109 instead of pushing
			// it.
			if (param == 1) {
				registerMode = true;

				username = "";
				password = "";

				gotoScreen(INPUT_NAME);
				return;
			}

			handleBack(screen);
			return;
		}

	}

	/**
	 * Server reply handler.
	 * 
	 * @param type
	 * @param param
	 */
	private void handleReply(int type, int param) {
		// Reached only from waiting screen 103; a reply not handled below falls through to retry
		// screen 107 at the end.
		switch (pendingAction) {
		case ACTION_REGISTER:
			if (type == 125) {
				// Param 3 or 1 counts as success; for 3 the message is text 50 filled with the
				// username.
				if (param == 3 || param == 1) {
					if (param == 3) {
						infoText = ((GameContext) getDisplay()).getStrings(123).getFormatted(50,
								new String[] { username });
					} else {
						infoText = getText(49);
					}

					// The new login becomes slot 0 and its server score is fetched at once; the
					// mode's done flag is set after these calls.
					addSlot(username, password);
					requestScoreSave();

					if (registerMode) {
						newAccountDone = true;
					} else {
						loginDone = true;
					}
				} else {
					showStatus(getText(39), -1, true);
				}

				return;
			} else if (type == 126) {
				int textId = -1;

				// A duplicate login retries a plain login with the same details. pendingAction
				// stays ACTION_REGISTER, so the next reply is handled here again. A status not
				// handled here breaks out to screen 107.
				if (client.getStatus().equals("DuplicateLogin")) {
					client.login(username, password);
				} else if (client.getStatus().equals("LoginNotFound")) {
					textId = 40;
				} else if (client.getStatus().equals("InvalidPassword")) {
					if (registerMode) {
						textId = 38;
					} else {
						textId = 39;
					}
				} else {
					break;
				}

				if (textId != -1) {
					showStatus(getText(textId), -1, true);
				}

				return;
			}

			break;

		case ACTION_RETRIEVE:
		case ACTION_VERIFY_NEW:
			return;

		case ACTION_TOP_SCORES:
			if (type != 125 && type != 126) {
				break;
			}

			// Param 19 carries the records: text 48 shows when no entry came back, otherwise the
			// score list.
			if (param == 19) {
				if (client.getPlayerName(0) == null) {
					showStatus(getText(48), -1, false);
					return;
				}

				gotoScreen(SCORE_SELECT);
				return;
			}

			break;

		case ACTION_RETRIEVE_POS:
			if (type != 125 && type != 126) {
				break;
			}

			// Login accepted: ask for ten neighbours of the player; reply 17 then carries them.
			if (param == 3) {
				client.getNeighbors(leaderboardId, 10);
				return;
			} else if (param == 17) {
				// Text 48 shows when the status is not "Ok" or when no entry came back.
				if (client.getStatus().equals("Ok")) {
					if (client.getPlayerName(0) == null) {
						showStatus(getText(48), -1, false);
						return;
					}

					gotoScreen(SCORE_SELECT);
					return;
				}

				showStatus(getText(48), -1, false);
				return;
			}

			break;

		case ACTION_SUBMIT_SCORE:
			// Login accepted (3) uploads pendingScore; upload accepted (12) keeps it as the slot's
			// score and shows the position list. Refusals fall to the retry screen.
			if (type == 125) {
				if (param == 3) {
					client.saveScore(leaderboardId, pendingScore);
					return;
				} else if (param == 12) {
					setSlotScore(currentSlot, pendingScore);
					requestLogin();
					return;
				}

				break;
			}

			break;

		case ACTION_GET_SCORE:
			// A failure reply (127) also continues, and then a missing first entry counts as score
			// 0.
			if (type != 125 && type != 126 && type != 127) {
				return;
			}

			if (client.getPlayerName(0) == null) {
				setSlotScore(currentSlot, 0);
			} else {
				setSlotScore(currentSlot, client.getScore(0));
			}

			// While saving a score, handleScore(true) compares the fetched score with
			// pendingScore; otherwise infoText is shown and confirming it leaves the menu (-2).
			if (currentState == STATE_SAVE_SCORE) {
				handleScore(true);
			} else {
				showStatus(infoText, -2, false);
			}

			return;
		}

		gotoScreen(107);
	}

	/**
	 * Queues a server reply as event 125.
	 * 
	 * @param message
	 */
	public final void requestSucceeded(short message) {
		((GameContext) getDisplay()).postEvent(125, message, null);
	}

	/**
	 * Queues a server reply as event 126.
	 * 
	 * @param message
	 */
	public final void requestRefused(short message) {
		((GameContext) getDisplay()).postEvent(126, message, null);
	}

	/**
	 * Queues event 127 for the server client.
	 */
	public final void requestFailed() {
		((GameContext) getDisplay()).postEvent(127, -1, null);
	}

	/**
	 * Create a styled text entry holding the given text.
	 */
	private int addTextField(int parent, int id, String message) {
		int item = ui.createTextField(parent, id, 96, selectedStyle, normalStyle, fieldStyle);

		ui.setColor(item, 3358581);
		ui.setText(item, message);

		return (item);
	}

	private int addScoreList(int parent, int scrollY, String[] names, int[] scores, int rankBase, boolean highlight) {
		int panel = ui.createPanel(parent, 0, 0);
		int scrollBar = -1;
		int numScores = names.length;
		// Rows are 20 pixels tall and startItem here is how many rows fit in scrollY; for example
		// 130 gives 6 rows and a 120-pixel list.
		int startItem = scrollY / 20;
		int scrollW = canvasWidth - 20;
		int listY = startItem * 20;

		// A scroll bar, taking 10 pixels of width, appears only when there are more scores than
		// rows; otherwise the list is exactly numScores rows tall.
		if (startItem < numScores) {
			scrollW -= 10;
			scrollBar = ui.createScrollBar(panel, -1, 5, listY, 104, 3, 12, 3, false);

			ui.setRowCount(scrollBar, numScores - startItem);
			ui.setPageSize(scrollBar, startItem);

			if (highlight) {
				int selected = 0;

				for (int i = 0; i < names.length; i++) {
					if (names[i].toUpperCase().equals(getSlotName(currentSlot).toUpperCase())) {
						selected = i;
						break;
					}
				}

				// Puts the player's row near the middle: row 8 with 6 visible rows scrolls to 5.
				// If the name is absent, selected stays 0.
				ui.scrollTo(scrollBar, selected - (startItem / 2));
			}

			// The bar stands 10 pixels right of the list, at the panel's top (setOffset would
			// place it on the screen, over the title bar).
			ui.anchorItem(scrollBar, panel, -1, 0, scrollW + 10, 0, -1);
		} else {
			listY = numScores * 20;
		}

		// Layout read back by paintScoreList and handleScoreListKey: rank base, scroll bar id or
		// -1, names, scores.
		Object[] data = { new Integer(rankBase), new Integer(scrollBar), names, scores };

		ui.createWidget(112, panel, scrollW, listY, 15, data);
		ui.setMargins(panel, 0, 0, 0, 0);

		return (panel);
	}

	private void paintScoreList(Graphics g, int element) {
		Object[] data = (Object[]) ui.getItemData(element);

		String[] names = (String[]) data[2];
		int[] scores = (int[]) data[3];
		int rank = ((Integer) data[0]).intValue();

		PakFont font = ((GameContext) getDisplay()).getFont(96);
		PakFont numberFont = ((GameContext) getDisplay()).getFont(126);
		int highlight = -1;

		// Names are compared ignoring case; with several matches the last one wins.
		if (pendingAction == ACTION_RETRIEVE_POS && !isLastSlot(currentSlot)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].toUpperCase().equals(getSlotName(currentSlot).toUpperCase())) {
					highlight = i;
				}
			}
		}

		int numScores = names.length;
		// Rows to paint are those that fit the element, capped at the number of scores.
		int numRows = ui.getItemHeight(element) / 20;
		int startItem = 0;

		if (numRows > numScores) {
			numRows = numScores;
		}

		int scrollBar = ((Integer) data[1]).intValue();

		if (scrollBar != -1) {
			startItem = ui.firstVisible(scrollBar);
		}

		int x = ui.getItemX(element);
		int y = ui.getItemY(element);
		int width = ui.getItemWidth(element);
		// Names start after a rank column as wide as "00000" plus 8 pixels.
		int center = x + font.stringWidth("00000") + 8;
		int right = x + width;

		g.setColor(3489649);

		for (int i = 0; i < numRows; i++) {
			// startItem is the absolute row index here, so the highlight follows scrolling.
			if (highlight == startItem) {
				g.setColor(3496658);
				g.fillRect(x, y + 2, width, 17);
				g.setColor(3489649);
			}

			// 0x24 and 0x28 equal the Graphics BOTTOM|LEFT and BOTTOM|RIGHT anchors, placing rank
			// and name on the left and score against the right edge, all at baseline y + 18.
			font.drawAligned(g, Integer.toString(rank + startItem), x, (y + 20) - 2, 0x24);
			font.drawAligned(g, names[startItem], center, (y + 20) - 2, 0x24);
			numberFont.drawAligned(g, Integer.toString(scores[startItem]), right, (y + 20) - 2, 0x28);
			g.drawLine(x, y + 20, x + width, y + 20);
			y += 20;
			startItem++;
		}

	}

	private boolean handleScoreListKey(int item, int type, int key, Object param) {
		Object[] data = (Object[]) ui.getItemData(item);

		int scrollBar = ((Integer) data[1]).intValue();

		// Without a scroll bar the key is not consumed.
		if (scrollBar == -1) {
			return false;
		} else if (ui.handleScrollKey(scrollBar, type, key, param)) {
			ui.refresh(item);
			return true;
		}

		return false;
	}

	private int addAvatarCell(int parent, boolean withArrow) {
		GlyphSheet sheet = ((GameContext) getDisplay()).getImage(133);
		// Image 133 holds three frames side by side, so one cell is a third of its width.
		int width = sheet.width / 3;

		// Layout: current frame, accumulated time, whether the arrow is drawn.
		Object[] data = { new Integer(0), new Integer(0), new Boolean(withArrow) };

		return ui.createWidget(111, parent, width, sheet.height, 11, data);
	}

	private void paintAvatarCell(Graphics g, int element) {
		Object[] data = (Object[]) ui.getItemData(element);

		GlyphSheet border = ((GameContext) getDisplay()).getImage(132);
		GlyphSheet avatar = ((GameContext) getDisplay()).getImage(133);

		int avatarFrame = ((Integer) data[0]).intValue();
		int x = ui.getItemX(element);
		int y = ui.getItemY(element);
		int width = avatar.width / 3;
		int elementWidth = ui.getItemWidth(element);
		int elementHeight = ui.getItemHeight(element);

		// The border is centred in the element; the avatar frame is cut from the sheet at frame
		// times width.
		border.draw(g, x + (elementWidth - border.width) / 2, y + (elementHeight - border.height) / 2);
		avatar.draw(g, x, y, avatarFrame * width, 0, width, avatar.height);

		if (((Boolean) data[2]).booleanValue()) {
			GlyphSheet arrow = ((GameContext) getDisplay()).getImage(134);

			// The arrow sits at the right edge of the frame, centred on three quarters of the
			// avatar's height.
			arrow.draw(g, x + width - arrow.width, y + (avatar.height * 3) / 4 - arrow.height / 2);
		}

	}

	private boolean advanceAvatarFrame(int item, int key, int delta) {
		// handleElementInput passes the event type as key and the key value as delta; only type 3
		// counts.
		if (key == 3) {
			Object[] data = (Object[]) ui.getItemData(item);

			boolean withArrow = ((Boolean) data[2]).booleanValue();

			// Cells with an arrow never animate and keep frame 0.
			if (withArrow) {
				return false;
			}

			int elapsed = ((Integer) data[1]).intValue();

			delta += elapsed;

			// Deltas add up until they pass 200: three deltas of 70 give 70, 140, then 210, which
			// advances the frame and resets the total.
			if (delta > 200) {
				int frame = ((Integer) data[0]).intValue();

				if (++frame >= 3) {
					frame = 0;
				}

				data[0] = new Integer(frame);

				ui.refresh(item);

				data[1] = new Integer(0);
				return true;
			}

			data[1] = new Integer(delta);
			return false;
		}

		return false;
	}

	public final boolean handleElementInput(int element, int type, int key, Object param) {
		switch (ui.getItemKind(element)) {
		case 111:
			return advanceAvatarFrame(element, type, key);

		case 112:
			// A score list passes the key on to its scroll bar.
			return handleScoreListKey(element, type, key, param);
		}

		return false;
	}

	public final void paintElement(Graphics g, int element) {
		switch (ui.getItemKind(element)) {
		case 112:
			paintScoreList(g, element);
			break;

		case 111:
			paintAvatarCell(g, element);
			break;
		}
	}

	private MathUtil getDisplay() {
		return ui.display;
	}

	private String getText(int textId) {
		// Every menu text comes from string table 123.
		return ((GameContext) getDisplay()).getStrings(123).get(textId);
	}

	/**
	 * Forget all screens remembered for going back.
	 */
	private void clearStack() {
		stackDepth = 0;
	}

	private void gotoScreen(int screenId) {
		ui.changeScreen(screenId);
	}

	/**
	 * Remember the current screen and focus, then show another screen.
	 * 
	 * @param screenId
	 */
	private void pushScreen(int screenId) {
		// Saves the screen being left, so popScreen can restore it with its focus.
		stateStack[stackDepth] = ui.screenId;
		focusStack[stackDepth] = ui.focusIndex;

		stackDepth++;

		ui.changeScreen(screenId);
	}

	/**
	 * Return to the last remembered screen, or leave the menu if there is none.
	 */
	private void popScreen() {
		// An empty stack leaves the menu state.
		if (stackDepth <= 0) {
			stackDepth = 0;
			exitState();
			return;
		}

		stackDepth--;

		int screenId = stateStack[stackDepth];
		int focusIndex = focusStack[stackDepth];

		// None of this menu's screens (101 to 109) is below 100, so reaching such an id leaves the
		// menu state instead of showing it.
		if (screenId < 100) {
			exitState();
			return;
		}

		ui.changeScreen(screenId);
		ui.selectItem(focusIndex);
	}
}
