import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The retained widget toolkit: items in a tree under rootPanel, laid out by flow, padding and
 * constraints, painted in creation order, with a focus that UP and DOWN move among the enabled
 * items that take keys. Items are ints; kinds from 12 up are the subclass's own widgets.
 */
public abstract class BaseScreen implements CommandListener
{
	private static final int PANEL = 1, TEXT = 2, ROW = 3, ICON = 4, BACKDROP = 5, BAR = 6, LINES = 7, FIELD = 8;
	private static final int VISIBLE = 1, ENABLED = 2, KEYS = 4, PASSWORD = 16;
	private static final int NONE = Integer.MIN_VALUE;

	// Item properties, one int[] per item.
	private static final int KIND = 0, PARENT = 1, ID = 2, FLAGS = 3, W = 4, H = 5, DW = 6, DH = 7, X = 8, Y = 9,
			AX = 10, AY = 11, OX = 12, OY = 13, FLOW = 14, GAP = 15, EDGE = 16, PAD = 17, STYLE = 21, FONT = 24,
			COLOR = 25, WRAP = 26, ALIGN = 27, VALIGN = 28, RANGE = 29, PAGE = 30, FIRST = 31, LINK = 32,
			LINE_HEIGHT = 33, REF = 34, FIELDS = 44;
	// A scroll bar keeps its smallest thumb length where a panel keeps its flow gap.
	private static final int THUMB = GAP;
	// Constraint slots per axis, from REF: first reference, second reference, first margin, second
	// margin, ratio.
	private static final int AXIS_SLOTS = 5;

	// Style properties: sheet, frame, font, text variant, left cap, middle, right cap, anchor, x
	// offset, y offset.
	private static final int S_SHEET = 0, S_FRAME = 1, S_FONT = 2, S_VARIANT = 3, S_LEFT = 4, S_MIDDLE = 5,
			S_RIGHT = 6, S_ANCHOR = 7, S_X = 8, S_Y = 9;

	public int screenId;
	public int focusIndex;
	public int rootPanel;
	public GameHost display;

	private int[][] items = new int[64][];
	private Object[] data = new Object[64];
	private String[] texts = new String[64];
	private int count;
	private int[][] styles = new int[16][];
	private int styleCount;
	private boolean dirty;
	private int[] resolving;
	private int[] historyScreens = new int[16];
	private int[] historyFocus = new int[16];
	private int historyDepth;
	private TextBox editor;
	private int editedItem;
	private String editedText;

	public BaseScreen(GameHost host)
	{
		this.display = host;
		this.focusIndex = -1;
		this.rootPanel = -1;
	}

	public abstract void handleCommand(int command, int value, Object data);

	private GameContext host()
	{
		return (GameContext)this.display;
	}

	// ---- Building

	private int add(int kind, int parent, int width, int height, int flags, Object itemData)
	{
		if(this.count == this.items.length)
		{
			int[][] grownItems = new int[this.count * 2][];
			Object[] grownData = new Object[this.count * 2];
			String[] grownTexts = new String[this.count * 2];
			System.arraycopy(this.items, 0, grownItems, 0, this.count);
			System.arraycopy(this.data, 0, grownData, 0, this.count);
			System.arraycopy(this.texts, 0, grownTexts, 0, this.count);
			this.items = grownItems;
			this.data = grownData;
			this.texts = grownTexts;
		}

		int[] item = new int[FIELDS];
		item[KIND] = kind;
		item[PARENT] = parent;
		item[ID] = NONE;
		item[FLAGS] = flags;
		item[W] = item[DW] = width;
		item[H] = item[DH] = height;
		item[OX] = item[OY] = NONE;
		item[REF + 4] = item[REF + AXIS_SLOTS + 4] = NONE;
		item[STYLE] = item[STYLE + 1] = item[STYLE + 2] = -1;
		item[LINK] = -1;
		this.items[this.count] = item;
		this.data[this.count] = itemData;
		this.texts[this.count] = null;
		this.dirty = true;
		return this.count++;
	}

