/*
 * Drives the menu's account and rankings screens against a LeaderboardServer kept on port 18642
 * for the whole class, typing into TextBoxes as a user would. Each test takes fresh names from
 * newName so accounts made by earlier tests on the same server do not clash. The save record's
 * title follows the account: mib_sav2 with none, mib_sav1 once one is registered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LeaderboardTest
{
	private static LeaderboardServer server;
	/**
	 * Static so names keep rising across tests that share one server.
	 */
	private static int accounts;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new LeaderboardServer();
		server.start(18642);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** Whether the current screen shows this text. */
	static boolean shows(GameContext canvas, String text)
	{
		try
		{
			// Walks the items until getFieldText throws past the last one; any RuntimeException
			// therefore reads as not shown.
			for(int item = 0; ; ++item)
			{
				if(text.equals(canvas.screen.getFieldText(item)))
				{
					return true;
				}
			}
		}
		catch(RuntimeException end)
		{
			return false;
		}
	}

	static void waitFor(GameContext canvas, String text) throws Exception
	{
		Emulator.until("\"" + text + "\" shows", () -> shows(canvas, text));
	}

	/** Fires on a text field and confirms its TextBox with the text. */
	static void type(GameContext canvas, int field, String text) throws Exception
	{
		MenuTest.choose(canvas, field);
		Display display = Display.getDisplay(MIB.getMidlet());
		// The field puts a TextBox on the display in place of the canvas; OK is then sent straight
		// to the screen's commandAction.
		Emulator.until("the text box opens", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox)display.getCurrent();
		box.setString(text);
		canvas.screen.commandAction(new Command("OK", Command.OK, 1), box);
		Emulator.until("the field holds the text", () -> text.equals(MenuTest.text(canvas, field)));
	}

	/** Opens the account screen of the menu and sends the register (28) or login (29) form. */
	static void account(GameContext canvas, int entry, String name, String password) throws Exception
	{
		MenuTest.open(canvas, 5, 101);
		MenuTest.choose(canvas, entry);
		// When the entry shows screen 104 first, FIRE moves past it toward the form, screen 102.
		if(canvas.screen.screenId == 104)
		{
			Emulator.press(canvas, Emulator.FIRE);
		}

		Emulator.screen(canvas, 102);
		// Fields 33 and 34 take name and password; 35 sends the form.
		type(canvas, 33, name);
		type(canvas, 34, password);
		MenuTest.choose(canvas, 35);
	}

	/** Registers a new account from the menu and returns to it. */
	static void register(GameContext canvas, String name, String password) throws Exception
	{
		account(canvas, 28, name, password);
		waitFor(canvas, "Your account is ready.");
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 0);
	}

	/** Submits a score as the game does at its end, and waits for the rankings around it. */
	static void submit(GameContext canvas, int score) throws Exception
	{
		synchronized(canvas.screen)
		{
			// Event 1 carries the score as an Integer; with an account selected it leads to the
			// rankings, screen 105.
			canvas.screen.handleEvent(1, Integer.valueOf(score));
		}

		Emulator.screen(canvas, 105);
	}

	/** The names that the rankings screen lists. */
	static java.util.List<String> ranked(GameContext canvas)
	{
		// Item kind 112 is the rankings list; its data is an Object[] whose third entry is the
		// array of names.
		return java.util.Arrays.asList((String[])((Object[])canvas.screen.getItemData(MenuTest.itemOfKind(canvas, 112)))[2]);
	}

	static String newName()
	{
		return "player" + ++accounts;
	}

	@Test
	public void aNewAccountIsRegisteredSelectedAndKeptForTheNextStart() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		// Without an account the title is mib_sav2; registering switches it to mib_sav1 and the
		// restart keeps that choice.
		assertEquals("mib_sav2", canvas.screen.currentTitle());
		String name = newName();
		register(canvas, name, "secret");
		assertEquals("mib_sav1", canvas.screen.currentTitle());
		canvas = Emulator.restart();
		assertEquals("mib_sav1", canvas.screen.currentTitle());
		canvas.screen.handleEvent(0, null);
		Emulator.screen(canvas, 0);
		MenuTest.open(canvas, 5, 101);
		assertTrue(shows(canvas, "Play as " + name));
		assertTrue(shows(canvas, "Play as Guest"));
	}

	@Test
	public void theAccountsAreSwitchedAndASecondOneAsksToDropTheNewest() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		String first = newName();
		register(canvas, first, "one");
		submit(canvas, 300);
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 0);
		MenuTest.open(canvas, 5, 101);
		// open(1, 0) leaves the account for the main menu, and the title returns to mib_sav2.
		MenuTest.open(canvas, 1, 0);
		assertEquals("mib_sav2", canvas.screen.currentTitle());
		MenuTest.open(canvas, 5, 101);
		// Registering again passes through screen 108 first; afterwards only the newest name is
		// listed.
		MenuTest.open(canvas, 28, 108);
		MenuTest.open(canvas, 1, 102);
		String second = newName();
		type(canvas, 33, second);
		type(canvas, 34, "two");
		MenuTest.choose(canvas, 35);
		waitFor(canvas, "Your account is ready.");
		Emulator.press(canvas, Emulator.FIRE);
		MenuTest.open(canvas, 5, 101);
		assertTrue(shows(canvas, "Play as " + second));
		assertTrue(!shows(canvas, "Play as " + first));
		// The new account has no score on the server yet, so its first one is submitted.
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 0);
		submit(canvas, 100);
		assertTrue(ranked(canvas).contains(second));
	}

	@Test
	public void wrongDetailsAreToldAndANameHeldOnThePhoneIsNotSent() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		String name = newName();
		register(canvas, name, "right");
		canvas = MenuTest.mainMenu();
		account(canvas, 28, name, "wrong");
		waitFor(canvas, "That name is taken or the password is wrong.");
		canvas = MenuTest.mainMenu();
		account(canvas, 29, newName(), "any");
		waitFor(canvas, "No account with that name.");
		canvas = MenuTest.mainMenu();
		account(canvas, 28, "Guest", "any");
		// Guest is held on the phone already, so the form is not sent and screen 104 says so.
		assertEquals(104, canvas.screen.screenId);
		assertTrue(shows(canvas, "That account is already on this phone."));
	}

	@Test
	public void aServerThatIsDownOrFailsOffersARetry() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		server.stop();
		// First down, then an HTTP error, then a status the menu has no text for.
		int[] replies = {0};
		HttpServer failing = HttpServer.create();
		failing.createContext("/Do", exchange -> {
			// replies counts requests, so each retry can be waited for before the screen is
			// checked.
			exchange.sendResponseHeaders(++replies[0] == 1 ? 500 : 200, 0);
			exchange.getResponseBody().write("Status=Busy\r\n".getBytes());
			exchange.close();
		});
		try
		{
			account(canvas, 28, newName(), "later");
			Emulator.screen(canvas, 107);
			// The server is down when the form is first sent, giving retry screen 107; only then
			// is the failing handler bound on the same port.
			failing.bind(new InetSocketAddress("127.0.0.1", 18642), 0);
			failing.start();
			for(int reply = 1; reply <= 2; ++reply)
			{
				MenuTest.choose(canvas, 36);
				int answered = reply;
				Emulator.until("the server answers", () -> replies[0] == answered);
				Emulator.screen(canvas, 107);
			}
		}
		finally
		{
			failing.stop(0);
			// The real server starts again even when the loop fails, so the last retry and later
			// tests have it.
			startServer();
		}

		// Choice 36 retries against the real server, which registers the name.
		MenuTest.choose(canvas, 36);
		waitFor(canvas, "Your account is ready.");
	}

	@Test
	public void theTopTenOfABoardWithoutScoresSayThereAreNone() throws Exception
	{
		// A restarted server holds no scores, so the top ten report none.
		server.stop();
		startServer();
		GameContext canvas = MenuTest.mainMenu();
		MenuTest.open(canvas, 4, 6);
		MenuTest.open(canvas, 26, 106);
		MenuTest.choose(canvas, 59);
		waitFor(canvas, "No scores yet.");
	}

	@Test
	public void scoresAreSubmittedAndRankedWithThePlayersRowHighlighted() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		synchronized(canvas.screen)
		{
			// A score sent with no account goes to screen 109 rather than the rankings.
			canvas.screen.handleEvent(1, Integer.valueOf(50));
		}

		Emulator.screen(canvas, 109);
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 0);
		String name = newName();
		register(canvas, name, "pw");
		submit(canvas, 900000);
		assertTrue(ranked(canvas).contains(name));
		int[] frame = Emulator.frame(canvas);
		boolean highlighted = false;
		for(int pixel : frame)
		{
			// Any pixel of the highlight colour anywhere in the frame counts.
			highlighted |= (pixel & 0xFFFFFF) == 3496658;
		}

		assertTrue(highlighted);
		Emulator.press(canvas, GameContext.backKey);
		MenuTest.open(canvas, 4, 6);
		MenuTest.open(canvas, 26, 106);
		MenuTest.open(canvas, 59, 105);
		// 900000 tops the board, so the player's name is first in the top ten.
		assertEquals(name, ranked(canvas).get(0));
	}
}
