/*
 * Builds panels, a list and a scroll bar by hand on screen 50 and checks the layout numbers, focus
 * movement and text wrapping that GameScreen and PakFont produce. All building happens inside
 * synchronized(screen). The asserts then read the results back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolkitTest
{
	@Test
	public void constraintsPlaceBetweenReferencesAndPanelsFitTheirFlow() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		GameScreen screen = canvas.screen;
		synchronized(screen)
		{
			screen.changeScreen(50);
			int root = screen.rootPanel;
			int column = screen.createPanel(root, 100, 0);
			int first = screen.createPanel(column, 40, 10);
			int second = screen.createPanel(column, 60, 20);
			screen.setSpacing(column, 4, 2, false);
			screen.setMargins(column, 0, 1, 0, 3);
			screen.setOffset(column, 10, 30);
			// The second child is right-attached with a margin; the first is centred.
			screen.anchorItem(second, -1, column, 0, 0, 5, -1);
			screen.anchorItem(first, column, column, 0, 0, 0, 128);
			int below = screen.createPanel(root, 20, 20);
			screen.attachItem(below, column, -1, 0, 7, 0, -1);
			int between = screen.createPanel(root, 20, 20);
			screen.attachItem(between, below, root, 0, 0, 0, 128);
			// 42 adds the margins 1 and 3, the 2 given to setSpacing at each end, the children's
			// heights 10 and 20, and the gap of 4 between them.
			assertEquals(1 + 2 + 10 + 4 + 20 + 2 + 3, screen.getItemHeight(column));
			// Y is 30 + 1 + 2 = 33. Centred with 128 in a column 100 wide at X 10, a child 40 wide
			// lands at 10 + (100 - 40) / 2 = 40.
			assertEquals(31 + 2, screen.getItemY(first));
			assertEquals(10 + 30, screen.getItemX(first));
			assertEquals(10 + 100 - 5 - 60, screen.getItemX(second));
			// below hangs 7 under the column's bottom, which is 30 + 42 = 72.
			assertEquals(30 + 42 + 7, screen.getItemY(below));
			int top = 30 + 42 + 7 + 20;
			// between is centred from below's bottom, 99, to the screen's bottom. On a 320-high
			// screen that gives 99 + (320 - 99 - 20) / 2 = 199.
			assertEquals(top + (GameContext.screenHeight - top - 20) / 2, screen.getItemY(between));
		}
	}

	@Test
	public void focusSkipsDisabledRowsAndScrollingStaysInRange() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		GameScreen screen = canvas.screen;
		int third;
		int bar;
		synchronized(screen)
		{
			screen.changeScreen(50);
			int list = screen.createList(screen.rootPanel, new int[]{1, 2, 3});
			screen.setItemEnabled(screen.findItem(2), false);
			screen.selectItem(screen.findItem(1));
			third = screen.findItem(3);
			bar = screen.createScrollBar(list, -1, 5, 60, 104, 3, 12, 3, false);
			screen.setPageSize(bar, 3);
			screen.setRowCount(bar, 5);
			screen.scrollTo(bar, 9);
		}

		assertEquals(5, screen.firstVisible(bar));
		// DOWN from row 1 passes the disabled row 2 to reach row 3. A second DOWN keeps the focus
		// there instead of wrapping.
		Emulator.press(canvas, Emulator.DOWN);
		assertEquals(third, screen.focusIndex);
		Emulator.press(canvas, Emulator.DOWN);
		assertEquals(third, screen.focusIndex);
	}

	@Test
	public void aWordWiderThanTheLineIsBrokenWhereItOverflows() throws Exception
	{
		PakFont font = Emulator.start().getFont(96);
		String word = "abcdefghijklmnopqrstuvwxyz";
		// At 60 px, "to" fits alone. The 26-letter word is cut into pieces that each fit and,
		// joined, give the word back.
		String[] lines = font.wrapText("to " + word, 60);
		assertEquals("to", lines[0]);
		assertEquals(word, String.join("", java.util.Arrays.copyOfRange(lines, 1, lines.length)));
		for(String line : lines)
		{
			assertTrue(line.length() > 0 && font.stringWidth(line) <= 60);
		}
	}
}