	public int createPanel(int parent, int width, int height)
	{
		return this.add(PANEL, parent, width, height, VISIBLE | ENABLED, null);
	}

	public int createWidget(int kind, int parent, int width, int height, int flags, Object itemData)
	{
		return this.add(kind, parent, width, height, flags, itemData);
	}

	public int createBackdrop(int parent, int width, int height, int color)
	{
		int item = this.add(BACKDROP, parent, width, height, VISIBLE | ENABLED, null);
		this.items[item][COLOR] = color;
		return item;
	}

	public int addIcon(int parent, int imageId)
	{
		GlyphSheet sheet = this.host().getImage(imageId);
		return this.add(ICON, parent, sheet.width, sheet.height, VISIBLE | ENABLED, sheet);
	}

	/**
	 * A text, wrapped to the width when one is given (-1 keeps it on one line).
	 */
	public int addTextItem(int parent, String text, int font, int unused, int width)
	{
		int item = this.add(TEXT, parent, 0, 0, VISIBLE | ENABLED, null);
		this.items[item][FONT] = font;
		this.items[item][WRAP] = width;
		this.texts[item] = text;
		return item;
	}

	/**
	 * A selectable row: fire sends command 20 with its id. The three styles are used focused,
	 * normal and disabled.
	 */
	public int addRow(int parent, int id, int width, String text, int focusStyle, int normalStyle, int dimStyle)
	{
		int item = this.add(ROW, parent, width, this.rowHeight(focusStyle), VISIBLE | ENABLED | KEYS, null);
		this.setStyles(item, id, focusStyle, normalStyle, dimStyle);
		this.texts[item] = text;
		return item;
	}

	/**
	 * A text field, edited in a TextBox on fire; command 35 tells of a change.
	 */
	public int createTextField(int parent, int id, int font, int focusStyle, int normalStyle, int dimStyle)
	{
		int item = this.add(FIELD, parent, GameContext.screenWidth / 2, this.rowHeight(focusStyle), VISIBLE | ENABLED | KEYS, null);
		this.setStyles(item, id, focusStyle, normalStyle, dimStyle);
		this.items[item][FONT] = font;
		this.texts[item] = "";
		return item;
	}

	private void setStyles(int item, int id, int focusStyle, int normalStyle, int dimStyle)
	{
		int[] properties = this.items[item];
		properties[ID] = id;
		properties[STYLE] = focusStyle;
		properties[STYLE + 1] = normalStyle;
		properties[STYLE + 2] = dimStyle;
	}

	private int rowHeight(int style)
	{
		int[] properties = this.styles[style];
		if(properties[S_SHEET] != -1)
		{
			return this.host().getImage(properties[S_SHEET]).height;
		}

		return this.host().getFont(properties[S_FONT]).lineHeight + 4;
	}

	/**
	 * A vertical scroll bar over a range of rows, a page of them visible.
	 */
	public int createScrollBar(int parent, int x, int width, int height, int sheet, int topCap, int thumb, int bottomCap, boolean horizontal)
	{
		int item = this.add(BAR, parent, width, height, VISIBLE | ENABLED, null);
		this.items[item][THUMB] = thumb;
		return item;
	}

	/**
	 * Lines of text in a box that UP and DOWN scroll, with a scroll bar at its right.
	 */
	public int createScrollList(int parent, int width, int height, String[] lines, int lineHeight, int anchor, int font, int color, int sheet, int barWidth, int topCap, int thumb, int bottomCap)
	{
		int panel = this.createPanel(parent, width, height);
		int text = this.add(LINES, panel, width - barWidth - 2, height, VISIBLE | ENABLED | KEYS, lines);
		int bar = this.createScrollBar(panel, -1, barWidth, height, sheet, topCap, thumb, bottomCap, false);
		int page = Math.max(1, height / lineHeight);
		this.items[text][FONT] = font;
		this.items[text][LINE_HEIGHT] = lineHeight;
		this.items[text][LINK] = bar;
		this.anchorItem(bar, -1, panel, 0, 0, 0, -1);
		this.setPageSize(bar, page);
		this.setRowCount(bar, lines.length - page);
		this.setVisible(bar, lines.length > page);
		return panel;
	}

