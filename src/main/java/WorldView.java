/*
 * Keeps the camera over a byte-per-cell tile map and draws it through a wrap-around back buffer
 * about one tile larger than the screen on every side, repainting only the cells that scroll into
 * view and spreading that work over the 16 pixel steps of each tile. Alongside the camera it runs
 * up to eight byte-coded frame programs: advanceObjects steps them and executeOp decodes one
 * instruction, which can move objects, pan the camera, show messages and choices, or open the
 * black panel bars. It also paints the HUD, message box, flash and shake, and hands out object
 * slots from three pools. It keeps a grid of per-cell linked lists, one cell per 4x4 tiles, for
 * neighbour queries, targeting and patrol waypoints. Nearly all state is static and shared with
 * GameState, so createWorldImage must run before scrolling, loadScript before programs are
 * spawned, and initGrid before the grid is used.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile world view: scrolling tile map, object rendering, message bar,
// dialog/menu overlay, and spatial grid.
public final class WorldView {

  /**
   * Shared by the static methods that call back into the game, such as notifyNearby and tryMove;
   * it is set by the constructor, so those methods need a WorldView to have been built first.
   */
  private static GameState game;
  /**
   * One HUD sprite reused for every icon: drawHudSprite and drawMessageLine call setup on it
   * before each paint, so no frame state carries over between draws.
   */
  private Sprite hud;

  /**
   * Pixel offset of the camera inside its current tile, kept in -15..15 by scrollColumns and
   * scrollRows; a step past 15 or -15 resets it to 0 and moves tileX or tileY instead.
   */
  public static int offsetX, offsetY;
  /**
   * Map tile held in wrap-buffer column and row 0; the first visible tile is one further on,
   * because drawing skips a 16-pixel border.
   */
  public static int tileX, tileY;

  /**
   * For each sub-tile offset 0..15, how many cells of the entering column to redraw at that pixel
   * step; the entries sum to viewRows, so one full tile of scrolling repaints the whole column.
   * rowCounts does the same for entering rows, using viewCols.
   */
  public static int[] colCounts;
  public static int[] rowCounts;
  /**
   * Prefix sums of the count tables: the first cell, counted from the start of the strip, that the
   * step at each offset redraws.
   */
  public static int[] colStarts;
  public static int[] rowStarts;

  /**
   * Pixel origin of tile column tileX (and row tileY) inside the wrap buffer. It moves by 16 on
   * each tile crossing and stays within 0 to wrapWidth or wrapHeight minus one.
   */
  public static int scrollX, scrollY;
  public static int wrapWidth, wrapHeight;
  public static int viewCols, viewRows;
  public static int screenX, screenY;
  public static int viewWidth, viewHeight;

  /**
   * Shake amplitudes: startShake sets each velocity to -2 times its scale, so with these values
   * only X shakes.
   */
  private static int shakeScaleX = 4;
  private static int shakeScaleY = 0;

  public static GlyphSheet tileSet;
  /**
   * One byte per map cell, row-major with mapCols cells per row; drawCell splits each byte into a
   * tile sheet column and row.
   */
  public static byte[] tileData;
  public static int mapLevel;
  public static byte[] spriteData;
  /**
   * mapPixelWidth and mapPixelHeight bound the camera: scrolling clamps its left and top edge to
   * between 0 and the map size minus the view size.
   */
  public static int padLeft, padTop, mapPixelWidth, mapPixelHeight;
  public static int mapCols;
  public static int mapRows;

  /* ---- Active frame-program objects (parallel arrays) ---- */
  private static int objectCount;

  // Frame program system
  private static int[] frameStarts;
  /**
   * All frame programs back to back. Program t runs from frameStarts[t] up to frameStarts[t + 1],
   * and frameStarts[count] holds the code length as the final end marker.
   */
  private static byte[] frameCodes;
  /**
   * For each active program slot 0..objectCount-1: its program id, current code offset and end
   * offset. removeObject moves the last slot into a freed one, so slot numbers do not stay fixed.
   */
  private static int[] objectIds;
  private static int[] objectFrames;
  private static int[] frameEnds;
  /**
   * True while the instruction at objectFrames[i] is still in progress; the program counter does
   * not advance until it clears, except on a forced step.
   */
  private static boolean[] waiting;
  /**
   * wakeTimes holds the deadline for op 3 delays. startTimes is stamped at spawn, so isAllReady
   * and forced steps can wait until every program is at least a second old.
   */
  private static long[] wakeTimes;
  private static long[] startTimes;

  // Scene state for menu overlays (menu suspend/resume)
  public int savedObjectId;
  /**
   * Filled by op 21 with the running program's id and the offset of that op 21, so saveScene can
   * later start a copy of the scene from its marker.
   */
  public int savedPc;
  /**
   * Set by saveScene and cleared by restoreScene; while it is set, advanceObjects runs only the
   * program in slot savedObject.
   */
  public static boolean suspended;
  public boolean savedBlocked;
  public boolean savedLocked;
  /**
   * saveScene fills these from the live state and restoreScene puts them back: whether the panels
   * were open, the choice shown, the camera center in 1/16-pixel units, the followed object and
   * the pan target. savedObject is the slot of the scene copy, and -1 when none.
   */
  public boolean wasMoving;
  public int savedIndex;
  public int savedScrollX;
  public int savedScrollY;
  public int savedSelected;
  public int savedTargetX;
  public int savedTargetY;
  public int savedObject;
  /**
   * Set when op 22 ends a scene outside a suspension and cleared by op 21; isInDialogue reports it
   * in mode 2.
   */
  public static boolean stopped;

  // Frame interpreter state
  public static boolean blocked;
  /**
   * Set by ops 7 and 8 when they wait for a pan; updateCamera clears it when the camera stops, and
   * only then can those ops stop waiting.
   */
  private static boolean lockedStep;

  // Selection / targeting
  public static int selectedId;
  /**
   * When true, updateCamera moves straight to the target; when false, it approaches in steps of
   * about 10 pixels and sets idle again on arrival.
   */
  public static boolean idle;
  public static int targetX;
  public static int targetY;

  // Message display
  public boolean dirtyTop;
  public boolean dirtyBottom;
  /**
   * String ids of the persistent (top) and timed (bottom) messages, -1 when none. messageLines
   * holds only the most recently shown text, which is why dismissMessage re-wraps the persistent
   * one.
   */
  public static int topMessageId;
  public static int bottomMessageId;
  private static String[] messageLines;
  public static long messageExpire;

  // Screen shake / flash effects
  public static int shakeVelocityY;
  public static int shakeVelocityX;
  public static int shakeOffsetX;
  public static int shakeOffsetY;
  /**
   * -1 when no flash is running; spawnEffect with effect 76 sets it to 0, and paintFlash counts it
   * up through two painted frames.
   */
  private static int flashFrames;

  // Panel state (dialog/menu overlays)
  public static boolean menuShown;
  /**
   * Paging state for the choice text: the first line shown and the lines per page, set by
   * showChoice and advanced by handleKey.
   */
  private static int scrollPos, visibleLines;
  /**
   * String id of the choice text on show, -1 when none; op 12 compares against it so the same text
   * is not wrapped again.
   */
  private static int choiceIndex;
  private static String[] choiceLines;
  /**
   * Panel heights in pixels, current and target; updatePanels moves the current ones 5 pixels per
   * call toward the targets, and snapPanels jumps straight there.
   */
  private static int targetTopHeight, topHeight;
  private static int targetBottomHeight, bottomHeight;

  // Object pool allocation cursors
  private static int poolCursor1;
  private static int poolCursor2;
  private static int poolCursor3;

  // Grid cells for spatial partitioning (4x4 map grid cells)
  public static int[] cellNext, cellPrev, cellHead;
  public static int[] nearbyIds, overlapIds, visibleIds;
  /**
   * Result counts of the last collectNearby, collectOverlapping and collectVisible calls; the id
   * arrays are filled from index 0.
   */
  public static int nearbyCount, overlapCount, visibleCount;
  public static int cellTotal, cellRows, cellCols;
  /**
   * Output of computeCellRange: the inclusive cell rectangle, the index of its first cell, and the
   * index gap from the end of one row to the start of the next. Walkers advance cellIndex as they
   * go, so every walk needs a fresh computeCellRange.
   */
  public static int minCellX, maxCellX, minCellY, maxCellY, cellIndex, cellSkip;

  /**
   * Patrol tables indexed by waypoint set: waypointOrder[set][step] selects an entry, and that
   * entry's tile coordinates are in waypointTileX/Y[set].
   */
  public static int[][] waypointTileX;
  public static int[][] waypointTileY;
  public static int[][] waypointOrder;

/**
 * Every method below begins by comparing one of these six fields with the Constants.stamps entry
 * of the same number and, when they differ, returns at once with 0, false, null or nothing.
 */
