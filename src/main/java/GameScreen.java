/*
 * Builds and runs the front-end screens of a MIDP game on top of BaseScreen: numbered menu pages,
 * three in-game overlays (states 20 to 22) and a timed splash and intro sequence on screens 8 and
 * 9. Host events arrive in handleEvent, which switches state. Command 30 then builds the page with
 * openPage or the overlay with buildOverlay, and later commands go to handlePageCommand or
 * handleOverlayCommand, which mostly answer by posting numbered events back to the host. Five
 * custom widget kinds (12 to 16) carry per-item data arrays and are painted and fed input through
 * paintItem and handleAction. handleEvent must run once before any painting or input, because it
 * creates the LeaderboardMenu those paths call, and the sound and vibration flags persist in a
 * record named "opt".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * State ids follow one scheme throughout: isPage lists the menu pages, isOverlay covers 20 to 22,
 * and 8 and 9 are the cutscene screens, drawn by paintCutscene instead of the widget tree.
 */
public final class GameScreen extends BaseScreen
{
	private int screenWidth;
	private int screenHeight;
	/**
	 * Style handles from createStyle. The item trio (focus, normal, dim) serves text rows made by
	 * createLabel, the hint pair serves createCenteredLabel, and paintOptionList picks one of the
	 * four list styles per row from its enabled flag and whether it is selected.
	 */
	private int itemFocusStyle;
	private int itemStyle;
	private int itemDimStyle;
	private int hintFocusStyle;
	private int hintStyle;
	private int listFocusStyle;
	private int listStyle;
	private int listDimStyle;
	private int listActiveStyle;
	private int pageTitle;
	private int pageText;
	/**
	 * Height of image 102, the footer icon that setFooter adds; openPage and buildOverlay subtract
	 * it from the usable height. handleEvent reloads it on every event, which undoes the zeroing
	 * that overlay 22 does on short screens.
	 */
	private int headerHeight;
	private GameHost gameHost;
	/**
	 * 0 routes handleCommand to the page and overlay handlers, 1 hands every command to
	 * menuController; with any other value commands are dropped.
	 */
	private int inputMode;
	/**
	 * Created lazily by the first handleEvent; currentTitle, handleAction, paintItem and several
	 * command branches call it without a null check.
	 */
	private LeaderboardMenu menuController;
	public boolean vibrationEnabled;
	private boolean soundEnabled;
	/**
	 * Score carried by event 4 and passed to menuController.submitScore when page 13 receives
	 * command 31 or 32; -1 until event 4 arrives.
	 */
	private int finalScore;
	/**
	 * Item handles of the text items built by the page 2 and page 11 layouts; handlePageCommand
	 * changes their text and visibility as the selection moves.
	 */
	public int scoreLabel;
	public int itemsLabel;
	public int bestLabel;
	public int lockedLabel;
	/**
	 * State of the scrolling info list (widget kind 16): infoY is the pixel offset of line
	 * firstLine from the top of the box, scrollSpeed the pixels moved per paint (2 to 10), and
	 * scrolling is true while a key is held.
	 */
	public int infoY;
	public int firstLine;
	public int scrollSpeed;
	public boolean scrolling;
	/**
	 * Index of the highlighted row in the current option list, shared by openPage, handleListInput
	 * and paintOptionList. It is a row index, not an id, so the id is ids[selectedOption].
	 */
	private int selectedOption;
	/**
	 * Background scroll positions in thousandths of a pixel; paintBackground adds 1000 and 3000
	 * per paint and divides by 1000 when drawing.
	 */
	private int farLayerOffset;
	private int nearLayerOffset;
	/**
	 * Smoke puff position, also divided by 1000 when drawn, and a timer that paintBackground steps
	 * by 100 per paint.
	 */
	private int smokeX;
	private int smokeY;
	private int smokeTimer;
	/**
	 * False on text pages 3 and 13, so the background holds still there; set by openPageLayout.
	 */
	private boolean animating;
	/**
	 * Per-step shift of the smoke puff, applied left and down by the same amount, e.g. step 3
	 * draws it 32 px left of smokeX/1000 and 32 px below smokeY/1000.
	 */
	private int[] smokeOffsets;
	/**
	 * Wall clock time of the previous updateTimers call, used to measure elapsed ms; startSplash
	 * and startCutscene set it so the first step is small.
	 */
	private long lastFrameTime;
	/**
	 * Milliseconds into the timeline that paintCutscene reads: the splash images cover 0 to 6000
	 * and the intro runs from 6000 on.
	 */
	private int cutsceneTime;
	/**
	 * Accumulates elapsed time; each time it passes 400 ms blinkOn flips, which shows or hides the
	 * eyes image in paintCharacters.
	 */
	private int blinkTimer;
	private boolean blinkOn;
	/**
	 * Scene rectangle based on image 140: sceneX centres it horizontally, paintLogo animates
	 * sceneY, and the other cutscene painters place their images relative to sceneX and sceneY.
	 */
	private int sceneY;
	private int sceneX;
	private int sceneHeight;
	private int sceneWidth;
	/**
	 * 0 for the splash-only run started by startSplash, 1 for the intro started by startCutscene;
	 * updateTimers and handleKey choose the exit path from it.
	 */
	private int cutsceneMode;
	/**
	 * Vertical offsets applied one per paint during the shake window, cycling 8, 0, 3, 0.
	 */
	private int[] shakeSteps;
	private int shakeIndex;
	/**
	 * Positions of the three figures drawn by paintGroup, relative to sceneX and sceneY; both
	 * arrays need at least three entries.
	 */
	private final int[] charXs;
	private final int[] charYs;

	/**
	 * Only stores defaults and creates styles. menuController stays null until handleEvent runs,
	 * and handleEvent reads the screen size again.
	 */
	public GameScreen(GameHost host)
	{
		super(host);
		this.smokeOffsets = new int[]{0, 1, 10, 32, 43};
		this.shakeSteps = new int[]{8, 0, 3, 0};
		this.charXs = new int[]{76, 120, 102};
		this.charYs = new int[]{83, 69, 80};
		this.menuController = null;
		this.vibrationEnabled = true;
		this.soundEnabled = true;
		this.finalScore = -1;
		this.selectedOption = 0;
		this.farLayerOffset = 0;
		this.nearLayerOffset = 0;
		this.smokeX = 0;
		this.smokeY = 0;
		this.smokeTimer = 0;
		this.lastFrameTime = 0L;
		this.blinkTimer = 0;
		this.blinkOn = false;
		this.shakeIndex = 0;
		this.screenWidth = GameContext.screenWidth;
		this.screenHeight = GameContext.screenHeight;
		this.gameHost = host;
		this.inputMode = 0;
		// The style handles are created once here and reused by every list this screen builds.
		this.itemStyle = this.createStyle(-1, 0, 126, 0, 34, 34, 34);
		this.itemFocusStyle = this.createStyle(101, 0, 126, 1, 34, 34, 34);
		this.itemDimStyle = this.createStyle(-1, 0, 126, 2, 34, 34, 34);
		this.hintStyle = this.createStyle(-1, 0, 96, 0, 34, 34, 34);
		this.hintFocusStyle = this.createStyle(101, 0, 96, 0, 34, 34, 34);
		this.listStyle = this.createStyle(-1, 0, 126, 0, 34, 34, 34);
		this.listFocusStyle = this.createStyle(101, 0, 126, 1, 34, 34, 34);
		this.listDimStyle = this.createStyle(-1, 0, 126, 2, 34, 34, 34);
		this.listActiveStyle = this.createStyle(101, 0, 126, 2, 34, 34, 34);
	}