	/**
	 * A style: a sheet drawn behind (-1 for none) with its frame, caps and middle widths, the font
	 * and the text variant (2 dimmed).
	 */
	public int createStyle(int sheet, int frame, int font, int variant, int leftCap, int middle, int rightCap)
	{
		if(this.styleCount == this.styles.length)
		{
			int[][] grown = new int[this.styleCount * 2][];
			System.arraycopy(this.styles, 0, grown, 0, this.styleCount);
			this.styles = grown;
		}

		this.styles[this.styleCount] = new int[]{sheet, frame, font, variant, leftCap, middle, rightCap, Graphics.HCENTER | Graphics.VCENTER, 0, 0};
		return this.styleCount++;
	}

	/**
	 * Where a style puts its text in a row: a Graphics anchor and offsets from that side.
	 */
	public void styleRow(int style, int anchor, int x, int y)
	{
		int[] properties = this.styles[style];
		properties[S_ANCHOR] = anchor;
		properties[S_X] = x;
		properties[S_Y] = y;
	}

	// ---- Properties

	public int findItem(int id)
	{
		for(int item = 0; item < this.count; ++item)
		{
			if(this.items[item][ID] == id)
			{
				return item;
			}
		}

		return -1;
	}

	public int getItemKind(int item)
	{
		return this.items[item][KIND];
	}

	public int getItemPanel(int item)
	{
		return this.items[item][PARENT];
	}

	public Object getItemData(int item)
	{
		return this.data[item];
	}

	public String getFieldText(int item)
	{
		return this.texts[item];
	}

	public void setText(int item, String text)
	{
		this.texts[item] = text;
		this.dirty = true;
	}

	public void setVisible(int item, boolean visible)
	{
		this.setFlag(item, VISIBLE, visible);
	}

	public void setItemEnabled(int item, boolean enabled)
	{
		this.setFlag(item, ENABLED, enabled);
	}

	public void setPassword(int item, boolean password)
	{
		this.setFlag(item, PASSWORD, password);
	}

	private void setFlag(int item, int flag, boolean set)
	{
		int[] properties = this.items[item];
		properties[FLAGS] = set ? properties[FLAGS] | flag : properties[FLAGS] & ~flag;
	}

	public void setColor(int item, int color)
	{
		this.items[item][COLOR] = color;
	}

	public void selectItem(int item)
	{
		if(item >= 0)
		{
			this.focusIndex = item;
		}
	}

	// ---- Layout

	/**
	 * Lays the children out in a row (horizontal) or a column, gap apart and edge from the ends;
	 * -1 shares the free space out evenly.
	 */
	public void setSpacing(int panel, int gap, int edge, boolean horizontal)
	{
		int[] properties = this.items[panel];
		properties[FLOW] = horizontal ? 1 : 2;
		properties[GAP] = gap;
		properties[EDGE] = edge;
		this.dirty = true;
	}

	/** The padding inside a panel: left, top, right, bottom. */
	public void setMargins(int panel, int left, int top, int right, int bottom)
	{
		int[] properties = this.items[panel];
		properties[PAD] = left;
		properties[PAD + 1] = top;
		properties[PAD + 2] = right;
		properties[PAD + 3] = bottom;
		this.dirty = true;
	}

	/** The horizontal constraint, see constrain. */
	public void anchorItem(int item, int left, int right, int unused, int leftMargin, int rightMargin, int ratio)
	{
		this.constrain(item, 0, left, right, leftMargin, rightMargin, ratio);
	}

	/** The vertical constraint, see constrain. */
	public void attachItem(int item, int top, int bottom, int unused, int topMargin, int bottomMargin, int ratio)
	{
		this.constrain(item, 1, top, bottom, topMargin, bottomMargin, ratio);
	}

