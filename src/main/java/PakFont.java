/*
 * Measures, draws and word-wraps text on MIDP Graphics using two kinds of glyph data. Each
 * instance parses a font stream into per-glyph metric and sheet-position tables plus sorted
 * character ranges, and the clipped drawing methods use these tables only to decide which
 * characters touch the clip. The static side does the pixel work: lookupGlyph sorts a character
 * into a CJK index ordinal, an ASCII pak record or neither, drawGlyphString turns the matching
 * 1-bit bitmap into ARGB pixels or falls back to the system font, and measureWidth gives advances.
 * The index, both paks and the cell sizes they depend on sit in static fields that load lazily on
 * first use and are shared by all instances.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PakFont
{
	/**
	 * Height of one text line in pixels, used for the vertical clip test and the anchor shifts in
	 * drawAligned.
	 */
	public int lineHeight;
	/**
	 * Distance from the given y to the line top; the drawing methods put the line top at y minus
	 * ascent.
	 */
	private int ascent;
	/**
	 * Extra pixels between characters, read through a byte cast, so stream values above 127 become
	 * negative.
	 */
	public int charSpacing;
	/**
	 * Parallel per-glyph tables indexed by findGlyphIndex results; height and sheet position come
	 * from the row layout rather than from the stream.
	 */
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphYOffsets;
	private short[] glyphSheetX;
	private short[] glyphSheetY;
	/**
	 * rangeStarts must be ascending and non-overlapping for the binary search; rangeBaseIndex
	 * holds the running total of earlier range lengths.
	 */
	private int rangeCount;
	private char[] rangeStarts;
	private int[] rangeLengths;
	private int[] rangeBaseIndex;
	private GlyphSheet sheet;
	/**
	 * Lazily filled caches shared by every instance: the whole CJK pak, the whole ASCII pak, and
	 * the map from a one-character string to its CJK ordinal.
	 */
	public static byte[] cnData=null;
	public static byte[] enData=null;
	public static Hashtable indexTable=null;
	/**
	 * Bits are tested from the most significant one, so bit 7 of a row byte is the leftmost pixel.
	 */
	static int[] bitMasks = {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};	
	/**
	 * Colors are chosen per bitmap row, so these twelve identical entries allow at most twelve
	 * rows.
	 */
	static int[] blackPalette = {0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000,
	0xff000000 , 0xff000000 , 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000};
	static int[] whitePalette = {0xffffffff,0xffffffff, 0xffffffff,0xffffffff, 0xffffffff,0xffffffff,
	0xffffffff , 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff} ;	
	/**
	 * Defaults until loadIndex overwrites cnCellSize, cellWidth and enCellSize; pak file names use
	 * these sizes, so the index has to load before either pak.
	 */
	static int cnCellSize = 10;
	static int enCellSize = 10;		
	static int cellWidth = 10;
	static int fallbackWidth = 6 ;
	/**
	 * Each ASCII pak record is this one width byte followed by enCellSize row bytes.
	 */
	static int enHeaderSize = 1;	
	/**
	 * Characters from 32 up to but excluding 126 use the ASCII pak; the test is strict, so '~'
	 * goes to the CJK index.
	 */
	static int firstPrintable = 32; 
	static int lastAsciiChar = 126; 
    public PakFont(InputStream in) throws Exception {this(in, null);}
   public PakFont(InputStream in, byte[] relieveCode) throws Exception {
        in.read();
        in.read();
        in.read();
        in.read();

        this.lineHeight = in.read();
        this.ascent = in.read();
        this.charSpacing = (byte) in.read();

        // Each row gives its pixel height and glyph count; rowHeights[0] is read before the glyph
        // loop, so the stream needs at least one row.
        int rowCount = in.read();
        int[] rowHeights = new int[rowCount];
        int[] rowCharCounts = new int[rowCount];

        for (int i = 0; i < rowCount; ++i) {
            rowHeights[i] = in.read();
            rowCharCounts[i] = in.read();
        }

        // Low byte first.
        int totalChars = in.read() | (in.read() << 8);
        this.glyphWidths = new byte[totalChars];
        this.glyphHeights = new byte[totalChars];
        this.glyphYOffsets = new byte[totalChars];
        this.glyphSheetX = new short[totalChars];
        this.glyphSheetY = new short[totalChars];

        int rowIndex = 0;
        int charInRow = 0;
        int currentRowHeight = rowHeights[0];
        int currentY = 0;
        int currentX = 0;

        // Lays glyphs out left to right: x grows by each width and resets when the row's count is
        // reached, while y grows by that row's height. Example: heights 12 and 14, counts 2 and 1,
        // widths 5, 7, 6 give positions (0,0), (5,0), (0,12).
        for (int j = 0; j < totalChars; ++j) {
            this.glyphWidths[j] = (byte) in.read();
            this.glyphYOffsets[j] = (byte) in.read();
            this.glyphHeights[j] = (byte) currentRowHeight;
            this.glyphSheetY[j] = (short) currentY;
            this.glyphSheetX[j] = (short) currentX;
            currentX += this.glyphWidths[j];
            charInRow++;

            if (charInRow >= rowCharCounts[rowIndex]) {
                charInRow = 0;
                currentX = 0;
                currentY += currentRowHeight;
                rowIndex++;

                if (rowIndex < rowCount) {
                    currentRowHeight = rowHeights[rowIndex];
                }
            }
        }

        // Each range start is two bytes, low first, and each length one byte, so a range holds at
        // most 255 characters.
        this.rangeCount = in.read() | (in.read() << 8);
        this.rangeStarts = new char[this.rangeCount];
        this.rangeLengths = new int[this.rangeCount];
        this.rangeBaseIndex = new int[this.rangeCount];

        int baseIdx = 0;
        for (int k = 0; k < this.rangeCount; ++k) {
            this.rangeStarts[k] = (char) (in.read() | (in.read() << 8));
            this.rangeLengths[k] = in.read();
            // Example: lengths 95 then 10 give bases 0 and 95.
            this.rangeBaseIndex[k] = baseIdx;
            baseIdx += this.rangeLengths[k];
        }

        // High byte first, unlike the counts above; the rest of the stream goes to GlyphSheet.
        int imageSize = (in.read() << 8) | in.read();
        this.sheet = new GlyphSheet(in, imageSize, 0, relieveCode, false);
    }
	public final void selectPage(int p) {
		sheet.selectPage(p);
	}

	/**
	 * Walks txt from the line top at y minus ascent, skipping characters whose glyph box misses
	 * the clip and stopping once the pen passes the clip's right edge; anchor reaches
	 * drawGlyphString, where 1 or 4 means black pixels and anything else white.
	 */
	public final void drawTextClippedMode(Graphics g, String txt, int x, int y, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int top = y - ascent;
		// Drops the whole line when the band from top to top plus lineHeight lies fully above or
		// below the clip.
		if (top > clipY + clipH || top + lineHeight < clipY) return;
		int sx = x;
		for (int i = 0, n = txt.length(); i < n && sx <= clipX + clipW;
				sx += measureWidth(txt.charAt(i)+"") + charSpacing, i++) {
			char c = txt.charAt(i);
			int idx = findGlyphIndex(c);
			int ox = sx, oy = top + glyphYOffsets[idx];
			int w = glyphWidths[idx], h = glyphHeights[idx];
			if (sx + w <= clipX) continue;
			// Intersects glyph box and clip. Example: clip x from 0 to 100, a glyph at 96 with
			// width 8 gives tx 96 and tw 4, so it is drawn.
			int ty = (clipY > oy) ? clipY : oy;
			int th = (clipY + clipH <= oy + h) ? clipY + clipH - ty : oy + h - ty;
			int tx = (clipX > ox) ? clipX : ox;
			int tw = (clipX + clipW <= ox + w) ? clipX + clipW - tx : ox + w - tx;
			if (th <= 0 || tw <= 0) continue;
			// Position 20 is TOP|LEFT, and the glyph is drawn at the line top; its offset only
			// affects the clip test.
			drawGlyphString(g, txt.charAt(i)+"", sx, top, 20, anchor);
		}
	}
	/**
	 * Same clipping walk as drawTextClippedMode, but anchor 0 makes drawGlyphString draw in white.
	 */
	public final void drawTextClipped(Graphics g, String s, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int oy = y - ascent;
		if (oy > clipY + clipH || oy + lineHeight < clipY) {
			return;
		}

		int sx = x;
		int len = s.length();

		for (int i = 0; i < len && sx <= clipX + clipW;
				sx += measureWidth(s.charAt(i)+"") + charSpacing, i++) {
			char c = s.charAt(i);
			oy=y - ascent;
			
			int glyphIndex = findGlyphIndex(c);
			int ox = sx, glyphY = oy + glyphYOffsets[glyphIndex];
			int gw = glyphWidths[glyphIndex];
			int gh = glyphHeights[glyphIndex];

			if (sx + gw <= clipX) {
				continue;
			}

			int top = (clipY > glyphY) ? clipY : glyphY;
			// bottom and right take the nearer of clip edge and glyph edge; a span of zero or less
			// means no overlap.
			int bottom = (clipY + clipH <= glyphY + gh) ? clipY + clipH : glyphY + gh;
			int drawH = bottom - top;

			int left = (clipX > ox) ? clipX : ox;
			int right = (clipX + clipW <= ox + gw) ? clipX + clipW : ox + gw;
			int drawW = right - left;
			if (drawH <= 0 || drawW <= 0) {
				continue;
			}
			drawGlyphString(g, s.charAt(i)+"", sx, y - ascent, 20, 0);
		}
	}

	        /**
	         * Reads a CJK cell size byte, an ASCII cell size byte, a 16-bit count, then that many
	         * UTF strings mapped to their positions. On failure it prints the trace and returns
	         * null without caching, so the next call retries.
	         */
	        public static Hashtable loadIndex() {
	        	if(indexTable!=null) return indexTable;
	        	 try {
	                 DataInputStream dis = new DataInputStream(ResourceLoader.openResource(PakFont.class, "/minisoyo_index.pak"));
	              // 1. 读取文件头
	                 cnCellSize= dis.readByte();
	                 // Keeps the drawRGB scanline length equal to the row stride cnCellSize used
	                 // in drawGlyphString.
	                 cellWidth=cnCellSize;
	                 enCellSize= dis.readByte();
	                 short count = dis.readShort();
	                 // 2. 将后续所有字符存入内存
	                 indexTable = new Hashtable(count);
	                 for (int i = 0; i < count; i++) {
	                     String uchar = dis.readUTF(); // 每次只读取并放入当前这一个字
	                     indexTable.put(uchar, new Integer(i));
	                 }
	                 dis.close();
	             } catch (Exception e) {
					e.printStackTrace();
					return null;
				}
	        	return indexTable;
	        	
	        }
	        
	        public static byte[] loadCnPak() {
	        	if(cnData!=null) return cnData;
	        	 try {
	        		 // Reads the pak in 1 KB chunks into one cached array; a failure returns null
	        		 // and leaves the cache empty.
	        		 DataInputStream dis = new DataInputStream(ResourceLoader.openResource(PakFont.class, "/minisoyo_cn_"+cnCellSize+".pak"));
	                 byte[] tmp = new byte[1024];
	                 int len;
	                 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	                 while ((len = dis.read(tmp)) != -1) {
	                     buffer.write(tmp, 0, len);
	                 }
	                 cnData = buffer.toByteArray();
	                 dis.close();
	                 buffer.close();
	                 return cnData;
	             } catch (Exception e) {
					e.printStackTrace();
					return null;
				}
	        }
	        
	        public static byte[] loadEnPak() {
	        	if(enData!=null) return enData;
	        	 try {
	        		 DataInputStream dis = new DataInputStream(ResourceLoader.openResource(PakFont.class, "/minisoyo_en_"+enCellSize+".pak"));
	                 byte[] tmp = new byte[1024];
	                 int len;
	                 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	                 while ((len = dis.read(tmp)) != -1) {
	                     buffer.write(tmp, 0, len);
	                 }
	                 enData = buffer.toByteArray();
	                 dis.close();
	                 buffer.close();
	                 return enData;
	             } catch (Exception e) {
					e.printStackTrace();
					return null;
				}
	        }
	        	
	        /**
	         * A positive result is the CJK ordinal plus one, 0 to -93 is the negated offset of an
	         * ASCII character from 32, and -255 means neither. Example: "A" is 65 and gives -33; a
	         * space gives 0. Only the first character is range-checked, and an empty string
	         * throws.
	         */
	        public static int lookupGlyph(String s) {
	        	Hashtable index = loadIndex();
	        		if (s.charAt(0) < firstPrintable ) {
	        		return -255;
	        	}
	        		if (s.charAt(0)< lastAsciiChar) {
	        		return - (s.charAt(0)-firstPrintable);
	        	}
	           // 检查index中是否存在uChar
	           Integer indexObj = (Integer) index.get(s);
	           if (indexObj == null)
					return -255;

				// Adding one keeps CJK results above the space's 0.
				return indexObj.intValue() + 1;
	        }

	        /**
	         * Sums 12 per CJK character, the ASCII record's width byte, and 7 for anything else.
	         * Example with enCellSize 10: 'A' reads the byte at 33 times 11, offset 363.
	         */
	        public static int measureWidth(String uChar) {
	        	int ret =0;
	        	char[] tmp= uChar.toCharArray();
	        	for (int j = 0; j < tmp.length; j++) {
	        		int index = lookupGlyph(tmp[j]+"");
	    			if (index > 0) {
	    					ret += 12;
	    			} else if(index<=0&&index>-255) {
	    				index = -index;

	    				int lenOff =  (index) * (enCellSize+enHeaderSize);
	    				
	    				byte[] pak= loadEnPak();

	    				ret+= pak[lenOff++];
	    			} else {
	    				ret+=7;
	    			}
				}

	        	return ret;
	        }
	        
	        /**
	         * Draws one character with its top-left at x, y and returns its advance. Unset pixels
	         * stay 0, which drawRGB with alpha processing leaves transparent.
	         */
	        public static int drawGlyphString(Graphics g, String uChar, int x, int y, int position, int anchor) {
	        	int index = lookupGlyph(uChar);
	        	if (index > 0) {
	        		try {
	        			index -= 1;
	            		// Each CJK record has two bytes per row. Example: cnCellSize 10 and
	            		// ordinal 3 give offset 60.
	            		int lenOff = index * 2 * cnCellSize;
	        			int[] imageData = new int[cellWidth * cnCellSize];
						byte[] pak = loadCnPak();
						for(int i=0; i<cnCellSize; i++)  {
							// The first byte covers columns 0 to 7; the second covers columns from
							// 8 up to cnCellSize minus 1, so with size 10 only its top two bits
							// are used.
							byte colData = pak[lenOff++];
							if (colData != 0)  {
								for(int j=0; j<8; j++)    {
									if ((colData & bitMasks[j]) == bitMasks[j]) {
										if ((anchor == 1) || (anchor == 4)) {
											imageData[(i *cnCellSize) + j] = blackPalette[i];
										} else {
											imageData[(i *cnCellSize) + j] = whitePalette[i];
										}
									}
								}
							}
							
							colData = pak[lenOff++];
							if (colData != 0) {
								for(int j=0; j<(cnCellSize-8); j++) {
									if ((colData & bitMasks[j]) == bitMasks[j]) {
										if ((anchor == 1) || (anchor == 4)) {
											imageData[i*cnCellSize+j+8] = blackPalette[i];
										} else {
											imageData[i*cnCellSize+j+8] = whitePalette[i];
										}
									}
								}
							}
						}
						g.drawRGB(imageData, 0, cellWidth, x, y, 
								cellWidth, cnCellSize, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        		// The cell width is returned even if the block above threw.
	        		return cellWidth;
	        	} else {
	        		// Neither table knows the character: four copies offset one pixel each way in
	        		// 0x205000 form an outline, then white goes on top, and the advance is the
	        		// font's width.
	        		if(index==-255) {
	        			g.setColor(0x205000);
	                    g.drawString(uChar, x - 1, y, position);
	                    g.drawString(uChar, x + 1, y, position);
	                    g.drawString(uChar, x, y - 1, position);
	                    g.drawString(uChar, x, y + 1, position);
	                    g.setColor(0xFFFFFF);
	                    g.drawString(uChar, x, y, position);
	        			return g.getFont().stringWidth(uChar);
	        			
	        		}else {
	        			index = -index;
	        			
	        			
	        		try {
	        		// A width byte, then one byte per row with bit 7 leftmost.
	        		int lenOff = index * (enCellSize + enHeaderSize);
	        			
	        			byte[] bmpData = loadEnPak();
	        			
	        		int bmpWidth = bmpData[lenOff++];

	        			int[] imageData = new int[bmpWidth*enCellSize];

	        			for(int i=0; i<enCellSize; i++) {
	        			     byte colData = bmpData[lenOff++];
	        			     if (colData != 0) {
	        			        //if we sense any color in byte....
	        			        for(int j=0; j<bmpWidth; j++) {
	        			          if ((colData & bitMasks[j]) == bitMasks[j]) {
	        			            if ((anchor == 1) || (anchor == 4)) {
	        			            	imageData[i*bmpWidth+j]=blackPalette[i];
	        			            } else {
	        			            	imageData[i*bmpWidth+j]=whitePalette[i];
	        			            }
	        			          }
	        			        }
	        			     }
	        			}
	        			g.drawRGB(imageData, 0, bmpWidth, x, y, 
	        					bmpWidth, enCellSize, true);
	        			return bmpWidth;
					} catch (Exception e) {
						e.printStackTrace();
					}}
	        	}
	           // Reached only when the ASCII path throws.
	           return fallbackWidth;
	        }
	        
/**
 * RIGHT (0x8) moves x left by the full width, HCENTER (0x1) by half; BOTTOM (0x20) moves y up by
 * lineHeight, VCENTER (0x2) by half. Example: width 41 centered moves x left by 20.
 */
public final void drawAligned(Graphics g, String s, int x, int y, int anchor) {
		int width = stringWidth(s);
		if ((anchor & 0x8) != 0)
			x -= width;
		else if ((anchor & 0x1) != 0)
			x -= width >> 1;
		if ((anchor & 0x20) != 0)
			y -= lineHeight;
		else if ((anchor & 0x2) != 0)
			y -= lineHeight >> 1;
		drawTextClipped(g, s, x, y);
	}
	/**
	 * Adds width plus charSpacing per character, then removes one spacing when there are at least
	 * two. Example: widths 5 and 6 with spacing 1 give 12; a single width-5 character gives 6.
	 */
	public final int stringWidth(String s) {
		int w = 0;
   	   for (int i = s.length() - 1; i >= 0; i--) {
   		   char c = s.charAt(i);

	            w +=  charWidth(c) +charSpacing;
	        }

		if (s.length() > 1)
			w -= charSpacing;
		return w;
	}
	public final int charWidth(char c) {
		return measureWidth(c+"");
	}
 /**
  * Binary search over ranges by start; a miss returns glyph 0. Example: ranges 32 with length 95
  * and base 0, then 0x4E00 with length 10 and base 95, map 0x4E03 to 98.
  */
 private int findGlyphIndex(char c) {
	        int left = 0, right = rangeCount - 1;
	        while (left <= right) {
	            int mid = (left + right) >> 1;
	            if (c < rangeStarts[mid]) {
	                // 小于当前区间起点，左区间继续查找
	                right = mid - 1;
	            } else if (c < rangeStarts[mid] + rangeLengths[mid]) {
	                // 在当前区间范围内
	                return rangeBaseIndex[mid] + c - rangeStarts[mid];
	            } else {
	                // 大于当前区间，右区间继续查找
	                left = mid + 1;
	            }
	        }
	        // 未找到，返回默认索引
	        return 0;
	    }
	/**
	 * Splits s into lines no wider than w, breaking at spaces or at '\n'; each line is a start and
	 * end pair in chunks, so at most 200 lines fit.
	 */
	public final String[] wrapText(String s, int w) {
		int chunkCount = 0;
		short[] chunks = new short[400];
		int len = s.length();
		 int lineWidth=0;
         int width=0;
 		int start=0;
 		 int end=0;
 		 int lineStart=0;
 		 char ch;
      	int index=0;
      	while (index<len) {
      	   
             // width is the pending word, lineWidth the words already on the line, end the last
             // break point and start where the next line would begin.
             ch=s.charAt(index++);
             if ((ch==' ')||(ch=='\n')) {
          	   lineWidth+=width;
          	   end=index-1;
          	   start=index;
          	   width=0;
         	if(ch==' ')
         	{
         		// A space stays with the following word, so its width counts on that word's line.
         		start=index-1;
         		width=charWidth(ch) +charSpacing;
         	}
             }
             else	width+=charWidth(ch) +charSpacing;
			if ((lineWidth+width <= w)&&(ch!='\n')) continue;
			// A word wider than the line alone is broken before the character that overflows.
			if ((end == lineStart)&&(ch!='\n')) {
				end = start = index-1;
				width = charWidth(ch) +charSpacing;
			}
			chunks[chunkCount++] = (short) lineStart;
			chunks[chunkCount++] = (short) end;
			
			// Leading spaces of the new line are dropped, removing their width without
			// charSpacing.
			while (start < s.length()&&s.charAt(start) == ' ') {
				 start++;	        		                  
				 width-=charWidth(' ') ;
			}
			lineWidth=0;
            lineStart = start;
			end = start;
		}
		// Example: "ab\ncd" with room gives "ab", then this tail gives "cd".
		if (width != 0) {
			chunks[chunkCount++] = (short) lineStart;
			chunks[chunkCount++] = (short) index;
		}

		int lines = chunkCount >> 1;
		String[] text = new String[lines];
		for (int i = 0; i < lines; i++)
			text[i] = s.substring(chunks[i << 1], chunks[(i << 1) + 1]);
		return text;
	}
}