	/**
	 * Label of the slot currently selected in the leaderboard menu; needs menuController to exist.
	 */
	public final String currentTitle()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return null;
		}

		return this.menuController.getSlotLabel(this.menuController.currentSlot);
	}

	/**
	 * Stores the flag, passes it to SoundPlayer and at once writes both flags to storage, so every
	 * toggle persists.
	 */
	private void applySound(boolean enabled)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		this.soundEnabled = enabled;
		SoundPlayer.setEnabled(enabled);
		this.saveOptions();
		// Depending on the screen and setting, turning sound on either has the host start
		// the music through event 105 or restarts it at once.
		int screen = this.screenId;
		// The check reads soundEnabled after it was stored, so turning sound off always ends in
		// restartMusic, e.g. switching sound off on screen 7 still calls restartMusic.
		if(this.soundEnabled && (screen == 20 && this.gameHost.state.hasSave() || screen == 7 || screen == 6))
		{
			this.gameHost.postEvent(105, true);
		}
		else
		{
			this.gameHost.restartMusic();
		}
	}

	private void applyVibration(boolean enabled)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		this.vibrationEnabled = enabled;
		this.saveOptions();
	}

	/**
	 * Locked bonus slots show text 25 alone; unlocked ones show text 24, a space and the stored
	 * bonus score, e.g. a slot with score 4500 gives text 24 followed by " 4500".
	 */
	private String bestText(int slot)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return null;
		}

		if(!this.gameHost.isBonusUnlocked(slot))
		{
			return this.lookupText(25);
		}
		else
		{
			return this.lookupText(24) + " " + this.gameHost.getBonusScore(slot);
		}
	}

	private String scoreText(int slot)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return null;
		}

		// The number follows text 19 directly, with no separator added here.
		return this.lookupText(19) + this.gameHost.getLevelScore(slot);
	}

	private String itemsText(int slot)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return null;
		}

		// Builds text 20 followed by collected/total, e.g. 7 of 10 items gives text 20 then
		// "7/10".
		StringBuffer buffer = new StringBuffer(16);
		buffer.append(this.lookupText(20));
		// Slot -1 is allowed only here. Every other value indexes GameHost.levelItemTotals.
		if(slot == -1)
		{
			buffer.append("10/10");
		}
		else
		{
			buffer.append(this.gameHost.getLevelItems(slot));
			buffer.append("/");
			buffer.append(GameHost.levelItemTotals[slot]);
		}

		return buffer.toString();
	}

	private void saveOptions()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		try
		{
			// Two bytes in fixed order, sound then vibration; loadOptions reads them back in the
			// same order, so the two methods must change together. Any exception is swallowed and
			// the in-memory flags stay as they are.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeBoolean(this.soundEnabled);
			output.writeBoolean(this.vibrationEnabled);
			this.gameHost.writeRecord("opt", bytes.toByteArray());
			output.close();
		}
		catch(Exception ignored)
		{
		}
	}

	/**
	 * Applies each stored flag through applySound and applyVibration, so SoundPlayer and the music
	 * follow the record. Each of those also calls saveOptions: the first write holds the loaded
	 * sound flag with the old vibration flag until the second write completes the record.
	 */
	private void loadOptions()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		try
		{
			byte[] data;
			// With no record both flags keep their default of true. A record shorter than two
			// bytes makes readBoolean throw, so a flag already applied stays and the other keeps
			// its previous value.
			if((data = this.gameHost.readRecord("opt")) != null)
			{
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(bytes);
				this.applySound(input.readBoolean());
				this.applyVibration(input.readBoolean());
				input.close();
			}
		}
		catch(Exception ignored)
		{
		}
	}

	/**
	 * Text table 123 serves menu labels; lookupHint reads table 100. createSelectableList chooses
	 * between the two per row.
	 */
	private String lookupText(int id)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return null;
		}

		return ((GameContext)this.gameHost).getStrings(123).get(id);
	}

	private String lookupHint(int id)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return null;
		}

		return ((GameContext)this.gameHost).getStrings(100).get(id);
	}

	/**
	 * Font 96, used to measure and wrap text and to draw the info list and info boxes.
	 */
	private PakFont getTextRenderer()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return null;
		}

		return ((GameContext)this.gameHost).getFont(96);
	}

	/**
	 * Entry point for host events. Screen size and header height are read again first, so any
	 * layout built afterwards fits the current display.
	 */
	public final void handleEvent(int event, Object data)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		this.screenWidth = GameContext.screenWidth;
		this.screenHeight = GameContext.screenHeight;
		this.headerHeight = ((GameContext)this.gameHost).getImage(102).height;
		if(this.menuController == null)
		{
			this.menuController = new LeaderboardMenu(this);
		}

		// Every event except 3, the start-up event, dismisses the host's prompt.
		if(event != 3)
		{
			this.gameHost.clearPrompt();
		}

		if(event == 1)
		{
			// Events 1 and 4 need a non-null Integer in data; another type or null throws.
			this.menuController.submitScore((Integer)data);
		}
		else if(event == 2)
		{
			this.switchState(1);
			// Event 2 reopens page 1 with item 14 focused.
			this.selectItem(this.findItem(14));
		}
		else if(event == 3)
		{
			// Event 3 starts the app: saved options are applied before the splash, so the sound
			// setting is in force from the first frame.
			this.loadOptions();
			this.startSplash();
		}
		else if(event == 4)
		{
			// finalScore is stored before switching to page 13 because that page's command handler
			// submits it.
			this.finalScore = (Integer)data;
			this.switchState(13);
		}
		else if(event == 5)
		{
			// Event 5 rebuilds the current screen and restores the focused row index, except on
			// page 12, which goes back to page 1.
			if(this.screenId == 12)
			{
				this.switchState(1);
			}
			else
			{
				int focused = this.focusIndex;
				this.changeScreen(this.screenId);
				this.selectItem(focused);
			}
		}
		else if(event == 6)
		{
			// Event 6 goes back through handleBack.
			this.handleBack();
		}
		else
		{
			// Any other event opens the menuController main menu.
			this.closeMenu();
		}
	}

	/**
	 * Hands over to menuController.openMainMenu; unknown host events and the end of the intro lead
	 * here, not to page 0.
	 */
	private void closeMenu()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		this.menuController.openMainMenu();
	}

	private void switchState(int state)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		// rememberScreen runs only when leaving a non-overlay state. States 0 and 13 also forget
		// the remembered screens.
		if(!isOverlay(this.screenId))
		{
			this.rememberScreen();
		}

		if(state == 0 || state == 13)
		{
			this.clearHistory();
		}

		this.changeScreen(state);
	}

	/**
	 * Focus is set only when findItem finds the id; an id absent from the new screen returns -1
	 * and leaves the default focus.
	 */
	private void switchStateWithFocus(int state, int itemId)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		this.switchState(state);
		int item;
		if((item = this.findItem(itemId)) != -1)
		{
			this.selectItem(item);
		}

	}

	private void showTextPage(int titleId, int textId)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		// Page 3 reads pageTitle as its title text and pageText as its body text. Both must
		// therefore be set before switchState(3) builds it.
		this.pageTitle = titleId;
		this.pageText = textId;
		this.switchState(3);
	}

	/**
	 * 8 and 9 are not pages, so command 30 with those values builds nothing; those screens are
	 * drawn by paintCutscene.
	 */
	private static boolean isPage(int state)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return false;
		}

		return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 10 || state == 11 || state == 12 || state == 13;
	}

	/**
	 * On the cutscene screens a key press (type 0) never reaches the widgets: back posts event
	 * 102, and any other key moves the sequence on, e.g. in mode 0 at 2500 ms skipSplash jumps to
	 * 4000. Types 125 to 127 skip the base class and go straight to handleCommand.
	 */
	public final void handleKey(int type, int key, Object data)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		if(type == 0 && (this.screenId == 9 || this.screenId == 8))
		{
			if(key == GameContext.backKey)
			{
				((GameContext)this.gameHost).postEvent(102, -1, null);
			}
			else if(this.cutsceneMode == 1)
			{
				this.exitToMenuAfterCutscene();
			}
			else if(this.cutsceneMode == 0)
			{
				this.skipSplash();
			}

		}
		else
		{
			if(type == 125 || type == 126 || type == 127)
			{
				this.handleCommand(type, key, data);
				return;
			}

			super.handleKey(type, key, data);
		}
	}

	/**
	 * The mode is stored for every value; only mode 0 reacts to the action, with 0 opening page 0
	 * and 6 running handleBack.
	 */
	public final void setMode(int mode, int action)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		this.inputMode = mode;
		if(mode == 0)
		{
			if(action == 0)
			{
				this.switchState(0);
				return;
			}

			if(action == 6)
			{
				this.handleBack();
			}
		}

	}

	/**
	 * History is cleared first, so the target becomes the new root. With a running session page 0
	 * is opened through changeScreen directly, without switchState, so no screen is remembered.
	 */
	private void handleBack()
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		this.clearHistory();
		if(this.gameHost.hasSession())
		{
			this.changeScreen(0);
		}
		else if(this.gameHost.state.mode == 3)
		{
			// Mode 3 returns to the bonus page; the focus id is slot + 6, e.g. slot 15 gives 21
			// and slot 17 gives 23.
			this.switchStateWithFocus(11, 21 + this.gameHost.state.slot - 15);
		}
		else if(this.gameHost.state.mode == 2)
		{
			// Mode 2 returns to the level list with slot stored as the highlighted row index;
			// openPage case 2 then reports that row through command 36.
			this.selectedOption = this.gameHost.state.slot;
			this.switchState(2);
		}
		else
		{
			this.switchState(0);
		}
	}

	/**
	 * Routes commands by inputMode and current screen. Command 30 builds the screen for state
	 * value, 31 and 32 have per-screen handling, and every other command goes to the page or
	 * overlay handler of the current screen.
	 */
	public final void handleCommand(int command, int value, Object data)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		if(this.inputMode == 0)
		{
			switch(command)
			{
		    case 30:
		    	// Command 30: value is the state to build; a value that is neither a page nor an
		    	// overlay builds nothing.
		    	if (isPage(value))
		            {
		                this.openPage(value);
		                return;
		            }

		            if (isOverlay(value))
		            {
		                this.buildOverlay(value);
		            }
		    	return;
		    case 31:
		        // Command 31 matters only on overlays 21 and 22 and on page 13; elsewhere it is
		        // dropped.
		        if (this.screenId == 21 | this.screenId == 22)
		            {
		                this.handleOverlayCommand(this.screenId, command, value);
		                return;
		            }

		        if (this.screenId == 13)
		            {
		                this.handlePageCommand(this.screenId, command, value);
		            }

		            return;
		   
		    case 32:
		        
		    	// Outside overlays 21 and 22, command 32 steps up the menu tree: 0 opens page 5,
		    	// 10 goes to 0, 1 and 11 go to 10, 2 goes to 1, 7 and 20 post event 102, and other
		    	// screens use goBack.
		    	if (!(this.screenId == 21 | this.screenId == 22))
		            {
		                if (this.screenId == 0)
		                {
		                    this.switchState(5);
		                    return;
		                }
		                else if (this.screenId == 13)
		                {
		                    this.handlePageCommand(this.screenId, command, value); 
		                    return;
		                }
		                else if (this.screenId == 7)
		                {
		                    this.exitToMenu();
		                    return;
		                }
		                else if (this.screenId == 20)
		                {
		                    ((GameContext)this.gameHost).postEvent(102, -1, null);
		                    return;
		                }
		                else if (this.screenId == 10)
		                {
		                    // The second argument is the row to focus on the parent page, the one
		                    // that opened the child, e.g. leaving page 1 focuses item 10 on page
		                    // 10, and leaving page 2 focuses item 16 on page 1.
		                    this.switchStateWithFocus(0, 3);
		                    return;
		                }
		                else if (this.screenId == 1)
		                {
		                    this.switchStateWithFocus(10, 10);
		                    return;
		                }
		                else if (this.screenId == 11)
		                {
		                    this.switchStateWithFocus(10, 11);
		                    return;
		                }
		                else if (this.screenId == 2)
		                {
		                    this.switchStateWithFocus(1, 16);
		                    return;
		                }

		                this.goBack();
		                return;
		            }

		        
		            this.handleOverlayCommand(this.screenId, command, value);
		        return;
		    	
		    default:
		    	
		    	// All other commands (20, 21, 22, 36, 124 and so on) go to the handler for the
		    	// current screen type.
		    	int screen = this.screenId;
		        if (!isPage(screen))
		        {
		            if (isOverlay(screen))
		            {
		                this.handleOverlayCommand(screen, command, value);
		            }

		            return;
		        }
		      this.handlePageCommand(screen, command, value);
			}
		}
		else if(this.inputMode == 1)
		{
			this.menuController.handleEvent(command, value);
		}

	}

	/**
	 * Builds the widget tree for a page: background from openPageLayout, a content panel, the
	 * page's lists and labels, then footer and tip. Pages other than 0 leave 20 px at the top for
	 * the title bar and 5 px more at the bottom, e.g. a 208 px screen with a 20 px header gives a
	 * 163 px panel.
	 */
	private void openPage(int page)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		this.openPageLayout(page);
		int root = this.rootPanel;
		int panel;
		if(page == 0)
		{
			panel = this.createPanel(root, this.screenWidth, this.screenHeight - this.headerHeight);
			this.setOffset(panel, 0, 0);
		}
		else
		{
			panel = this.createPanel(root, this.screenWidth, this.screenHeight - this.headerHeight - 20 - 5);
			this.setOffset(panel, 0, 20);
		}

		switch(page)
		{
		case 0:
			if(this.screenHeight >= 128)
			{
				// The title image is added only on screens at least 128 px tall.
				this.anchorItem(this.addIcon(panel, 124), panel, panel, 0, 0, 0, 128);
			}

			// With a session, the extra first row is built from a hint, so it reports 1000, which
			// handlePageCommand case 0 handles.
			if(this.gameHost.hasSession())
			{
				this.createSelectableList(panel, new int[]{0, 3, 4, 5, 6, 7}, new boolean[]{true, false, false, false, false, false}, false);
			}
			else
			{
				this.createList(panel, new int[]{3, 4, 5, 6, 7});
			}

			this.setSpacing(panel, -1, -1, false);
			break;
		case 1:
		{
			this.drawTitleBar(10);
			int list;
			// Item 13 exists only with a saved game; handlePageCommand case 1 treats any row other
			// than 13 and 16, here 14, as a new game.
			if(this.gameHost.hasSavedGame())
			{
				list = this.createList(panel, new int[]{13, 14, 16});
			}
			else
			{
				list = this.createList(panel, new int[]{14, 16});
			}

			this.attachItem(list, panel, panel, 0, 0, 0, 128);
			break;
		}
		case 2:
		{
			this.drawTitleBar(16);
			// Two passes over the 15 level slots: the first counts reached levels to size the
			// arrays, the second fills them. Row index and slot therefore differ once a level is
			// skipped, e.g. reached slots 0, 1 and 4 give ids {0, 1, 4}.
			int count = 0;

			int slot;
			for(slot = 0; slot < 15; ++slot)
			{
				if(this.gameHost.isLevelReached(slot))
				{
					++count;
				}
			}

			String[] names = new String[count];
			boolean[] enabled = new boolean[count];
			int[] ids = new int[count];
			int index = 0;

			for(slot = 0; slot < 15; ++slot)
			{
				if(this.gameHost.isLevelReached(slot))
				{
					names[index] = this.gameHost.getLevelName(slot);
					enabled[index] = this.gameHost.isLevelFinished(slot);
					ids[index] = slot;
					++index;
				}
			}

			// The list gets the panel height less 20; the 15 px label row is attached at the
			// bottom beneath it.
			int list = this.createOptionList(panel, names, ids, enabled, this.getItemHeight(panel) - 20, true);
			int row = this.createLabelRow(panel, 15, true);
			this.attachToBottom(row, panel);
			this.attachItem(list, panel, row, 0, 0, 0, 128);
			// The three labels share the row, and handlePageCommand case 2 decides per selected
			// level which are visible. itemsText(-1) only fills the text until the first update.
			this.scoreLabel = this.addTextItem(root, this.scoreText(0), 96, 0, -1);
			this.itemsLabel = this.addTextItem(root, this.itemsText(-1), 96, 0, -1);
			this.lockedLabel = this.addTextItem(root, this.lookupText(18), 96, 0, -1);
			this.attachItem(this.lockedLabel, row, row, 0, 0, 0, 128);
			this.anchorItem(this.lockedLabel, root, root, 0, 0, 0, 128);
			this.setVisible(this.lockedLabel, false);
			this.attachItem(this.scoreLabel, row, row, 0, 0, 0, 128);
			this.anchorItem(this.scoreLabel, root, -1, 0, 4, 0, -1);
			this.attachItem(this.itemsLabel, row, row, 0, 0, 0, 128);
			this.anchorItem(this.itemsLabel, -1, root, 0, 0, 4, -1);
			// Reports the initial selection so the labels match it; selectedOption must be a valid
			// row index of this list.
			this.handleCommand(36, ids[this.selectedOption], null);
			break;
		}
		case 3:
		{
			this.drawTitleBar(this.pageTitle);
			int item;
			// Text 67 needs version and build filled in, so it goes through buildInfoList; other
			// texts are wrapped to screenWidth - 20 and shown as a scroll list.
			if(this.pageText == 67)
			{
				item = this.buildInfoList(panel);
			}
			else
			{
				String text = this.lookupText(this.pageText);
				String[] tokens = this.getTextRenderer().wrapText(text, this.screenWidth - 20);
				item = this.createStringList(panel, tokens);
			}

			this.centerIn(item, panel);
			break;
		}
		case 4:
			this.drawTitleBar(6);
			// Each row opens a text page: handlePageCommand case 4 maps row 65 to text 61, row 5
			// to text 64 and row 66 to text 63.
			this.centerIn(this.createList(panel, new int[]{65, 5, 66}), panel);
			break;
		case 5:
		{
			this.drawTitleBar(7);
			int text = this.addTextItem(panel, this.lookupText(8), 96, 0, -1);
			// Item 2 is focused by default; handlePageCommand case 5 posts event 102 only for row
			// 1 and goes back for any other row.
			int list = this.createList(panel, new int[]{1, 2});
			this.selectItem(this.findItem(2));
			this.attachToBottom(list, panel);
			this.anchorItem(text, panel, panel, 0, 0, 0, 128);
			this.attachItem(text, panel, list, 0, 0, 0, 128);
			break;
		}
		case 6:
		{
			this.drawTitleBar(4);
			// Rows 19 and 20 come from hints and become 1019 and 1020, whose text updateSoundItem
			// and updateVibrationItem then replace with the current state; 26 and 27 are plain
			// text rows.
			int list = this.createSelectableList(panel, new int[]{19, 20, 26, 27}, new boolean[]{true, true, false, false}, false);
			this.updateSoundItem();
			this.updateVibrationItem();
			this.centerIn(list, panel);
			break;
		}
		case 7:
		{
			int box = this.createPanel(panel, 0, 0);
			int icon = this.addIcon(box, 135);
			int text = this.addTextItem(box, this.lookupText(0), 96, 0, -1);
			this.anchorItem(text, icon, icon, 0, 0, 0, 128);
			this.attachItem(text, icon, -1, 0, 5, 0, -1);
			this.setMargins(box, 0, 0, 0, 0);
			int list = this.createList(panel, new int[]{1, 2});
			int choice;
			// The preselected row matches the current flag, row 1 when sound is on and row 2 when
			// off; case 7 turns sound on only for row 1.
			if(!this.soundEnabled)
			{
				choice = 2;
			}
			else
			{
				choice = 1;
			}

			this.selectItem(this.findItem(choice));
			this.attachToBottom(list, panel);
			this.anchorItem(box, panel, panel, 0, 0, 0, 128);
			this.attachItem(box, panel, list, 0, 0, 0, 128);
			break;
		}
		case 10:
			this.drawTitleBar(9);
			this.attachItem(this.createList(panel, new int[]{10, 11}), panel, panel, 0, 0, 0, 128);
			break;
		case 11:
		{
			this.drawTitleBar(11);
			String[] names = new String[3];
			int[] ids = new int[3];
			boolean[] unlocked = new boolean[3];

			for(int slot = 0; slot < names.length; ++slot)
			{
				names[slot] = this.lookupText(21 + slot);
				unlocked[slot] = this.gameHost.isBonusUnlocked(slot);
				ids[slot] = slot;
			}

			int list = this.createOptionList(panel, names, ids, unlocked, this.getItemHeight(panel) - 20, false);
			// The best-score row is 40 px tall, or 25 px on screens under 128 px.
			int rowHeight = 40;
			if(this.screenHeight < 128)
			{
				rowHeight = 25;
			}

			int row = this.createLabelRow(panel, rowHeight, true);
			this.attachToBottom(row, panel);
			this.attachItem(list, panel, row, 0, 0, 0, 128);
			// Shows the best for slot 0 at first; handlePageCommand case 11 updates it through
			// command 36 as the selection moves.
			this.bestLabel = this.addTextItem(panel, this.bestText(0), 96, 0, this.screenWidth - 5);
			this.setAlignment(this.bestLabel, 128, 128);
			this.centerIn(this.bestLabel, row);
			break;
		}
		case 12:
		{
			this.drawTitleBar(14);
			// Same layout as page 5: prompt text above rows 1 and 2, with row 2 focused.
			int text = this.addTextItem(panel, this.lookupText(17), 96, 0, this.screenWidth - 10);
			this.setAlignment(text, 128, 128);
			int list = this.createList(panel, new int[]{1, 2});
			this.selectItem(this.findItem(2));
			this.attachToBottom(list, panel);
			this.anchorItem(text, panel, panel, 0, 0, 0, 128);
			this.attachItem(text, panel, list, 0, 0, 0, 128);
			break;
		}
		case 13:
			this.centerIn(this.buildInfoList(root), root);
		}

		// Text page 3 gets no footer icon and clears the footer text; every page gets the tip.
		this.setFooter(this.rootPanel, page != 3, true);
	}

	/**
	 * Adds a 20 px black row with only a bottom edge to the root and centres text textId in it;
	 * openPage offsets content panels by the same 20 px.
	 */
	public final void drawTitleBar(int textId)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		int row = this.createLabelRow(this.rootPanel, 20, false);
		this.centerIn(this.addTextItem(this.rootPanel, this.lookupText(textId), 126, 0, -1), row);
	}

	public final int createList(int parent, int[] ids)
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return 0;
		}

		return this.createSelectableList(parent, ids, null, false);
	}

	/**
	 * Adds one row per id to a new full-width panel. Rows built from the hint table get id + 1000
	 * so handlers can tell them from text rows with the same number, e.g. id 19 from a hint
	 * arrives as 1019. allHints makes every row a centred hint row; otherwise useHints, when
	 * given, picks per row and must be at least as long as ids.
	 */
	public final int createSelectableList(int parent, int[] ids, boolean[] useHints, boolean allHints)
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return 0;
		}

		int list = this.createPanel(parent, this.screenWidth, 0);

		for(int index = 0; index < ids.length; ++index)
		{
			if(allHints)
			{
				this.createCenteredLabel(list, ids[index] + 1000, this.lookupHint(ids[index]));
			}
			else if(useHints != null && useHints[index])
			{
				this.createLabel(list, ids[index] + 1000, this.lookupHint(ids[index]));
			}
			else
			{
				this.createLabel(list, ids[index], this.lookupText(ids[index]));
			}
		}

		this.setSpacing(list, 0, 0, false);
		this.setMargins(list, 0, 5, 0, 5);
		return list;
	}

	/**
	 * showFooter adds icon 102 and sets the host footer text to hint 23, or clears it; showTip
	 * adds icon 98 and picks a tip from the current screenId.
	 */
	public final void setFooter(int parent, boolean showFooter, boolean showTip)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		if(showFooter)
		{
			int footerIcon = this.addIcon(parent, 102);
			this.attachItem(footerIcon, -1, parent, 0, 0, 1, -1);
			this.anchorItem(footerIcon, parent, -1, 0, 1, 0, -1);
			this.gameHost.setFooterText(this.lookupHint(23));
		}
		else
		{
			this.gameHost.setFooterText(null);
		}

		if(showTip)
		{
			int tipIcon = this.addIcon(parent, 98);
			this.attachItem(tipIcon, -1, parent, 0, 0, 1, -1);
			this.anchorItem(tipIcon, -1, parent, 0, 0, 1, -1);
			int tipId;
			// Screens 7 to 9 use hint 1, screens 20 and 22 use hint 26, and every other screen
			// uses hint 24.
			switch(this.screenId)
			{
			case 7:
			case 8:
			case 9:
				tipId = 1;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			default:
				tipId = 24;
				break;
			case 20:
			case 22:
				tipId = 26;
			}

			this.gameHost.setTipText(this.lookupHint(tipId));
		}
		else
		{
			this.gameHost.setTipText(null);
		}

	}

	/**
	 * Command 20 is a row activation with value the row id, 36 a selection change, and 124
	 * activation of an enabled option-list row as sent by handleListInput. Each branch either
	 * switches state or posts a host event.
	 */
	private void handlePageCommand(int screen, int command, int value)
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		switch(screen)
		{
	    case 0:
	        if (command == 20)
	            {
	                // Row 1000 is the session row, id 0 built from a hint in openPage case 0.
	                if (value == 1000)
	                {
	                    ((GameContext)this.gameHost).postEvent(114, -1, null);
	                    return;
	                }

	                if (value == 3)
	                {
	                    this.switchState(10);
	                    return;
	                }

	                if (value == 6)
	                {
	                    this.switchState(4);
	                    return;
	                }

	                if (value == 7)
	                {
	                    this.switchState(5);
	                    return;
	                }

	                if (value == 4)
	                {
	                    this.switchState(6);
	                    return;
	                }

	                if (value == 5)
	                {
	                    this.menuController.openSlotMenu();
	                    return;
	                }

	                return;
	            }

	            return;
	    	
	    case 4:
	        if (command == 20)
	            {
	                if (value == 65)
	                {
	                    this.showTextPage(65, 61);
	                    return;
	                }

	                if (value == 66)
	                {
	                    this.showTextPage(66, 63);
	                    return;
	                }

	                if (value == 5)
	                {
	                    this.showTextPage(5, 64);
	                    return;
	                }

	                return;
	            }

	            return;
	   
	    case 1:
	        if (command == 20)
	            {
	                if (value == 16)
	                {
	                    this.resetSelection();
	                    this.switchState(2);
	                    return;
	                }

	                if (value == 13)
	                {
	                    ((GameContext)this.gameHost).postEvent(112, -1, null);
	                    return;
	                }

	                // The remaining row is 14: with a saved game page 12 asks first, otherwise
	                // event 110 is posted at once, the same event page 12 posts for row 1.
	                if (this.gameHost.hasSavedGame())
	                {
	                    this.switchState(12);
	                    return;
	                }

	                ((GameContext)this.gameHost).postEvent(110, -1, null);
	                return;
	            }

	        return;
	    	case 2:
	        if (command == 36)
	            {
	                // For a finished level the score and items labels show that level's numbers;
	                // otherwise only the locked label is visible.
	                if (this.gameHost.isLevelFinished(value))
	                {
	                    this.setVisible(this.scoreLabel, true);
	                    this.setVisible(this.itemsLabel, true);
	                    this.setVisible(this.lockedLabel, false);
	                    this.setText(this.scoreLabel, this.scoreText(value));
	                    this.setText(this.itemsLabel, this.itemsText(value));
	                    return;
	                }
	                
	                this.setVisible(this.scoreLabel, false);
	                this.setVisible(this.itemsLabel, false);
	                this.setVisible(this.lockedLabel, true);
	                return;
	            }

	        // Command 124 carries the level slot from ids, not the row index, on to event 111.
	        if (command == 124)
	            {
	                ((GameContext)this.gameHost).postEvent(111, value, null);
	                return;
	            }

	            return;
	    case 5:
	        if (command == 20)
	            {
	                if (value == 1)
	                {
	                    this.exitToMenu();
	                    return;
	                }

	                this.goBack();
	                return;
	            }

	        return;
	    case 7:
	        if (command == 20)
	            {
	                // Row 1 turns sound on and any other row turns it off; the intro then starts
	                // with empty history, so nothing leads back to this page.
	                this.applySound(value == 1);
	                this.clearHistory();
	                this.startCutscene();
	                return;
	            }

	            return;
	    case 6:
	        // Toggle rows react to commands 20, 21 and 22, while rankings and the info page react
	        // only to 20; after a toggle the check below matches only row 27, so it does nothing
	        // more.
	        if (command == 20 | command == 21 | command == 22)
	            {
	                if (value == 1019)
	                {
	                    this.applySound(!this.soundEnabled);
	                    this.updateSoundItem();
	                }
	                else if (value == 1020)
	                {
	                    this.applyVibration(!this.vibrationEnabled);
	                    this.updateVibrationItem();
	                }
	                else if (command == 20 && value == 26)
	                {
	                    this.menuController.openRankings();
	                }
	            }

	        if (command == 20 && value == 27)
	            {
	                this.showTextPage(27, 67);
	                return;
	            }

	            return;
	    case 10:
	        if (command == 20)
	            {
	                if (value == 10)
	                {
	                    // Row 10 opens page 1 only once level 0 has been reached; before that it
	                    // posts event 110 directly.
	                    if (this.gameHost.isLevelReached(0))
	                    {
	                        this.switchState(1);
	                        return;
	                    }

	                    ((GameContext)this.gameHost).postEvent(110, -1, null);
	                    return;
	                }

	                if (value == 11)
	                {
	                    this.resetSelection();
	                    this.switchState(11);
	                    return;
	                }

	                return;
	            }

	        return;
	    	
	    case 11:
	        if (command == 124)
	            {
	                ((GameContext)this.gameHost).postEvent(113, value, null);
	                return;
	            }

	        if (command == 36)
	            {
	                // Command 36 here carries the bonus slot, 0 to 2, as set in openPage case 11.
	                this.setText(this.bestLabel, this.bestText(value));
	                return;
	            }

	            return;
	    case 12:
	        if (command == 20)
	            {
	                if (value == 1)
	                {
	                    ((GameContext)this.gameHost).postEvent(110, -1, null);
	                    return;
	                }

	                this.goBack();
	                return;
	            }

	        return;
	   
	    case 13:
	        if (command == 31 | command == 32)
	            {
	                this.menuController.submitScore(this.finalScore);
	            }

	            return;
	            
	    default:
	    	return;

		}
	}

	/**
	 * Rewrites row 1019 as hint 19 followed by hint 21 when on or hint 22 when off; the row must
	 * already exist, as after openPage case 6 or buildOverlay case 20.
	 */
	private void updateSoundItem()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		this.setText(this.findItem(1019), this.lookupHint(19) + (this.soundEnabled?this.lookupHint(21):this.lookupHint(22)));
	}

	private void updateVibrationItem()
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		this.setText(this.findItem(1020), this.lookupHint(20) + (this.vibrationEnabled?this.lookupHint(21):this.lookupHint(22)));
	}

	/**
	 * States 20 to 22 are overlays. They are built by buildOverlay and routed to
	 * handleOverlayCommand, not to openPage and handlePageCommand.
	 */
	private static boolean isOverlay(int state)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return false;
		}

		return state == 20 || state == 21 || state == 22;
	}

	public final void showPauseMenu()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		this.switchState(20);
	}

	public final void showConfirm()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		this.switchState(21);
	}

	public final void showResults()
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		this.switchState(22);
	}

	/**
	 * Builds one overlay on the root panel, then adds footer icon and tip.
	 */
	private void buildOverlay(int state)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		int root = this.rootPanel;
		switch(state)
		{
		case 20:
		{
			int panel = this.createPanel(root, this.screenWidth, 0);
			int row = this.createLabelRow(panel, 1, true);
			int[] ids;
			// Pause rows depend on mode: mode 1 with a save gets the short list; otherwise row 37
			// is added during dialogue and row 35 only with a saved game, and modes 2 and 3 never
			// get 35. Any other mode returns before setFooter and builds nothing.
			switch(this.gameHost.state.mode)
			{
			case 1:
				if(this.gameHost.state.hasSave())
				{
					ids = new int[]{0, 19, 20, 36};
				}
				else if(WorldView.isInDialogue())
				{
					if(this.gameHost.hasSavedGame())
					{
						ids = new int[]{0, 37, 34, 35, 19, 20, 36};
					}
					else
					{
						ids = new int[]{0, 37, 34, 19, 20, 36};
					}
				}
				else if(this.gameHost.hasSavedGame())
				{
					ids = new int[]{0, 34, 35, 19, 20, 36};
				}
				else
				{
					ids = new int[]{0, 34, 19, 20, 36};
				}
				break;
			case 2:
			case 3:
				if(WorldView.isInDialogue())
				{
					ids = new int[]{0, 37, 34, 19, 20, 36};
				}
				else
				{
					ids = new int[]{0, 34, 19, 20, 36};
				}
				break;
			default:
				return;
			}

			// Every row here is built from a hint, so ids arrive in handleOverlayCommand offset by
			// 1000.
			this.createSelectableList(panel, ids, null, true);
			this.updateSoundItem();
			this.updateVibrationItem();
			this.setMargins(panel, 0, 3, 0, 3);
			this.centerIn(panel, root);
			// The 1 px row becomes a backdrop strip behind the list; its position and size are
			// read from the panel after centerIn has placed it.
			this.setOffset(row, 0, this.getItemY(panel));
			this.setSize(row, this.screenWidth, this.getItemHeight(panel));
			break;
		}
		case 21:
		{
			// A 50 px box at the bottom of root holds row 3 and, when the state has a save, row
			// 25. These ids carry no 1000 offset, and handleOverlayCommand case 21 checks them
			// that way.
			int box = this.createPanel(root, this.screenWidth, 50);
			int list = this.createPanel(box, this.screenWidth, 0);
			this.createCenteredLabel(list, 3, this.lookupHint(3));
			if(this.gameHost.state.hasSave())
			{
				this.createCenteredLabel(list, 25, this.lookupHint(25));
			}

			this.setSpacing(list, 0, 0, false);
			this.setMargins(list, 0, 0, 0, 0);
			this.centerIn(list, box);
			this.attachToBottom(box, root);
			break;
		}
		case 22:
		{
			this.createBackdrop(root, this.screenWidth, this.screenHeight, 0);
			int titleRow = this.createLabelRow(root, 20, false);
			// On screens up to 128 px tall the header space is dropped for this overlay; the field
			// stays 0 until the next handleEvent reloads it.
			if(this.screenHeight <= 128)
			{
				this.headerHeight = 0;
			}

			int body = this.createPanel(root, this.screenWidth, this.screenHeight - this.headerHeight - 20);
			this.setOffset(body, 0, 20);
			int iconsPanel = this.createPanel(body, this.screenWidth, 1);
			GameState gameState = this.gameHost.state;
			int topIcons = this.createPanel(iconsPanel, this.screenWidth, 1);

			// Flags 4 to 8 fill the top row and 0 to 3 the bottom row; a flag that is not set adds
			// no box, so a row can stay empty.
			int flag;
			for(flag = 4; flag <= 8; ++flag)
			{
				if(gameState.hasFlag(flag))
				{
					this.createInfoBox(topIcons, gameState.getIcon(flag), gameState.getValue(flag));
				}
			}

			this.setSpacing(topIcons, -1, -1, true);
			this.setMargins(topIcons, 0, 0, 0, 0);
			int bottomIcons = this.createPanel(iconsPanel, this.screenWidth, 1);

			for(flag = 0; flag <= 3; ++flag)
			{
				if(gameState.hasFlag(flag))
				{
					this.createInfoBox(bottomIcons, gameState.getIcon(flag), gameState.getValue(flag));
				}
			}

			this.setSpacing(bottomIcons, -1, -1, true);
			this.setMargins(bottomIcons, 0, 0, 0, 0);
			this.setSpacing(iconsPanel, 0, -1, false);
			this.setMargins(iconsPanel, 0, 0, 0, 0);
			this.attachItem(iconsPanel, titleRow, -1, 0, 0, 0, -1);
			int statsPanel = this.createPanel(body, this.screenWidth, 1);
			// divider is created only on screens at least 128 px tall, and the calls that size and
			// place it sit in the same branch, so the value 0 is never used.
			int divider = 0;
			if(this.screenHeight >= 128)
			{
				divider = this.createLabelRow(statsPanel, 1, true);
			}

			int rows = this.createPanel(statsPanel, 0, 0);
			int[] labels;
			int[] values;
			// Mode 3 shows only the score and a two-row list, which handleOverlayCommand receives as
			// 1033 and 1002.
			if(gameState.mode != 3)
			{
				labels = new int[]{29, 30, 31};
				// Three rows for score, level and lives, followed by a separate total line below
				// them.
				values = new int[]{gameState.getScore(), gameState.getLevel(), GameState.lives()};
			}
			else
			{
				labels = new int[]{29};
				values = new int[]{gameState.getScore()};
			}

			for(int index = 0; index < values.length; ++index)
			{
				int rowPanel = this.createPanel(rows, this.screenWidth, 1);
				int label = this.addTextItem(rowPanel, this.lookupHint(labels[index]), 96, 0, -1);
				int value = this.addTextItem(rowPanel, Integer.toString(values[index]), 96, 0, -1);
				this.anchorItem(label, rowPanel, -1, 0, 10, 0, -1);
				this.anchorItem(value, -1, rowPanel, 0, 0, 10, -1);
				this.setMargins(rowPanel, 0, 0, 0, 0);
			}

			if(this.screenHeight < 128)
			{
				this.setSpacing(rows, -2, -2, false);
				this.setMargins(rows, 0, 0, 0, 0);
			}
			else
			{
				this.setSpacing(rows, 0, 0, false);
				this.setMargins(rows, 0, 1, 0, 0);
				this.setSize(divider, this.getItemWidth(rows), this.getItemHeight(rows));
				this.setOffset(divider, this.getItemX(rows), this.getItemY(rows));
			}

			if(gameState.mode != 3)
			{
				int label = this.addTextItem(statsPanel, this.lookupHint(32), 96, 0, -1);
				int value = this.addTextItem(statsPanel, Integer.toString(gameState.getTotal()), 96, 0, -1);
				this.anchorItem(label, statsPanel, -1, 0, 10, 0, -1);
				this.anchorItem(value, -1, statsPanel, 0, 0, 10, -1);
				if(this.screenHeight < 128)
				{
					this.attachItem(value, rows, -1, 0, -2, 0, -1);
					this.attachItem(label, rows, -1, 0, -2, 0, -1);
				}
				else
				{
					this.attachItem(value, rows, -1, 0, 3, 0, -1);
					this.attachItem(label, rows, -1, 0, 3, 0, -1);
				}
			}

			this.setMargins(statsPanel, 0, 0, 0, 0);
			if(gameState.mode == 3)
			{
				this.attachToBottom(this.createSelectableList(body, new int[]{33, 2}, null, true), body);
			}

			this.setSpacing(body, -1, -1, false);
			this.centerIn(this.addTextItem(this.rootPanel, this.lookupHint(28), 96, 0, -1), titleRow);
			break;
		}
		default:
			break;
		}

		this.setFooter(this.rootPanel, true, true);
	}

	private void handleOverlayCommand(int screen, int command, int value)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		switch(screen)
		{
	    case 20:
	        if (command == 20)
	            {
	                // Row 1000 posts event 104 and then passes the other checks, none of which
	                // match 1000.
	                if (value == 1000)
	                {
	                    ((GameContext)this.gameHost).postEvent(104, 0, null);
	                }

	                if (value == 1037)
	                {
	                    ((GameContext)this.gameHost).postEvent(128, 0, null);
	                    return;
	                }

	                if (value == 1034)
	                {
	                    ((GameContext)this.gameHost).postEvent(105, -1, null);
	                    return;
	                }

	                if (value == 1035)
	                {
	                    ((GameContext)this.gameHost).postEvent(106, -1, null);
	                    return;
	                }

	                if (value == 1036)
	                {
	                    ((GameContext)this.gameHost).postEvent(102, -1, null);
	                    return;
	                }
	            }

	            // Sound and vibration rows toggle on commands 20, 21 and 22, as on options page 6.
	            if (command == 20 | command == 21 | command == 22)
	            {
	                if (value == 1019)
	                {
	                    this.applySound(!this.soundEnabled);
	                    this.updateSoundItem();
	                    return;
	                }

	                if (value == 1020)
	                {
	                    this.applyVibration(!this.vibrationEnabled);
	                    this.updateVibrationItem();
	                    return;
	                }
	            }

	        return;
	    
	    case 22:
	        // Mode 3 has the two-row list: row 1033 posts 122 and row 1002 posts 121, while
	        // command 32 posts 123 as in other modes.
	        if (this.gameHost.state.mode == 3)
	            {
	                if (command == 20)
	                {
	                    if (value == 1033)
	                    {
	                        ((GameContext)this.gameHost).postEvent(122, 0, null);
	                        return;
	                    }

	                    if (value == 1002)
	                    {
	                        ((GameContext)this.gameHost).postEvent(121, 0, null);
	                        return;
	                    }

	                    return;
	                }

	                if (command == 32)
	                {
	                    ((GameContext)this.gameHost).postEvent(123, 0, null);
	                    return;
	                }

	                return;
	            }

	        // Other modes have no list, so command 31 posts 121 and 32 posts 123.
	        if (command == 31)
	            {
	                ((GameContext)this.gameHost).postEvent(121, 0, null);
	                return;
	            }

	        if (command == 32)
	            {
	                ((GameContext)this.gameHost).postEvent(123, 0, null);
	                return;
	            }

	            return;
	            
	    case 21:
	        if (command == 20)
	            {
	                if (value == 3)
	                {
	                    ((GameContext)this.gameHost).postEvent(117, 0, null);
	                    return;
	                }

	                if (value == 25)
	                {
	                    ((GameContext)this.gameHost).postEvent(118, 0, null);
	                    return;
	                }

	                return;
	            }

	        // Command 32 posts the same event as row 25.
	        if (command == 32)
	            {
	                ((GameContext)this.gameHost).postEvent(118, 0, null);
	                return;
	            }

	        default:
	    	return;
		}
	}

	/**
	 * Posts event 102, the same event that back on the cutscene screens and command 32 on screens
	 * 7 and 20 post.
	 */
	private void exitToMenu()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		((GameContext)this.gameHost).postEvent(102, -1, null);
	}

	/**
	 * Text 67 is formatted with two application properties, version and build, then wrapped to
	 * screenWidth - 20. The box is screenHeight - 50 tall, e.g. 158 px on a 208 px screen, and 10
	 * px narrower than the screen; the scroll state is reset for each new list.
	 */
	private int buildInfoList(int parent)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return 0;
		}

		int height = this.screenHeight - 20 - 30;
		int width = this.screenWidth - 10;
		String version = MIB.getMidlet().getAppProperty("MIDlet-Version");
		String build = MIB.getMidlet().getAppProperty("Reaxion-Build");
		String text = ((GameContext)this.gameHost).getStrings(123).getFormatted(67, new String[]{version, build});
		String[] lines = this.getTextRenderer().wrapText(text, this.screenWidth - 20);
		// infoY starts at the box height, so the first line enters from the bottom.
		this.infoY = height;
		this.firstLine = 0;
		this.scrollSpeed = 2;
		this.scrolling = false;
		return this.createWidget(16, parent, width, height, 15, lines);
	}

	/**
	 * Any key other than game action 8 and back speeds the scroll while held, set on press (type
	 * 0) and cleared on release (type 1); those two keys are left to the base handling. Type 3
	 * repaints the list.
	 */
	private boolean handleInfoListKey(int item, int type, int key)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return false;
		}

		if(type == 0)
		{
			if(((GameContext)this.gameHost).getGameAction(key) != 8 && key != GameContext.backKey)
			{
				this.scrolling = true;
				return true;
			}
		}
		else if(type == 1)
		{
			if(((GameContext)this.gameHost).getGameAction(key) != 8 && key != GameContext.backKey)
			{
				this.scrolling = false;
				return true;
			}
		}
		else if(type == 3)
		{
			this.refresh(item);
			return true;
		}

		return false;
	}

	/**
	 * Runs on every paint, so each paint moves the text. Speed grows by 2 up to 10 while a key is
	 * held and falls by 2 back to 2 otherwise, e.g. from 2 it takes four paints to reach 10.
	 */
	private void paintInfoList(Graphics g, int item)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		String[] lines = (String[])this.getItemData(item);
		int lineHeight = this.getTextRenderer().lineHeight;
		if(this.scrolling && this.scrollSpeed < 10)
		{
			this.scrollSpeed += 2;
		}
		else if(!this.scrolling && this.scrollSpeed > 2)
		{
			this.scrollSpeed -= 2;
		}

		if(this.scrollSpeed < 2)
		{
			this.scrollSpeed = 2;
		}

		// infoY is the y offset of the first drawn line. Each time it passes above the box by a
		// full line height, the next line becomes the first one, so y stays bounded.
		this.infoY -= this.scrollSpeed;
		if(this.infoY <= -lineHeight)
		{
			this.infoY += lineHeight;
			++this.firstLine;
			if(this.firstLine >= lines.length)
			{
				this.firstLine = 0;
				this.infoY = this.getItemHeight(item);
			}
		}

		int y = this.infoY + this.getItemY(item);
		int bottom = this.getItemY(item) + this.getItemHeight(item);
		int line = this.firstLine;
		int centerX = this.getItemX(item) + this.getItemWidth(item) / 2;
		// The current clip is saved and restored, so clipping the text to the box does not affect
		// later painting.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(this.getItemX(item), this.getItemY(item), this.getItemWidth(item), this.getItemHeight(item));

		// Lines are drawn one lineHeight apart until the box bottom or the last line is reached.
		while(y < bottom)
		{
			this.getTextRenderer().drawAligned(g, lines[line], centerX, y, 17);
			y += lineHeight;
			++line;
			if(line >= lines.length)
			{
				break;
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Width is the icons plus the text "x " and count, height is the icons' height; the data array
	 * {icons, label} is read back by paintInfoBox.
	 */
	private int createInfoBox(int parent, int[] icons, int count)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return 0;
		}

		String label = "x " + count;
		int item = this.createWidget(15, parent, GameState.measureIconsWidth(icons) + this.getTextRenderer().measureWidth(label), GameState.measureIconsHeight(icons), 11, new Object[]{icons, label});
		this.attachItem(item, parent, parent, 0, 0, 0, 128);
		return item;
	}

	private void paintInfoBox(Graphics g, int item)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		int parentHeight = this.getItemHeight(this.getItemPanel(item));
		int parentY = this.getItemY(this.getItemPanel(item));
		Object[] data = (Object[])this.getItemData(item);
		// Icons are drawn at the item's bottom edge, and the count text is placed at the item's
		// right edge and the parent panel's vertical middle, so boxes in one row line up.
		GameState.drawIcons(g, this.getItemX(item), this.getItemY(item) + this.getItemHeight(item), (int[])data[0]);
		this.getTextRenderer().drawAligned(g, (String)data[1], this.getItemX(item) + this.getItemWidth(item), parentY + parentHeight / 2, 10);
	}

	/**
	 * Page 7 gets a plain backdrop; every other page gets the animated background widget (kind 12)
	 * with a random smoke position. The returned handle is the background item.
	 */
	public final int openPageLayout(int page)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return 0;
		}

		int background;
		if(page == 7)
		{
			background = this.createBackdrop(this.rootPanel, this.screenWidth, this.screenHeight, 0);
		}
		else
		{
			this.animating = page != 3 && page != 13;
			background = this.createWidget(12, this.rootPanel, this.screenWidth, this.screenHeight, 11, null);
			this.smokeX = MathUtil.randomRange(0, this.screenWidth * 1024);
			this.smokeY = MathUtil.randomRange(0, this.screenHeight * 1024);
			this.smokeTimer = 0;
		}

		return background;
	}

	private void resetSelection()
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		this.selectedOption = 0;
	}

	private int createOptionList(int parent, String[] names, int[] ids, boolean[] enabled, int height, boolean numbered)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return 0;
		}

		int panel = this.createPanel(parent, this.screenWidth, height);
		// The data layout is shared with paintOptionList and handleListInput: names, ids, enabled
		// flags, scroll bar item and the numbered flag. Index 3 is filled in once the scroll bar
		// exists.
		Object[] data = new Object[]{names, ids, enabled, null, new Boolean(numbered)};
		GlyphSheet rowSheet = ((GameContext)this.gameHost).getImage(101);
		int count = names.length;
		// Only whole rows are shown, e.g. height 120 with 16 px rows shows 7 of 15 names, and the
		// scroll bar gets page size 7 and 8 further rows.
		int visible = Math.min(height / rowSheet.height, count);
		int listHeight = visible * rowSheet.height;
		this.createWidget(14, panel, this.screenWidth, listHeight, 15, data);
		int scrollBar = this.createScrollBar(panel, -1, 5, listHeight, 104, 3, 12, 3, false);
		this.anchorItem(scrollBar, -1, panel, 0, 0, 0, -1);
		data[3] = new Integer(scrollBar);
		this.setPageSize(scrollBar, visible);
		this.setRowCount(scrollBar, count - visible);
		// When the remembered row would be off screen, the list scrolls so that row is first
		// visible.
		if(this.selectedOption >= visible)
		{
			this.scrollTo(scrollBar, this.selectedOption);
		}

		this.setMargins(panel, 0, 0, 0, 0);
		if(numbered)
		{
			this.styleRow(this.listStyle, 33, 22, 0);
			this.styleRow(this.listFocusStyle, 33, 22, 0);
			this.styleRow(this.listDimStyle, 33, 22, 0);
			this.styleRow(this.listActiveStyle, 33, 22, 0);
		}
		else
		{
			this.styleRow(this.listStyle, 36, 0, 0);
			this.styleRow(this.listFocusStyle, 36, 0, 0);
			this.styleRow(this.listDimStyle, 36, 0, 0);
			this.styleRow(this.listActiveStyle, 36, 0, 0);
		}

		return panel;
	}

	/**
	 * Moves selectedOption by one row (actions 1 and 6) or by a page (2 and 5), clamps it to the
	 * list and scrolls so it stays visible; action 8 on an enabled row sends command 124 with that
	 * row's id. Only a change of row repaints and sends command 36.
	 */
	private boolean handleListInput(int item, int type, int key)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return false;
		}

		Object[] data = (Object[])this.getItemData(item);
		String[] names = (String[])data[0];
		int[] ids = (int[])data[1];
		int scrollBar = ((Integer)data[3]).intValue();
		int previous = this.selectedOption;
		boolean[] enabled = (boolean[])data[2];
		if(type == 0 || type == 2)
		{
			int action;
			if((action = ((GameContext)this.gameHost).getGameAction(key)) == 1)
			{
				--this.selectedOption;
			}
			else if(action == 6)
			{
				++this.selectedOption;
			}
			else if(action == 2)
			{
				this.selectedOption -= this.pageSize(scrollBar);
			}
			else if(action == 5)
			{
				this.selectedOption += this.pageSize(scrollBar);
			}
			else if(action == 8 && enabled[this.selectedOption])
			{
				this.handleCommand(124, ids[this.selectedOption], null);
			}

			if(this.selectedOption < 0)
			{
				this.selectedOption = 0;
			}

			if(this.selectedOption > names.length - 1)
			{
				this.selectedOption = names.length - 1;
			}

			if(this.selectedOption < this.firstVisible(scrollBar))
			{
				this.scrollTo(scrollBar, this.selectedOption);
			}

			// E.g. page size 7, first visible 0 and selection moved to 7: 7 > 6, so the list
			// scrolls to 1 and row 7 becomes the last visible row.
			if(this.selectedOption > this.firstVisible(scrollBar) + this.pageSize(scrollBar) - 1)
			{
				this.scrollTo(scrollBar, this.selectedOption - this.pageSize(scrollBar) + 1);
			}
		}

		if(previous != this.selectedOption)
		{
			this.refresh(item);
			this.handleCommand(36, ids[this.selectedOption], null);
			return true;
		}
		else
		{
			return false;
		}
	}

	private void paintOptionList(Graphics g, int item)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		Object[] data = (Object[])this.getItemData(item);
		String[] names = (String[])data[0];
		boolean[] enabled = (boolean[])data[2];
		int scrollBar = ((Integer)data[3]).intValue();
		GlyphSheet rowSheet = ((GameContext)this.gameHost).getImage(101);
		boolean numbered = ((Boolean)data[4]).booleanValue();
		// Draws as many rows as fit, starting at the scroll bar's first visible row; numbered rows
		// are 1-based, e.g. index 0 shows "1. " and the name.
		int rows = Math.min(this.getItemHeight(item) / rowSheet.height, names.length);
		int y = this.getItemY(item);
		int index = this.firstVisible(scrollBar);

		for(int row = 0; row < rows; ++row)
		{
			int style;
			if(enabled[index])
			{
				style = index != this.selectedOption?this.listStyle:this.listFocusStyle;
			}
			else
			{
				style = index != this.selectedOption?this.listDimStyle:this.listActiveStyle;
			}

			this.drawStyleSheet(g, style, 0, y, this.screenWidth);
			String text;
			if(numbered)
			{
				text = (index + 1) + ". " + names[index];
			}
			else
			{
				text = names[index];
			}

			this.drawAlignedText(g, style, text, 0, y, this.screenWidth, rowSheet.height);
			y += rowSheet.height;
			++index;
		}

	}

	private int createStringList(int parent, String[] lines)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return 0;
		}

		return this.createStringList(parent, lines, this.screenHeight - 20 - 30);
	}

	private int createStringList(int parent, String[] lines, int height)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return 0;
		}

		// Lines use the font's line height in a box 10 px narrower than the screen; the default
		// height screenHeight - 50 matches buildInfoList.
		return super.createScrollList(parent, this.screenWidth - 10, height, lines, this.getTextRenderer().lineHeight, 36, 96, 0, 104, 5, 3, 12, 3);
	}

	public final int createLabelRow(int parent, int height, boolean topLine)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return 0;
		}

		// Kind 13 widget whose Boolean data tells paintLabelRow whether to draw a top edge.
		return this.createWidget(13, parent, this.screenWidth, height, 11, new Boolean(topLine));
	}

	public final int createLabel(int parent, int id, String text)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return 0;
		}

		// Text rows use the item styles with their dim style; createCenteredLabel uses the hint
		// styles, with no separate dim one.
		return super.addRow(parent, id, this.screenWidth, text, this.itemFocusStyle, this.itemStyle, this.itemDimStyle);
	}

	private int createCenteredLabel(int parent, int id, String text)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return 0;
		}

		return super.addRow(parent, id, this.screenWidth, text, this.hintFocusStyle, this.hintStyle, this.hintStyle);
	}

	private void paintLabelRow(Graphics g, int item)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		// Fills the row black, then draws an edge at the bottom always and at the top only when
		// the flag is set.
		g.setColor(0);
		g.fillRect(this.getItemX(item), this.getItemY(item), this.getItemWidth(item), this.getItemHeight(item));
		if(((Boolean)this.getItemData(item)).booleanValue())
		{
			this.paintRowEdge(g, this.getItemY(item));
		}

		this.paintRowEdge(g, this.getItemY(item) + this.getItemHeight(item));
	}

	private void paintRowEdge(Graphics g, int y)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		// A 1 px white line (0xFFFFFF) across the screen, then the first 34 columns of image 103
		// at the left end and its last 34 columns at the right end.
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(103);
		g.setColor(16777215);
		g.fillRect(0, y, this.screenWidth, 1);
		sheet.draw(g, 0, y, 0, 0, 34, sheet.height);
		sheet.draw(g, this.screenWidth - 34, y, sheet.width - 34, 0, 34, sheet.height);
	}

	private void paintBackground(Graphics g)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		// Runs on every paint of the kind 12 widget, so each paint moves the far layer 1 px and
		// the near layer 3 px, both wrapping after 128 px. The smoke shows for the first 5 of
		// every 35 paints and then moves.
		if(this.animating)
		{
			this.farLayerOffset += 1000;
			if(this.farLayerOffset >= 128000)
			{
				this.farLayerOffset -= 128000;
			}

			this.nearLayerOffset += 3000;
			if(this.nearLayerOffset >= 128000)
			{
				this.nearLayerOffset -= 128000;
			}

			this.smokeTimer += 100;
			if(this.smokeTimer >= 3500)
			{
				this.smokeTimer = 0;
				// New smoke positions are in thousandths of a pixel again, horizontally up to 15
				// px past the right edge.
				this.smokeX = MathUtil.randomRange(0, (this.screenWidth + 15) * 1000);
				this.smokeY = MathUtil.randomRange(0, (this.screenHeight - 15) * 1000);
			}
		}

		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		GlyphSheet farLayer = ((GameContext)this.gameHost).getImage(128);
		GlyphSheet nearLayer = ((GameContext)this.gameHost).getImage(127);
		// Each layer shifts left and down by its own offset.
		int farOffset = this.farLayerOffset / 1000;
		int nearOffset = this.nearLayerOffset / 1000;
		farLayer.draw(g, -farOffset, -farLayer.height + farOffset, this.screenWidth + farOffset, this.screenHeight + farLayer.height - farOffset);
		nearLayer.draw(g, -nearOffset, -nearLayer.height + nearOffset, this.screenWidth + nearOffset, this.screenHeight + nearLayer.height - nearOffset);
		if(this.animating && this.smokeTimer < 500)
		{
			GlyphSheet smoke = ((GameContext)this.gameHost).getImage(129);
			// smokeTimer moves in 100 steps, so while it is below 500 step takes the values
			// 0,1,2,3,4. The guard for step > 4 only matters if that increment changes.
			int step = this.smokeTimer * 6 / 500;
			int frame;
			if((frame = step) > 4)
			{
				return;
			}

			// Frames play 0,1,2 and then back as 2,1 for steps 3 and 4. smokeOffsets is indexed by
			// step, so it needs at least 5 entries.
			if(step > 2)
			{
				frame = 5 - step;
			}

			int frameWidth = smoke.width / 3;
			smoke.draw(g, this.smokeX / 1000 - this.smokeOffsets[step], this.smokeY / 1000 + this.smokeOffsets[step], frameWidth * frame, 0, frameWidth, smoke.height);
		}

	}

	/**
	 * Custom widget kinds get input first; kind 13, unknown kinds and kind 15 outside a tick go to
	 * menuController and then to the base class.
	 */
	public final boolean handleAction(int item, int type, int key, Object data)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return false;
		}

		switch(this.getItemKind(item))
		{
		case 12:
			// Each tick repaints the background while it is animating.
			if(type == 3 && this.animating)
			{
				this.repaint();
				return true;
			}

			return false;
		case 13:
		default:
			break;
		case 14:
			return this.handleListInput(item, type, key);
		case 15:
			if(type == 3)
			{
				this.refresh(item);
				return true;
			}
			break;
		case 16:
			return this.handleInfoListKey(item, type, key);
		}

		if(this.menuController.handleElementInput(item, type, key, data))
		{
			return true;
		}
		else
		{
			return super.handleAction(item, type, key, data);
		}
	}

	/**
	 * menuController.paintElement runs after every item, whatever its kind.
	 */
	public final void paintItem(Graphics g, int item)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		switch(this.getItemKind(item))
		{
		case 12:
			this.paintBackground(g);
			break;
		case 13:
			this.paintLabelRow(g, item);
			break;
		case 14:
			this.paintOptionList(g, item);
			break;
		case 15:
			this.paintInfoBox(g, item);
			break;
		case 16:
			this.paintInfoList(g, item);
			break;
		default:
			super.paintItem(g, item);
		}

		this.menuController.paintElement(g, item);
	}

	public final void centerIn(int item, int parent)
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		this.anchorItem(item, parent, parent, 0, 0, 0, 128);
		this.attachItem(item, parent, parent, 0, 0, 0, 128);
	}

	public final void attachToBottom(int item, int parent)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		this.attachItem(item, -1, parent, 0, 0, 0, -1);
	}

	public final int createWidget(int kind, int parent, int width, int height, int flags, Object data)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return 0;
		}

		return super.createWidget(kind, parent, width, height, flags, data);
	}

	public final boolean handleScrollKey(int item, int type, int key, Object data)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return false;
		}

		return super.handleScrollKey(item, type, key, data);
	}

	/**
	 * Screens 8 and 9 skip the widget tree and are drawn entirely by paintCutscene.
	 */
	public final void paintScreen(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		if(this.screenId != 9 && this.screenId != 8)
		{
			super.paintScreen(g);
		}
		else
		{
			this.paintCutscene(g);
		}
	}

	/**
	 * Time advances only on the cutscene screens; menu animation is driven by paints instead.
	 */
	public final void tick()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		if(this.screenId == 9 || this.screenId == 8)
		{
			this.updateTimers();
		}

	}

	/**
	 * Each step is capped at 200 ms, so a stall of e.g. 2 s advances the sequence by only 200 ms.
	 */
	private void updateTimers()
	{
		if(loadGuardB != LoadGuard.values[15])
		{
			return;
		}

		long now = System.currentTimeMillis();
		int elapsed;
		if((elapsed = (int)(now - this.lastFrameTime)) > 200)
		{
			elapsed = 200;
		}

		this.blinkTimer += elapsed;
		if(this.blinkTimer > 400)
		{
			this.blinkTimer = 0;
			this.blinkOn = !this.blinkOn;
		}

		this.lastFrameTime = now;
		this.cutsceneTime += elapsed;
		// Mode 1 is the full sequence and leaves by itself after 18600 ms. Mode 0 shows only the
		// three splash images and hands over to skipSplash at 6000 ms.
		if(this.cutsceneMode == 1 && this.cutsceneTime > 18600)
		{
			this.exitToMenuAfterCutscene();
		}

		if(this.cutsceneMode == 0 && this.cutsceneTime >= 6000)
		{
			this.skipSplash();
		}

	}

	/**
	 * Translation is reset to the origin every paint, so the shake offset applied below never
	 * builds up across frames. Three splash images fade over 0 to 6000 ms, then logo, figures,
	 * flash, group, credits and ending start at fixed times.
	 */
	private void paintCutscene(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if(this.cutsceneTime < 2000)
		{
			// percent runs 0 to 99 over each 2000 ms slot, e.g. 3000 ms draws image 136 at 50.
			this.paintFade(g, 138, (this.cutsceneTime - 0) * 100 / 2000);
		}
		else if(this.cutsceneTime < 4000)
		{
			this.paintFade(g, 136, (this.cutsceneTime - 2000) * 100 / 2000);
		}
		else if(this.cutsceneTime < 6000)
		{
			this.paintFade(g, 137, (this.cutsceneTime - 4000) * 100 / 2000);
		}

		if(this.cutsceneTime > 10100 && this.cutsceneTime < 10500)
		{
			g.translate(0, this.shakeSteps[this.shakeIndex]);
			++this.shakeIndex;
			if(this.shakeIndex >= this.shakeSteps.length)
			{
				this.shakeIndex = 0;
			}
		}

		// paintLogo runs before the later painters because it updates sceneY, which they use.
		if(this.cutsceneTime > 6000)
		{
			this.paintLogo(g);
		}

		if(this.cutsceneTime > 7250)
		{
			this.paintLogoPart(g);
		}

		if(this.cutsceneTime > 10100)
		{
			this.paintSprite(g);
		}

		if(this.cutsceneTime > 10100 && this.cutsceneTime < 11600)
		{
			this.paintGroup(g);
		}

		if(this.cutsceneTime > 7250)
		{
			this.paintCharacters(g);
		}

		if(this.cutsceneTime > 9500 && this.cutsceneTime < 10100)
		{
			this.paintFlash(g);
		}

		if(this.cutsceneTime > 13600)
		{
			this.paintCredits(g);
		}

		if(this.cutsceneTime > 15100)
		{
			this.paintEnding(g);
		}

	}

	/**
	 * Image 139 is centred below image 124 and revealed through black bars every 6 px, whose
	 * thickness 8 - percent/5 shrinks by 1 every 50 ms and reaches 0 at 400 ms.
	 */
	private void paintEnding(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		int percent = (this.cutsceneTime - 15100) * 100 / 1000;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(139);
		GlyphSheet title = ((GameContext)this.gameHost).getImage(124);
		// Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, e.g. 176 - 100
		// = 76 gives 38.
		int x = this.screenWidth - sheet.width >> 1;
		int y = 6 + title.height;
		int height = sheet.height;
		int width = sheet.width;
		sheet.draw(g, x, y);
		if(percent < 100)
		{
			int thickness = 8 - percent / 5;
			g.setColor(0);
			g.setClip(x, y, width, height);

			for(int lineY = y; lineY < y + height + 6; lineY += 6)
			{
				g.fillRect(x, lineY - (thickness >> 1), width, thickness);
			}

			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}

	}

	/**
	 * Image 124 opens from its centre over 1000 ms, e.g. a 100 px image at 500 ms shows its middle
	 * 50 columns, read from column 25 and centred on screen.
	 */
	private void paintCredits(Graphics g)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		int elapsed = this.cutsceneTime - 13600;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(124);
		int visibleWidth;
		if(this.cutsceneTime < 14600)
		{
			visibleWidth = sheet.width * elapsed / 1000;
		}
		else
		{
			visibleWidth = sheet.width;
		}

		sheet.draw(g, this.screenWidth - visibleWidth >> 1, 6, (sheet.width - visibleWidth) / 2, 0, visibleWidth, sheet.height);
	}

	private void paintFlash(Graphics g)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		// Four frames over the 600 ms window: elapsed * 4 / 600 gives 0 to 3, e.g. 450 ms gives
		// frame 3.
		int elapsed = this.cutsceneTime - 9500;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(145);
		int frameWidth = sheet.width / 4;
		int frame = elapsed * 4 / 600;
		sheet.draw(g, 11 + this.sceneX, this.sceneY - 39, frame * frameWidth, 0, frameWidth, sheet.height);
	}

	private void paintSprite(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		// Slides 10 px right over the first 1000 ms and then stays, e.g. 500 ms adds 5 px.
		int elapsed = this.cutsceneTime - 10100;
		if(elapsed > 1000)
		{
			elapsed = 1000;
		}

		((GameContext)this.gameHost).getImage(146).draw(g, this.sceneX + 24 + 10 * elapsed / 1000, this.sceneY + 26);
	}

	private void paintGroup(Graphics g)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		int elapsed = this.cutsceneTime - 10100;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(147);
		int frameWidth = sheet.width / 7;
		// frame runs from 0 to 6 over the 1500 ms window. The figure at index 1 is drawn one frame
		// ahead of the other two, wrapping from the last frame to the first.
		int frame = elapsed * 7 / 1500;

		for(int index = 0; index < 3; ++index)
		{
			sheet.draw(g, this.charXs[index] + this.sceneX, this.charYs[index] + this.sceneY, frameWidth * ((frame + (index == 1?1:0)) % 7), 0, frameWidth, sheet.height);
		}

	}

	private void paintLogoPart(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		// Rises from the bottom of the scene until fully shown after 1250 ms.
		int elapsed = this.cutsceneTime - 7250;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(141);
		if(elapsed > 1250)
		{
			sheet.draw(g, this.sceneX + this.sceneWidth - sheet.width, this.sceneY + this.sceneHeight - sheet.height);
		}
		else
		{
			sheet.draw(g, this.sceneX + this.sceneWidth - sheet.width, this.sceneY + this.sceneHeight - sheet.height * elapsed / 1250);
		}
	}

	/**
	 * The body rises from the scene bottom to y 90 over 1250 ms, e.g. a 200 px scene at 625 ms
	 * gives 200 - 110 * 625 / 1250 = 145.
	 */
	private void paintCharacters(Graphics g)
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		GlyphSheet body = ((GameContext)this.gameHost).getImage(142);
		GlyphSheet face = ((GameContext)this.gameHost).getImage(143);
		GlyphSheet eyes = ((GameContext)this.gameHost).getImage(144);
		int elapsed = this.cutsceneTime - 7250;
		int frameWidth = face.width / 7;
		int frame = 0;
		int y;
		if(elapsed > 1250)
		{
			y = 90;
		}
		else
		{
			y = this.sceneHeight - (this.sceneHeight - 90) * elapsed / 1250;
		}

		if(this.cutsceneTime > 11600 && this.cutsceneTime < 13600)
		{
			// The raw frame (t - 11600) * 9 / 2000 runs 0 to 8; raws 4 and 5 become 3 and higher
			// raws drop by 2, giving 0,1,2,3,3,3,4,5,6 so frame 3 is held. The eyes show only on
			// frame 0 while blinkOn.
			if((frame = (this.cutsceneTime - 11600) * 9 / 2000) > 4)
			{
				frame -= 2;
			}
			else if(frame > 3)
			{
				--frame;
			}
		}

		body.draw(g, 32 + this.sceneX, y + this.sceneY);
		face.draw(g, 72 + this.sceneX, y - 4 + this.sceneY, frame * frameWidth, 0, frameWidth, face.height);
		if(this.blinkOn && frame == 0)
		{
			eyes.draw(g, 77 + this.sceneX, y + 17 + this.sceneY);
		}

	}

	private void paintLogo(Graphics g)
	{
		if(loadGuardC != LoadGuard.values[16])
		{
			return;
		}

		// Rises over 2500 ms until the image bottom meets the screen bottom; from 13600 ms sceneY
		// is no longer updated and keeps its last value.
		int elapsed = this.cutsceneTime - 6000;
		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(140);
		if(this.cutsceneTime < 13600)
		{
			if(elapsed > 2500)
			{
				this.sceneY = this.screenHeight - sheet.height;
			}
			else
			{
				this.sceneY = this.screenHeight - sheet.height * elapsed / 2500;
			}
		}

		sheet.draw(g, this.sceneX, this.sceneY);
	}

	/**
	 * Draws the centred image, then black horizontal bars every 6 px: thick while percent is under
	 * 25, none from 25 to 74, and growing again from 75.
	 */
	private void paintFade(Graphics g, int imageId, int percent)
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		GlyphSheet sheet = ((GameContext)this.gameHost).getImage(imageId);
		int x = this.screenWidth - sheet.width >> 1;
		int y = this.screenHeight - sheet.height >> 1;
		int height = sheet.height;
		int width = sheet.width;
		sheet.draw(g, x, y);
		int thickness = 0;
		if(percent < 25)
		{
			thickness = 8 - percent / 5;
		}
		else
		{
			if(percent < 75)
			{
				return;
			}

			if(percent < 100)
			{
				thickness = (percent - 60) / 5;
			}
		}

		// Thickness is made odd, e.g. 8 gives 7 px bars at percent 0, 4 gives 3 px at percent 20,
		// and 3 stays 3 px at percent 75.
		int barHeight = thickness + (thickness % 2 - 1);
		g.setColor(0);

		for(int lineY = 0; lineY < y + height + 6; lineY += 6)
		{
			g.fillRect(x, lineY - (barHeight >> 1), width, barHeight);
		}

	}

	/**
	 * Starts the intro at 6000 ms, past the splash images, with the logo just below the screen and
	 * centred horizontally.
	 */
	private void startCutscene()
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		this.cutsceneMode = 1;
		this.lastFrameTime = System.currentTimeMillis();
		this.changeScreen(9);
		this.cutsceneTime = 6000;
		this.sceneY = this.screenHeight;
		this.sceneHeight = ((GameContext)this.gameHost).getImage(140).height;
		this.sceneWidth = ((GameContext)this.gameHost).getImage(140).width;
		this.sceneX = this.screenWidth - this.sceneWidth >> 1;
	}

	/**
	 * Same setup as startCutscene but from 0 ms in mode 0, so the splash images play first.
	 */
	private void startSplash()
	{
		if(loadGuardA != LoadGuard.values[14])
		{
			return;
		}

		this.cutsceneMode = 0;
		this.lastFrameTime = System.currentTimeMillis();
		this.changeScreen(9);
		this.cutsceneTime = 0;
		this.sceneY = this.screenHeight;
		this.sceneHeight = ((GameContext)this.gameHost).getImage(140).height;
		this.sceneWidth = ((GameContext)this.gameHost).getImage(140).width;
		this.sceneX = this.screenWidth - this.sceneWidth >> 1;
	}

	/**
	 * Each call jumps to the start of the next splash image; from 4000 ms on it leaves for page 7,
	 * the sound choice page.
	 */
	private void skipSplash()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		if(this.cutsceneTime < 2000)
		{
			this.cutsceneTime = 2000;
		}
		else if(this.cutsceneTime < 4000)
		{
			this.cutsceneTime = 4000;
		}
		else
		{
			this.switchState(7);
		}

	}

	/**
	 * Ends the intro, either from the 18600 ms timeout in updateTimers or from a key press in
	 * handleKey.
	 */
	private void exitToMenuAfterCutscene()
	{
		if(loadGuardD != LoadGuard.values[17])
		{
			return;
		}

		((GameContext)this.gameHost).playMusic(11);
		// The menu music starts first, then the main menu is opened.
		this.closeMenu();
	}

	// Each method runs only while its value matches the entry in LoadGuard.values.
	public static int loadGuardA = 0x7c32;
	public static int loadGuardB = 0xe85d;
	public static int loadGuardC = 0x570;
	public static int loadGuardD = 0x85b;
}