	/**
	 * Places an item between two references: the parent stands for its inner edge, an item on the
	 * first side for its far edge, one on the second side for its near edge, -1 for none. Ratio
	 * 128 centres the item between them, -1 attaches it to the one given.
	 */
	private void constrain(int item, int axis, int first, int second, int firstMargin, int secondMargin, int ratio)
	{
		int[] properties = this.items[item];
		int slot = REF + axis * AXIS_SLOTS;
		properties[slot] = first;
		properties[slot + 1] = second;
		properties[slot + 2] = firstMargin;
		properties[slot + 3] = secondMargin;
		properties[slot + 4] = ratio;
		this.dirty = true;
	}

	/** Puts an item at a fixed place on the screen. */
	public void setOffset(int item, int x, int y)
	{
		this.items[item][OX] = x;
		this.items[item][OY] = y;
		this.dirty = true;
	}

	/** Sets an item's size. */
	public void setSize(int item, int width, int height)
	{
		this.items[item][W] = this.items[item][DW] = width;
		this.items[item][H] = this.items[item][DH] = height;
		this.dirty = true;
	}

	/** Aligns a text inside its box: 0 left or top, 128 centred, 256 right or bottom. */
	public void setAlignment(int item, int horizontal, int vertical)
	{
		this.items[item][ALIGN] = horizontal;
		this.items[item][VALIGN] = vertical;
	}

	public int getItemX(int item)
	{
		this.layout();
		return this.items[item][AX];
	}

	public int getItemY(int item)
	{
		this.layout();
		return this.items[item][AY];
	}

	public int getItemWidth(int item)
	{
		this.layout();
		return this.items[item][W];
	}

	public int getItemHeight(int item)
	{
		this.layout();
		return this.items[item][H];
	}

	private void layout()
	{
		if(!this.dirty || this.rootPanel < 0)
		{
			return;
		}

		this.dirty = false;
		this.resolving = new int[this.count];
		this.measure(this.rootPanel);
		for(int item = 0; item < this.count; ++item)
		{
			int[] properties = this.items[item];
			int parent = properties[PARENT];
			for(int axis = 0; axis < 2; ++axis)
			{
				if(properties[OX + axis] != NONE)
				{
					properties[AX + axis] = properties[OX + axis];
				}
				else
				{
					properties[AX + axis] = (parent < 0 ? 0 : this.items[parent][AX + axis]) + properties[X + axis];
				}
			}
		}
	}

	/**
	 * Sizes an item and places its children relative to it. A panel declared 0 or 1 wide or high
	 * takes the size of its content on that axis.
	 */
	private void measure(int item)
	{
		int[] properties = this.items[item];
		if(properties[KIND] == TEXT)
		{
			PakFont font = this.host().getFont(properties[FONT]);
			String text = this.texts[item] == null ? "" : this.texts[item];
			String[] lines = properties[WRAP] > 0 ? font.wrapText(text, properties[WRAP]) : new String[]{text};
			this.data[item] = lines;
			properties[W] = properties[WRAP] > 0 ? properties[WRAP] : font.stringWidth(text);
			properties[H] = lines.length * font.lineHeight;
			return;
		}

		int children = 0;
		for(int child = item + 1; child < this.count; ++child)
		{
			if(this.items[child][PARENT] == item)
			{
				this.measure(child);
				++children;
			}
		}

		if(children > 0)
		{
			this.arrange(item, 0);
			this.arrange(item, 1);
		}
	}