public static int stamp8 = 33461;
public static int stamp9 = 23618;
public static int stamp10 = 60020;
public static int stamp11 = 13414;
public static int stamp12 = 51155;
public static int stamp13 = 64451;

  /**
   * Allocates the program arrays with eight slots, which is the most programs that can run at
   * once, and stores the game in the static field that the static helpers use.
   */
  public WorldView(GameState g) {
    game = g;
    objectIds = new int[8];
    objectFrames = new int[8];
    frameEnds = new int[8];
    waiting = new boolean[8];
    wakeTimes = new long[8];
    startTimes = new long[8];
    hud = new Sprite();
  }

  /**
   * Lays out the wrap buffer and the per-step redraw tables and returns a blank image of the
   * buffer's size. Example: a 176x208 screen gives viewCols 11 + 2 = 13 and viewRows 13 + 2 = 15,
   * so the buffer is 208x240 pixels.
   */
  public static Image createWorldImage() {
    if (stamp11 != Constants.stamps[11]) return null;
    // Size the wrap buffer to the view plus a one-tile border, fill
    // the four distribution tables, and allocate the back buffer.
    viewWidth = GameContext.screenWidth;
    viewHeight = GameContext.screenHeight;
    screenX = 0;
    screenY = 0;
    viewCols = MathUtil.ceilDiv(viewWidth, 16) + 2;
    viewRows = MathUtil.ceilDiv(viewHeight, 16) + 2;
    wrapWidth = viewCols * 16;
    wrapHeight = viewRows * 16;

    colCounts = new int[16];
    rowCounts = new int[16];
    colStarts = new int[16];
    rowStarts = new int[16];

    // Spread viewRows cells over the 16 sub-tile scroll steps.
    int acc = 0;
    // Each of the 16 offsets gets a cell whenever the accumulator has run out, and acc falls by
    // viewRows for each offset passed. With viewRows 15 the table becomes 1, 0, then 1 for each of
    // offsets 2..15, handing out 15 cells in all.
    int spill = 0;
    int idx = 0;
    while (idx < 16) {
        if (acc <= 0) {
            spill++;
            colCounts[idx]++;
            acc += 16;
        } else {
            idx++;
            acc -= viewRows;
        }
    }
    // spill counts every cell handed out, so adding viewRows - spill to offset 0 makes the table
    // sum to exactly viewRows; in the 15-row example the difference is 0.
    colCounts[0] += viewRows - spill;

    // Final group adjustment.  Ensures the last group has a non-zero
    // count.
    if (colCounts[15] == 0) {
        // The search walks down from offset 14 to 1 and moves one cell to offset 15, so the total
        // stays viewRows.
        int k = 15;
        while (--k > 0)
            if (colCounts[k] > 0) {
                colCounts[k]--;
                colCounts[15]++;
                break;
            }
    }

    // Cumulative start offsets.
    colStarts[0] = 0;
    // colStarts[k] is the sum of the counts before k; for counts 1, 0, 1, 1, ... it is 0, 1, 1, 2,
    // 3, ..., so each step starts where the previous one stopped.
    for (int k = 1; k < 16; k++)
        colStarts[k] = colStarts[k - 1] + colCounts[k - 1];

    // Row distribution (same algorithm, using viewCols).
    acc = 0;
    // The row tables are built from viewCols because a row entering from above or below is
    // viewCols cells wide.
    spill = 0;
    idx = 0;
    while (idx < 16) {
        if (acc <= 0) {
            spill++;
            rowCounts[idx]++;
            acc += 16;
        } else {
            idx++;
            acc -= viewCols;
        }
    }
    rowCounts[0] += viewCols - spill;

    if (rowCounts[15] == 0) {
        int k = 15;
        while (--k > 0)
            if (rowCounts[k] > 0) {
                rowCounts[k]--;
                rowCounts[15]++;
                break;
            }
    }

    rowStarts[0] = 0;
    for (int k = 1; k < 16; k++)
        rowStarts[k] = rowStarts[k - 1] + rowCounts[k - 1];

    return Image.createImage(wrapWidth, wrapHeight);
  }

  /**
   * Maps a pixel offset from the column-tileX origin into the wrap buffer. Only one wrap is
   * applied, so delta must lie within one buffer width of scrollX; for example, scrollX 192,
   * wrapWidth 208 and delta 32 give 224 - 208 = 16.
   */
  private static int wrapX(int delta) {
    if (stamp8 != Constants.stamps[8]) return 0;
    // Wrap the X position into the wrap-buffer dimensions.
    int x;
    if ((x = scrollX + delta) >= wrapWidth)
      x -= wrapWidth;
    else if (x < 0)
      x += wrapWidth;
    return x;
  }

  private static int wrapY(int delta) {
    if (stamp8 != Constants.stamps[8]) return 0;
    // Wrap the Y position into the wrap-buffer dimensions.
    int y;
    if ((y = scrollY + delta) >= wrapHeight)
      y -= wrapHeight;
    else if (y < 0)
      y += wrapHeight;
    return y;
  }

  /**
   * Copies the wrap buffer to the screen in up to four clipped blits, because the visible window
   * can run past the buffer's right and bottom edges and continue from its left and top.
   */
  public static void drawWorld(Graphics g) {
    if (stamp11 != Constants.stamps[11]) return;
    // Blit the wrap buffer to the screen, handling toroidal wrap
    // across up to four corner blits.
    Image src = MathUtil.getBackBuffer();
    int srcX; // world X in the wrap buffer
    // The +16 skips the one-tile border at the buffer origin; offsetX and the shake offset then
    // shift the view within the tile.
    if ((srcX = scrollX + 16 + offsetX + shakeOffsetX) >= wrapWidth)
      srcX -= wrapWidth;
    int srcY; // world Y in the wrap buffer
    if ((srcY = scrollY + 16 + offsetY + shakeOffsetY) >= wrapHeight)
      srcY -= wrapHeight;
    // Available view region (accounts for top/bottom panels).
    int vw = viewWidth;
    int vh = viewHeight;
    int wy = 0; // vertical origin (panel offset)
    // A top panel, when shown, takes 17 pixels from the top of the map area and a bottom panel 11
    // pixels from its bottom, so the map is clipped between them.
    if (GameState.isTopPanelShown()) {
        wy += 17;
        vh -= 17;
    }
    if (GameState.isBottomPanelShown())
        vh -= 11;

    // Right strip (wraps in X).
    int clipX2 = 0;
    // clipX2 is where buffer column 0 appears on screen once the right edge wraps, and clipW2 is
    // the width left over for that second copy.
    int clipW2 = 0;
    if (wrapWidth - srcX < 0) {
        clipX2 = screenX;
        clipW2 = vw;
    } else {
        clipX2 = screenX + (wrapWidth - srcX);
        clipW2 = vw - (wrapWidth - srcX);
    }

    // Bottom strip (wraps in Y).
    int clipY2 = 0;
    // Likewise, clipY2 and clipH2 give the screen row where buffer row 0 reappears and the height
    // below it.
    int clipH2 = 0;
    if (wrapHeight - srcY < wy) {
        clipY2 = screenY + wy;
        clipH2 = vh;
    } else {
        clipY2 = screenY + (wrapHeight - srcY);
        clipH2 = wy + vh - (wrapHeight - srcY);
    }

    // Top-left corner.
    g.setClip(screenX, screenY + wy, vw, vh);
    // Draws the buffer shifted so that buffer pixel (srcX, srcY) lands on the view's top-left;
    // anything past the buffer's edges is left for the blits below.
    g.drawImage(src, screenX - srcX, screenY - srcY, 0);

    // Top-right corner (split at X wrap boundary).
    if (vw + srcX > wrapWidth) {
        // Reached when the view runs past the buffer's right edge; a second copy shifted by
        // wrapWidth fills the rest.
        g.setClip(clipX2, screenY + wy, clipW2, vh);
        g.drawImage(src, screenX + wrapWidth - srcX,
            screenY - srcY, 0);

        // Bottom corners (split at both X and Y wrap boundaries).
        if (wy + vh + srcY > wrapHeight) {
            // Both edges are crossed: fill the bottom strip and the bottom-right corner, then
            // return, since that covers what the bottom-only case below would draw.
            g.setClip(screenX, clipY2, vw, clipH2);
            g.drawImage(src, screenX - srcX,
                screenY + wrapHeight - srcY, 0);

            g.setClip(clipX2, clipY2, clipW2, clipH2);
            g.drawImage(src, screenX + wrapWidth - srcX,
                screenY + wrapHeight - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }
    // Bottom strip (split at Y wrap boundary, no X split).
    if (wy + vh + srcY > wrapHeight) {
        g.setClip(screenX, clipY2, vw, clipH2);
        g.drawImage(src, screenX - srcX,
            screenY + wrapHeight - srcY, 0);
    }
  }

  /**
   * Camera left edge in world pixels. Example: tileX 3, offsetX 5, screenX 0 and no shake give 48
   * + 5 + 16 = 69.
   */
  public static int getWorldX() {
    if (stamp10 != Constants.stamps[10]) return 0;
    // Camera world X = tile position + scroll offset.
    return (tileX << 4) + offsetX + 16 - screenX + shakeOffsetX;
  }

  public static int getWorldY() {
    if (stamp13 != Constants.stamps[13]) return 0;
    // Camera world Y = tile position + scroll offset.
    return (tileY << 4) + offsetY + 16 - screenY + shakeOffsetY;
  }

  /**
   * Inverse of getWorldX: world pixel 100 with the camera edge at 69 and screenX 0 lands at screen
   * x 31.
   */
  public static int toLocalX(int worldX) {
    if (stamp10 != Constants.stamps[10]) return 0;
    // Convert world X to screen X.
    return worldX - (tileX << 4) - offsetX - 16 + screenX - shakeOffsetX;
  }

  public static int toLocalY(int worldY) {
    if (stamp11 != Constants.stamps[11]) return 0;
    // Convert world Y to screen Y.
    return worldY - (tileY << 4) - offsetY - 16 + screenY - shakeOffsetY;
  }

  /**
   * Positions here are in 1/16-pixel units (256 per tile), so >> 4 gives world pixels before the
   * same shift as toLocalX; for example, 1200 becomes 75, which with the camera edge at 69 is
   * screen x 6.
   */
  public static int toTileX(int pixelX) {
    if (stamp12 != Constants.stamps[12]) return 0;
    // Convert a fixed-point world X to screen X.
    return (pixelX >> 4) - (tileX << 4) - offsetX - 16 + screenX - shakeOffsetX;
  }

  public static int toTileY(int pixelY) {
    if (stamp10 != Constants.stamps[10]) return 0;
    // Convert a fixed-point world Y to screen Y.
    return (pixelY >> 4) - (tileY << 4) - offsetY - 16 + screenY - shakeOffsetY;
  }

  /**
   * True only for 0 <= tx < mapCols and 0 <= ty < mapRows; the scroll code skips cells that fail,
   * so those buffer cells keep their old pixels.
   */
  private static boolean isInBounds(int tx, int ty) {
    if (stamp9 != Constants.stamps[9]) return false;
    // Test whether a tile position is within map bounds.
    return tx < 0 || tx >= mapCols || ty < 0 || ty >= mapRows ? false
        : true;
  }

  /**
   * Example: map byte 27 has low bits 3 and high part 3, so the 16x16 source square is at (48, 48)
   * on the sheet. The & 0xFF keeps byte values above 127 positive.
   */
  public static void drawCell(int tx, int ty, int px, int py, Graphics g) {
    if (stamp8 != Constants.stamps[8]) return;
    // Draw one 16x16 tile cell.  The low 3 bits of the map byte select
    // the tile sheet column, the remaining bits the row.
    int tileId; // raw byte from the map
    int tileOffset = ((tileId = tileData[tx + ty * mapCols] & 0xFF) & 7) << 4;
    tileSet.drawTile(g, px, py, tileOffset, tileId >> 3 << 4, 16, 16);
  }

  /**
   * Repaints the whole buffer starting from tileX/tileY, placing map cell (c, r) at wrapX(c * 16),
   * wrapY(r * 16). cols and rows stop at the map's right and bottom edges, so a map smaller than
   * the buffer leaves the rest unpainted.
   */
  private static void drawVisibleCells() {
    if (stamp12 != Constants.stamps[12]) return;
    // Redraw all visible cells from the map to the back buffer.
    int baseX = tileX; // top-left visible map column
    int cols = Math.min(mapCols, baseX + viewCols) - baseX;
    // Number of columns to redraw (bounded by map width).
    int baseY = tileY; // top-left visible map row
    int rows = Math.min(mapRows, baseY + viewRows) - baseY;
    // Number of rows to redraw (bounded by map height).
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++)
        drawCell(c + baseX, r + baseY,
          wrapX(c << 4), wrapY(r << 4), MathUtil.getGraphics());
  }

  private static boolean scrollStep(int dx, int dy) {
    if (stamp10 != Constants.stamps[10]) return false;
    // Advance the smooth-scroll state by one step.
    // scrollColumns handles horizontal movement (tile redraws,
    // boundary wrapping).  scrollRows handles vertical.  Both
    // always execute (|moved) so one axis is never starved.
    boolean moved = false; // true if either axis scrolled
    moved |= scrollColumns(dx);
    moved |= scrollRows(dy);
    return moved;
  }

  /**
   * Moves the camera by delta pixels, one pixel per loop pass, after clamping the new left edge to
   * 0..mapPixelWidth - viewWidth. Example: camera edge 51 (tileX 2, offsetX 3), delta 10 and limit
   * 56 clamp the target 61 to 56, so five one-pixel steps run. Returns true if any step ran.
   */
  private static boolean scrollColumns(int delta) {
    if (stamp10 != Constants.stamps[10]) return false;
    // Scroll the camera horizontally by delta pixels.
    int target = tileX * 16 + offsetX + 16 + delta;
    // Clamp the target camera X to valid map range.
    int clamped = Math.min(Math.max(target, 0), mapPixelWidth - viewWidth);
    // Signed number of single-pixel steps to advance.
    int step = clamped - (tileX * 16 + offsetX + 16);
    int absSteps = Math.abs(step);
    boolean moved = absSteps > 0;

    // Each pass paints the slice of the entering column that belongs to the current offset, then
    // moves offsetX by one, so a full tile of travel repaints exactly one column.
    while (absSteps-- > 0)
      if (step > 0) { // scrolling right — redraw the right exposed strip
        int nx; // column entering on the right
        int ny; // first row of the entering column
        int count; // number of rows to redraw
        // With offsetX >= 0 the new column is tileX + viewCols, which wraps onto the slot of
        // border column tileX, the column that has just left the view.
        if (offsetX >= 0) {
          nx = tileX + viewCols;
          ny = tileY + colStarts[offsetX];
          count = colCounts[offsetX];
        } else {
          // With offsetX < 0 the camera is moving back right after moving left, so it repaints
          // column tileX + viewCols - 1, which the leftward steps overwrote, using the slice of
          // the offset being undone.
          nx = tileX + viewCols - 1;
          ny = tileY + colStarts[-offsetX - 1];
          count = colCounts[-offsetX - 1];
        }
        // Screen position of the entering column.
        int px = (nx - tileX) * 16;
        int py = (ny - tileY) * 16;

        while (count-- > 0) {
          if (isInBounds(nx, ny))
            drawCell(nx, ny, wrapX(px), wrapY(py), MathUtil.getGraphics());
          ny++;
          py += 16;
        }

        // Crossing into the next tile. If the vertical axis is partway through a tile, the code
        // also draws one cell at the current row-table position and one corner cell of the
        // entering column; with offsetY 0 it draws the entering column's top cell.
        if (offsetX == 15) {
          if (offsetY != 0) {
            int ex;
            int ey;
            if (offsetY > 0) {
              ex = tileX + rowStarts[offsetY];
              ey = tileY + viewRows;
            } else {
              ex = tileX + rowStarts[-offsetY];
              ey = tileY - 1;
            }

            if (isInBounds(ex, ey)) {
                int qx = (ex - tileX) * 16;
                int qy = (ey - tileY) * 16;
                drawCell(ex, ey, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }

            int cx;
            int cy;
            if (offsetY > 0) {
                cx = tileX + viewCols;
                cy = tileY;
            } else {
                cx = tileX + viewCols;
                cy = tileY + viewRows - 1;
            }

            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          } else {
            int ex = tileX + viewCols;
            int ey = tileY;
            if (isInBounds(ex, ey)) {
                int qx = (ex - tileX) * 16;
                int qy = (ey - tileY) * 16;
                drawCell(ex, ey, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          // Rollover: the new tile becomes the origin, so the buffer origin moves 16 pixels and
          // wraps, which keeps scrollX in range.
          offsetX = 0;
          tileX++;
          scrollX += 16;
          if (scrollX >= wrapWidth)
            scrollX -= wrapWidth;
        } else
          offsetX++;
      }

      else if (step < 0) { // scrolling left — redraw the left exposed strip
        int nx;
        int ny;
        int count;
        // Mirror of the rightward case. With offsetX <= 0 the entering column is tileX - 1, which
        // wraps onto the slot of column tileX + viewCols - 1; with offsetX > 0 column tileX is
        // repainted for the step being undone.
        if (offsetX <= 0) {
          nx = tileX - 1;
          ny = tileY + colStarts[-offsetX];
          count = colCounts[-offsetX];
        } else {
          nx = tileX;
          ny = tileY + colStarts[offsetX - 1];
          count = colCounts[offsetX - 1];
        }

        int px = (nx - tileX) * 16;
        int py = (ny - tileY) * 16;
        while (count-- > 0) {
          if (isInBounds(nx, ny))
            drawCell(nx, ny, wrapX(px), wrapY(py), MathUtil.getGraphics());
          ny++;
          py += 16;
        }

        // Crossing -15 moves to the previous tile; the extra cells mirror the rightward case, and
        // offsetX restarts at 0.
        if (offsetX == -15) {
          if (offsetY != 0) {
            int ex;
            int ey;
            if (offsetY > 0) {
              ex = tileX + rowStarts[offsetY] - 1;
              ey = tileY;
            } else {
              ex = tileX + rowStarts[-offsetY] - 1;
              ey = tileY + viewRows - 1;
            }

            if (isInBounds(ex, ey)) {
                int qx = (ex - tileX) * 16;
                int qy = (ey - tileY) * 16;
                drawCell(ex, ey, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }

            int cx;
            int cy;
            if (offsetY > 0) {
                cx = tileX - 1;
                cy = tileY + viewRows;
            } else {
                cx = tileX - 1;
                cy = tileY - 1;
            }

            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          offsetX = 0;
          tileX--;
          scrollX -= 16;
          if (scrollX < 0)
            scrollX += wrapWidth;
        } else {
          // At offset 0 with the camera partway down a tile, a leftward step also redraws cell
          // (tileX, tileY + viewRows), which wraps onto buffer row 0.
          if (offsetX == 0 && offsetY > 0) {
            int cx = tileX;
            int cy = tileY + viewRows;
            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          offsetX--;
        }
      }
    return moved;
  }

  /**
   * Vertical twin of scrollColumns. It clamps the top edge to 0..mapPixelHeight - viewHeight and
   * walks one pixel at a time, painting rowCounts[offset] cells of the entering row starting
   * rowStarts[offset] columns in. At ±16 it rolls offsetY into tileY and wraps scrollY.
   */
  private static boolean scrollRows(int delta) {
    if (stamp12 != Constants.stamps[12]) return false;
    // Scroll the camera vertically by delta pixels.
    int target = tileY * 16 + offsetY + 16 + delta;
    int clamped = Math.min(Math.max(target, 0), mapPixelHeight - viewHeight);
    int step = clamped - (tileY * 16 + offsetY + 16);
    int absSteps = Math.abs(step);
    boolean moved = absSteps > 0;

    while (absSteps-- > 0)
      if (step > 0) { // scrolling down — redraw the bottom exposed strip
        int nx;
        int ny;
        int count;
        // With offsetY >= 0 the entering row tileY + viewRows wraps onto the slot of row tileY;
        // with offsetY < 0, row tileY + viewRows - 1 is repainted while upward steps are undone.
        if (offsetY >= 0) {
          ny = tileY + viewRows;
          nx = tileX + rowStarts[offsetY];
          count = rowCounts[offsetY];
        } else {
          ny = tileY + viewRows - 1;
          nx = tileX + rowStarts[-offsetY - 1];
          count = rowCounts[-offsetY - 1];
        }

        int px = (nx - tileX) * 16;
        int py = (ny - tileY) * 16;

        while (count-- > 0) {
          if (isInBounds(nx, ny))
            drawCell(nx, ny, wrapX(px), wrapY(py), MathUtil.getGraphics());
          nx++;
          px += 16;
        }

        // Tile crossing downward. As in scrollColumns, a mid-tile horizontal offset adds one
        // row-table cell and one corner cell; otherwise the first cell of the entering row is
        // drawn.
        if (offsetY == 15) {
          if (offsetX != 0) {
            int ex;
            int ey;
            if (offsetX > 0) {
              ey = tileY + colStarts[offsetX];
              ex = tileX + viewCols;
            } else {
              ey = tileY + colStarts[-offsetX];
              ex = tileX - 1;
            }

            if (isInBounds(ex, ey)) {
                int qx = (ex - tileX) * 16;
                int qy = (ey - tileY) * 16;
                drawCell(ex, ey, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }

            int cx;
            int cy;
            if (offsetX > 0) {
                cx = tileX;
                cy = tileY + viewRows;
            } else {
                cx = tileX + viewCols - 1;
                cy = tileY + viewRows;
            }

            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          } else {
            int cx = tileX;
            int cy = tileY + viewRows;
            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          offsetY = 0;
          tileY++;
          scrollY += 16;
          if (scrollY >= wrapHeight)
            scrollY -= wrapHeight;
        } else
          offsetY++;
      }

      else if (step < 0) { // scrolling up — redraw the top exposed strip
        int nx;
        int ny;
        int count;
        if (offsetY <= 0) {
          ny = tileY - 1;
          nx = tileX + rowStarts[-offsetY];
          count = rowCounts[-offsetY];
        } else {
          ny = tileY;
          nx = tileX + rowStarts[offsetY - 1];
          count = rowCounts[offsetY - 1];
        }

        int px = (nx - tileX) * 16;
        int py = (ny - tileY) * 16;
        while (count-- > 0) {
          if (isInBounds(nx, ny))
            drawCell(nx, ny, wrapX(px), wrapY(py), MathUtil.getGraphics());
          nx++;
          px += 16;
        }

        if (offsetY == -15) {
          if (offsetX != 0) {
            int ex;
            int ey;
            if (offsetX > 0) {
              ey = tileY + colStarts[offsetX] - 1;
              ex = tileX;
            } else {
              ey = tileY + colStarts[-offsetX] - 1;
              ex = tileX + viewCols - 1;
            }

            if (isInBounds(ex, ey)) {
                int qx = (ex - tileX) * 16;
                int qy = (ey - tileY) * 16;
                drawCell(ex, ey, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }

            int cx;
            int cy;
            if (offsetX > 0) {
                cy = tileY - 1;
                cx = tileX + viewCols;
            } else {
                cx = tileX - 1;
                cy = tileY - 1;
            }

            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          offsetY = 0;
          tileY--;
          scrollY -= 16;
          if (scrollY < 0)
            scrollY += wrapHeight;
        } else {
          // At offset 0 with the camera partway across a tile, an upward step also redraws cell
          // (tileX + viewCols, tileY), which wraps onto buffer column 0.
          if (offsetY == 0 && offsetX > 0) {
            int cx = tileX + viewCols;
            int cy = tileY;
            if (isInBounds(cx, cy)) {
                int qx = (cx - tileX) * 16;
                int qy = (cy - tileY) * 16;
                drawCell(cx, cy, wrapX(qx), wrapY(qy), MathUtil.getGraphics());
            }
          }
          offsetY--;
        }
      }
    return moved;
  }

  /**
   * Aims at the object's middle: y is raised by half the sprite height, and << 4 converts that to
   * 1/16-pixel units, so a 32-pixel sprite raises it by 256, one tile.
   */
  public final void focusObject(int objectId) {
    if (stamp12 != Constants.stamps[12]) return;
    // Center the camera on an object, raised by half its sprite height.
    centerOn(GameState.posX[objectId], GameState.posY[objectId] - (
          MathUtil.spriteSizes[GameState.objectTypes[objectId]][3] / 2 << 4));
  }

  /**
   * Jumps the camera. It resets the buffer origin and picks the tile that puts the target cell
   * half a view from the left and top, clamped inside the map when the map is at least one view
   * large. It then repaints everything and scrolls the remaining pixel distance between the
   * target's screen position and the view center. That last scroll is clamped, so near map edges
   * the target is not centered.
   */
  public final void centerOn(int worldX, int worldY) {
    if (stamp13 != Constants.stamps[13]) return;
    // Center the camera on a world position.
    scrollX = 0;
    scrollY = 0;

    int cx = MathUtil.toCell(worldX) - (viewCols >> 1);
    int cy;
    tileY = Math.max(cy = MathUtil.toCell(worldY) - (viewRows >> 1), 0);
    // With a map smaller than the view, only the lower bound 0 applies.
    if (mapRows >= viewRows)
      tileY = Math.min(tileY, mapRows - viewRows);

    tileX = Math.max(cx, 0);
    if (mapCols >= viewCols)
      tileX = Math.min(tileX, mapCols - viewCols);

    offsetX = 0;
    offsetY = 0;
    drawVisibleCells();
    scrollStep(toTileX(worldX) -
        (screenX + (viewWidth >> 1)),
        toTileY(worldY) -
        (screenY + (viewHeight >> 1)));
  }

  public static void loadTileSet(InputStream in, int size) throws Exception {
    if (stamp10 != Constants.stamps[10]) return;
    tileSet = new GlyphSheet(in, size);
  }

  /**
   * Returns every overlay, selection and program field to its start state: no programs, no
   * messages, panels closed, camera idle, and pools searched from their bases. Map and grid data
   * are left as they are.
   */
  public final void resetState() {
    if (stamp8 != Constants.stamps[8]) return;
    poolCursor3 = 270;
    poolCursor2 = 240;
    poolCursor1 = 0;
    bottomMessageId = -1;
    topMessageId = -1;
    idle = true;
    selectedId = -1;
    targetX = targetY = -1;
    blocked = lockedStep = false;
    objectCount = 0;
    menuShown = false;
    choiceIndex = -1;
    bottomHeight = topHeight = 0;
    targetBottomHeight = targetTopHeight = 0;
    flashFrames = -1;
    suspended = stopped = false;
    savedObject = -1;
  }

  /**
   * Starts program typeId at its first byte, or at frameOverride when that is not -1, and ends it
   * at the next program's start. Returns the new slot, which is always objectCount before the
   * increment, or -1 without starting when typeId is -1 or the current object is not interactive.
   */
  public static int spawnObject(int typeId, int frameOverride) {
    if (stamp12 != Constants.stamps[12]) return 0;
    // Spawn a new frame-program object in the object list.
    if (typeId == -1 || !isInteractive(GameState.currentObject)) return -1;
    objectIds[objectCount] = typeId;
    objectFrames[objectCount] = frameOverride != -1 ? frameOverride : frameStarts[typeId];
    frameEnds[objectCount] = frameStarts[typeId + 1];
    waiting[objectCount] = false;
    startTimes[objectCount] = MathUtil.now();
    return objectCount++;
  }

  /**
   * Steps the active programs. Each program executes instructions until one leaves it waiting, it
   * runs off its end and is removed, or, while suspended, it reaches op 22. With force, pending
   * waits are overridden, so a program runs on until an op 11 or op 12 is met, which turns force
   * off for the rest of the pass.
   */
  public final void advanceObjects(boolean force, boolean checkWake) {
    if (stamp10 != Constants.stamps[10]) return;
    // step 1 frame program for every active object.
    // force path pre-waits.
    if (force) {
      // With checkWake, the forced step is refused while any program is under one second old, the
      // same test as isAllReady.
      if (checkWake) {
        long now = MathUtil.now();
        for (int i = 0; i < objectCount; i++)
          if (now - startTimes[i] < 1000) return;
      }
      // Refreshes the 240 regular object slots before a forced step.
      for (int i = 0; i < 240; i++)
        game.refreshObject(i);
    }

    // Read once: if op 22 clears suspended during the pass, the rest of this pass still skips the
    // other programs.
    boolean suspendedNow = suspended;

    int i = 0;
    while (i < objectCount) {
      if (suspendedNow && i != savedObject) {
        i++;
        continue;
      }

      while (true) {
        int frameIdx = objectFrames[i];
        // Reaching op 12 (choice) or op 11 (hide menu) ends forced mode, so that instruction runs
        // normally.
        if (force && (frameCodes[frameIdx] == 12 || frameCodes[frameIdx] == 11)) {
            force = false;
        }

        int advance = executeOp(i, force);

        // Normal steps advance only once the instruction has finished; forced steps always advance
        // and clear the wait.
        if (!waiting[i] || force) {
            objectFrames[i] += advance;
            waiting[i] = false;
        }

        if (suspendedNow && frameCodes[frameIdx] == 22)
          break;

        // Past its end the program is removed. The last slot is moved into i, so i is not
        // incremented and the moved program runs next.
        if (objectFrames[i] >= frameEnds[i]) {
            removeObject(i);
            break;
        }

        // A waiting program yields to the next slot; otherwise the inner loop goes on to its next
        // instruction in the same pass.
        if (waiting[i]) {
            i++;
            break;
        }
      }
    }
  }

  /**
   * Forgets all programs by zeroing the count; the arrays keep their old contents.
   */
  public static void clearObjects() {
    if (stamp12 != Constants.stamps[12]) return;
    objectCount = 0;
  }

  /**
   * Deletes slot index in constant time by copying the last slot over it. Example: with slots
   * 0..3, removing 1 moves slot 3 into 1 and leaves three.
   */
  private static void removeObject(int index) {
    if (stamp11 != Constants.stamps[11]) return;
    if (objectCount <= 0) return;
    if (index < objectCount - 1) {
      objectIds[index] = objectIds[objectCount - 1];
      frameEnds[index] = frameEnds[objectCount - 1];
      objectFrames[index] = objectFrames[objectCount - 1];
      waiting[index] = waiting[objectCount - 1];
      wakeTimes[index] = wakeTimes[objectCount - 1];
      startTimes[index] = startTimes[objectCount - 1];
    }
    objectCount--;
  }

  /**
   * Decodes the instruction at the program's current offset and returns its byte length; the
   * caller adds that length only once the instruction is no longer waiting. Operands follow the op
   * byte, and unknown op codes count as one byte with no effect. The waiting flag also marks the
   * first pass: not waiting means start, waiting means poll for completion.
   */
  private int executeOp(int index, boolean force) {
    if (stamp9 != Constants.stamps[9]) return 0;
    /*
     * Execute one operation from a frame program and return its
     * length in bytes.
     */
    int advance = 1;
    int pc = objectFrames[index];
    int currentObj = GameState.currentObject;

    switch (frameCodes[pc]) {

    // Layout: op, x tile, y tile, object, wait flag. A missing or non-interactive object makes the
    // instruction finish at once.
    case 0: // Move an object (operand 3) to a map position.
        advance = 5;
        int obj = frameCodes[pc + 3] & 0xFF;
        if (GameState.objectTypes[obj] == -1 || !isInteractive(obj)) {
          waiting[index] = false;
          break;
        }
        if (waiting[index]) {
            // Waiting: complete when target's step state resets to 43.
            if (GameState.objectOps[obj] == 43) {
                waiting[index] = false;
            }
        } else {
            // Initialize: interpolated move to (frameCodes[p1], frameCodes[p2]).
            game.moveTo(obj, toFixedPoint(frameCodes[pc + 1]), toFixedPoint(frameCodes[pc + 2]));
            if (frameCodes[pc + 4] == 0) {
                  // Operand 4 == 0: wait for completion.
                  waiting[index] = true;
            }
        }
        if (force)
            game.refreshObject(obj);
        break;

    case 3: // Delay: wait operand * 100 ms.
        advance = 2;
        // The operand is read unsigned, so the longest delay is 255 * 100 ms; 25 gives 2500 ms.
        // The caller skips the two bytes only after the deadline has passed.
        if (!waiting[index]) {
            // Initialize timer.
            wakeTimes[index] = MathUtil.now() + (frameCodes[pc + 1] & 0xFF) * 100;
            waiting[index] = true;
        } else if (MathUtil.now() >= wakeTimes[index]) {
            // Timer expired.
            waiting[index] = false;
        }
        break;

    case 13: // Deactivate object.
    case 4: // Activate object.
        advance = 2;
        // Both ops share this code; active is true only for op 4.
        boolean active = frameCodes[pc] == 4;
        if ((obj = frameCodes[pc + 1] & 0xFF) == 0xFF || !isInteractive(obj)) {
            // override = 0xFF: apply to ALL active objects (flag 0x20).
            for (int i = 0; i < 240; i++) {
                if ((GameState.objectFlags[i] & 0x20) != 0 && isInteractive(i)) {
                    game.setActive(i, active);
                }
            }
            break;
        }
        game.setActive(obj, active);
        // Only a forced activation applies the extra effects for object types 21 and 73.
        if (force && active) {
            if (GameState.objectTypes[obj] == 21) {
                // Set locked on the target's state record.
                game.setLocked(obj, true);
                if (GameState.context == obj)
                    game.resetCamera();
            } else if (GameState.objectTypes[obj] == 73) {
                // Set highlight on the target's menu state.
                game.setHighlight(obj, true);
            }
        }
        break;

    case 5: // Set an object's frame: operand 1 frame, operand 2 object.
        advance = 3;
        obj = frameCodes[pc + 2] & 0xFF;
        if (GameState.objectTypes[obj] != -1 && isInteractive(obj)) {
            game.setFrame(obj, frameCodes[pc + 1] & 0xFF);
            if (GameState.objectTypes[obj] == 6)
                game.setFlag(obj, true);
        }
        break;

    case 14: // Activate one object directly.
        advance = 2;
        obj = frameCodes[pc + 1] & 0xFF;
        if (GameState.objectTypes[obj] != -1 && isInteractive(obj))
            game.activate(obj);
        break;

    case 15: // Store the target byte as the current item.
        advance = 2;
        if (frameCodes[pc + 1] == 0)
            GameState.equipped[GameState.currentObject] = -1;
        else {
            // Item operands are 1-based and stored offset by 77, so operand 1 stores 77 and 0
            // clears the item; afterwards the top bar is marked for repaint.
            int equip = 77 + frameCodes[pc + 1] - 1;
            GameState.equipped[currentObj] = equip;
        }
        game.setResult(currentObj,
              GameState.objectStates[currentObj],
              GameState.angles[currentObj]);
        dirtyTop = true;
        break;

    case 16: // Show a persistent message.
        advance = 2;
        // Integer.MAX_VALUE as the expiry makes this the persistent top message.
        showMessage(frameCodes[pc + 1] & 0xFF, null, Integer.MAX_VALUE, game.menuMode);
        break;

    // Layout: op, target, object. Both must exist; on a forced step, instead of linking them, the
    // first equip frame of the object's item is applied to the target.
    case 6: // Set an object's target.
        advance = 3;
        obj = frameCodes[pc + 2] & 0xFF;
        if (GameState.objectTypes[obj] == -1 || !isInteractive(obj))
          break;

        int target = frameCodes[pc + 1] & 0xFF;
        if (GameState.objectTypes[target] == -1)
            break;

        if (force) {
            // Immediate: if equipped item, set its frame to equip[item][0].
            if (GameState.equipped[obj] != -1 && target != currentObj)
                game.setFrame(target, MathUtil.equipFrames[GameState.equipped[obj] - 77][0]);
        } else
            game.setTarget(obj, target);
        break;

    // Layout: op, object, other, x tile, y tile, wait flag. The destination is the tile center
    // plus MathUtil.angleBucket of the offset between the two objects on each axis, and the
    // object's target becomes the other object.
    case 17: // Move an object relative to another object.
        advance = 6;
        obj = frameCodes[pc + 1] & 0xFF;
        int other = frameCodes[pc + 2] & 0xFF;
        if (GameState.objectTypes[obj] == -1) {
          waiting[index] = false;
          break;
        }
        if (waiting[index]) {
            // Waiting: complete when target's step state resets to 43.
            if (GameState.objectOps[obj] == 43) {
                waiting[index] = false;
            }
        } else {
            game.moveTo(obj, toFixedPoint(frameCodes[pc + 3]) + MathUtil.angleBucket(GameState.posX[obj] - GameState.posX[other] + 128),
                  toFixedPoint(frameCodes[pc + 4]) + MathUtil.angleBucket(GameState.posY[obj] - GameState.posY[other] + 128));
            GameState.targets[obj] = frameCodes[pc + 2] & 0xFF;
            if (frameCodes[pc + 5] == 0) {
                  // Operand 5 == 0: wait for completion.
                  waiting[index] = true;
            }
        }
        if (force)
            game.refreshObject(obj);
        break;

    // Layout: op, x tile, y tile, mode. Mode 0, or any forced step, jumps the camera at once. Mode
    // 1 sets up a pan that updateCamera performs, and the op waits until lockedStep clears when
    // the camera stops. Other modes pan without waiting.
    case 7: // Scroll mode: set camera panning.
        advance = 4;
        if (waiting[index] && !force) {
            if (!lockedStep)
                waiting[index] = false;
        } else {
            if (frameCodes[pc + 3] == 1) {
              waiting[index] = true;
              lockedStep = !force;
            }

            selectedId = -1;
            // Tiles are shifted by 8 without the +128, so the pan target is the tile's top-left
            // corner in 1/16-pixel units.
            targetX = (frameCodes[pc + 1] & 0xFF) << 8;
            targetY = (frameCodes[pc + 2] & 0xFF) << 8;
            idle = force || frameCodes[pc + 3] == 0;
            if (idle)
                centerOn(targetX, targetY);
        }
        break;

    // Same protocol as op 7 with layout op, object, mode; the camera follows the object through
    // selectedId.
    case 8: // Scroll-focus: focus camera on a tracked object.
        advance = 3;
        if (waiting[index] && !force) {
            if (!lockedStep)
                waiting[index] = false;
        } else {
            if (frameCodes[pc + 2] == 1) {
              waiting[index] = true;
              lockedStep = !force;
            }
            selectedId = frameCodes[pc + 1] & 0xFF;
            idle = force || frameCodes[pc + 2] == 0;
            if (idle)
                focusObject(selectedId);
        }
        break;

    // One-byte ops: advance stays 1.
    case 10: // Show menu bar.
        setPanelOpen(true, false);
        if (GameState.objectStates[GameState.currentObject] == 18)
        {
            if (GameState.objectOps[GameState.currentObject] == 43)
                game.setResult(GameState.currentObject, 1, -1);
        }
        break;

    case 11: // Hide menu bar.
        setPanelOpen(false, false);
        break;

    // Layout: op, text id, object. On the first pass it shows the text, unless that text is
    // already shown, first clearing menu state 2 from every regular object, and then blocks. Later
    // passes finish once handleKey has cleared blocked, resetting the object's state unless it is
    // 255.
    case 12: // Present choice and wait.
        advance = 3;

        obj = frameCodes[pc + 2] & 0xFF;
        if (!waiting[index]) {
                if ((target = frameCodes[pc + 1] & 0xFF) != choiceIndex) {
                    for (int i = 0; i < 240; i++)
                        if (GameState.menuState[i] == 2)
                            GameState.setState(i, -1);
                    showChoice(target, frameCodes[pc + 2] & 0xFF, game.menuMode);
                }
                blocked = true;
                waiting[index] = true;
        } else if (!blocked) {
            if (obj != 255)
                GameState.setState(obj, -1);
            waiting[index] = false;
        }
        break;

    case 18: // Trigger event 1.
        game.triggerEvent(1);
        break;

    case 19: // Play event 1 on the context.
        MathUtil.context.playEvent(1);
        break;

    case 20: // End game.
        game.endGame();
        break;

    // savedPc points at this op 21, so a scene restarted from it passes the marker again; inside a
    // suspension nothing is overwritten.
    case 21: // Mark scene start: remember the object and resume position.
        if (!suspended) {
            savedObjectId = objectIds[index];
            savedPc = pc;
            stopped = false;
        }
        break;

    // Inside a suspension the end marker restores the saved scene; otherwise it only sets stopped
    // for isInDialogue.
    case 22: // Scene end: restore the saved scene when suspended.
        if (suspended) {
            restoreScene();
        } else
        stopped = true;
        break;
    }

    return advance;
  }

  /** True when every object was started more than 1s ago. */
  private static boolean isAllReady() {
    if (stamp8 != Constants.stamps[8]) return false;
    // Compares each start time plus 1000 with now; with no programs the answer is true.
    long now = MathUtil.now();
    for (int i = 0; i < objectCount; i++)
      if (startTimes[i] + 1000 > now)
        return false;
    return true;
  }

  /** True when a scene end was reached while in mode 2. */
  public static boolean isInDialogue() {
    if (stamp12 != Constants.stamps[12]) return false;
    return stopped && GameState.mode == 2;
  }

  /**
   * Suspends the running scene. It records panel, choice, camera and pan state and opens the
   * panels at once if they are closed. Then it starts a copy of the scene program at its op 21
   * marker and remembers the slot, so only that copy runs. An earlier op 21 must have set
   * savedObjectId and savedPc.
   */
  public final void saveScene() {
    if (stamp9 != Constants.stamps[9]) return;
    /*
     * Save the persisted scene record.
     * Captures the camera, selection, menu state, and current instance
     * pc so the current actor can be restored later.
     */
    wasMoving = isPanelOpen();
    savedIndex = choiceIndex;
    // Addition binds tighter than the shift, so this is the view center converted to 1/16-pixel
    // units, the form centerOn expects.
    savedScrollX = getWorldX() + viewWidth / 2 << 4;
    savedScrollY = getWorldY() + viewHeight / 2 << 4;
    savedSelected = selectedId;
    savedTargetX = targetX;
    savedTargetY = targetY;
    // Open the panel if it is closed.
    if (!isPanelOpen())
        openPanel(false, true);
    suspended = true;
    savedBlocked = blocked;
    savedLocked = lockedStep;
    // The returned slot is the one advanceObjects keeps running while suspended, and the one
    // restoreScene removes.
    savedObject = spawnObject(savedObjectId, savedPc);
    game.saveSlot();
  }

  /**
   * Ends a suspension started by saveScene. It removes the scene copy, restores choice blocking
   * and game state, and clears the selection. It then either shows the saved choice text again or
   * closes the panels at once, and finally recenters on the saved camera center.
   */
  public final void restoreScene() {
    if (stamp10 != Constants.stamps[10]) return;
    removeObject(savedObject);

    /*
     * Restore the persisted scene record.
     * Frees the current actor, restores state, selection, and menu
     * to the saved baseline.
     */
    blocked = savedBlocked;
    lockedStep = savedLocked;
    game.restoreGame();
    game.clearSelection();
    suspended = false;

    if (wasMoving) {
      if (savedIndex != -1)
          showChoice(savedIndex, 255, game.menuMode);
    }
    else
        closePanel(true);

    targetX = savedTargetX;
    targetY = savedTargetY;
    // centerOn runs before selectedId is restored, so the jump uses the saved center and following
    // resumes from there.
    centerOn(savedScrollX, savedScrollY);
    selectedId = savedSelected;
  }

  /**
   * The & 0xFF reads the signed code byte as 0..255.
   */
  private static int toFixedPoint(int value) {
    if (stamp10 != Constants.stamps[10]) return 0;
    // Convert a frame program operand to 8:8 fixed-point.
   return ((value & 0xFF) << 8) + 128;
  }

  /**
   * Reads a count byte and then, for each program, an unsigned id byte and a 16-bit offset. Each
   * program is respawned with spawnObject and then given its offset, so the current-object
   * condition of spawnObject applies here too.
   */
  public final void readState(DataInputStream in) throws Exception {
    if (stamp11 != Constants.stamps[11]) return;
    // Restore the persisted actor list from a save stream.
    byte count = in.readByte();
    objectCount = 0;
    for (int i = 0; i < count; i++) {
      int objectIdRead;
      spawnObject(objectIdRead = in.readUnsignedByte(), -1);
      objectFrames[objectCount - 1] = in.readUnsignedShort();
    }
  }

  /**
   * Writes the format readState reads: a count byte, then each program's id as one byte and its
   * offset as 16 bits. Wait flags and timers are not written.
   */
  public static void writeState(DataOutputStream out) throws Exception {
    if (stamp8 != Constants.stamps[8]) return;
    // Save the current actor list to a save stream.
    out.writeByte(objectCount);
    for (int i = 0; i < objectCount; i++) {
      out.writeByte(objectIds[i]);
      out.writeShort(objectFrames[i]);
    }
  }

  /**
   * Stream layout: one count byte, count little-endian 16-bit start offsets, then the code bytes,
   * whose length is size minus that header. Example: count 2 and size 25 give a 5-byte header and
   * 20 code bytes.
   */
  public static void loadScript(InputStream in, int size) throws Exception {
    if (stamp13 != Constants.stamps[13]) return;
    // Load the frame-program script from a data stream.
    int count;
    frameStarts = new int[(count = in.read()) + 1];
    frameCodes = new byte[size - (count * 2 + 1)];

    for (int i = 0; i < count; i++)
      frameStarts[i] = in.read() + (in.read() << 8);

    // The end marker lets spawnObject use frameStarts[t + 1] as the end of the last program too.
    frameStarts[count] = frameCodes.length;
    new DataInputStream(in).readFully(frameCodes);
  }

  public static void updateCamera() {
    if (stamp9 != Constants.stamps[9]) return;
    /*
     * Camera tick: follow the tracked actor.
     * Achieves 8-direction movement through two cardinal axes:
     *   - dx: horizontal camera delta to target
     *   - dy: vertical camera delta to target
     *   - moved: true if either axis scrolled this frame
     */
    if (selectedId != -1) {
      // Following an object aims at its middle, raised by half its sprite height as in
      // focusObject.
      targetX = GameState.posX[selectedId];
      targetY = GameState.posY[selectedId] - (
        MathUtil.spriteSizes[GameState.objectTypes[selectedId]][3] / 2 << 4);
    }

    // Horizontal and vertical deltas from the view center to the target.
    int dx = toTileX(targetX) -
          (screenX + (viewWidth >> 1)) + shakeOffsetX;
    // Adding the shake offsets cancels the ones toTileX and toTileY subtract, so shaking does not
    // make the camera chase its own offset.
    int dy = toTileY(targetY) -
          (screenY + (viewHeight >> 1)) + shakeOffsetY;

    boolean moved = false;
    if (dx != 0 || dy != 0)
      if (idle)
        moved = scrollStep(dx, dy);
      else {
        int unused = 0;
        // More than 10 pixels away (squared distance over 100), a non-idle camera moves about 10
        // pixels toward the target, taking cosOf and sinOf as 16.16 fixed point, as the >> 16
        // implies.
        if (dx * dx + dy * dy > 100) {
              int angle = MathUtil.atan2Index(dx, dy);
              moved = scrollStep(10 * MathUtil.cosOf(angle) >> 16,
                    10 * MathUtil.sinOf(angle) >> 16);
        } else {
              // Within 10 pixels the remainder is scrolled directly, but moved stays false so that
              // arrival is handled below in the same frame.
              scrollStep(dx, dy);
              moved = false;
        }
      }

    // The camera has stopped or arrived: any op 7/8 wait is released and the camera goes back to
    // idle. If it was not idle and the current object is in state 29, the end cue also plays.
    if (!moved) {
      lockedStep = false;
      if (!idle) {
        idle = true;
        int blocked = GameState.currentObject;
        if (GameState.objectStates[blocked] == 29)
          game.playEndCue();
      }
    }
  }

  /**
   * Paint the overlay UI (top bar, bottom bar, messages, panels).
   */
  public final void paintOverlay(Graphics g) {
    if (stamp12 != Constants.stamps[12]) return;
    // Paints in a fixed order, each layer over the earlier ones: the top bar only when dirty, the
    // message box, the bottom bar when dirty and shown, the status icons, the panels, then the
    // menu indicator.
    if (dirtyTop) paintTopBar(g);
    if (bottomMessageId != -1 || topMessageId != -1)
      drawMessage(g);
    if (isBottomPanelVisible())
      paintBottomBar(g);
    paintStatus(g);
    paintPanels(g);
    if (!MathUtil.isPaused() && MathUtil.context.isMenuOpen())
        drawHudSprite(g, screenX + viewWidth, screenY + viewHeight, 21, 40);
  }

  /** Paint the top status bar: health bar, item, score. */
  private void paintTopBar(Graphics g) {
    if (stamp9 != Constants.stamps[9]) return;
    g.setColor(0x00FFFFFF);
    g.fillRect(0, 0, viewWidth, 16);
    g.setColor(0x001C1C2A);
    g.drawLine(0, 16, viewWidth, 16);

    drawPanel(g, 1, 1, 62, 14);

    int current;
    if (isInteractive(current = GameState.currentObject)) {
        // The bar is 39 pixels at full health and never less than 1; 250 out of a 500 range gives
        // 19.
        drawSpriteRow(g, 21, 4, 39, Math.max(1,
          39 * GameState.hitPoints[current] / getObjectRange(current)), 0);
    }

    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the score is centered on x.
    if (!game.isBusy() && game.screenMode != 20) {
        PakFont font;
        (font = MathUtil.context
          .getFont(7)).drawAligned(g,
          Integer.toString(GameState.getScore()), viewWidth / 2, 5, 17);
    }

    // Equipped item panel (right side).
    if (GameState.equipped[current] != -1)
        drawPanel(g, viewWidth - 62 - 1, 1, 62, 14);
    // Cleared after painting, so the bar is painted again only after something sets dirtyTop.
    dirtyTop = false;
  }

  /**
   * Draws the status icon, the equipped item's icon with a two-digit bomb count, and a marker on
   * the bottom HP bar. The item icon frame is 17 plus the item's offset from 77, matching how op
   * 15 stores items. The marker follows the bar fill: with viewWidth 176 and hp 50 of 100 it sits
   * at 9 + 79 - 11 = 77, and it is hidden while a timed message shows or bit 0 of blinkFlags is
   * set.
   */
  private void paintStatus(Graphics g) {
    if (stamp10 != Constants.stamps[10]) return;
    // Status icon.
    drawHudSprite(g, 2, 0, 15, 0);

    // Equipped item — top bar only.
    int equipped;
    if ((equipped = GameState.equipped[GameState.currentObject]) != -1) {
        drawHudSprite(g, viewWidth - 42, 3, 17 + equipped - 77, 0);
        int count;
        if ((count = GameState.bombCount) > 0) {
            PakFont font = MathUtil.context.getFont(7);
            int x = viewWidth - 59;
            drawHudSprite(g, x, 7, 16, 0);
            // Counts under 10 get a leading zero, so 7 is drawn as 07.
            font.drawTextClipped(g, (count < 10 ? "0" : "") + count, x + 9, 15);
        }
    }

    // Bottom HP marker.
    if (GameState.hp != 0 && (GameState.blinkFlags & 1) == 0 && bottomMessageId == -1)
        drawHudSprite(g, 9 + (viewWidth - 18)
          * GameState.hp / GameState.maxHp - 11,
          screenY + viewHeight - 19, 8, 0);
  }

  /**
   * The bar fills the last 10 pixels of the view, with a dark line above it; the fill is viewWidth
   * - 18 scaled by hp / maxHp.
   */
  private void paintBottomBar(Graphics g) {
    if (stamp12 != Constants.stamps[12]) return;
    // Paint the bottom HP bar.
    int y;
    int barBottom = (y = screenY + viewHeight - 10) + 10;

    g.setColor(0x00FFFFFF);
    g.fillRect(0, barBottom - 10, viewWidth, 10);
    g.setColor(0x001C1C2A);
    g.drawLine(0, barBottom - 10 - 1, viewWidth, barBottom - 10 - 1);

    int w;
    int fill = (w = (viewWidth - 18))
        * GameState.hp / GameState.maxHp;
    drawSpriteRow(g, 9, barBottom - 10, w, fill, 1);
    dirtyBottom = false;
  }

  /** Draw a UI graphic from the HUD sprite at a frame. */
  private void drawHudSprite(Graphics g, int x, int y, int w, int h) {
    if (stamp8 != Constants.stamps[8]) return;
    hud.setup(null, 6, null, w, 0, null, false);
    hud.paint(g, x, y, h);
  }

  /** Draw the 2-strip horizontal panel (left + right pixel decorations). */
  private void drawPanel(Graphics g, int x, int y, int w, int h) {
    if (stamp8 != Constants.stamps[8]) return;
    // Frames 0 and 1 are the 2-pixel end pieces, and the two lines join them along the top and
    // bottom edges.
    drawHudSprite(g, x, y, 0, 0);
    drawHudSprite(g, x + w - 2, y, 1, 0);

    g.setColor(0x00ACB1C6);
    g.drawLine(x + 2, y, x + w - 2, y);
    g.setColor(0x00CBD0E4);
    g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
  }

  /** Draw a sprite-composed bar (panel + fill + end cap). */
  private void drawSpriteRow(Graphics g, int x, int y, int w, int fill, int row) {
    if (stamp8 != Constants.stamps[8]) return;
    // Builds the bar from a 2-pixel left cap, 3-pixel middles and a right cap. row picks six table
    // entries (from 0 for row 0, from 6 for row 1); parts 0-2 are filled pieces and 3-5 empty
    // ones, switched for good once the cursor reaches x + fill. Example, w 39 and fill 19: filled
    // cap and middles at offsets 0 to 17, empty middles from 20 to 35, empty right cap at 38.
    int[] frames = {5, 6, 7, 2, 3, 4, 12, 13, 14, 9, 10, 11};
    int rowBase = row * 3 * 2;
    int cursor = x;
    int part = 0;

    while (true) {
        if (cursor >= x + fill) part = 3;

        if (cursor == x) {
            drawHudSprite(g, cursor, y, frames[part + rowBase], 0);
            cursor += 2;
        } else if (cursor + 3 >= x + w) {
            drawHudSprite(g, cursor, y, frames[part + rowBase + 2], 0);
            return;
        } else {
            drawHudSprite(g, cursor, y, frames[part + rowBase + 1], 0);
            cursor += 3;
        }
    }
  }

  private boolean isBottomPanelVisible() {
    if (stamp9 != Constants.stamps[9]) return false;
    return dirtyBottom && GameState.isBottomPanelShown() ? true : false;
  }

  /**
   * Picks the slot by expiry: Integer.MAX_VALUE makes this the persistent top message, any other
   * value the timed bottom one. The text comes from string table textId, with s substituted when
   * given, and is wrapped to viewWidth - 24. An expiry of -1 stores -1 in messageExpire; any other
   * value stores now plus the expiry.
   */
  public static void showMessage(int messageId, String s, int expire, int textId) {
    if (stamp11 != Constants.stamps[11]) return;

    if (messageId == -1) return;

    // Asking again, with a finite expiry, for the bottom message already held changes nothing, so
    // its timer is not restarted.
    if (messageId == bottomMessageId && expire != Integer.MAX_VALUE && expire != Integer.MAX_VALUE) return;
    if (expire == Integer.MAX_VALUE) topMessageId = messageId;
    else bottomMessageId = messageId;

    PakFont font = MathUtil.context.getFont(96);
    StringTable strings;
    String text = (strings = MathUtil.context.getStrings(textId)).get(messageId);
    if (s != null)
      text = StringTable.format(text, new String[] {s});
    messageLines = font.wrapText(text, viewWidth - 24);

    if (expire != -1)
      messageExpire = MathUtil.now() + expire;
    else
      messageExpire = -1;
  }

  /**
   * Drops the timed message and, if a persistent one exists, wraps it again, since messageLines
   * was holding the timed text.
   */
  public final void dismissMessage() {
    if (stamp12 != Constants.stamps[12]) return;
    if (bottomMessageId != -1) {
        bottomMessageId = -1;
        if (topMessageId != -1) {
            showMessage(topMessageId, null, Integer.MAX_VALUE, game.menuMode);
        }
        dirtyBottom = true;
    }
  }

  /**
   * The box is sized to the wrapped lines plus 8 pixels and sits on the view's bottom edge; each
   * line is centered.
   */
  private void drawMessage(Graphics g) {
    if (stamp11 != Constants.stamps[11]) return;
    PakFont font;
    int lineH = (font = MathUtil.context.getFont(96)).lineHeight;

    int blockH = messageLines.length * lineH + 8;
    int y = screenY + viewHeight - blockH;
    g.setColor(0);

    // With only the persistent message and hp above 0, the fill stops 10 pixels short, so the
    // 10-pixel HP bar below stays visible; y was computed first, so the top of the box does not
    // move.
    if (bottomMessageId == -1 && topMessageId != -1 && GameState.hp > 0)
      blockH -= 10;

    g.fillRect(screenX, y, viewWidth, blockH);

    for (int i = 0; i < messageLines.length; i++) {
        int offX = (viewWidth - font.stringWidth(messageLines[i])) / 2;
        drawMessageLine(g, screenX + offX, y + i * lineH + 4, messageLines[i], font);
    }
  }

  /** Draw one message line with an icon at the $ marker. */
  private void drawMessageLine(Graphics g, int x, int y, String line, PakFont font) {
    if (stamp13 != Constants.stamps[13]) return;
    font.drawAligned(g, line, x, y, 0);
    // Draw an icon centered on the $ marker.
    int dollar;
    if ((dollar = line.indexOf("$")) != -1) {
        // Centers the icon on the first $: prefix width plus half the width of the $, minus 1.
        int dx = x + font.stringWidth(line.substring(0, dollar))
              + font.stringWidth(String.valueOf(line.charAt(dollar))) / 2 - 1;
        hud.setup(null, 6, null, 22, 0, null, false);
        hud.paint(g, dx, y, 1);
    }
  }

  /**
   * With the default scales this sets the X velocity to -8 and the Y velocity to 0.
   */
  public static void startShake() {
    if (stamp12 != Constants.stamps[12]) return;
    shakeVelocityX = -2 * shakeScaleX;
    shakeVelocityY = -2 * shakeScaleY;
  }

  /**
   * Each call flips a positive velocity and halves a negative one as it flips it, so starting from
   * -8 the offsets run 4, -4, 2, -2, 1, -1, 0 (integer -1 / -2 is 0) and then stay at 0.
   */
  public static void updateShake() {
    if (stamp12 != Constants.stamps[12]) return;
    if (shakeVelocityX > 0) shakeVelocityX = -shakeVelocityX;
    else if (shakeVelocityX < 0) shakeVelocityX = shakeVelocityX / -2;
    shakeOffsetX = shakeVelocityX;

    if (shakeVelocityY > 0) shakeVelocityY = -shakeVelocityY;
    else if (shakeVelocityY < 0) shakeVelocityY = shakeVelocityY / -2;

    shakeOffsetY = shakeVelocityY;

    // An axis whose shaken camera edge would leave the map is not shaken this frame.
    if (shakeOffsetX != 0 || shakeOffsetY != 0) {
      int ny;
      if ((ny = getWorldY()) > mapPixelHeight - viewHeight || ny < 0)
        shakeOffsetY = 0;

      int nx;
      if ((nx = getWorldX()) + viewWidth - mapPixelWidth > 0 || nx < 0)
        shakeOffsetX = 0;
    }
  }

  /**
   * Two-frame flash started by spawnEffect. Frame 0 fills the clip white and restarts the current
   * object's sprite at frame 1; frame 1 draws image 9 over the clip; then flashFrames returns to
   * -1.
   */
  public static void paintFlash(Graphics g) {
    if (stamp8 != Constants.stamps[8]) return;
    if (flashFrames == -1) return;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (flashFrames > 0) {
      GlyphSheet sheet;
      (sheet = MathUtil.context.getImage(9)).draw(g,
          clipX, clipY, clipWidth, clipHeight);
    } else {
      g.setColor(0x00FFFFFF);
      g.fillRect(clipX, clipY, clipWidth, clipHeight);

      Sprite sprite;
      (sprite = GameState.sprites[GameState.objectSprites[
          GameState.currentObject]]).setFrame(1);
      sprite.start(false, false);
      sprite.advance();
    }

    if (++flashFrames >= 2)
        flashFrames = -1;
  }

  /**
   * Moves each panel 5 pixels per call toward its target and snaps once it is under 5 away, so 0
   * to 104 goes 0, 5, ..., 100, 104. On the call that settles, it reports 0 when the panels cover
   * the whole view (closing menus first), 1 when both are 0, and 2 otherwise.
   */
  public final void updatePanels() {
    if (stamp11 != Constants.stamps[11]) return;
    if (!isPanelSettled()) {

      if (Math.abs(topHeight - targetTopHeight) < 5)
        topHeight = targetTopHeight;
      else
        topHeight += 5 * MathUtil.signOf(targetTopHeight - topHeight);

      if (Math.abs(bottomHeight - targetBottomHeight) < 5)
        bottomHeight = targetBottomHeight;
      else
        bottomHeight += 5 * MathUtil.signOf(targetBottomHeight - bottomHeight);

      if (isPanelSettled()) {
        if (targetTopHeight + targetBottomHeight == viewHeight) {
          MathUtil.context.closeMenus();
          game.onPanelsSettled(0);
        } else if (targetTopHeight + targetBottomHeight == 0)
          game.onPanelsSettled(1);
        else
          game.onPanelsSettled(2);
      }

      // Marks both bars dirty on every animating call, so paintOverlay repaints them around the
      // moving panels.
      dirtyBottom = dirtyTop = true;
    }
  }

  /**
   * Ignored while the panels move. With a choice shown, any key pages on by visibleLines - 1,
   * keeping one line of overlap, and key 8 on the last page releases op 12; with 10 lines and 3
   * per page, pages start at 0, 2, 4, 6, 7, and key 8 at 7 releases. Otherwise key 8 answers a
   * pending choice through event 116, or force-advances the programs once all are a second old.
   */
  public final void handleKey(int key) {
    if (stamp12 != Constants.stamps[12]) return;
    if (!isPanelSettled()) return;

    if (blocked) {
      if (key == 8
          && scrollPos + visibleLines >= choiceLines.length) {
        choiceIndex = -1;
        blocked = false;
      }
      if ((scrollPos = Math.min(choiceLines.length - visibleLines,
          scrollPos + visibleLines - 1)) < 0)
        scrollPos = 0;
    } else if (key == 8) {
        if (GameState.pendingChoice != -1) {
          choiceIndex = -1;
          MathUtil.context
              .postEvent(116, -1, null);
        } else if (isAllReady())
          advanceObjects(true, true);
    }
  }

  /**
   * show splits the whole view between the two panels, with half each and any odd pixel going to
   * the bottom; otherwise both become 50-pixel bars. settle jumps to the targets instead of
   * animating.
   */
  public final void openPanel(boolean show, boolean settle) {
    if (stamp12 != Constants.stamps[12]) return;
    if (show) {
      targetTopHeight = viewHeight / 2;
      targetBottomHeight = viewHeight - targetTopHeight;
    } else
      targetTopHeight = targetBottomHeight = 50;

    choiceIndex = -1;
    if (settle)
        snapPanels();
  }

  /**
   * Sets both targets to 0 and clears the title; settle closes the panels at once.
   */
  public final void closePanel(boolean settle) {
    if (stamp9 != Constants.stamps[9]) return;
    targetTopHeight = targetBottomHeight = 0;
    MathUtil.context.setTitle((String)null);
    if (settle)
        snapPanels();
  }

  /**
   * Opening also resets the game menu to its start entry, and menuShown records the request.
   */
  public final void setPanelOpen(boolean open, boolean settle) {
    if (stamp10 != Constants.stamps[10]) return;
    if (open) {
      game.setMenu(game.menuStart);
      openPanel(settle, false);
    } else
      closePanel(false);
    menuShown = open;
  }

  /**
   * Wraps string choice of table textId to viewWidth - 24 and resets paging; a page holds 45 /
   * lineHeight lines, so 3 for a 15-pixel font. An id past the end of the table shows a
   * placeholder. target 255 means no object; any other object is put in menu state 2 and focused,
   * and op 12 later clears that state.
   */
  public final void showChoice(int choice, int target, int textId) {
    if (stamp12 != Constants.stamps[12]) return;
    PakFont font;
    int lineH = (font = MathUtil.context.getFont(96)).lineHeight;
    StringTable strings = MathUtil.context.getStrings(textId);

    choiceIndex = choice;
    scrollPos = 0;
    visibleLines = 45 / lineH;

    if (strings.stringCount <= choice) {
      choiceLines = new String[] {"no text available"};
    } else
      choiceLines = font.wrapText(strings.get(choice), viewWidth - 24);

    if (target != 255) {
      GameState.setState(target, 2);
      game.focusChoice(target);
    }
  }

  /** Immediately snap panels to their target heights. */
  public static void snapPanels() {
    if (stamp13 != Constants.stamps[13]) return;
    bottomHeight = targetBottomHeight;
    topHeight = targetTopHeight;
  }

  public static boolean isPanelSettled() {
    if (stamp13 != Constants.stamps[13]) return false;
    return !(bottomHeight != targetBottomHeight || topHeight != targetTopHeight) ? true : false;
  }

  /**
   * Open only when both target heights are nonzero, so a panel that is closing counts as closed at
   * once.
   */
  public static boolean isPanelOpen() {
    if (stamp11 != Constants.stamps[11]) return false;
    return targetBottomHeight == 0 || targetTopHeight == 0 ? false : true;
  }

  /**
   * Fills both panels black. Once they are settled it draws the mode-2 title (only when the view
   * is not fully covered and programs are a second old), then the choice page or the dialogue
   * prompts, then the continue indicator.
   */
  private void paintPanels(Graphics g) {
    if (stamp11 != Constants.stamps[11]) return;
    if (topHeight > 0 || bottomHeight > 0) {
      int bottomY = viewHeight - bottomHeight;

      g.setColor(0);
      g.fillRect(0, 0, viewWidth,topHeight);
      g.fillRect(0, bottomY, viewWidth, bottomHeight);

      GameContext ctx;
      PakFont font;
      int lineH = (font = (ctx = MathUtil.context).getFont(96)).lineHeight;
      if (isPanelSettled()) {
        if (isAllReady() && topHeight + bottomHeight != viewHeight
              && GameState.mode == 2) {

            String title = ctx.getStrings(94).get(12);
            drawMessageLine(g, screenX
                  + (viewWidth - font.stringWidth(title)) / 2,
                  (topHeight - lineH) / 2, title, font);
        }

        if (choiceIndex != -1) {
          int listY = bottomY ;

          int textX = screenX + 12;
          // Centers the shown lines vertically in the bottom panel, less 5 pixels.
          int textY = (bottomHeight - 5
                - Math.min(visibleLines, choiceLines.length) * lineH) / 2;

          for (int line = scrollPos;
                line < scrollPos + visibleLines && line < choiceLines.length;
                line++) {
                    font.drawAligned(g, choiceLines[line], textX, listY + textY, 0);
                    textY += lineH;
          }
        } else if (GameState.dialogueOpen) {
          if (GameState.mode == 1) {
            int glyph = game.isBlinking() ? 6 : 3;
            font.drawAligned(g, ctx.getStrings(94).get(glyph),
                screenX + viewWidth / 2, topHeight, 33); // BOTTOM + HCENTER
          } else if (GameState.mode == 0) {
            font.drawAligned(g, ctx.getStrings(94)
                    .get(game.isLit() ? 5 : 4), screenX
                    + viewWidth / 2, bottomY + bottomHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (GameState.maxHp != -1 && GameState.hp >= GameState.maxHp)
              font.drawAligned(g, ctx.getStrings(94)
                      .get(7), screenX + viewWidth / 2,
                      bottomY + lineH + bottomHeight / 2,  Graphics.VCENTER | Graphics.HCENTER);
          }
        }

        if (GameState.mode == 2 && choiceIndex != -1 || GameState.dialogueOpen) {
          drawHudSprite(g, screenX, screenY + viewHeight, 23, 36);
        }
      }
    }
  }

  /**
   * Round-robin search: starts at the pool's cursor, wraps within the pool, returns the first slot
   * whose type is -1 and moves the cursor past it. Example: pool 2 with cursor 240, slot 240 used
   * and 241 free returns 241 and leaves the cursor at 242, and a slot found at 269 wraps the
   * cursor to 240. The slot stays free until a type is set in it, as spawnEffect does.
   */
  public static int allocSprite(int pool) {
    if (stamp12 != Constants.stamps[12]) return 0;
    /*
     * Allocate a free object slot from the specified pool.
     * pool 1: slots 0-239
     * pool 2: slots 240-269
     * pool 3: slots 270-289
     * Returns the slot index or -1 if no pool matched.
     */

    int start;
    int low;
    int high;
    switch (pool) {
    case 1:
      start = poolCursor1;
      low = 0;
      high = 240;
      break;
    case 2:
      start = poolCursor2;
      low = 240;
      high = 270;
      break;
    case 3:
      start = poolCursor3;
      low = 270;
      high = 290;
      break;
    default:
      return -1;
    }

    int cursor = start;
    while (GameState.objectTypes[cursor] != -1) {
      if(++cursor >= high)
       cursor = low;
    }

    int found = cursor;
    if (++cursor >= high)
      cursor = low;

    switch (pool) {
    case 1:
      poolCursor1 = cursor;
      break;
    case 2:
      poolCursor2 = cursor;
      break;
    case 3:
      poolCursor3 = cursor;
      break;
    }

    return found;
  }

  /**
   * Frees the slot for allocSprite by setting its type to -1 and resets its state and height;
   * regular slots below 240 are also cleared in GameState.
   */
  public static void freeSprite(int index) {
    if (stamp11 != Constants.stamps[11]) return;
    // Free an object slot back to the pool.
    GameState.objectTypes[index] = -1;
    GameState.objectStates[index] = 0;
    GameState.heights[index] = -1;

    if (index < 240) GameState.clearSlot(index);
  }

  /**
   * Sizes the grid at one cell per 4x4 tiles, rounded up, so a 30x17 map gives 8 x 5 = 40 cells.
   * Empties every cell and unlinks all 290 object slots; cellNext and cellPrev must already hold
   * 290 entries.
   */
  public static void initGrid() {
    if (stamp11 != Constants.stamps[11]) return;
    cellCols = MathUtil.ceilDiv(mapCols, 4);
    cellRows = MathUtil.ceilDiv(mapRows, 4);
    cellTotal = cellCols * cellRows;
    cellHead = new int[cellTotal];
    int i = 0;
    while (i < cellTotal) cellHead[i++] = -1;

    for (int k = 0; k < 290; k++)
        cellNext[k] = cellPrev[k] = -1;
    overlapCount = nearbyCount = 0;
  }

  /**
   * Pushes the object onto its cell's list; >> 8 turns 1/16-pixel units into tiles and >> 2 turns
   * tiles into cells. Example: position (2000, 5000) is tile (7, 19), cell (1, 4), index 1 + 4 *
   * cellCols.
   */
  public static void gridInsert(int index) {
    if (stamp8 != Constants.stamps[8])
      return;
    gridLink(index, (GameState.posX[index] >> 8 >> 2)
          + (GameState.posY[index] >> 8 >> 2) * cellCols);
  }

  /**
   * Pushes index onto the front of the cell's list in constant time, and the old head's prev now
   * points back at it.
   */
  private static void gridLink(int index, int cell) {
    if (stamp11 != Constants.stamps[11]) return;
    int head;
    if ((head = cellHead[cell]) != -1)
        cellPrev[head] = index;

    cellNext[index] = head;
    cellHead[cell] = index;
  }

  /**
   * Finds the cell from the object's current position, so it must run before the position changes.
   * It unlinks the object in constant time, moving the head on when the object was first; cells at
   * or past cellTotal are ignored.
   */
  public static void gridRemove(int index) {
    if (stamp11 != Constants.stamps[11]) return;
    int cell;
    if ((cell = (GameState.posX[index] >> 8 >> 2)
          + (GameState.posY[index] >> 8 >> 2) * cellCols) >= cellTotal)
      return;

    int prev = cellPrev[index];
    int next = cellNext[index];
    cellPrev[index] = -1;
    cellNext[index] = -1;

    if (cellHead[cell] == index)
        cellHead[cell] = next;

    if (prev != -1)
        cellNext[prev] = next;
    if (next != -1)
        cellPrev[next] = prev;
  }

  /**
   * Relinks only when the old and new positions fall in different cells; gridRemove reads the
   * object's stored position, so that must still be the old one.
   */
  public static void gridMove(int index, int oldX, int oldY, int newX, int newY) {
    if (stamp9 != Constants.stamps[9]) return;

    int newCell = (newX >> 8 >> 2)
          + (newY >> 8 >> 2) * cellCols;
    if (newCell != (oldX >> 8 >> 2)
          + (oldY >> 8 >> 2) * cellCols) {
        gridRemove(index);
        gridLink(index, newCell);
    }
  }

  /**
   * Turns a rectangle in 1/16-pixel units into an inclusive cell range clamped to the grid: a
   * negative start becomes 0, and an end at or past the map edge becomes the last cell. Example: x
   * -100 and w 2048 give columns 0 up to the cell of 1948, which is tile 7, cell 1.
   */
  private static void computeCellRange(int x, int y, int w, int h) {
    if (stamp9 != Constants.stamps[9]) return;
    if (x < 0) minCellX = 0;
    else minCellX = x >> 2 >> 8;

    if (y < 0) minCellY = 0;
    else minCellY = y >> 2 >> 8;

    if (x + w >= mapCols << 8) maxCellX = cellCols - 1;
    else maxCellX = (x + w) >> 2 >> 8;

    if (y + h >= mapRows << 8) maxCellY = cellRows - 1;
    else maxCellY = (y + h) >> 2 >> 8;

    cellIndex = minCellX + minCellY * cellCols;
    cellSkip = cellCols - (maxCellX - minCellX) - 1;
  }

  /**
   * Appends every object in the cell rectangle to out and returns how many there are. It advances
   * cellIndex across the range, so it works once per computeCellRange, and out must be large
   * enough for all of them.
   */
  private static int collectCells(int[] out) {
    if (stamp8 != Constants.stamps[8]) return 0;
    int count = 0;
    for (int cy = minCellY; cy <= maxCellY; cy++) {
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int id = cellHead[cellIndex]; id != -1; id = cellNext[id])
                out[count++] = id;
            cellIndex++;
        }
        cellIndex += cellCols - (maxCellX - minCellX) - 1;
    }

    return count;
  }

  /**
   * A square 6144 units (24 tiles) wide, centered on the view center; << 4 converts the center to
   * 1/16-pixel units before 3072 (12 tiles) is subtracted.
   */
  public static void collectNearby() {
    if (stamp8 != Constants.stamps[8])
      return;
    computeCellRange((getWorldX()
          + (viewWidth >> 1) << 4) - 3072,
          (getWorldY() + (viewHeight >> 1) << 4) - 3072,
          6144, 6144);
    nearbyCount = collectCells(nearbyIds);
  }

  /**
   * The view rectangle widened by 32 pixels to the left, right and top and 80 pixels below, all
   * converted to 1/16-pixel units.
   */
  public static void collectOverlapping() {
    if (stamp9 != Constants.stamps[9]) return;
    computeCellRange(getWorldX() - 32 << 4,
          getWorldY() - 32 << 4, viewWidth + 64 << 4, viewHeight + 112 << 4);
    overlapCount = collectCells(overlapIds);
  }

  /**
   * Passes x and y on to updateCellsRadius as object index and radius, then collects that range.
   */
  public static void collectVisible(int x, int y) {
    if (stamp12 != Constants.stamps[12]) return;
    updateCellsRadius(x, y);
    visibleCount = collectCells(visibleIds);
  }

  /**
   * Compares the sprite's screen box with the view, edges included. The box is the anchor offset
   * and size from spriteSizes, grown upward by 16 pixels per level for type 18, raised by its
   * height with flag 0x1000, or grown by its menu sprite's heightOffset.
   */
  public static boolean isOnScreen(int index) {
    if (stamp10 != Constants.stamps[10]) return false;
    int type = GameState.objectTypes[index];
    int[] size = MathUtil.spriteSizes[type];

    // World pixel position adjusted for sprite anchor offset.
    // size[0],[1] = top-left offset; size[2],[3] = w,h.
    int left = toTileX(GameState.posX[index]) + size[0];
    int top = toTileY(GameState.posY[index]) + size[1];
    int w = size[2];
    int h = size[3];

    if (type == 18) {
        h += GameState.levels[index] << 4;
        top -= GameState.levels[index] << 4;
    } else if ((GameState.objectFlags[index] & 0x1000) != 0) {
        top -= GameState.heights[index] >> 4;
    } else if (index < 240 && GameState.menuState[index] != -1) {
        int offH = GameState.sprites[GameState.menuState[index]].heightOffset;
        h += offH;
        top -= offH;
    }

    return left + w < screenX || left >= screenX + viewWidth
          || top + h < screenY || top >= screenY + viewHeight ? false : true;
  }

  /**
   * Range of ±512 units, two tiles, around the object.
   */
  public static void updateCellsAroundObject(int index) {
    if (stamp11 != Constants.stamps[11]) return;
    computeCellRange(GameState.posX[index] - 512,
          GameState.posY[index] - 512, 1024, 1024);
  }

  /**
   * The current object gets a larger range, 4 tiles left, right and above and 5 below (height
   * 2304); other objects get ±2 tiles.
   */
  public static void updateCellsAroundFocus(int index) {
    if (stamp13 != Constants.stamps[13]) return;
    if (index == GameState.currentObject)
        computeCellRange(GameState.posX[index] - 1024,
              GameState.posY[index] - 1024, 2048, 2304);
    else
        computeCellRange(GameState.posX[index] - 512,
              GameState.posY[index] - 512, 1024, 1024);
  }

  /**
   * A square of side 2 * radius centered on the object's position.
   */
  public static void updateCellsRadius(int index, int radius) {
    if (stamp8 != Constants.stamps[8]) return;
    computeCellRange(GameState.posX[index] - radius,
          GameState.posY[index] - radius, radius << 1, radius << 1);
  }

  /**
   * True when the other object's z plus height equals w, and hit box 0 placed at x and at y + w
   * lies inside the other object's hit box, placed at its x and at its y + z.
   */
  public static boolean isSameTile(int x, int y, int w, int index) {
    if (stamp9 != Constants.stamps[9]) return false;
    int[] hb = MathUtil.hitBoxes[0];
    int[] hbOther = MathUtil.hitBoxes[GameState.objectTypes[index]];
    int bottom = y + w;
    int top = GameState.posY[index] + GameState.posZ[index];
    return GameState.posZ[index] + GameState.heights[index] == w &&
          x + hb[0] >= GameState.posX[index] + hbOther[0] &&
          x + hb[2] <= GameState.posX[index] + hbOther[2] &&
          bottom + hb[1] >= top + hbOther[1] &&
          bottom + hb[3] <= top + hbOther[3] ? true : false;
  }

  public static int getSpriteOffset(int index) {
    if (stamp12 != Constants.stamps[12]) return 0;
    // Compute vertical draw offset for an object from its flags:
    //   0x01          : no offset
    //   0x80          : 128
    //   0x10 clear    : 256
    //   else          : 384
    int flags;
    if (((flags = GameState.objectFlags[index]) & 1) != 0)
        return 0;

    if ((flags & 0x80) != 0)
        return 1 << 7;

    return (flags & 0x10) == 0 ? 1 << 8 : 384;
  }


  public static int getSpriteHeight(int index) {
    if (stamp11 != Constants.stamps[11]) return 0;
    // Height offset for sprite rendering.
    if ((GameState.objectFlags[index] & 0x80) != 0)
        return 1 << 6;
    return (GameState.objectFlags[index] & 0x10) == 0 ? 241 : 257;
  }

  public static boolean isInteractive(int index) {
    if (stamp9 != Constants.stamps[9]) return false;
    // Test if an object can be interacted with.
    // Excludes states 14, 16, 0 and 15.
    int state = GameState.objectStates[index];
    return GameState.objectTypes[index] != -1 && state != 14
          && state != 16 && state != 0
          && state != 15 ? true : false;
  }

  /**
   * Scans a two-tile radius for a regular object that has a mask bit, shares the x position and
   * the y + z sum, and sits right above or below by sprite offset. Returns the first match or -1;
   * the scan uses up cellIndex.
   */
  public static int findObjectAt(int index, boolean reverse, int mask) {
    if (stamp13 != Constants.stamps[13]) return 0;

    /*
     * Search for any object matching the flag mask spatially adjacent
     * to the given object.
     */
    updateCellsRadius(index, 512);
    int x = GameState.posX[index];
    int y = GameState.posY[index];
    int z = GameState.posZ[index];
    int offset = getSpriteOffset(index);

    for (int cy = minCellY; cy <= maxCellY; cy++) {
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int id = cellHead[cellIndex]; id != -1; id = cellNext[id]) {
                if (id == index || id >= 240
                          || (GameState.objectFlags[id] & mask) == 0)
                      continue;

                // Must share same X and (Y+Z) composite.
                if (x != GameState.posX[id]
                          || y + z != GameState.posY[id] + GameState.posZ[id])
                      continue;

                if (reverse) {
                    // We're lower: z + offset == other.z.
                    if (z + offset == GameState.posZ[id])
                          return id;
                } else {
                    // We're higher: z == other.z + offset(other).
                    if (z == GameState.posZ[id] + getSpriteOffset(id))
                          return id;
                }
            }

          cellIndex++;
        }

        cellIndex += cellCols - (maxCellX - minCellX) - 1;
    }

    return -1;
  }

  /**
   * Searches a one-tile radius (256 units), and only regular slots below 240 qualify.
   */
  public static void notifyNearby(int index) {
    if (stamp10 != Constants.stamps[10]) return;
    /*
     * For each nearby object with flag 0x20 that is linked to the
     * given object, set its frame from its hit points.
     */
    updateCellsRadius(index, 256);

    for (int cy = minCellY; cy <= maxCellY; cy++) {
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int id = cellHead[cellIndex]; id != -1; id = cellNext[id]) {
              if (id < 240
                    && id != index
                    && (GameState.objectFlags[id] & 0x20) != 0
                    && GameState.isLinked(id, index, 0)) {
                  game.setFrame(id, GameState.hitPoints[id]);
              }
            }

            cellIndex++;
        }

        cellIndex += cellCols - (maxCellX - minCellX) - 1;
    }
  }

  /**
   * gridMove runs first because it needs the old position still stored; after it, the pending next
   * position, height, group and moved flag are copied in from GameState.
   */
  public static void moveObject(int index) {
    if (stamp13 != Constants.stamps[13]) return;
    // Update an object's position in the spatial grid after movement.
    gridMove(index, GameState.posX[index],
          GameState.posY[index], GameState.nextX, GameState.nextY);
    GameState.posX[index] = GameState.nextX;
    GameState.posY[index] = GameState.nextY;
    GameState.posZ[index] = GameState.nextZ;
    GameState.groups[index] = GameState.nextGroup;
    GameState.moved[index] = true;
  }

  /**
   * Divisor for the top health bar: 250 hp on type 0 draws half the bar.
   */
  public static int getObjectRange(int index) {
    if (stamp11 != Constants.stamps[11]) return 0;
    switch (GameState.objectTypes[index])
    {
      case 0: return 500;
      case 9: return GameState.levels[index] == 0 ? 100 : 800;
      case 7: return 30;
      case 8: return 50;
      case 11: return 1;
      case 6: return 0;
      default: return 0;
    }
  }

  /**
   * Angles are 8-bit, and adding 32 centers each quarter, so 224..255 and 0..31 give 0, 32..95
   * give 1, and so on.
   */
  public static int getFacing(int index) {
    if (stamp11 != Constants.stamps[11]) return 0;
    /*
     * Determine which direction an object is facing (4 directions).
     * Returns facing value 0-3.
     */
    return (GameState.angles[index] + 32 & 0xFF) >> 6;
  }

  private static int toDirection(int angle) {
    if (stamp13 != Constants.stamps[13]) return 0;
    return (angle + 32 & 0xFF) >> 6;
  }

  /**
   * Same rounding as getFacing, kept as a multiple of 64: angle 100 gives 128.
   */
  public static int getAngleBits(int index) {
    if (stamp11 != Constants.stamps[11]) return 0;
    return GameState.angles[index] + 32 & 0xC0;
  }

  /**
   * Squared distance in 1/16-pixel units with z added to y: type 8 needs under 0x400000 (2048
   * units, 8 tiles) and type 9 under 3610000 (1900 units); other types never count.
   */
  public static boolean isNearPlayer(int index) {
    if (stamp13 != Constants.stamps[13]) return false;
    // Check if an object is within range of the player.
    // Compares distance from the given object to the current object.
    int dx, dy;
    int dist2 = (dx = GameState.posX[index] -
          GameState.posX[GameState.currentObject]) * dx +
          (dy = GameState.posY[index] + GameState.posZ[index] -
                (GameState.posY[GameState.currentObject] + GameState.posZ[GameState.currentObject])) * dy;
    switch (GameState.objectTypes[index]) {
     case 8:
       return dist2 < 0x400000 ? true : false;
     case 9:
       return dist2 < 3610000 ? true : false;
     default:
       return false;
    }
  }

  public static int findTarget() {
    if (stamp10 != Constants.stamps[10]) return 0;
    /*
     * Find the best attack target in the player's cone/range.
     * Returns the target array index.
     */
    int current = GameState.currentObject;
    int bestType = -1;
    int bestDist = -1;

    int obj = -1;
    int px = GameState.posX[current];
    int py = GameState.posY[current] - 257;
    int facing = getFacing(current);
    int range;
    // Weapon range determines attack reach.
    if (GameState.equipped[current] != -1)
      range = MathUtil.equipFrames[GameState.equipped[current] - 77][3];
    else
      range = 512;

    // Scans 1200 units around the player; copying cellIndex into ci leaves the shared walk state
    // untouched.
    updateCellsRadius(current, 1200);
    int sx = minCellX;
    int sy = minCellY;
    int ex = maxCellX;
    int ey = maxCellY;
    int ci = cellIndex;

    for (int cy = sy; cy <= ey; cy++) {
        for (int cx = sx; cx <= ex; cx++) {
            for (int id = cellHead[ci]; id != -1; id = cellNext[id]) {
              if (id >= 240 || id == -1 || id == current) continue;

              int dx;
              int dy;

              // A type 6 object in state 7 within 512 units and in the facing direction blocks the
              // attack: blockedMove is set and -1 is returned.
              if (GameState.objectTypes[id] == 6
                    && GameState.objectStates[id] == 7) {
                  dx = GameState.posX[id] - GameState.posX[current];
                  dy = GameState.posY[id] - GameState.posY[current];

                  if (dx * dx + dy * dy <= 0x40000
                        && facing == toDirection(MathUtil.atan2Index(dx, dy))) {
                    GameState.blockedMove = true;
                    return -1;
                  }
                  continue;
              }

              if ((GameState.objectFlags[id] & 0x400) != 0)
                continue;

              int typeRange;
              if ((typeRange = MathUtil.aggroRange[GameState.objectTypes[id]]) == 0)
                continue;

              dx = GameState.posX[id] - px;
              dy = GameState.posY[id] - 257 - py;

              boolean inCone;
              // Quadrant test with slope 2: facing 0 keeps points with |dy| <= 2 * dx, facing 2
              // the mirror image with dx <= 0, facing 1 keeps 2 * dy >= |dx| and facing 3 keeps 2
              // * dy <= -|dx|.
              switch (facing)
              {
                case 0:
                  inCone = dy >= -2 * dx && dy <= 2 * dx;
                  break;
                case 1:
                  inCone = 2 * dy >= -dx && 2 * dy >= dx;
                  break;
                case 2:
                  inCone = dy <= -2 * dx && dy >= 2 * dx;
                  break;
                default:
                  inCone = 2 * dy <= -dx && 2 * dy <= dx;
                  break;
              }

              if (!inCone) continue;
              int d2;
              // Within range, a higher aggro range wins and ties go to the nearer object; range is
              // entry 3 of the equipped item's frames, or 512 with no item.
              if ((d2 = dx * dx + dy * dy) <= range * range &&
                  (obj == -1 || typeRange > bestType ||
                  (typeRange == bestType && d2 < bestDist))) {
                  obj = id;
                  bestDist = d2;
                  bestType = typeRange;
              }
            }

            ci++;
          }

        ci += cellCols - (ex - sx) - 1;
    }

    // Reaching here means nothing blocked, so blockedMove is cleared; the result is -1 when no
    // candidate qualified.
    GameState.blockedMove = false;
    return obj;
  }

  /**
   * Reuses the object's effect slot, or takes one from pool 2 and gives it type 87. Copies the
   * owner's angle and position into it and sets its sprite up with stepsLeft.
   */
  public static void spawnEffect(int spriteId, int effect) {
    if (stamp12 != Constants.stamps[12]) return;
    // Spawn/reuse a visual effect for an object and set its type.
    // Effect 76 -> height 0, 14 frames and starts the screen flash;
    // 77/78 -> 4; otherwise -> 8.  Effects other than 76 start their
    // animation immediately.
    int sprite;
    if ((sprite = GameState.objectSprites[spriteId])
          == -1) {
        sprite = GameState.objectSprites[spriteId]
              = allocSprite(2);
        GameState.objectTypes[sprite] = 87;
    }

    GameState.heights[sprite] = effectTypeFor(effect);
    int stepsLeft;
    // Effect 76 runs 14 steps and starts the flash; others get 1 + (effect - 77) * 3, so 77 gives
    // 1, 78 gives 4 and 79 gives 7.
    if (effect == 76) {
      stepsLeft = 14;
      flashFrames = 0;
    } else
        stepsLeft = 1 + (effect - 77) * 3;

    GameState.angles[sprite] = GameState.angles[spriteId];
    GameState.lastPosX[sprite] = GameState.posX[spriteId];
    GameState.lastPosY[sprite] = GameState.posY[spriteId];
    GameState.sprites[sprite].setup(null, 3, null, stepsLeft, 0, null, false);
    if (effect != 76)
      GameState.sprites[sprite].start(false, false);
  }

  public static int effectTypeFor(int effect) {
    if (stamp13 != Constants.stamps[13]) return 0;
    switch (effect) {
    case 76: return 0;
    case 77:
    case 78: return 4;
    default: return 8;
    }
  }

  /**
   * Reverses the patrol by negating the step, then moves to the next distinct waypoint in the new
   * direction.
   */
  public static void reversePatrol(int index) {
    if (stamp10 != Constants.stamps[10]) return;
    GameState.waypointStep[index] = -GameState.waypointStep[index];
    nextWaypoint(index);
  }

  /**
   * Tile coordinates become tile centers: tile 5 is 5 * 256 + 128 = 1408.
   */
  public static int waypointX(int set, int step) {
    if (stamp12 != Constants.stamps[12]) return 0;
    return (waypointTileX[set][waypointOrder[set][step]] << 8) + 128;
  }

  public static int waypointY(int set, int step) {
    if (stamp13 != Constants.stamps[13]) return 0;
    return (waypointTileY[set][waypointOrder[set][step]] << 8) + 128;
  }

  /**
   * Example: index 0 with step 1 gives -1, which wraps to the last entry.
   */
  public static int previousWaypoint(int index, int[][] table) {
    if (stamp12 != Constants.stamps[12]) return 0;
    int set = GameState.waypointSet[index];
    int pos;
    // Reads the previous waypoint (waypointIndex minus waypointStep), wrapping at both ends.
    if ((pos = GameState.waypointIndex[index]
          - GameState.waypointStep[index]) >= waypointOrder[set].length)
      pos = 0;
    else if (pos < 0)
      pos = waypointOrder[set].length - 1;

    return (table[set][waypointOrder[set][pos]] << 8) + 128;
  }

  /**
   * Example: order {2, 2, 5} at index 0 with step 1 skips index 1, which holds the same entry, and
   * stops at index 2. Does nothing when the object has no waypoint set.
   */
  public static void nextWaypoint(int index) {
    if (stamp11 != Constants.stamps[11]) return;
    /*
     * Step through the object's waypoint order in the direction of its
     * waypoint step, wrapping around, until an entry differs from the
     * starting one.
     */
    int set;
    if ((set = GameState.waypointSet[index]) == -1)
      return;

    int[] order = waypointOrder[set];
    int pos = GameState.waypointIndex[index];
    int startVal = order[pos];

    do {
        if ((pos += GameState.waypointStep[index]) >= order.length)
          pos = 0;
        else if (pos < 0)
          pos = order.length - 1;
    } while (order[pos] == startVal);

    GameState.waypointIndex[index] = pos;
  }

  public static int directionToWaypoint(int index) {
    if (stamp9 != Constants.stamps[9]) return 0;
    int set;
    if ((set = GameState.waypointSet[index]) == -1)
        return -1;

    int pos = GameState.waypointIndex[index];

    int bias = 0;
    if (GameState.objectTypes[index] == 17)
        bias = -128;

    // The result is the atan2Index direction toward the current waypoint, or -1 with no waypoint set.
    // Type 17 aims half a tile higher.
    return MathUtil.atan2Index(waypointX(set, pos) -
          GameState.posX[index], waypointY(set, pos) + bias - GameState.posY[index]);
  }

  /**
   * Keeps advancing while the object stands exactly on its current waypoint, with the same
   * half-tile raise for flag 0x1000 objects, and stops at the first waypoint it is not on.
   */
  public static void skipReachedWaypoints(int index) {
    if (stamp13 != Constants.stamps[13]) return;
    int set;
    if ((set = GameState.waypointSet[index]) == -1)
      return;

    int bias = 0;
    if ((GameState.objectFlags[index] & 0x1000) != 0)
      bias = -128;

    while (true) {
        int pos = GameState.waypointIndex[index];
        int tx = waypointX(set, pos);
        int ty = waypointY(set, pos) + bias;

        if (GameState.posX[index] != tx ||
              GameState.posY[index] != ty) break;

        nextWaypoint(index);
    }
  }

  /**
   * Advances to the next waypoint only when the game accepts placing the object at the current
   * waypoint with its height and dest; otherwise the waypoint stays.
   */
  public static void tryMove(int index, int dest) {
    if (stamp9 != Constants.stamps[9]) return;
    int set;
    if ((set = GameState.waypointSet[index]) == -1)
        return;

    int pos = GameState.waypointIndex[index];
    int tx = waypointX(set, pos);
    int ty = waypointY(set, pos);

    if (game.canPlace(index, tx, ty, GameState.posZ[index], dest))
      nextWaypoint(index);
  }
}