	private void arrange(int panel, int axis)
	{
		int[] properties = this.items[panel];
		boolean fit = properties[KIND] == PANEL && properties[DW + axis] <= 1;
		int start = properties[PAD + axis];
		int end = properties[PAD + axis + 2];
		int length = fit ? 0 : properties[W + axis];
		if(properties[FLOW] == axis + 1)
		{
			int sum = 0;
			int children = 0;
			for(int child = panel + 1; child < this.count; ++child)
			{
				if(this.items[child][PARENT] == panel && this.items[child][OX] == NONE)
				{
					sum += this.items[child][W + axis];
					++children;
				}
			}

			int gap = properties[GAP];
			int edge = properties[EDGE];
			int free = length - start - end - sum;
			if(fit)
			{
				gap = gap == -1 ? 0 : gap;
				edge = edge == -1 ? 0 : edge;
			}
			else if(gap == -1 && edge == -1)
			{
				gap = edge = free / (children + 1);
			}
			else if(edge == -1)
			{
				edge = (free - gap * (children - 1)) / 2;
			}
			else if(gap == -1)
			{
				gap = children > 1 ? (free - 2 * edge) / (children - 1) : 0;
			}

			int position = start + edge;
			for(int child = panel + 1; child < this.count; ++child)
			{
				if(this.items[child][PARENT] == panel && this.items[child][OX] == NONE)
				{
					this.items[child][X + axis] = position;
					position += this.items[child][W + axis] + gap;
				}
			}

			if(fit)
			{
				properties[W + axis] = position - gap + edge + end;
			}

			return;
		}

		int low = Integer.MAX_VALUE;
		int high = Integer.MIN_VALUE;
		for(int child = panel + 1; child < this.count; ++child)
		{
			this.resolving[child] = 0;
		}

		for(int child = panel + 1; child < this.count; ++child)
		{
			if(this.items[child][PARENT] == panel && this.items[child][OX] == NONE)
			{
				int position = this.resolve(child, axis, panel, start, length - end);
				low = Math.min(low, position);
				high = Math.max(high, position + this.items[child][W + axis]);
			}
		}

		if(fit && low <= high)
		{
			properties[W + axis] = high - low + start + end;
			for(int child = panel + 1; child < this.count; ++child)
			{
				if(this.items[child][PARENT] == panel)
				{
					this.items[child][X + axis] += start - low;
				}
			}
		}
	}

	/**
	 * The position of a child on one axis from its constraint, placing the siblings it refers to
	 * first.
	 */
	private int resolve(int item, int axis, int panel, int start, int end)
	{
		int[] properties = this.items[item];
		if(properties[OX + axis] != NONE)
		{
			// Items at a fixed place on the screen are referred to there; their panels are
			// expected to start at the screen's origin.
			return properties[OX + axis];
		}

		if(this.resolving[item] != 0)
		{
			return properties[X + axis];
		}

		this.resolving[item] = 1;
		int slot = REF + axis * AXIS_SLOTS;
		int ratio = properties[slot + 4];
		int size = properties[W + axis];
		int position = start;
		if(ratio != NONE)
		{
			int low = this.edgeOf(properties[slot], axis, panel, start, end, true);
			int high = this.edgeOf(properties[slot + 1], axis, panel, start, end, false);
			if(low != NONE)
			{
				low += properties[slot + 2];
			}

			if(high != NONE)
			{
				high -= properties[slot + 3];
			}

			if(ratio == -1)
			{
				position = low != NONE ? low : high != NONE ? high - size : start;
			}
			else
			{
				low = low == NONE ? start : low;
				high = high == NONE ? end : high;
				position = low + (high - low - size) * ratio / 256;
			}
		}

		properties[X + axis] = position;
		return position;
	}

	/**
	 * A reference's edge in the panel's coordinates: the parent's inner edge, or an item's far
	 * edge (first side) or near edge (second side).
	 */
	private int edgeOf(int reference, int axis, int panel, int start, int end, boolean firstSide)
	{
		if(reference == -1)
		{
			return NONE;
		}

		if(reference == panel)
		{
			return firstSide ? start : end;
		}

		int offset = 0;
		int ancestor = reference;
		while(this.items[ancestor][PARENT] != panel)
		{
			offset += this.items[ancestor][X + axis];
			ancestor = this.items[ancestor][PARENT];
			if(ancestor < 0)
			{
				return NONE;
			}
		}

		offset += this.resolve(ancestor, axis, panel, start, end);
		return firstSide ? offset + this.items[reference][W + axis] : offset;
	}

	// ---- Scroll bars

	public void setPageSize(int bar, int rows)
	{
		this.items[bar][PAGE] = rows;
	}

	/** The number of rows the bar scrolls over. */
	public void setRowCount(int bar, int range)
	{
		this.items[bar][RANGE] = Math.max(0, range);
		this.scrollTo(bar, this.items[bar][FIRST]);
	}

	/** Makes a row the first visible one, within the range. */
	public void scrollTo(int bar, int first)
	{
		this.items[bar][FIRST] = Math.max(0, Math.min(first, this.items[bar][RANGE]));
	}

	public int firstVisible(int bar)
	{
		return this.items[bar][FIRST];
	}

	public int pageSize(int bar)
	{
		return this.items[bar][PAGE];
	}

	// ---- Screens

	/**
	 * Clears the items and builds screen id through command 30; the focus goes to the item the
	 * builder selected, or else to the first one that takes keys.
	 */
	public void changeScreen(int id)
	{
		this.count = 0;
		this.focusIndex = -1;
		this.screenId = id;
		this.rootPanel = this.createPanel(-1, GameContext.screenWidth, GameContext.screenHeight);
		this.handleCommand(30, id, null);
		if(this.focusIndex == -1)
		{
			this.moveFocus(1);
		}
	}

	/** Remembers the current screen and focus for goBack. */
	public void rememberScreen()
	{
		if(this.historyDepth < this.historyScreens.length)
		{
			this.historyScreens[this.historyDepth] = this.screenId;
			this.historyFocus[this.historyDepth++] = this.focusIndex;
		}
	}

	public void goBack()
	{
		if(this.historyDepth > 0)
		{
			--this.historyDepth;
			this.changeScreen(this.historyScreens[this.historyDepth]);
			this.selectItem(this.historyFocus[this.historyDepth]);
		}
	}

	/** Forgets the remembered screens. */
	public void clearHistory()
	{
		this.historyDepth = 0;
	}

	// ---- Keys

	/**
	 * Type 0 press, 1 release, 2 repeat, 3 tick (key = elapsed ms), 35 a text field's edit ended.
	 * The focused item gets a key first; then UP and DOWN move the focus, FIRE fires the focused
	 * row (command 20) or sends 31, LEFT and RIGHT send 21 and 22 and the back key sends 32.
	 */
	public void handleKey(int type, int key, Object itemData)
	{
		int screen = this.screenId;
		if(type == 3)
		{
			int items = this.count;
			for(int item = 0; item < items && screen == this.screenId && item < this.count; ++item)
			{
				if(this.isShown(item))
				{
					this.handleAction(item, 3, key, itemData);
				}
			}

			return;
		}

		if(type == 35)
		{
			this.setText(key, this.editedText);
			this.handleCommand(35, this.items[key][ID], null);
			return;
		}

		int focus = this.focusIndex;
		if(focus >= 0 && this.handleAction(focus, type, key, itemData) || type == 1)
		{
			return;
		}

		int action = this.host().getGameAction(key);
		int kind = focus >= 0 ? this.items[focus][KIND] : 0;
		if(key == GameContext.backKey)
		{
			this.handleCommand(32, this.screenId, null);
		}
		else if(action == Canvas.UP || action == Canvas.DOWN)
		{
			this.moveFocus(action == Canvas.UP ? -1 : 1);
		}
		else if(action == Canvas.FIRE && kind == FIELD)
		{
			this.edit(focus);
		}
		else if(action == Canvas.FIRE && kind == ROW)
		{
			if((this.items[focus][FLAGS] & ENABLED) != 0)
			{
				this.handleCommand(20, this.items[focus][ID], null);
			}
		}
		else if(action == Canvas.FIRE)
		{
			this.handleCommand(31, this.screenId, null);
		}
		else if((action == Canvas.LEFT || action == Canvas.RIGHT) && kind == ROW)
		{
			this.handleCommand(action == Canvas.LEFT ? 21 : 22, this.items[focus][ID], null);
		}
	}

	/**
	 * Keys and ticks for one item; true when it used them. The text lines scroll with UP and DOWN.
	 */
	public boolean handleAction(int item, int type, int key, Object itemData)
	{
		if(this.items[item][KIND] == LINES && type != 3)
		{
			return this.handleScrollKey(this.items[item][LINK], type, key, itemData);
		}

		return false;
	}

	/**
	 * UP and DOWN scroll a bar by a row; true when it moved.
	 */
	public boolean handleScrollKey(int bar, int type, int key, Object itemData)
	{
		if(type != 0 && type != 2)
		{
			return false;
		}

		int action = this.host().getGameAction(key);
		int first = this.firstVisible(bar);
		if(action == Canvas.UP)
		{
			this.scrollTo(bar, first - 1);
		}
		else if(action == Canvas.DOWN)
		{
			this.scrollTo(bar, first + 1);
		}

		return first != this.firstVisible(bar);
	}

	private boolean isShown(int item)
	{
		for(; item >= 0; item = this.items[item][PARENT])
		{
			if((this.items[item][FLAGS] & VISIBLE) == 0)
			{
				return false;
			}
		}

		return true;
	}

	/** Moves the focus to the next shown, enabled item that takes keys. */
	private void moveFocus(int direction)
	{
		for(int item = this.focusIndex + direction; item >= 0 && item < this.count; item += direction)
		{
			if((this.items[item][FLAGS] & (KEYS | ENABLED)) == (KEYS | ENABLED) && this.isShown(item))
			{
				this.focusIndex = item;
				return;
			}
		}
	}

	private void edit(int item)
	{
		StringTable hints = this.host().getStrings(100);
		this.editedItem = item;
		this.editor = new TextBox(null, this.texts[item], 32, (this.items[item][FLAGS] & PASSWORD) != 0 ? TextField.PASSWORD : TextField.ANY);
		this.editor.addCommand(new Command(hints.get(23), Command.OK, 1));
		this.editor.addCommand(new Command(hints.get(24), Command.BACK, 1));
		this.editor.setCommandListener(this);
		Display.getDisplay(MIB.getMidlet()).setCurrent(this.editor);
	}

	public void commandAction(Command command, Displayable source)
	{
		if(command.getCommandType() == Command.OK)
		{
			this.editedText = this.editor.getString();
			this.host().postEvent(35, this.editedItem, null);
		}

		Display.getDisplay(MIB.getMidlet()).setCurrent(this.host());
	}

	// ---- Painting

	public void repaint()
	{
		this.host().repaint();
	}

	/** Repaints an item whose look changed. */
	public void refresh(int item)
	{
		this.host().repaint();
	}

	public void paintScreen(Graphics g)
	{
		this.layout();
		for(int item = 0; item < this.count; ++item)
		{
			if(this.isShown(item))
			{
				this.paintItem(g, item);
			}
		}
	}

	public void paintItem(Graphics g, int item)
	{
		int[] properties = this.items[item];
		int x = properties[AX];
		int y = properties[AY];
		int width = properties[W];
		int height = properties[H];
		switch(properties[KIND])
		{
		case TEXT:
		{
			PakFont font = this.host().getFont(properties[FONT]);
			String[] lines = (String[])this.data[item];
			int top = y + (height - lines.length * font.lineHeight) * properties[VALIGN] / 256;
			for(int line = 0; line < lines.length; ++line)
			{
				font.drawAligned(g, lines[line], x + (width - font.stringWidth(lines[line])) * properties[ALIGN] / 256, top + line * font.lineHeight, 0);
			}

			break;
		}
		case ROW:
		case FIELD:
		{
			int style = properties[STYLE + ((properties[FLAGS] & ENABLED) == 0 ? 2 : item == this.focusIndex ? 0 : 1)];
			this.drawStyleSheet(g, style, x, y, width);
			String text = this.texts[item];
			if(properties[KIND] == FIELD)
			{
				g.setColor(properties[COLOR]);
				g.fillRect(x + 2, y + 2, width - 4, height - 4);
				if((properties[FLAGS] & PASSWORD) != 0)
				{
					text = "********************************".substring(0, text.length());
				}

				this.host().getFont(properties[FONT]).drawAligned(g, text, x + 4, y + height / 2, Graphics.VCENTER);
			}
			else
			{
				this.drawAlignedText(g, style, text, x, y, width, height);
			}

			break;
		}
		case ICON:
			((GlyphSheet)this.data[item]).draw(g, x, y);
			break;
		case BACKDROP:
			g.setColor(properties[COLOR]);
			g.fillRect(x, y, width, height);
			break;
		case BAR:
			if(properties[RANGE] > 0)
			{
				int thumb = Math.max(properties[THUMB], height * properties[PAGE] / (properties[RANGE] + properties[PAGE]));
				g.setColor(0x606060);
				g.fillRect(x + width / 2, y, 1, height);
				g.setColor(0xFFFFFF);
				g.fillRect(x, y + (height - thumb) * properties[FIRST] / properties[RANGE], width, thumb);
			}

			break;
		case LINES:
		{
			PakFont font = this.host().getFont(properties[FONT]);
			String[] lines = (String[])this.data[item];
			int lineHeight = properties[LINE_HEIGHT];
			int first = this.firstVisible(properties[LINK]);
			for(int line = first; line < lines.length && (line - first + 1) * lineHeight <= height; ++line)
			{
				font.drawAligned(g, lines[line], x, y + (line - first + 1) * lineHeight, Graphics.BOTTOM | Graphics.LEFT);
			}

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a style's sheet behind a row: its left cap, the middle repeated over the width, and its
	 * right cap.
	 */
	public void drawStyleSheet(Graphics g, int style, int x, int y, int width)
	{
		int[] properties = this.styles[style];
		if(properties[S_SHEET] == -1)
		{
			return;
		}

		GlyphSheet sheet = this.host().getImage(properties[S_SHEET]);
		int left = properties[S_LEFT];
		int middle = properties[S_MIDDLE];
		int right = properties[S_RIGHT];
		int frameX = properties[S_FRAME] * (left + middle + right);
		sheet.draw(g, x, y, frameX, 0, left, sheet.height);
		for(int part = x + left; part < x + width - right; part += middle)
		{
			sheet.draw(g, part, y, frameX + left, 0, Math.min(middle, x + width - right - part), sheet.height);
		}

		sheet.draw(g, x + width - right, y, frameX + left + middle, 0, right, sheet.height);
	}

	/**
	 * Draws a text in a box where its style places it; the dimmed variant (2) is drawn behind
	 * black scan lines.
	 */
	public void drawAlignedText(Graphics g, int style, String text, int x, int y, int width, int height)
	{
		int[] properties = this.styles[style];
		PakFont font = this.host().getFont(properties[S_FONT]);
		int anchor = properties[S_ANCHOR];
		int textWidth = font.stringWidth(text);
		int textX = (anchor & Graphics.LEFT) != 0 ? x + properties[S_X] : (anchor & Graphics.RIGHT) != 0 ? x + width - textWidth - properties[S_X] : x + (width - textWidth) / 2 + properties[S_X];
		int textY = (anchor & Graphics.TOP) != 0 ? y + properties[S_Y] : (anchor & Graphics.BOTTOM) != 0 ? y + height - font.lineHeight - properties[S_Y] : y + (height - font.lineHeight) / 2;
		font.drawTextClippedMode(g, text, textX, textY, 0);
		if(properties[S_VARIANT] == 2)
		{
			g.setColor(0);
			for(int line = textY; line < textY + font.lineHeight; line += 2)
			{
				g.fillRect(textX, line, textWidth, 1);
			}
		}
	}
}
