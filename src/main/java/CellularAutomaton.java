/*
 * Runs a wrapping two-dimensional cellular automaton whose cells are packed 64-bit words, scores
 * the closed paths that form in it, and paints the grid with java.awt. Each step() computes
 * nextGrid from grid, either over a list of active cells or over the whole grid with a
 * cached-window sweep. It then applies random mutation, updates the record list, swaps the two
 * buffers and wakes the neighbours of cells that changed. Nearly all state, including loop indices
 * and the neighbour values passed between methods, lives in public static fields, so the methods
 * must run one at a time and in the order step() uses. drawChanged and drawAll read grid after the
 * swap and use a per-cell colour cache to skip cells whose palette index has not changed.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Random;

/**
 * All members are static, so there is one automaton per class loader. init must run before step or
 * any draw method, because it allocates every array they index.
 */
public class CellularAutomaton {
	/**
	 * grid holds the current generation and nextGrid receives the next; step() swaps them through
	 * swapGrid. Both are indexed [x][y]. In each word, bits 0-1 are the two bits recomputed
	 * through ruleTable, bits 2-5 and 6-9 pick the two tables, bits 10-11 hold the direction (0,
	 * 1024, 2048 or 3072), bits 12-14 the field tested against 4096-20480, bits 15-18 the state
	 * tested with 491520, bits 19-31 a value copied from the source neighbour each step, and
	 * high-word bits 4-9 the colour.
	 */
	public static long[][] grid, nextGrid, swapGrid;
	
	/**
	 * Records of cells placed by spreadInto while selection is on. Only the first cellCount
	 * entries are live; slots are reused rather than reallocated, and the array grows by 128 when
	 * full. status is -1 after a reset, 0 when expired or when the loop walk fails, 1 when the
	 * colour at the record's position no longer matches, 2 when not yet scored, and otherwise a
	 * score.
	 */
	public static Record[] cells, newCells;
	/**
	 * Scratch pointer to the record being filled, scanned or pruned.
	 */
	public static Record currentCell;
	
	/**
	 * When true, drawing goes to the Graphics passed in and the offsets are reset to 0, instead of
	 * going to GameCanvas.offscreenGraphics.
	 */
	public static boolean useGraphicsOverride = false;
	
	/**
	 * Last palette index painted per cell, with two 16-bit entries per int: column x uses the high
	 * half of colorCache[x >>> 1] when x is odd and the low half when even. -1 fills both halves
	 * with 0xffff, which no computed index equals, so it forces a repaint.
	 */
	public static int[][] colorCache;
	
	/**
	 * Cells written by spreadInto or spawnInto during the current step; stepChanged wakes their
	 * neighbours. The Point objects are allocated up front and mutated in place, and step() resets
	 * changedCount at its start.
	 */
	public static Point[] changedPoints, newChanged;
	public static int changedCapacity;
	public static int changedCount = 0;
	
	/**
	 * Cells stepped by step() and redrawn by drawChanged while activeMode is nonzero. markActive
	 * and activateProbe fill the list, and updateCell shrinks it when a candidate finds no
	 * neighbour pointing in. activeIndex is shared by the step and draw loops, and updateCell
	 * edits it so that a swapped-in entry is revisited.
	 */
	public static Point[] activePoints, newActive;
	public static int activeCapacity, activeCount;
	public static int activeIndex = 0;
	
 	/**
 	 * mutationRate -1 turns randomizeCell off; that method describes the other ranges. cellIndex
 	 * is the loop counter of pruneCells, and cellCount is the number of live records.
 	 */
 	public static int mutationRate, cellIndex, cellCount;
 	
 	/**
 	 * scanIndex is where updateCells resumes its round-robin scan. batchSize is how many records
 	 * it examines per step; pruneCells resets it to eligibleCount / 16, with a floor of 1.
 	 */
 	public static int scanIndex = 0, batchSize = 8;
	
	public static int cellsCapacity;
	
	/**
	 * 0 turns record keeping on: maybeRecord runs, spreadInto calls addCell, and a same-colour
	 * copy takes state 360448. Any other value skips the first two and gives state 393216 instead.
	 */
	public static int noSelection = 0;
	
	public static int randomValue;
	
 	/**
 	 * liveCells counts the cells updateCell handled outside the candidate path this step. A
 	 * nonzero activeMode steps only the active list; 0 sweeps the whole grid through stepGrid.
 	 */
 	public static int liveCells, activeMode = 1;
 	
 	/**
 	 * Result of checkIncoming. It is 1 when a state-163840 neighbour has already written a copy
 	 * into nextGrid at this cell.
 	 */
 	public static int incoming;
 	
	/**
	 * Incremented at the start of each step. It drives mutation timing, record expiry and the
	 * prune every 16 generations.
	 */
	public static int generation;
	/**
	 * Scratch word, mostly a neighbour chosen by a direction; tmpHigh holds its high 32 bits.
	 */
	public static long tmpCell;
	public static int tmpHigh;
	/**
	 * checkSpread sets this to -1, then to the side of the neighbour being tested: 0 up, 1024
	 * right, 2048 down, 3072 left. spreadInto and spawnInto write it into the new cell, and
	 * updateCell reads -1 as meaning that no neighbour points in.
	 */
	public static int direction;
	/**
	 * Makes drawAll clear and repaint everything, and makes drawChanged fall back to drawAll.
	 */
	public static boolean fullRedraw = true;
	/**
	 * Number of extra drawAll calls that keep fullRedraw on. setCellSize sets it to 1, which gives
	 * two cleared frames.
	 */
	public static int fadeFrames;
	/**
	 * Target of every draw call. drawChanged or drawAll sets it before any drawing.
	 */
	public static Graphics graphics;

	// Sliding window over the grid: winRC is row R, column C, starting one cell above and left of the block origin
	public static long win01, win02, win03, win04, win05, win06, win07, win08;
	/**
	 * Rows 0 and 9 and columns 0 and 9 hold the ring of neighbours around the 8x8 block. The strip
	 * loops reuse the same fields for their smaller blocks.
	 */
	public static long win10, win11, win12, win13, win14, win15, win16, win17, win18, win19;
	public static long win20, win21, win22, win23, win24, win25, win26, win27, win28, win29;
	public static long win30, win31, win32, win33, win34, win35, win36, win37, win38, win39;
	public static long win40, win41, win42, win43, win44, win45, win46, win47, win48, win49;
	public static long win50, win51, win52, win53, win54, win55, win56, win57, win58, win59;
	public static long win60, win61, win62, win63, win64, win65, win66, win67, win68, win69;
	public static long win70, win71, win72, win73, win74, win75, win76, win77, win78, win79;
	public static long win80, win81, win82, win83, win84, win85, win86, win87, win88, win89;
	public static long win91, win92, win93, win94, win95, win96, win97, win98;

	/**
	 * Inputs to updateCell: the cell at (curX, curY) and its four wrapped neighbours, which every
	 * caller loads from grid first. sourceNbr is the neighbour that spreadInto or spawnInto copies
	 * from.
	 */
	public static long upNbr, leftNbr, centerNbr, rightNbr, downNbr, sourceNbr;

	/**
	 * Shared scratch values. scratchInt and auxInt are reused by several methods; spreadInto, for
	 * one, overwrites both.
	 */
	public static int scratchInt, auxInt, colorIndex, cellState, drawTmp, coveragePercent, changedIndex, lastColor, offsetX, offsetY;

	/**
	 * One shared source for mutation, spawn colours, record expiry and prune decisions.
	 */
	public static Random random = new Random();
	
	/**
	 * width and height must be powers of two, because the masks below wrap coordinates with &.
	 * stepGrid also needs them to be at least 8, since it reads fixed columns and rows up to index
	 * 7. cellSize is pixels per cell, and drawSize is the painted square inside it.
	 */
	public static int width, height, cellSize = 4, drawSize;
	/**
	 * width - 1 and height - 1. (x - 1) & widthMask wraps x = 0 to widthMask; with width 128, -1 &
	 * 127 = 127.
	 */
	public static int widthMask, heightMask;
	/**
	 * curX and curY are the cell that updateCell writes and that addChanged and addCell record.
	 * probeX and probeY are the cell that activateProbe tests and addActive stores.
	 */
	public static int curX, curY, drawX, drawY, changedX, changedY, probeX, probeY;
	/**
	 * Low 32 bits of the four neighbours, loaded by whichever method tests them.
	 */
	public static int upBits, downBits, rightBits, leftBits;
	/**
	 * Working parts of the word updateCell builds: the low and high halves of the old value, the
	 * bits copied from the source, the new high word, the state override, and the two recomputed
	 * low bits.
	 */
	public static int cellLow, cellHigh, copiedBits, newHigh, neighborState, front;
	
	/**
	 * turnDir is the direction after the field's turn in updateCell. eligibleCount is the number
	 * of scored records that pruneCells counted.
	 */
	public static int turnDir = 0, eligibleCount = 0;

	/**
	 * Pixel span of the whole grid. setSize divides it by width, so width 128 gives cellSize 4.
	 */
	public static int gridSpan = 512;

	/**
	 * Sixteen 32-bit lookup tables. updateCell picks one with a 4-bit field of the cell, then
	 * reads the bit whose index is a 5-bit pattern built from one bit of the cell and one of each
	 * neighbour.
	 */
	public static final int[] ruleTable = {
		(int) Long.parseLong("11111111111111110000000000000000", 2),
		(int) Long.parseLong("11001100110011001100110011001100", 2),
		(int) Long.parseLong("10101010101010101010101010101010", 2),
		(int) Long.parseLong("11111111000000001111111100000000", 2),
		(int) Long.parseLong("01010101101010100101010110101010", 2),
		(int) Long.parseLong("00000000111111111111111100000000", 2),
		(int) Long.parseLong("00110011001100111100110011001100", 2),
		(int) Long.parseLong("01100110011001100110011001100110", 2),
		(int) Long.parseLong("01010101101010101111111111111111", 2),
		(int) Long.parseLong("00110011111111110011001111111111", 2),
		(int) Long.parseLong("00000000000000000101010101010101", 2),
		(int) Long.parseLong("00000000001100110000000000110011", 2),
		(int) Long.parseLong("10101010101010100000000000000000", 2),
		(int) Long.parseLong("11001100000000001100110000000000", 2),
		(int) Long.parseLong("11110000111100001111000011110000", 2),
		(int) Long.parseLong("00001111000011110000111100001111", 2)
	};

	/**
	 * Thirteen ones in bits 0-12. Shifted up 19, it covers bits 19-31, the value streamed from
	 * cell to cell.
	 */
	public static final int lowMask = (int) Long.parseLong("00000000000000000001111111111111",
			2);
	public static final int highMask = lowMask << 19;
	public static final int randomMask = lowMask << 19;
	/**
	 * Bits 4-9 of the high word, where the colour sits. colorMaskLong is the same six bits at
	 * positions 36-41 of the full word.
	 */
	public static final int colorBits = Integer.parseInt("111111", 2) << 4;
	public static final long colorMaskLong = Long.parseLong("111111", 2) << 36;
	/**
	 * Works out to 0x7FFC, bits 2-14: -1, less bits 19-31, less bits 15-18, less bit 1 and less
	 * bit 0.
	 */
	public static final int keepMask = -1 - randomMask - 491520 - 2 - 1;

	public static Color backgroundColor = Color.black;
	/**
	 * dotWhite and dotBlack mark states 131072 and 98304 in drawCellSpecies. gridLineColor draws
	 * the rule bars and markColor the direction ticks.
	 */
	public static Color dotBlack = Color.black;
	public static Color dotWhite = Color.white;
	public static Color gridLineColor = Color.black, markColor = Color.black;
	public static Color[] palette;
	
	/**
	 * drawStyle 0-5 selects the per-cell painter. lengthBias, twistMode, extentMode and calcMode
	 * pick terms in scoreCell; 0 adds nothing.
	 */
	public static int drawStyle = 0, lengthBias = 0, twistMode = 0, extentMode = 0, calcMode = 0;

	/**
	 * lifeSpan must be 2^n - 1 (see addCell). spawnState replaces state 163840 in updateCell when
	 * the growth target is open.
	 */
	public static int lifeSpan = 1023, spawnState = 65536;

	/**
	 * Allocates the record, changed and active lists and the palette, and, through setSize, both
	 * grids. size is used for both width and height, so it must be a power of two of at least 8.
	 */
	public static void init(int size) {
		cellsCapacity = 512;
		cells = new Record[cellsCapacity];
		mutationRate = -1;

		// Records start out allocated, so addCell can fill them without allocating.
		for (int i = 0; i < cellsCapacity; i++)
			cells[i] = new Record(0, 0, 0, 0L);

		// Must come after the records exist, because setSize ends in reset, which marks every
		// record unused.
		setSize(size, size);
		
		changedCapacity = 128;
		changedPoints = new Point[changedCapacity];
		for (int i = 0; i < changedCapacity; i++)
			changedPoints[i] = new Point(0, 0);

		activeCapacity = 128;
		activeCount = 0;
		activePoints = new Point[activeCapacity];
		scratchInt = 0;
		
		while (scratchInt < activeCapacity) {
			activePoints[scratchInt] = new Point(0, 0);
			scratchInt++;
		}
		
		palette = new Color[512];
		palette[0] = new Color(64, 64, 64);

		// Bits 0-2 of the index set red, bits 3-5 green and bits 6-8 blue, each in steps of 32.
		// Index 511 gives (224, 224, 224) and 15 gives (224, 32, 0); entry 0 is the fixed grey
		// above.
		for (int i = 1; i < 512; i++) {
			palette[i] = new Color((i & 7) * 32, ((i & 56) * 4),
					(i & 448) / 2);
		}
	}

	/**
	 * Replaces both grids and the colour cache, so every cell is lost. reset then clears the
	 * record count and the active list.
	 */
	public static void setSize(int width, int height) {
		CellularAutomaton.width = width;
		CellularAutomaton.height = height;

		widthMask = width - 1;
		heightMask = height - 1;

		// Integer division: width 128 gives 4 pixels, and a width above gridSpan gives 0.
		setCellSize(gridSpan / width);

		grid = new long[width][height];
		nextGrid = new long[width][height];
		// One int per pair of columns; see colorCache.
		colorCache = new int[width >>> 1][height];

		for (int x = 0; x < CellularAutomaton.width; x++) {
			for (int y = 0; y < CellularAutomaton.height; y++) {
				grid[x][y] = 0;
				nextGrid[x][y] = 0;
			}
		}

		reset();
	}

	/**
	 * drawSize leaves a one-pixel gap for cells of 3 pixels or more and none below that, so 4
	 * paints 3 and 2 paints 2. The redraw flags make the next two drawAll calls clear the whole
	 * background.
	 */
	public static void setCellSize(int size) {
		cellSize = size;
		drawSize = cellSize - 1;

		if (cellSize < 3)
			drawSize = cellSize;

		fullRedraw = true;
		fadeFrames = 1;
	}

	/**
	 * Zeroes both grids and returns to list stepping with an empty list, so later steps update no
	 * cell until markActive or activateProbe adds some.
	 */
	public static void reset() {
		for(int i = 0; i < cellsCapacity; i++) {
			// Status -1 keeps updateCells from scoring a slot. cellCount 0 also keeps the scan
			// inside an empty range.
			cells[i].status = -1;
		}
		
		cellIndex = 0;
		cellCount = 0;

		for (int x = width; x-- > 0;)
			for (int y = height; y-- > 0;) {
				grid[x][y] = 0;
				nextGrid[x][y] = 0;
			}

		activeMode = 1;
		activeCount = 0;

		fullRedraw = true;
	}

	/**
	 * Same as reset, except that clearGrid keeps cells in state 229376 in both grids.
	 */
	public static void resetCells() {
		for(int i = 0; i < cellsCapacity; i++) {
			cells[i].status = -1;
		}
		
		cellIndex = 0;
		cellCount = 0;

		clearGrid();

		fullRedraw = true;
	}

	// Clears everything except cells in state 229376
	public static void clearGrid() {
		for (int x = width; x-- > 0;)
			for (int y = height; y-- > 0;) {
				if ((grid[x][y] & 491520) != 229376)
					grid[x][y] = 0;
				if ((nextGrid[x][y] & 491520) != 229376)
					nextGrid[x][y] = 0;
			}

		// Back to list stepping with an empty list. The kept cells are not re-added, so they need
		// markActive to be stepped again.
		activeMode = 1;
		activeCount = 0;
	}

	/**
	 * Rebuilds the active list from scratch with every cell whose state bits are nonzero. It loops
	 * on the static probeX and probeY because addActive reads its coordinates from them.
	 */
	public static void markActive() {
		activeCount = 0;

		for (probeX = width; probeX-- > 0;)
			for (probeY = height; probeY-- > 0;)
				if ((grid[probeX][probeY] & 491520) != 0) {
					addActive();
				}
	}

	/**
	 * Order matters. Updates read grid and write nextGrid; mutation and record scanning then act
	 * on nextGrid; and only after the swap does stepChanged test the new generation, which is then
	 * in grid.
	 */
	public final static void step() {
		generation++;
		changedCount = 0;
		liveCells = 0;

		// Step the active cells only, or sweep the whole grid
		if (activeMode != 0) {
			// In list mode each entry's four wrapped neighbours are loaded directly. updateCell
			// may remove the entry and step activeIndex back, so the entry moved into this slot is
			// processed next.
			for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
				curX = activePoints[activeIndex].x;
				curY = activePoints[activeIndex].y;
				upNbr = (grid[curX][(curY - 1) & heightMask]);
				leftNbr = (grid[(curX - 1) & widthMask][curY]);
				centerNbr = (grid[curX][curY]);
				rightNbr = (grid[(curX + 1) & widthMask][curY]);
				downNbr = (grid[curX][(curY + 1) & heightMask]);
				updateCell();
			}
		} else {
			stepGrid();
		}

		randomizeCell();

		maybeRecord();

		// After the swap, grid is the new generation and nextGrid holds the old one. The next step
		// overwrites nextGrid only at the cells updateCell visits or mutation touches.
		swapGrid = grid;
		grid = nextGrid;
		nextGrid = swapGrid;

		stepChanged();
	}

	/**
	 * Sweeps all of grid but updates only cells whose state bits are at least 32768. The wrapping
	 * border is done first with masked indices. The inside is then covered, with no wrapping, by
	 * strips 2 and 4 cells wide and by 8x8 blocks, whose cached neighbours in the win fields let
	 * one grid read serve several cells. Together the parts cover columns and rows 1 to widthMask
	 * - 1 and 1 to heightMask - 1 exactly when both sizes are powers of two of at least 8.
	 */
	public final static void stepGrid() {
		curY = 0;
		
		while (curY < height) {
			// leftmost
			curX = 0;
			// win10 caches column widthMask, so the leftmost cell can use it as its left neighbour
			// and the rightmost cell can take column 0 (win11) as its right.
			win10 = (grid[widthMask][curY]);
			win11 = (grid[0][curY]);
			// States below 32768 are skipped; updateCell runs only for candidates and live cells.
			if ((win11 & 491520) >= 32768) {
				upNbr = (grid[0][(curY - 1) & heightMask]);
				leftNbr = (win10);
				centerNbr = (win11);
				rightNbr = (grid[1][curY]);
				downNbr = (grid[0][(curY + 1) & heightMask]);
				
				updateCell();
			}
			
			// rightmost
			curX = widthMask;
			// The rightmost cell reuses win10 as its own value and win11 as its wrapped right
			// neighbour.
			if ((win10 & 491520) >= 32768) {
				upNbr = (grid[widthMask][(curY - 1) & heightMask]);
				leftNbr = (grid[widthMask - 1][curY]);
				centerNbr = (win10);
				rightNbr = (win11);
				downNbr = (grid[widthMask][(curY + 1) & heightMask]);

				updateCell();
			}
			curY++;
		}

		// Top and bottom rows of the inner columns. The corners were handled by the loop above.
		curX = 1;
		while (curX < widthMask) {
			// upper
			curY = 0;
			// Row heightMask is the wrapped up neighbour of row 0, and row 0 is the wrapped down
			// neighbour of row heightMask.
			win01 = (grid[curX][heightMask]);
			win11 = (grid[curX][0]);
			if ((win11 & 491520) >= 32768) {
				upNbr = (win01);
				leftNbr = (grid[(curX - 1) & widthMask][0]);
				centerNbr = (win11);
				rightNbr = (grid[(curX + 1) & widthMask][0]);
				downNbr = (grid[curX][1]);
				
				updateCell();
			}
			
			// lower
			curY = heightMask;
			if ((win01 & 491520) >= 32768) {
				upNbr = (grid[curX][heightMask - 1]);
				leftNbr = (grid[(curX - 1) & widthMask][heightMask]);
				centerNbr = (win01);
				rightNbr = (grid[(curX + 1) & widthMask][heightMask]);
				downNbr = (win11);
				
				updateCell();
			}
			curX++;
		}

		// columns 1-2, two rows at a time
		curX = 1;
		// Rows 0 and 1 of columns 1-2 are preloaded as window rows 2 and 3. Each pass shifts them
		// up to rows 0 and 1 before reading two new rows.
		win21 = (grid[1][0]);
		win22 = (grid[2][0]);
		win31 = (grid[1][1]);
		win32 = (grid[2][1]);
		curY = 1;
		// Visits (1,y), (2,y), (2,y+1), (1,y+1), keeping curX and curY on the cell being updated
		// because updateCell writes there.
		while (curY < heightMask) {
			win01 = (win21);
			win02 = (win22);
			win11 = (win31);
			win12 = (win32);
			win10 = (grid[0][curY]);
			win13 = (grid[3][curY]);
			win20 = (grid[0][curY + 1]);
			win21 = (grid[1][curY + 1]);
			win22 = (grid[2][curY + 1]);
			win23 = (grid[3][curY + 1]);
			win31 = (grid[1][curY + 2]);
			win32 = (grid[2][curY + 2]);
			
			if ((win11 & 491520) >= 32768) {
				upNbr = win01;
				leftNbr = win10;
				centerNbr = win11;
				rightNbr = win12;
				downNbr = win21;
			
				updateCell();
			}
			curX++;
			
			if ((win12 & 491520) >= 32768) {
				upNbr = win02;
				leftNbr = win11;
				centerNbr = win12;
				rightNbr = win13;
				downNbr = win22;
			
				updateCell();
			}
			curY++;
			
			if ((win22 & 491520) >= 32768) {
				upNbr = (win12);
				leftNbr = (win21);
				centerNbr = (win22);
				rightNbr = (win23);
				downNbr = (win32);
				
				updateCell();
			}
			curX--;
			
			if ((win21 & 491520) >= 32768) {
				upNbr = (win11);
				leftNbr = (win20);
				centerNbr = (win21);
				rightNbr = (win22);
				downNbr = (win31);
				
				updateCell();
			}
			// Undoes the last row step, then advances two rows to the next pair.
			curY--;
			curY += 2;
		}

		// rows 1-2, two columns at a time
		curY = 1;
		// Columns 2 and 3 of rows 1 and 2 are preloaded as window columns 2 and 3, which each pass
		// shifts to columns 0 and 1.
		win12 = (grid[2][1]);
		win22 = (grid[2][2]);
		win13 = (grid[3][1]);
		win23 = (grid[3][2]);
		curX = 3;
		// Same four-cell order as above, moving two columns right per pass; row 3 is read as the
		// down neighbour of the pair.
		while (curX < widthMask) {
			win10 = (win12);
			win20 = (win22);
			win11 = (win13);
			win21 = (win23);
			win01 = (grid[curX][0]);
			win02 = (grid[curX + 1][0]);
			win12 = (grid[curX + 1][1]);
			win13 = (grid[curX + 2][1]);
			win22 = (grid[curX + 1][2]);
			win23 = (grid[curX + 2][2]);
			win31 = (grid[curX][3]);
			win32 = (grid[curX + 1][3]);

			if ((win11 & 491520) >= 32768) {
				upNbr = win01;
				leftNbr = win10;
				centerNbr = win11;
				rightNbr = win12;
				downNbr = win21;
				
				updateCell();
			}
			curX++;
			
			if ((win12 & 491520) >= 32768) {
				upNbr = win02;
				leftNbr = win11;
				centerNbr = win12;
				rightNbr = win13;
				downNbr = win22;
				
				updateCell();
			}
			curY++;
			
			if ((win22 & 491520) >= 32768) {
				upNbr = (win12);
				leftNbr = (win21);
				centerNbr = (win22);
				rightNbr = (win23);
				downNbr = (win32);
				
				updateCell();
			}
			curX--;
			
			if ((win21 & 491520) >= 32768) {
				upNbr = (win11);
				leftNbr = (win20);
				centerNbr = (win21);
				rightNbr = (win22);
				downNbr = (win31);
				
				updateCell();
			}
			curY--;
			curX += 2;
		}

		// columns 3-6, four rows at a time
		curX = 3;
		// Rows 2 and 3 of columns 3-6 become window rows 0 and 1 on the first pass; later passes
		// carry window rows 4 and 5 over the same way.
		win41 = (grid[3][2]);
		win42 = (grid[4][2]);
		win43 = (grid[5][2]);
		win44 = (grid[6][2]);
		
		win51 = (grid[3][3]);
		win52 = (grid[4][3]);
		win53 = (grid[5][3]);
		win54 = (grid[6][3]);
		
		curY = 3;
		// Each pass visits all 16 cells of a 4x4 block along a path of single steps: row 1 left to
		// right, then 24, 23, 33, 34, then row 4 right to left, then 31, 32, 22, 21. curX ends
		// back at 3 and curY one below where it started, hence the += 3.
		while (curY < heightMask) {
			win01 = (win41);
			win02 = (win42);
			win03 = (win43);
			win04 = (win44);
			win11 = (win51);
			win12 = (win52);
			win13 = (win53);
			win14 = (win54);
			win10 = (grid[2][curY]);
			win15 = (grid[7][curY]);
			win20 = (grid[2][curY + 1]);
			win21 = (grid[3][curY + 1]);
			win22 = (grid[4][curY + 1]);
			win23 = (grid[5][curY + 1]);
			win24 = (grid[6][curY + 1]);
			win25 = (grid[7][curY + 1]);
			win30 = (grid[2][curY + 2]);
			win31 = (grid[3][curY + 2]);
			win32 = (grid[4][curY + 2]);
			win33 = (grid[5][curY + 2]);
			win34 = (grid[6][curY + 2]);
			win35 = (grid[7][curY + 2]);
			win40 = (grid[2][curY + 3]);
			win41 = (grid[3][curY + 3]);
			win42 = (grid[4][curY + 3]);
			win43 = (grid[5][curY + 3]);
			win44 = (grid[6][curY + 3]);
			win45 = (grid[7][curY + 3]);
			win51 = (grid[3][curY + 4]);
			win52 = (grid[4][curY + 4]);
			win53 = (grid[5][curY + 4]);
			win54 = (grid[6][curY + 4]);
			if ((win11 & 491520) >= 32768) {
				upNbr = win01;
				leftNbr = win10;
				centerNbr = win11;
				rightNbr = win12;
				downNbr = win21;
				
				updateCell();
			}
			curX++;
			if ((win12 & 491520) >= 32768) {
				upNbr = win02;
				leftNbr = win11;
				centerNbr = win12;
				rightNbr = win13;
				downNbr = win22;
				
				updateCell();
			}
			curX++;
			if ((win13 & 491520) >= 32768) {
				upNbr = win03;
				leftNbr = win12;
				centerNbr = win13;
				rightNbr = win14;
				downNbr = win23;
				
				updateCell();
			}
			curX++;
			if ((win14 & 491520) >= 32768) {
				upNbr = win04;
				leftNbr = win13;
				centerNbr = win14;
				rightNbr = win15;
				downNbr = win24;
				
				updateCell();
			}
			curY++;
			if ((win24 & 491520) >= 32768) {
				upNbr = (win14);
				leftNbr = (win23);
				centerNbr = (win24);
				rightNbr = (win25);
				downNbr = (win34);
				
				updateCell();
			}
			curX--;
			if ((win23 & 491520) >= 32768) {
				upNbr = (win13);
				leftNbr = (win22);
				centerNbr = (win23);
				rightNbr = (win24);
				downNbr = (win33);
				
				updateCell();
			}
			curY++;
			if ((win33 & 491520) >= 32768) {
				upNbr = (win23);
				leftNbr = (win32);
				centerNbr = (win33);
				rightNbr = (win34);
				downNbr = (win43);
				
				updateCell();
			}
			curX++;
			if ((win34 & 491520) >= 32768) {
				upNbr = (win24);
				leftNbr = (win33);
				centerNbr = (win34);
				rightNbr = (win35);
				downNbr = (win44);
				
				updateCell();
			}
			curY++;
			if ((win44 & 491520) >= 32768) {
				upNbr = (win34);
				leftNbr = (win43);
				centerNbr = (win44);
				rightNbr = (win45);
				downNbr = (win54);
				
				updateCell();
			}
			curX--;
			if ((win43 & 491520) >= 32768) {
				upNbr = (win33);
				leftNbr = (win42);
				centerNbr = (win43);
				rightNbr = (win44);
				downNbr = (win53);
				
				updateCell();
			}
			curX--;
			if ((win42 & 491520) >= 32768) {
				upNbr = (win32);
				leftNbr = (win41);
				centerNbr = (win42);
				rightNbr = (win43);
				downNbr = (win52);
				
				updateCell();
			}
			curX--;
			if ((win41 & 491520) >= 32768) {
				upNbr = (win31);
				leftNbr = (win40);
				centerNbr = (win41);
				rightNbr = (win42);
				downNbr = (win51);
				
				updateCell();
			}
			curY--;
			if ((win31 & 491520) >= 32768) {
				upNbr = (win21);
				leftNbr = (win30);
				centerNbr = (win31);
				rightNbr = (win32);
				downNbr = (win41);
				
				updateCell();
			}
			curX++;
			if ((win32 & 491520) >= 32768) {
				upNbr = (win22);
				leftNbr = (win31);
				centerNbr = (win32);
				rightNbr = (win33);
				downNbr = (win42);
				
				updateCell();
			}
			curY--;
			if ((win22 & 491520) >= 32768) {
				upNbr = (win12);
				leftNbr = (win21);
				centerNbr = (win22);
				rightNbr = (win23);
				downNbr = (win32);
				
				updateCell();
			}
			curX--;
			if ((win21 & 491520) >= 32768) {
				upNbr = (win11);
				leftNbr = (win20);
				centerNbr = (win21);
				rightNbr = (win22);
				downNbr = (win31);
			
				updateCell();
			}
			curY += 3;
		}

		// rows 3-6, four columns at a time
		curY = 3;
		// Columns 6 and 7 of rows 3-6 are preloaded as window columns 4 and 5, which each pass
		// shifts to columns 0 and 1.
		win14 = (grid[6][3]);
		win24 = (grid[6][4]);
		win34 = (grid[6][5]);
		win44 = (grid[6][6]);
		win15 = (grid[7][3]);
		win25 = (grid[7][4]);
		win35 = (grid[7][5]);
		win45 = (grid[7][6]);

		curX = 7;
		// Same 16-cell path as the strip above, moving four columns right per pass. curY is
		// restored to 3 before curX advances.
		while (curX < widthMask) {
			win10 = (win14);
			win20 = (win24);
			win30 = (win34);
			win40 = (win44);
			win11 = (win15);
			win21 = (win25);
			win31 = (win35);
			win41 = (win45);
		
			win01 = (grid[curX][2]);
			win02 = (grid[curX + 1][2]);
			win03 = (grid[curX + 2][2]);
			win04 = (grid[curX + 3][2]);
			win12 = (grid[curX + 1][3]);
			win13 = (grid[curX + 2][3]);
			win14 = (grid[curX + 3][3]);
			win15 = (grid[curX + 4][3]);
			win22 = (grid[curX + 1][4]);
			win23 = (grid[curX + 2][4]);
			win24 = (grid[curX + 3][4]);
			win25 = (grid[curX + 4][4]);
			win32 = (grid[curX + 1][5]);
			win33 = (grid[curX + 2][5]);
			win34 = (grid[curX + 3][5]);
			win35 = (grid[curX + 4][5]);
			win42 = (grid[curX + 1][6]);
			win43 = (grid[curX + 2][6]);
			win44 = (grid[curX + 3][6]);
			win45 = (grid[curX + 4][6]);
			
			win51 = (grid[curX][7]);
			win52 = (grid[curX + 1][7]);
			win53 = (grid[curX + 2][7]);
			win54 = (grid[curX + 3][7]);

			if ((win11 & 491520) >= 32768) {
				upNbr = win01;
				leftNbr = win10;
				centerNbr = win11;
				rightNbr = win12;
				downNbr = win21;
			
				updateCell();
			}
			curX++;
			if ((win12 & 491520) >= 32768) {
				upNbr = win02;
				leftNbr = win11;
				centerNbr = win12;
				rightNbr = win13;
				downNbr = win22;
			
				updateCell();
			}
			curX++;
			if ((win13 & 491520) >= 32768) {
				upNbr = win03;
				leftNbr = win12;
				centerNbr = win13;
				rightNbr = win14;
				downNbr = win23;
			
				updateCell();
			}
			curX++;
			if ((win14 & 491520) >= 32768) {
				upNbr = win04;
				leftNbr = win13;
				centerNbr = win14;
				rightNbr = win15;
				downNbr = win24;
			
				updateCell();
			}
			curY++;
			if ((win24 & 491520) >= 32768) {
				upNbr = (win14);
				leftNbr = (win23);
				centerNbr = (win24);
				rightNbr = (win25);
				downNbr = (win34);
			
				updateCell();
			}
			curX--;
			if ((win23 & 491520) >= 32768) {
				upNbr = (win13);
				leftNbr = (win22);
				centerNbr = (win23);
				rightNbr = (win24);
				downNbr = (win33);
			
				updateCell();
			}
			curY++;
			if ((win33 & 491520) >= 32768) {
				upNbr = (win23);
				leftNbr = (win32);
				centerNbr = (win33);
				rightNbr = (win34);
				downNbr = (win43);
			
				updateCell();
			}
			curX++;
			if ((win34 & 491520) >= 32768) {
				upNbr = (win24);
				leftNbr = (win33);
				centerNbr = (win34);
				rightNbr = (win35);
				downNbr = (win44);
			
				updateCell();
			}
			curY++;
			if ((win44 & 491520) >= 32768) {
				upNbr = (win34);
				leftNbr = (win43);
				centerNbr = (win44);
				rightNbr = (win45);
				downNbr = (win54);
			
				updateCell();
			}
			curX--;
			if ((win43 & 491520) >= 32768) {
				upNbr = (win33);
				leftNbr = (win42);
				centerNbr = (win43);
				rightNbr = (win44);
				downNbr = (win53);
			
				updateCell();
			}
			curX--;
			if ((win42 & 491520) >= 32768) {
				upNbr = (win32);
				leftNbr = (win41);
				centerNbr = (win42);
				rightNbr = (win43);
				downNbr = (win52);
			
				updateCell();
			}
			curX--;
			if ((win41 & 491520) >= 32768) {
				upNbr = (win31);
				leftNbr = (win40);
				centerNbr = (win41);
				rightNbr = (win42);
				downNbr = (win51);
			
				updateCell();
			}
			curY--;
			if ((win31 & 491520) >= 32768) {
				upNbr = (win21);
				leftNbr = (win30);
				centerNbr = (win31);
				rightNbr = (win32);
				downNbr = (win41);
			
				updateCell();
			}
			curX++;
			if ((win32 & 491520) >= 32768) {
				upNbr = (win22);
				leftNbr = (win31);
				centerNbr = (win32);
				rightNbr = (win33);
				downNbr = (win42);
			
				updateCell();
			}
			curY--;
			if ((win22 & 491520) >= 32768) {
				upNbr = (win12);
				leftNbr = (win21);
				centerNbr = (win22);
				rightNbr = (win23);
				downNbr = (win32);
			
				updateCell();
			}
			curX--;
			if ((win21 & 491520) >= 32768) {
				upNbr = (win11);
				leftNbr = (win20);
				centerNbr = (win21);
				rightNbr = (win22);
				downNbr = (win31);
			
				updateCell();
			}
			curY--;
			curX += 4;
		}

		// interior, in 8x8 blocks
		curY = 7;
		while (curY < heightMask) {
			// Each band of eight rows starts by reading columns 6 and 7 as window columns 8 and 9,
			// which the first block shifts to columns 0 and 1.
			win18 = (grid[6][curY]);
			win28 = (grid[6][curY + 1]);
			win38 = (grid[6][curY + 2]);
			win48 = (grid[6][curY + 3]);
			win58 = (grid[6][curY + 4]);
			win68 = (grid[6][curY + 5]);
			win78 = (grid[6][curY + 6]);
			win88 = (grid[6][curY + 7]);
			win19 = (grid[7][curY]);
			win29 = (grid[7][curY + 1]);
			win39 = (grid[7][curY + 2]);
			win49 = (grid[7][curY + 3]);
			win59 = (grid[7][curY + 4]);
			win69 = (grid[7][curY + 5]);
			win79 = (grid[7][curY + 6]);
			win89 = (grid[7][curY + 7]);
			curX = 7;
			// For each block, the 10x10 window is refilled except columns 0 and 1, which are
			// carried from the previous block's columns 8 and 9. The 64 cells are visited along a
			// single-step path: row 1 left to right, rows 2 to 7 zigzagging over columns 2-8, row
			// 8 right to left over all eight, then column 1 back up from row 7 to row 2. curX and
			// curY end on the block origin, so the pass adds 8 to curX.
			while (curX < widthMask) {
				win10 = win18;
				win20 = win28;
				win30 = win38;
				win40 = win48;
				win50 = win58;
				win60 = win68;
				win70 = win78;
				win80 = win88;
				win11 = win19;
				win21 = win29;
				win31 = win39;
				win41 = win49;
				win51 = win59;
				win61 = win69;
				win71 = win79;
				win81 = win89;
				// Window row 0 is the row above the block, and row 9 (win91-win98) the row below.
				// Corner cells are not needed, because each cell reads only four neighbours.
				win01 = grid[curX][curY - 1];
				win02 = grid[curX + 1][curY - 1];
				win03 = grid[curX + 2][curY - 1];
				win04 = grid[curX + 3][curY - 1];
				win05 = grid[curX + 4][curY - 1];
				win06 = grid[curX + 5][curY - 1];
				win07 = grid[curX + 6][curY - 1];
				win08 = grid[curX + 7][curY - 1];
				win12 = grid[curX + 1][curY];
				win13 = grid[curX + 2][curY];
				win14 = grid[curX + 3][curY];
				win15 = grid[curX + 4][curY];
				win16 = grid[curX + 5][curY];
				win17 = grid[curX + 6][curY];
				win18 = grid[curX + 7][curY];
				win19 = grid[curX + 8][curY];
				win22 = grid[curX + 1][curY + 1];
				win23 = grid[curX + 2][curY + 1];
				win24 = grid[curX + 3][curY + 1];
				win25 = grid[curX + 4][curY + 1];
				win26 = grid[curX + 5][curY + 1];
				win27 = grid[curX + 6][curY + 1];
				win28 = grid[curX + 7][curY + 1];
				win29 = grid[curX + 8][curY + 1];
				win32 = grid[curX + 1][curY + 2];
				win33 = grid[curX + 2][curY + 2];
				win34 = grid[curX + 3][curY + 2];
				win35 = grid[curX + 4][curY + 2];
				win36 = grid[curX + 5][curY + 2];
				win37 = grid[curX + 6][curY + 2];
				win38 = grid[curX + 7][curY + 2];
				win39 = grid[curX + 8][curY + 2];
				win42 = grid[curX + 1][curY + 3];
				win43 = grid[curX + 2][curY + 3];
				win44 = grid[curX + 3][curY + 3];
				win45 = grid[curX + 4][curY + 3];
				win46 = grid[curX + 5][curY + 3];
				win47 = grid[curX + 6][curY + 3];
				win48 = grid[curX + 7][curY + 3];
				win49 = grid[curX + 8][curY + 3];
				win52 = grid[curX + 1][curY + 4];
				win53 = grid[curX + 2][curY + 4];
				win54 = grid[curX + 3][curY + 4];
				win55 = grid[curX + 4][curY + 4];
				win56 = grid[curX + 5][curY + 4];
				win57 = grid[curX + 6][curY + 4];
				win58 = grid[curX + 7][curY + 4];
				win59 = grid[curX + 8][curY + 4];
				win62 = grid[curX + 1][curY + 5];
				win63 = grid[curX + 2][curY + 5];
				win64 = grid[curX + 3][curY + 5];
				win65 = grid[curX + 4][curY + 5];
				win66 = grid[curX + 5][curY + 5];
				win67 = grid[curX + 6][curY + 5];
				win68 = grid[curX + 7][curY + 5];
				win69 = grid[curX + 8][curY + 5];
				win72 = grid[curX + 1][curY + 6];
				win73 = grid[curX + 2][curY + 6];
				win74 = grid[curX + 3][curY + 6];
				win75 = grid[curX + 4][curY + 6];
				win76 = grid[curX + 5][curY + 6];
				win77 = grid[curX + 6][curY + 6];
				win78 = grid[curX + 7][curY + 6];
				win79 = grid[curX + 8][curY + 6];
				win82 = grid[curX + 1][curY + 7];
				win83 = grid[curX + 2][curY + 7];
				win84 = grid[curX + 3][curY + 7];
				win85 = grid[curX + 4][curY + 7];
				win86 = grid[curX + 5][curY + 7];
				win87 = grid[curX + 6][curY + 7];
				win88 = grid[curX + 7][curY + 7];
				win89 = grid[curX + 8][curY + 7];
				win91 = grid[curX][curY + 8];
				win92 = grid[curX + 1][curY + 8];
				win93 = grid[curX + 2][curY + 8];
				win94 = grid[curX + 3][curY + 8];
				win95 = grid[curX + 4][curY + 8];
				win96 = grid[curX + 5][curY + 8];
				win97 = grid[curX + 6][curY + 8];
				win98 = grid[curX + 7][curY + 8];
				if ((win11 & 491520) >= 32768) {
					upNbr = win01;
					leftNbr = win10;
					centerNbr = win11;
					rightNbr = win12;
					downNbr = win21;
					updateCell();
				}
				curX++;
				if ((win12 & 491520) >= 32768) {
					upNbr = win02;
					leftNbr = win11;
					centerNbr = win12;
					rightNbr = win13;
					downNbr = win22;
					updateCell();
				}
				curX++;
				if ((win13 & 491520) >= 32768) {
					upNbr = win03;
					leftNbr = win12;
					centerNbr = win13;
					rightNbr = win14;
					downNbr = win23;
					updateCell();
				}
				curX++;
				if ((win14 & 491520) >= 32768) {
					upNbr = win04;
					leftNbr = win13;
					centerNbr = win14;
					rightNbr = win15;
					downNbr = win24;
					updateCell();
				}
				curX++;
				if ((win15 & 491520) >= 32768) {
					upNbr = win05;
					leftNbr = win14;
					centerNbr = win15;
					rightNbr = win16;
					downNbr = win25;
					updateCell();
				}
				curX++;
				if ((win16 & 491520) >= 32768) {
					upNbr = win06;
					leftNbr = win15;
					centerNbr = win16;
					rightNbr = win17;
					downNbr = win26;
					updateCell();
				}
				curX++;
				if ((win17 & 491520) >= 32768) {
					upNbr = win07;
					leftNbr = win16;
					centerNbr = win17;
					rightNbr = win18;
					downNbr = win27;
					updateCell();
				}
				curX++;
				if ((win18 & 491520) >= 32768) {
					upNbr = win08;
					leftNbr = win17;
					centerNbr = win18;
					rightNbr = win19;
					downNbr = win28;
					updateCell();
				}
				curY++;
				if ((win28 & 491520) >= 32768) {
					upNbr = win18;
					leftNbr = win27;
					centerNbr = win28;
					rightNbr = win29;
					downNbr = win38;
					updateCell();
				}
				curX--;
				if ((win27 & 491520) >= 32768) {
					upNbr = win17;
					leftNbr = win26;
					centerNbr = win27;
					rightNbr = win28;
					downNbr = win37;
					updateCell();
				}
				curX--;
				if ((win26 & 491520) >= 32768) {
					upNbr = win16;
					leftNbr = win25;
					centerNbr = win26;
					rightNbr = win27;
					downNbr = win36;
					updateCell();
				}
				curX--;
				if ((win25 & 491520) >= 32768) {
					upNbr = win15;
					leftNbr = win24;
					centerNbr = win25;
					rightNbr = win26;
					downNbr = win35;
					updateCell();
				}
				curX--;
				if ((win24 & 491520) >= 32768) {
					upNbr = win14;
					leftNbr = win23;
					centerNbr = win24;
					rightNbr = win25;
					downNbr = win34;
					updateCell();
				}
				curX--;
				if ((win23 & 491520) >= 32768) {
					upNbr = win13;
					leftNbr = win22;
					centerNbr = win23;
					rightNbr = win24;
					downNbr = win33;
					updateCell();
				}
				curX--;
				if ((win22 & 491520) >= 32768) {
					upNbr = win12;
					leftNbr = win21;
					centerNbr = win22;
					rightNbr = win23;
					downNbr = win32;
					updateCell();
				}
				curY++;
				if ((win32 & 491520) >= 32768) {
					upNbr = win22;
					leftNbr = win31;
					centerNbr = win32;
					rightNbr = win33;
					downNbr = win42;
					updateCell();
				}
				curX++;
				if ((win33 & 491520) >= 32768) {
					upNbr = win23;
					leftNbr = win32;
					centerNbr = win33;
					rightNbr = win34;
					downNbr = win43;
					updateCell();
				}
				curX++;
				if ((win34 & 491520) >= 32768) {
					upNbr = win24;
					leftNbr = win33;
					centerNbr = win34;
					rightNbr = win35;
					downNbr = win44;
					updateCell();
				}
				curX++;
				if ((win35 & 491520) >= 32768) {
					upNbr = win25;
					leftNbr = win34;
					centerNbr = win35;
					rightNbr = win36;
					downNbr = win45;
					updateCell();
				}
				curX++;
				if ((win36 & 491520) >= 32768) {
					upNbr = win26;
					leftNbr = win35;
					centerNbr = win36;
					rightNbr = win37;
					downNbr = win46;
					updateCell();
				}
				curX++;
				if ((win37 & 491520) >= 32768) {
					upNbr = win27;
					leftNbr = win36;
					centerNbr = win37;
					rightNbr = win38;
					downNbr = win47;
					updateCell();
				}
				curX++;
				if ((win38 & 491520) >= 32768) {
					upNbr = win28;
					leftNbr = win37;
					centerNbr = win38;
					rightNbr = win39;
					downNbr = win48;
					updateCell();
				}
				curY++;
				if ((win48 & 491520) >= 32768) {
					upNbr = win38;
					leftNbr = win47;
					centerNbr = win48;
					rightNbr = win49;
					downNbr = win58;
					updateCell();
				}
				curX--;
				if ((win47 & 491520) >= 32768) {
					upNbr = win37;
					leftNbr = win46;
					centerNbr = win47;
					rightNbr = win48;
					downNbr = win57;
					updateCell();
				}
				curX--;
				if ((win46 & 491520) >= 32768) {
					upNbr = win36;
					leftNbr = win45;
					centerNbr = win46;
					rightNbr = win47;
					downNbr = win56;
					updateCell();
				}
				curX--;
				if ((win45 & 491520) >= 32768) {
					upNbr = win35;
					leftNbr = win44;
					centerNbr = win45;
					rightNbr = win46;
					downNbr = win55;
					updateCell();
				}
				curX--;
				if ((win44 & 491520) >= 32768) {
					upNbr = win34;
					leftNbr = win43;
					centerNbr = win44;
					rightNbr = win45;
					downNbr = win54;
					updateCell();
				}
				curX--;
				if ((win43 & 491520) >= 32768) {
					upNbr = win33;
					leftNbr = win42;
					centerNbr = win43;
					rightNbr = win44;
					downNbr = win53;
					updateCell();
				}
				curX--;
				if ((win42 & 491520) >= 32768) {
					upNbr = win32;
					leftNbr = win41;
					centerNbr = win42;
					rightNbr = win43;
					downNbr = win52;
					updateCell();
				}
				curY++;
				if ((win52 & 491520) >= 32768) {
					upNbr = win42;
					leftNbr = win51;
					centerNbr = win52;
					rightNbr = win53;
					downNbr = win62;
					updateCell();
				}
				curX++;
				if ((win53 & 491520) >= 32768) {
					upNbr = win43;
					leftNbr = win52;
					centerNbr = win53;
					rightNbr = win54;
					downNbr = win63;
					updateCell();
				}
				curX++;
				if ((win54 & 491520) >= 32768) {
					upNbr = win44;
					leftNbr = win53;
					centerNbr = win54;
					rightNbr = win55;
					downNbr = win64;
					updateCell();
				}
				curX++;
				if ((win55 & 491520) >= 32768) {
					upNbr = win45;
					leftNbr = win54;
					centerNbr = win55;
					rightNbr = win56;
					downNbr = win65;
					updateCell();
				}
				curX++;
				if ((win56 & 491520) >= 32768) {
					upNbr = win46;
					leftNbr = win55;
					centerNbr = win56;
					rightNbr = win57;
					downNbr = win66;
					updateCell();
				}
				curX++;
				if ((win57 & 491520) >= 32768) {
					upNbr = win47;
					leftNbr = win56;
					centerNbr = win57;
					rightNbr = win58;
					downNbr = win67;
					updateCell();
				}
				curX++;
				if ((win58 & 491520) >= 32768) {
					upNbr = win48;
					leftNbr = win57;
					centerNbr = win58;
					rightNbr = win59;
					downNbr = win68;
					updateCell();
				}
				curY++;
				if ((win68 & 491520) >= 32768) {
					upNbr = win58;
					leftNbr = win67;
					centerNbr = win68;
					rightNbr = win69;
					downNbr = win78;
					updateCell();
				}
				curX--;
				if ((win67 & 491520) >= 32768) {
					upNbr = win57;
					leftNbr = win66;
					centerNbr = win67;
					rightNbr = win68;
					downNbr = win77;
					updateCell();
				}
				curX--;
				if ((win66 & 491520) >= 32768) {
					upNbr = win56;
					leftNbr = win65;
					centerNbr = win66;
					rightNbr = win67;
					downNbr = win76;
					updateCell();
				}
				curX--;
				if ((win65 & 491520) >= 32768) {
					upNbr = win55;
					leftNbr = win64;
					centerNbr = win65;
					rightNbr = win66;
					downNbr = win75;
					updateCell();
				}
				curX--;
				if ((win64 & 491520) >= 32768) {
					upNbr = win54;
					leftNbr = win63;
					centerNbr = win64;
					rightNbr = win65;
					downNbr = win74;
					updateCell();
				}
				curX--;
				if ((win63 & 491520) >= 32768) {
					upNbr = win53;
					leftNbr = win62;
					centerNbr = win63;
					rightNbr = win64;
					downNbr = win73;
					updateCell();
				}
				curX--;
				if ((win62 & 491520) >= 32768) {
					upNbr = win52;
					leftNbr = win61;
					centerNbr = win62;
					rightNbr = win63;
					downNbr = win72;
					updateCell();
				}
				curY++;
				if ((win72 & 491520) >= 32768) {
					upNbr = win62;
					leftNbr = win71;
					centerNbr = win72;
					rightNbr = win73;
					downNbr = win82;
					updateCell();
				}
				curX++;
				if ((win73 & 491520) >= 32768) {
					upNbr = win63;
					leftNbr = win72;
					centerNbr = win73;
					rightNbr = win74;
					downNbr = win83;
					updateCell();
				}
				curX++;
				if ((win74 & 491520) >= 32768) {
					upNbr = win64;
					leftNbr = win73;
					centerNbr = win74;
					rightNbr = win75;
					downNbr = win84;
					updateCell();
				}
				curX++;
				if ((win75 & 491520) >= 32768) {
					upNbr = win65;
					leftNbr = win74;
					centerNbr = win75;
					rightNbr = win76;
					downNbr = win85;
					updateCell();
				}
				curX++;
				if ((win76 & 491520) >= 32768) {
					upNbr = win66;
					leftNbr = win75;
					centerNbr = win76;
					rightNbr = win77;
					downNbr = win86;
					updateCell();
				}
				curX++;
				if ((win77 & 491520) >= 32768) {
					upNbr = win67;
					leftNbr = win76;
					centerNbr = win77;
					rightNbr = win78;
					downNbr = win87;
					updateCell();
				}
				curX++;
				if ((win78 & 491520) >= 32768) {
					upNbr = win68;
					leftNbr = win77;
					centerNbr = win78;
					rightNbr = win79;
					downNbr = win88;
					updateCell();
				}
				curY++;
				if ((win88 & 491520) >= 32768) {
					upNbr = win78;
					leftNbr = win87;
					centerNbr = win88;
					rightNbr = win89;
					downNbr = win98;
					updateCell();
				}
				curX--;
				if ((win87 & 491520) >= 32768) {
					upNbr = win77;
					leftNbr = win86;
					centerNbr = win87;
					rightNbr = win88;
					downNbr = win97;
					updateCell();
				}
				curX--;
				if ((win86 & 491520) >= 32768) {
					upNbr = win76;
					leftNbr = win85;
					centerNbr = win86;
					rightNbr = win87;
					downNbr = win96;
					updateCell();
				}
				curX--;
				if ((win85 & 491520) >= 32768) {
					upNbr = win75;
					leftNbr = win84;
					centerNbr = win85;
					rightNbr = win86;
					downNbr = win95;
					updateCell();
				}
				curX--;
				if ((win84 & 491520) >= 32768) {
					upNbr = win74;
					leftNbr = win83;
					centerNbr = win84;
					rightNbr = win85;
					downNbr = win94;
					updateCell();
				}
				curX--;
				if ((win83 & 491520) >= 32768) {
					upNbr = win73;
					leftNbr = win82;
					centerNbr = win83;
					rightNbr = win84;
					downNbr = win93;
					updateCell();
				}
				curX--;
				if ((win82 & 491520) >= 32768) {
					upNbr = win72;
					leftNbr = win81;
					centerNbr = win82;
					rightNbr = win83;
					downNbr = win92;
					updateCell();
				}
				curX--;
				if ((win81 & 491520) >= 32768) {
					upNbr = win71;
					leftNbr = win80;
					centerNbr = win81;
					rightNbr = win82;
					downNbr = win91;
					updateCell();
				}
				curY--;
				if ((win71 & 491520) >= 32768) {
					upNbr = win61;
					leftNbr = win70;
					centerNbr = win71;
					rightNbr = win72;
					downNbr = win81;
					updateCell();
				}
				curY--;
				if ((win61 & 491520) >= 32768) {
					upNbr = win51;
					leftNbr = win60;
					centerNbr = win61;
					rightNbr = win62;
					downNbr = win71;
					updateCell();
				}
				curY--;
				if ((win51 & 491520) >= 32768) {
					upNbr = win41;
					leftNbr = win50;
					centerNbr = win51;
					rightNbr = win52;
					downNbr = win61;
					updateCell();
				}
				curY--;
				if ((win41 & 491520) >= 32768) {
					upNbr = win31;
					leftNbr = win40;
					centerNbr = win41;
					rightNbr = win42;
					downNbr = win51;
					updateCell();
				}
				curY--;
				if ((win31 & 491520) >= 32768) {
					upNbr = win21;
					leftNbr = win30;
					centerNbr = win31;
					rightNbr = win32;
					downNbr = win41;
					updateCell();
				}
				curY--;
				if ((win21 & 491520) >= 32768) {
					upNbr = win11;
					leftNbr = win20;
					centerNbr = win21;
					rightNbr = win22;
					downNbr = win31;
					updateCell();
				}
				curY--;
				curX += 8;
			}
			// Next band of eight rows; curX restarts at 7 and the carried columns are reloaded.
			curY += 8;
		}
	}

	/**
	 * Skipped with no selection. Records are scanned every step and pruned when generation is a
	 * multiple of 16.
	 */
	public final static void maybeRecord() {
		if (noSelection == 0) {
			updateCells();
			
			if ((generation & 15) == 0)
				pruneCells();
		}
	}

	/**
	 * mutationRate -1 disables mutation. Values of 1000 and up flip mutationRate − 1000 cells per
	 * step; 1005 gives five. Lower values flip one cell when (mutationRate & generation) is 0; 7
	 * gives every 8th generation. Each flip XORs bits 19-31 of the random value into a cell chosen
	 * from bits 2 and 12 upward; the & 4294967295L stops the int from sign-extending into the high
	 * word.
	 */
	public final static void randomizeCell() {
		// Drawn every step, even with mutation off, so the random sequence advances once per step
		// either way.
		randomValue = (random.nextInt());

		if (mutationRate != -1) {
			if (mutationRate >= 1000) {
				for (scratchInt = 1000; scratchInt < mutationRate; scratchInt++) {
					// x comes from bits 2 upward and y from bits 12 upward of the same value; with
					// width 128, bits 2-8 give x.
					curX = (randomValue >>> 2) & widthMask;
					curY = (randomValue >>> 12) & heightMask;
					nextGrid[curX][curY] ^= (randomValue & randomMask) & 4294967295L;
					// A fresh value is drawn after each flip, so position and flipped bits change
					// from flip to flip.
					randomValue = (random.nextInt());
				}
				
				return;
			}
			if ((mutationRate & generation) == 0) {
				curX = (randomValue >>> 2) & widthMask;
				curY = (randomValue >>> 12) & heightMask;
				nextGrid[curX][curY] ^= (randomValue & randomMask) & 4294967295L;
			}
		}
	}

	// Does any neighbour point into the probed cell?
	public final static int matchesRule() {
		// A neighbour counts only with state above 32768. For the up neighbour, which sits above
		// the probed cell, direction 0 matches field 4096 or 16384 and up, 1024 matches 8192 or
		// 16384, and 3072 matches 12288. The right, down and left checks rotate the same pattern
		// by one direction step each. The first match returns 1; 0 means none.
		if ((upBits & 491520) > 32768) {
			switch (upBits & 3072) {
			case 0:
				if ((upBits & 28672) == 4096 || (upBits & 28672) >= 16384)
					return (1);
				break;
			case 1024:
				if ((upBits & 28672) == 8192 || (upBits & 28672) == 16384)
					return (1);
				break;
			case 3072:
				if ((upBits & 28672) == 12288)
					return (1);
				break;
			}
		}
		if ((rightBits & 491520) > 32768) {
			switch (rightBits & 3072) {
			case 0:
				if ((rightBits & 28672) == 12288)
					return (1);
				break;
			case 1024:
				if ((rightBits & 28672) == 4096 || (rightBits & 28672) >= 16384)
					return (1);
				break;
			case 2048:
				if ((rightBits & 28672) == 8192 || (rightBits & 28672) == 16384)
					return (1);
				break;
			}
		}
		if ((downBits & 491520) > 32768) {
			switch (downBits & 3072) {
			case 1024:
				if ((downBits & 28672) == 12288)
					return (1);
				break;
			case 2048:
				if ((downBits & 28672) == 4096 || (downBits & 28672) >= 16384)
					return (1);
				break;
			case 3072:
				if ((downBits & 28672) == 8192 || (downBits & 28672) == 16384)
					return (1);
				break;
			}
		}
		if ((leftBits & 491520) > 32768) {
			switch (leftBits & 3072) {
			case 0:
				if ((leftBits & 28672) == 8192 || (leftBits & 28672) == 16384)
					return (1);
				break;
			case 2048:
				if ((leftBits & 28672) == 12288)
					return (1);
				break;
			case 3072:
				if ((leftBits & 28672) == 4096 || (leftBits & 28672) >= 16384)
					return (1);
				break;
			}
		}
		return (0);
	}

	// Computes nextGrid[curX][curY] from centerNbr and its four neighbours
	public final static void updateCell() {
		// State exactly 32768 marks a candidate. It becomes a copy if a neighbour grows into it.
		// It stays a candidate if a neighbour points in but the copy is refused or that
		// neighbour's state is 196608 or higher. Otherwise it is cleared in both grids.
		if ((centerNbr & 491520) == 32768) {
			upBits = (int) upNbr;
			leftBits = (int) leftNbr;
			rightBits = (int) rightNbr;
			downBits = (int) downNbr;
			if (checkSpread() == 0) {
				if (direction == -1) {
					nextGrid[curX][curY] = 0L;
					grid[curX][curY] = 0L;
					// In list mode the entry is dropped by moving the last entry into its slot.
					// activeIndex is decremented so that the step loop's increment lands on this
					// slot again.
					if (activeMode != 0 && activeIndex >= 0) {
						activePoints[activeIndex].x = activePoints[--activeCount].x;
						activePoints[activeIndex--].y = activePoints[activeCount].y;
					}
				} else {
					// A neighbour points in but no copy was made, so the cell stays a candidate
					// for the next step.
					nextGrid[curX][curY] = 32768L;
				}
			}
		} else {
			// Every other visited state counts as live. State 229376 is written back as exactly
			// 229376, dropping all other bits of the word.
			liveCells++;
			if ((centerNbr & 491520) == 229376) {
				nextGrid[curX][curY] = 229376L;
				return;
			}

			// neighborState may name a state to take over from a same-coloured neighbour.
			// checkIncoming may already have written a copy into nextGrid; in that case that copy,
			// not the old cell, is the base for the rest of the update.
			neighborState = findNeighborState();
			incoming = checkIncoming();

			if (incoming == 0) {
				cellLow = (int) centerNbr;
				cellHigh = (int) (centerNbr >>> 32);
			} else {
				cellLow = (int) nextGrid[curX][curY];
				cellHigh = (int) (nextGrid[curX][curY] >>> 32);
			}

			// tmpCell becomes the neighbour on the side the direction bits name, the side this
			// cell was copied from. Its bits 19-31 are streamed into this cell below.
			switch (cellLow & 3072) {
			case 0:
				tmpCell = upNbr;
				break;
			case 1024:
				tmpCell = rightNbr;
				break;
			case 2048:
				tmpCell = downNbr;
				break;
			case 3072:
				tmpCell = leftNbr;
				break;
			}

			// When a copy arrived this step, a 294912 taken from a neighbour is dropped, and the
			// branches below decide the state.
			if (incoming != 0 && neighborState == 294912)
				neighborState = -1;

			upBits = (int) upNbr;
			leftBits = (int) leftNbr;
			rightBits = (int) rightNbr;
			downBits = (int) downNbr;

			// (cellLow & 229376) > 65536 holds when bits 15-17 are 3 or more, so 98304 passes and
			// 65536 does not. Such cells recompute bits 0-1 through ruleTable; the others keep
			// them.
			if ((cellLow & 229376) > 65536) {
				// Bit 1 of up, left, self, right and down forms bits 0-4 of the index. With only
				// left and self set it is 2 + 4 = 6, so bit 6 of the table chosen by bits 6-9
				// gives the new bit 1.
				scratchInt = ((upBits & 2) >>> 1)
						+ (leftBits & 2)
						+ ((cellLow & 2) << 1)
						+ ((rightBits & 2) << 2)
						+ ((downBits & 2) << 3);
				front = (ruleTable[(cellLow & 0x3c0) >>> 6] & (1 << scratchInt)) != 0 ? 2
						: 0;
				// The same pattern built from bit 0 of each cell indexes the table chosen by bits
				// 2-5 and gives the new bit 0.
				scratchInt = (upBits & 1) + ((leftBits & 1) << 1)
						+ ((cellLow & 1) << 2) + ((rightBits & 1) << 3)
						+ ((downBits & 1) << 4);
				front += (ruleTable[(cellLow & 0x3c) >>> 2] & (1 << scratchInt)) != 0 ? 1
						: 0;
			} else {
				front = (cellLow & 3);
			}

			// randomMask widens to a long with bits 19-63 set, so after the cast copiedBits holds
			// bits 19-31 of the source neighbour.
			copiedBits = (int) (tmpCell & randomMask);
			tmpHigh = (int) (tmpCell >>> 32);

			// The high word takes bits 19-31 from the source and keeps the cell's own colour bits
			// 4-9; every other high bit becomes 0.
			newHigh = tmpHigh & highMask | cellHigh & (colorBits | 240);

			// When nothing was copied in from the source, a cell without bit 18 is set to 294912.
			if (copiedBits == 0) {
				if ((cellLow & 262144) == 0)
					neighborState = 294912;
			} else if (neighborState == -1) {
				// With no neighbour state to take, the cell keeps its own state. With no arriving
				// copy, 196608 steps to 163840, and 163840 steps to spawnState or 294912.
				neighborState = cellLow & 491520;

				if (incoming == 0) {
					switch (cellLow & 491520) {
					case 163840:
						neighborState = spawnState;
						// turnDir applies the field's turn to the direction: 8192 or 16384
						// subtract 1024 and 12288 adds 1024. The & 3072 below wraps the result, so
						// 0 - 1024 becomes 3072.
						turnDir = (cellLow & 3072);
						switch (cellLow & 28672) {
						case 8192:
						case 16384:
							turnDir -= 1024;
							break;
						case 12288:
							turnDir += 1024;
							break;
						}

						// The neighbour opposite turnDir is the one the cell grows into. Direction
						// 0 names the up side, so growth goes to downNbr.
						switch (turnDir & 3072) {
						case 0:
							tmpCell = downNbr;
							break;
						case 1024:
							tmpCell = leftNbr;
							break;
						case 2048:
							tmpCell = upNbr;
							break;
						case 3072:
							tmpCell = rightNbr;
							break;
						}

						tmpHigh = (int) (tmpCell >>> 32);

						// Growth stays open if the target is not 229376 and is either empty or a
						// candidate, or has a colour such that (own − target) mod 64 is at most
						// 31. Own colour 10 over target 5 passes; 5 over 10 gives 59, and the cell
						// takes 294912.
						if ((tmpCell & 491520) != 229376
								&& ((tmpCell & 491520) <= 32768
								|| (((cellHigh & colorBits) - (tmpHigh & colorBits)) & colorBits) <= colorBits >>> 1))
							break;
						neighborState = 294912;
						break;
					case 196608:
						neighborState = 163840;
						break;
					}
				}
			}
			// The & 4294967295L stops the int from sign-extending into the high word before
			// newHigh is ORed in. keepMask clears bits 0-1 and 15-31 of the old word, so front,
			// copiedBits and neighborState land in empty bits.
			nextGrid[curX][curY] = ((cellLow & keepMask | front | copiedBits | neighborState) & 4294967295L) | ((long) newHigh << 32);
		}
	}

	// Does a neighbour in state 163840 push into this cell?
	public static int checkIncoming() {
		// Unlike checkSpread, only a neighbour in state exactly 163840 counts, and on the straight
		// side the field must be 4096 or 20480 and up, so 16384 matches only the turned case. The
		// first match copies and returns spreadInto's result, and later sides are not tested.
		upBits = (int) upNbr;
		leftBits = (int) leftNbr;
		rightBits = (int) rightNbr;
		downBits = (int) downNbr;
		if ((upBits & 491520) == 163840) {
			switch (upBits & 3072) {
			case 0:
				if ((upBits & 28672) == 4096 || (upBits & 28672) >= 20480) {
					direction = 0;
					sourceNbr = upNbr;
					return spreadInto();
				}
				break;
			case 1024:
				if ((upBits & 28672) == 8192 || (upBits & 28672) == 16384) {
					direction = 0;
					sourceNbr = upNbr;
					return spreadInto();
				}
				break;
			case 3072:
				if ((upBits & 28672) == 12288) {
					direction = 0;
					sourceNbr = upNbr;
					return spreadInto();
				}
				break;
			}
		}
		if ((rightBits & 491520) == 163840) {
			switch (rightBits & 3072) {
			case 0:
				if ((rightBits & 28672) == 12288) {
					direction = 1024;
					sourceNbr = rightNbr;
					return spreadInto();
				}
				break;
			case 1024:
				if ((rightBits & 28672) == 4096 || (rightBits & 28672) >= 20480) {
					direction = 1024;
					sourceNbr = rightNbr;
					return spreadInto();
				}
				break;
			case 2048:
				if ((rightBits & 28672) == 8192 || (rightBits & 28672) == 16384) {
					direction = 1024;
					sourceNbr = rightNbr;
					return spreadInto();
				}
				break;
			}
		}
		if ((downBits & 491520) == 163840) {
			switch (downBits & 3072) {
			case 1024:
				if ((downBits & 28672) == 12288) {
					direction = 2048;
					sourceNbr = downNbr;
					return spreadInto();
				}
				break;
			case 2048:
				if ((downBits & 28672) == 4096 || (downBits & 28672) >= 20480) {
					direction = 2048;
					sourceNbr = downNbr;
					return spreadInto();
				}
				break;
			case 3072:
				if ((downBits & 28672) == 8192 || (downBits & 28672) == 16384) {
					direction = 2048;
					sourceNbr = downNbr;
					return spreadInto();
				}
				break;
			}
		}
		if ((leftBits & 491520) == 163840) {
			switch (leftBits & 3072) {
			case 0:
				if ((leftBits & 28672) == 8192 || (leftBits & 28672) == 16384) {
					direction = 3072;
					sourceNbr = leftNbr;
					return spreadInto();
				}
				break;
			case 2048:
				if ((leftBits & 28672) == 12288) {
					direction = 3072;
					sourceNbr = leftNbr;
					return spreadInto();
				}
				break;
			case 3072:
				if ((leftBits & 28672) == 4096 || (leftBits & 28672) >= 20480) {
					direction = 3072;
					sourceNbr = leftNbr;
					return spreadInto();
				}
				break;
			}
		}
		return 0;
	}

	// For an empty candidate cell: does a neighbour grow into it?
	public static int checkSpread() {
		// direction is set whenever a neighbour points in, even if that neighbour's state is
		// 196608 or higher or the copy is refused. This lets updateCell tell "nobody pointing"
		// from "pointing but no copy". The first pointing neighbour with state below 196608
		// decides the result, tested up, right, down, then left.
		direction = -1;
		if ((upBits & 491520) > 32768) {
			switch (upBits & 3072) {
			case 0:
				if ((upBits & 28672) == 16384) {
					direction = 0;
					// Field 16384 on the straight side spawns a new colour when the neighbour's
					// state is exactly 131072 and the field stored in its bits 29-31 is also
					// 16384. upBits >>> 17 & 28672 moves bits 29-31 down to 12-14 for that test.
					if ((upBits & 491520) < 196608 && (upBits >>> 17 & 28672) == 16384 && (upBits & 491520) == 131072) {
						sourceNbr = upNbr;
						spawnInto();
						return 1;
					}
				}
				if ((upBits & 28672) == 4096 || (upBits & 28672) >= 20480) {
					direction = 0;
					if ((upBits & 491520) < 196608) {
						sourceNbr = upNbr;
						return spreadInto();
					}
				}
				break;
			case 1024:
				if ((upBits & 28672) == 8192 || (upBits & 28672) == 16384) {
					direction = 0;
					if ((upBits & 491520) < 196608) {
						sourceNbr = upNbr;
						return spreadInto();
					}
				}
				break;
			case 3072:
				if ((upBits & 28672) == 12288) {
					direction = 0;
					if ((upBits & 491520) < 196608) {
						sourceNbr = upNbr;
						return spreadInto();
					}
				}
				break;
			}
		}
		if ((rightBits & 491520) > 32768) {
			switch (rightBits & 3072) {
			case 0:
				if ((rightBits & 28672) == 12288) {
					direction = 1024;
					if ((rightBits & 491520) < 196608) {
						sourceNbr = rightNbr;
						return spreadInto();
					}
				}
				break;
			case 1024:
				if ((rightBits & 28672) == 16384) {
					direction = 1024;
					if ((rightBits & 491520) < 196608 && (rightBits >>> 17 & 28672) == 16384 && (rightBits & 491520) == 131072) {
						sourceNbr = rightNbr;
						spawnInto();
						return 1;
					}
				}
				if ((rightBits & 28672) == 4096 || (rightBits & 28672) >= 20480) {
					direction = 1024;
					if ((rightBits & 491520) < 196608) {
						sourceNbr = rightNbr;
						return spreadInto();
					}
				}
				break;
			case 2048:
				if ((rightBits & 28672) == 8192 || (rightBits & 28672) == 16384) {
					direction = 1024;
					if ((rightBits & 491520) < 196608) {
						sourceNbr = rightNbr;
						return spreadInto();
					}
				}
				break;
			}
		}
		if ((downBits & 491520) > 32768) {
			switch (downBits & 3072) {
			case 1024:
				if ((downBits & 28672) == 12288) {
					direction = 2048;
					if ((downBits & 491520) < 196608) {
						sourceNbr = downNbr;
						return spreadInto();
					}
				}
				break;
			case 2048:
				if ((downBits & 28672) == 16384) {
					direction = 2048;
					if ((downBits & 491520) < 196608 && (downBits >>> 17 & 28672) == 16384 && (downBits & 491520) == 131072) {
						sourceNbr = downNbr;
						spawnInto();
						return 1;
					}
				}
				if ((downBits & 28672) == 4096 || (downBits & 28672) >= 20480) {
					direction = 2048;
					if ((downBits & 491520) < 196608) {
						sourceNbr = downNbr;
						return spreadInto();
					}
				}
				break;
			case 3072:
				if ((downBits & 28672) == 8192 || (downBits & 28672) == 16384) {
					direction = 2048;
					if ((downBits & 491520) < 196608) {
						sourceNbr = downNbr;
						return spreadInto();
					}
				}
				break;
			}
		}
		if ((leftBits & 491520) > 32768) {
			switch (leftBits & 3072) {
			case 0:
				if ((leftBits & 28672) == 8192 || (leftBits & 28672) == 16384) {
					direction = 3072;
					if ((leftBits & 491520) < 196608) {
						sourceNbr = leftNbr;
						return spreadInto();
					}
				}
				break;
			case 2048:
				if ((leftBits & 28672) == 12288) {
					direction = 3072;
					if ((leftBits & 491520) < 196608) {
						sourceNbr = leftNbr;
						return spreadInto();
					}
				}
				break;
			case 3072:
				if ((leftBits & 28672) == 16384) {
					direction = 3072;
					if ((leftBits & 491520) < 196608 && (leftBits >>> 17 & 28672) == 16384 && (leftBits & 491520) == 131072) {
						sourceNbr = leftNbr;
						spawnInto();
						return 1;
					}
				}
				if ((leftBits & 28672) == 4096 || (leftBits & 28672) >= 20480) {
					direction = 3072;
					if ((leftBits & 491520) < 196608) {
						sourceNbr = leftNbr;
						return spreadInto();
					}
				}
				break;
			}
		}
		return 0;
	}

	// Copies sourceNbr into the current cell, facing back along direction
	public static final int spreadInto() {
		// scratchInt is the new state, 196608 unless overwritten below. auxInt is the new field,
		// taken from source bits 29-31 moved down to 12-14.
		scratchInt = 196608;
		auxInt = (int) (sourceNbr >>> 17 & 0x7000L);
		// The colour rules apply only when the target is already live; an empty or candidate
		// target accepts any copy.
		if ((centerNbr & 491520) > 32768) {
			// On the same colour, the field is forced to 16384 and the state to 360448, or 393216
			// with no selection. On a different colour the copy is refused when (source − centre)
			// mod 64 is 32 or more: source 5 onto centre 10 gives 59 and is refused, 10 onto 5
			// gives 5 and proceeds.
			if (((sourceNbr ^ centerNbr) & colorMaskLong) == 0L) {
				auxInt = 16384;
				scratchInt = noSelection == 0 ? 360448 : 393216;
			} else if (((sourceNbr & colorMaskLong) - (centerNbr & colorMaskLong) & colorMaskLong) > colorMaskLong >>> 1) {
				return 0;
			}
		}
		// The copy keeps the source's bits 19-63, including its colour, and moves source bits
		// 19-28 into bits 0-9, so the streamed value sets the new cell's low bits and rule
		// selectors. Direction and state fill bits 10-11 and 15-18.
		nextGrid[curX][curY] = sourceNbr & ~0x7ffffL | sourceNbr >>> 19 & 0x3ffL | auxInt | direction | scratchInt;
		// A record is created only with selection on and a field of 20480. Same-colour overwrites
		// never qualify, because they force 16384.
		if (noSelection == 0 && auxInt == 20480) {
			addCell((int) (nextGrid[curX][curY] >>> 32) & colorBits);
		}
		// Each accepted copy is listed so that stepChanged can wake its neighbours.
		addChanged();
		return 1;
	}

	// Like spreadInto, but with a new random colour
	public static final void spawnInto() {
		// Same layout as spreadInto, but with field 4096 and state 196608 fixed, and the colour
		// XORed with six random bits, so it equals the source's only when those bits are 0. No
		// colour check is made and no record is created.
		nextGrid[curX][curY] = (sourceNbr & ~0x7ffffL | sourceNbr >>> 19 & 0x3ffL | 0x1000L | direction | 0x30000L) ^ ((long) (random.nextInt() & colorBits) << 32);
		addChanged();
	}

	public static final int findNeighborState() {
		// A cell with bit 18 set reports its own bits 15-17 with bit 18 dropped, so 294912 comes
		// back as 32768.
		if ((centerNbr & 0x40000L) != 0L) {
			return (int) centerNbr & 0x38000;
		}
		// Otherwise the first of up, down, right and left that has bit 18 set, a different value
		// in bits 15-17 and the same colour passes on its full state. -1 means no neighbour
		// qualified.
		if ((upNbr & 0x40000L) != 0L && (upNbr & 0x38000L) != (centerNbr & 0x38000L) && ((upNbr ^ centerNbr) & colorMaskLong) == 0L) {
			return (int) upNbr & 491520;
		}
		if ((downNbr & 0x40000L) != 0L && (downNbr & 0x38000L) != (centerNbr & 0x38000L) && ((downNbr ^ centerNbr) & colorMaskLong) == 0L) {
			return (int) downNbr & 491520;
		}
		if ((rightNbr & 0x40000L) != 0L && (rightNbr & 0x38000L) != (centerNbr & 0x38000L) && ((rightNbr ^ centerNbr) & colorMaskLong) == 0L) {
			return (int) rightNbr & 491520;
		}
		if ((leftNbr & 0x40000L) != 0L && (leftNbr & 0x38000L) != (centerNbr & 0x38000L) && ((leftNbr ^ centerNbr) & colorMaskLong) == 0L) {
			return (int) leftNbr & 491520;
		}
		return -1;
	}

	public final static void addActive() {
		// Appends (probeX, probeY), not curX and curY, so callers set the probe fields first. When
		// full, the array grows by 128: fresh Points fill the new slots and the old Points are
		// moved across.
		if (activeCount >= activeCapacity) {
			newActive = new Point[activeCapacity + 128];
			for (int i = activeCapacity; i < activeCapacity + 128; i++) {
				newActive[i] = new Point(0, 0);
			}
			for (int i = 0; i < activeCapacity; i++) {
				newActive[i] = activePoints[i];
			}
			activePoints = newActive;
			newActive = null;
			activeCapacity += 128;
		}
		if (activeCount >= activeCapacity) {
			System.out.println("LL:" + activeCount + " LS:" + activeCapacity);
		}
		activePoints[activeCount].x = probeX;
		activePoints[activeCount++].y = probeY;
	}

	public final static void addChanged() {
		// Appends (curX, curY), growing by 128 in the same way as addActive.
		if (changedCount >= changedCapacity) {
			newChanged = new Point[changedCapacity + 128];
			for (int i = changedCapacity; i < changedCapacity + 128; i++) {
				newChanged[i] = new Point(0, 0);
			}
			for (int i = 0; i < changedCapacity; i++) {
				newChanged[i] = changedPoints[i];
			}
			changedPoints = newChanged;
			newChanged = null;
			changedCapacity += 128;
		}
		changedPoints[changedCount].x = curX;
		changedPoints[changedCount].y = curY;
		changedCount++;
	}

	// Wakes the four neighbours of every changed cell
	public final static void stepChanged() {
		// Runs after the swap, so grid holds the generation just computed. Each changed cell
		// probes up, down, left and right. Adding height - 1 before the mask wraps y = 0 without a
		// negative index: with height 128, 0 + 127 & 127 = 127.
		changedIndex = 0;
		while (changedIndex < changedCount) {
			changedX = changedPoints[changedIndex].x;
			changedY = changedPoints[changedIndex].y;
			probeX = changedX;
			probeY = changedY + height - 1 & heightMask;
			activateProbe();
			probeY = changedY + 1 & heightMask;
			activateProbe();
			probeY = changedY;
			probeX = changedX + width - 1 & widthMask;
			activateProbe();
			probeX = changedX + 1 & widthMask;
			activateProbe();
			changedIndex++;
		}
	}

	public final static void activateProbe() {
		// Only empty cells, with state below 32768, are tested; probeY - 1 & heightMask wraps -1
		// to heightMask. A match sets the cell to exactly 32768 directly in grid, so the next step
		// sees a candidate, and in list mode queues it. In sweep mode the state alone is enough
		// for stepGrid to visit it.
		if ((grid[probeX][probeY] & 491520) < 32768) {
			upBits = (int) grid[probeX][probeY - 1 & heightMask];
			leftBits = (int) grid[probeX - 1 & widthMask][probeY];
			rightBits = (int) grid[probeX + 1 & widthMask][probeY];
			downBits = (int) grid[probeX][probeY + 1 & heightMask];
			if (matchesRule() != 0) {
				grid[probeX][probeY] = 32768L;
				if (activeMode != 0) {
					addActive();
				}
			}
		}
	}

	/**
	 * colorId is kept as high-word bits 4-9 unshifted, matching the comparison in updateCells.
	 * expiry is generation + lifeSpan/2 plus 0 to lifeSpan, so lifeSpan must be one less than a
	 * power of two; 1023 gives 511 to 1534 generations ahead. Status 2 marks an unscored record.
	 */
	public final static void addCell(int colorId) {
		// Grows by 128, with new Record objects past the old end.
		if (cellCount >= cellsCapacity) {
			newCells = new Record[cellsCapacity + 128];
			for (int i = cellsCapacity; i < cellsCapacity + 128; i++) {
				newCells[i] = new Record(0, 0, 0, 0L);
			}
			for (int i = 0; i < cellsCapacity; i++) {
				newCells[i] = cells[i];
			}
			cells = newCells;
			newCells = null;
			cellsCapacity += 128;
		}
		// The slot is reused, so every field is overwritten here.
		currentCell = cells[cellCount++];
		currentCell.x = curX;
		currentCell.y = curY;
		currentCell.colorId = colorId;
		currentCell.expiry = (random.nextInt() & lifeSpan) + (lifeSpan >>> 1) + generation;
		currentCell.status = 2;
	}

	public final static void killCell(int index) {
		// Reads the record's cell in nextGrid, as it does when called from pruneCells through
		// maybeRecord before the swap. A cell still above 32768 gets state 294912 with its other
		// bits kept, and the record is then dropped.
		tmpCell = nextGrid[cells[index].x][cells[index].y];
		if ((tmpCell & 491520) > 32768) {
			nextGrid[cells[index].x][cells[index].y] = tmpCell & ~0x78000L | 0x48000L;
		}
		removeCell(index);
	}

	// Overwrites the entry with the last one
	public final static void removeCell(int index) {
		if (cellCount > 0) {
			// Fields are copied rather than the Record being moved, so two slots never share one
			// object. When index is the last live slot, the copy lands on itself and only the
			// count drops.
			cells[index].x = cells[--cellCount].x;
			cells[index].y = cells[cellCount].y;
			cells[index].colorId = cells[cellCount].colorId;
			cells[index].expiry = cells[cellCount].expiry;
			cells[index].status = cells[cellCount].status;
		}
	}

	public final static void updateCells() {
		// Examines batchSize records per step in round-robin order, wrapping at cellCount; if
		// batchSize exceeds cellCount, a record is seen more than once. Statuses are only set
		// here, and pruneCells acts on them.
		if (cellCount > 0) {
			auxInt = 0;
			while (auxInt < batchSize) {
				if (++scanIndex >= cellCount) {
					scanIndex = 0;
				}
				if (cells[scanIndex].status >= 0) {
					currentCell = cells[scanIndex];
					tmpCell = nextGrid[currentCell.x][currentCell.y];
					// A different colour at the record's position sets status 1, which makes
					// pruneCells drop the record without touching the grid.
					if ((tmpCell >>> 32 & colorBits) != currentCell.colorId) {
						currentCell.status = 1;
					} else {
						// Only states 98304 and 131072 are scored. Expiry is checked afterwards,
						// so an expired record gets 0 even with a fresh score.
						if ((tmpCell & 491520) == 98304 || (tmpCell & 491520) == 131072) {
							currentCell.status = scoreCell(currentCell);
						}
						if (generation > currentCell.expiry) {
							currentCell.status = 0;
						}
					}
				}
				auxInt++;
			}
		}
	}

	// Follows the loop starting at the cell and scores it
	public final static int scoreCell(Record cell) {
		// Walks the path from the record's cell through nextGrid, turning as each cell's field
		// says, until it returns to the start or has taken 222 steps. The base score of 1000 is
		// adjusted by the chosen modes. A walk that meets field 20480 other than exactly once, or
		// passes fewer than 4 cells with field 8192 or 16384, scores 0.
		int turnBias = 0;
		int turns = 0;
		int score = 1000;
		int steps = 0;
		int marks = 0;
		int prevMaxX = 0;
		int prevMinX = 99;
		int prevMaxY = 0;
		int prevMinY = 99;
		int startX = cell.x;
		int startY = cell.y;
		int x = startX;
		int y = startY;
		int maxDx = 0;
		int minDx = 99;
		int maxDy = 0;
		int minDy = 99;
		int colorId = cell.colorId;
		// dir starts as direction bits 10-11 of the start cell.
		int dir = (int) (nextGrid[x][y] & 0xc00L);
		do {
			// Fields 8192 and 16384 turn one way and are counted; 12288 turns the other way
			// without being counted. turnBias is incremented alongside turns, so the two always
			// match.
			switch ((int) (nextGrid[x][y] & 0x7000L)) {
			case 8192:
			case 16384:
				turns++;
				turnBias++;
				dir = dir - 1024 & 0xc00;
				break;
			case 12288:
				dir = dir + 1024 & 0xc00;
				break;
			default:
				break;
			}
			if (extentMode != 0) {
				scratchInt = x - startX;
				// Offsets fold into a signed range: width 128 with x − startX = 120 gives −8, and
				// −120 gives 8. The start contributes 0 on the first pass, so min ≤ 0 ≤ max.
				if (scratchInt > width >>> 1) {
					scratchInt -= width;
				}
				if (scratchInt < -(width >>> 1)) {
					scratchInt += width;
				}
				if (scratchInt > maxDx) {
					maxDx = scratchInt;
				}
				if (scratchInt < minDx) {
					minDx = scratchInt;
				}
				scratchInt = y - startY;
				if (scratchInt > height >>> 1) {
					scratchInt -= height;
				}
				if (scratchInt < -(height >>> 1)) {
					scratchInt += height;
				}
				if (scratchInt > maxDy) {
					maxDy = scratchInt;
				}
				if (scratchInt < minDy) {
					minDy = scratchInt;
				}
			}
			int stepX;
			// The walk steps away from the side dir names: 1024 (right) moves to x - 1, 3072 to x
			// + 1, 0 (up) to y + 1, 2048 to y - 1. The masks wrap, so x = 0 stepping to x - 1
			// reaches widthMask.
			switch (dir) {
			case 1024:
				stepX = 1;
				break;
			case 3072:
				stepX = -1;
				break;
			default:
				stepX = 0;
				break;
			}
			x = x - stepX & widthMask;
			int stepY;
			switch (dir) {
			case 0:
				stepY = -1;
				break;
			case 2048:
				stepY = 1;
				break;
			default:
				stepY = 0;
				break;
			}
			y = y - stepY & heightMask;
			// The mark test runs on the cell just entered, so the start cell counts only when the
			// walk closes on it.
			if ((nextGrid[x][y] & 0x7000L) == 20480L) {
				marks++;
			}
			steps++;
			// calcMode 1 counts cells entered with bit 1 set, and 2 those with it clear; the start
			// cell again counts only on return.
			if (calcMode != 0) {
				switch (calcMode) {
				case 1:
					if ((nextGrid[x][y] & 2L) == 2L) {
						score++;
					}
					break;
				case 2:
					if ((nextGrid[x][y] & 2L) == 0L) {
						score++;
					}
					break;
				default:
					break;
				}
			}
		} while ((x != startX || y != startY) && steps < 222);
		// A walk that never closes stops at 222 steps and is still scored, subject to the mark and
		// turn tests.
		switch (lengthBias) {
		case 1:
			score += steps;
			break;
		case 2:
			score -= steps;
			break;
		default:
			break;
		}
		switch (twistMode) {
		case 1:
			score += turnBias;
			break;
		case 2:
			score -= turnBias;
			break;
		default:
			break;
		}
		// With spans dx 6 and dy 4: mode 1 adds 1010, mode 2 subtracts 4, mode 3 adds 6, and mode
		// 4 adds 1002 less the turns.
		switch (extentMode) {
		case 1:
			score += maxDx - minDx + maxDy - minDy + 1000;
			break;
		case 2:
			if (maxDx - minDx > maxDy - minDy) {
				score -= maxDy - minDy;
				break;
			}
			score -= maxDx - minDx;
			break;
		case 3:
			if (maxDx - minDx < maxDy - minDy) {
				score += maxDy - minDy;
				break;
			}
			score += maxDx - minDx;
			break;
		case 4: {
			int sum;
			if (maxDx - minDx > maxDy - minDy) {
				sum = score + (maxDx - minDx - maxDy + minDy);
			} else {
				sum = score + (maxDy - minDy - maxDx + minDx);
			}
			score = sum + (1000 - turnBias);
			break;
		}
		default:
			break;
		}
		if (marks != 1) {
			score = 0;
		}
		if (turns < 4) {
			score = 0;
		}
		return score;
	}

	/**
	 * maybeRecord calls this every 16th generation, before the swap, so it works on nextGrid. The
	 * first pass sums the scored records (status above 2); maxScore considers only those whose
	 * cell is in state 98304. With more than 16 scored, the cuts are midpoints: mean 1020, min
	 * 1000 and max 1040 give lowCut 1010 and highCut 1030. With 16 or fewer, the cuts stay at 0
	 * and 3, so scored 98304 cells are promoted and only status-0 records are killed.
	 */
	public final static void pruneCells() {
		eligibleCount = 0;
		int total = 0;
		// Scores above 999 leave minScore at 999, and a pass with no 98304 cells leaves maxScore
		// at 3.
		int minScore = 999;
		int maxScore = 3;
		int lowCut = 0;
		int highCut = 3;
		cellIndex = 0;
		while (cellIndex < cellCount) {
			currentCell = cells[cellIndex];
			scratchInt = currentCell.status;
			if (scratchInt > 2) {
				total += scratchInt;
				eligibleCount++;
				if (scratchInt < minScore) {
					minScore = scratchInt;
				}
				tmpCell = nextGrid[currentCell.x][currentCell.y];
				if ((tmpCell & 491520) == 98304 && scratchInt > maxScore) {
					maxScore = scratchInt;
				}
			}
			cellIndex++;
		}
		batchSize = eligibleCount / 16;
		if (batchSize == 0) {
			batchSize = 1;
		}
		if (eligibleCount > 16) {
			scratchInt = total / eligibleCount;
			// + binds tighter than >>>, so these are (mean + max) / 2 and (mean + min) / 2.
			highCut = scratchInt + maxScore >>> 1;
			lowCut = scratchInt + minScore >>> 1;
		}
		cellIndex = 0;
		while (cellIndex < cellCount) {
			currentCell = cells[cellIndex];
			if (currentCell.status >= highCut) {
				tmpCell = nextGrid[currentCell.x][currentCell.y];
				if ((tmpCell & 491520) == 98304) {
					// Promotion sets state 393216 and keeps every other bit.
					nextGrid[currentCell.x][currentCell.y] = tmpCell & ~0x78000L | 0x60000L;
				}
			} else if (currentCell.status <= lowCut) {
				switch (currentCell.status) {
				case 0:
					killCell(cellIndex);
					break;
				case 1:
					removeCell(cellIndex);
					break;
				case 2:
					break;
				default:
					// A low scorer is killed when (random & 127) + 16 < eligibleCount. With 80
					// scored that is a 64-in-128 chance, and from 144 on it always happens.
					if ((random.nextInt() & 0x7f) + 16 < eligibleCount) {
						killCell(cellIndex);
					}
					break;
				}
			}
			cellIndex++;
		}
	}

	public final static void clearBackground(Graphics target) {
		// Paints from 0 to width * cellSize inclusive, the last pixel any cell reaches, on the
		// graphics field that drawAll has already set.
		int size = width * cellSize;
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, size + 1, size + 1);
	}

	// Reads the cached colour of (drawX, drawY); two 16-bit entries share one int
	private static void drawCellSpecies() {
		drawTmp = (int) grid[drawX][drawY];
		cellState = drawTmp & 491520;
		if (cellState <= 32768) {
			colorIndex = 0;
		} else {
			// The index is colour times 8 plus field bits 12-14, trimmed to 9 bits, so colour 5
			// with field 4096 gives 41. States 131072 and 98304 add flag bits 0x4000 or 0x8000,
			// which change the cached value and request a dot but are masked off for the palette.
			colorIndex = (int) (((grid[drawX][drawY] & colorMaskLong) >>> 36 << 3) + (drawTmp >>> 12 & 7) & 0x1ffL);
			if (cellState == 131072) {
				colorIndex |= 0x4000;
			} else if (cellState == 98304) {
				colorIndex |= 0x8000;
			} else if (cellState >= 163840) {
				// States 163840 and up use fixed palette entries in place of the colour.
				switch (cellState) {
				case 163840:
				case 196608:
					colorIndex = 511;
					break;
				case 294912:
					colorIndex = 15;
					break;
				case 360448:
					colorIndex = 465;
					break;
				case 393216:
					colorIndex = 505;
					break;
				default:
					colorIndex = 509;
					break;
				}
			}
		}
		// Column parity picks the half of the cached int. Only a changed index repaints, so an
		// unchanged cell costs one read.
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			// setColor is skipped when the previous painted cell used the same index. Drawing a
			// dot resets lastColor to -1, because it changes the colour.
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex & 0x1ff]);
				lastColor = colorIndex;
			}
			// The +1 leaves the top and left pixel of each cell as a gap.
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
			if ((colorIndex & 0x4000) != 0 && cellSize > 3) {
				graphics.setColor(dotWhite);
				// The dot is one pixel at the cell's centre, drawn only for cells larger than 3
				// pixels.
				graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 1), offsetY + drawY * cellSize + (cellSize >> 1), 1, 1);
				lastColor = -1;
			} else if ((colorIndex & 0x8000) != 0 && cellSize > 3) {
				graphics.setColor(dotBlack);
				graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 1), offsetY + drawY * cellSize + (cellSize >> 1), 1, 1);
				lastColor = -1;
			}
		}
	}

	private static void drawCellBit1() {
		// Same colour-and-field index as drawCellSpecies, without flags; shifting up 3 and
		// trimming to 9 bits keeps only bits 36-41. Bit 1 set overrides it with 511, and empty or
		// candidate cells get 0.
		colorIndex = (int) ((grid[drawX][drawY] >>> 36 << 3) + (grid[drawX][drawY] >>> 12 & 7L) & 0x1ffL);
		if ((grid[drawX][drawY] & 2L) != 0L) {
			colorIndex = 511;
		}
		if ((grid[drawX][drawY] & 491520) <= 32768) {
			colorIndex = 0;
		}
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
		}
	}

	private static void drawCellBit0() {
		// Like drawCellBit1, but keyed on bit 0.
		colorIndex = (int) ((grid[drawX][drawY] >>> 36 << 3) + (grid[drawX][drawY] >>> 12 & 7L) & 0x1ffL);
		if ((grid[drawX][drawY] & 1L) != 0L) {
			colorIndex = 511;
		}
		if ((grid[drawX][drawY] & 491520) <= 32768) {
			colorIndex = 0;
		}
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
		}
	}

	private static void drawCellRuleHigh() {
		// The index is colour times 16 plus bits 6-9, trimmed to 9 bits, so only colour bits 36-40
		// survive: colour 3 with bits 6-9 equal to 10 gives 58.
		colorIndex = (int) ((grid[drawX][drawY] >>> 36 << 4) + (grid[drawX][drawY] >>> 6 & 0xfL) & 0x1ffL);
		if ((grid[drawX][drawY] & 491520) <= 32768) {
			colorIndex = 0;
		}
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
			// For cells over 3 pixels, bars in gridLineColor go on the top, bottom, left and right
			// edges; the bottom bar depends on bit 1 of the index and the other three on bit 0.
			// With cellSize 8, the top bar starts 3 pixels in and is 3 wide and 2 high.
			if (colorIndex != 0 && cellSize > 3) {
				lastColor = -1;
				graphics.setColor(gridLineColor);
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1 + (cellSize >> 2), offsetY + drawY * cellSize + 1, drawSize >> 1, cellSize >> 2);
				}
				if ((colorIndex & 2) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1 + (cellSize >> 2), offsetY + drawY * cellSize + (cellSize >> 2) * 3, drawSize >> 1, cellSize >> 2);
				}
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1 + (cellSize >> 2), cellSize >> 2, drawSize >> 1);
				}
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 2) * 3, offsetY + drawY * cellSize + 1 + (cellSize >> 2), cellSize >> 2, drawSize >> 1);
				}
			}
		}
	}

	private static void drawCellRuleLow() {
		// Same as drawCellRuleHigh, with bits 2-5 in place of bits 6-9.
		colorIndex = (int) ((grid[drawX][drawY] >>> 36 << 4) + (grid[drawX][drawY] >>> 2 & 0xfL) & 0x1ffL);
		if ((grid[drawX][drawY] & 491520) <= 32768) {
			colorIndex = 0;
		}
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
			if (colorIndex != 0 && cellSize > 3) {
				lastColor = -1;
				graphics.setColor(gridLineColor);
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1 + (cellSize >> 2), offsetY + drawY * cellSize + 1, drawSize >> 1, cellSize >> 2);
				}
				if ((colorIndex & 2) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1 + (cellSize >> 2), offsetY + drawY * cellSize + (cellSize >> 2) * 3, drawSize >> 1, cellSize >> 2);
				}
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1 + (cellSize >> 2), cellSize >> 2, drawSize >> 1);
				}
				if ((colorIndex & 1) == 0) {
					graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 2) * 3, offsetY + drawY * cellSize + 1 + (cellSize >> 2), cellSize >> 2, drawSize >> 1);
				}
			}
		}
	}

	private static void drawCellDirection() {
		// The colour's low four bits times 32, plus the word shifted right 27, with the sum
		// trimmed to 9 bits.
		colorIndex = (int) ((grid[drawX][drawY] >>> 36 << 5) + (grid[drawX][drawY] >> 27) & 0x1ffL);
		cellState = (int) grid[drawX][drawY];
		if ((cellState & 491520) <= 32768) {
			colorIndex = 0;
		} else {
			// Direction bits 10-11 are ORed in above the 9-bit palette range, so a turn repaints
			// the cell even when the palette entry is the same; palette lookups mask them off.
			colorIndex |= cellState & 0xc00;
			if ((cellState & 491520) >= 163840) {
				// States 163840 and up ignore colour and direction: the index is 511 minus bits
				// 15-17 times 64, so 163840 gives 191 and 294912 gives 447.
				colorIndex = 511 - ((cellState & 0x38000) >>> 15 << 6);
			}
		}
		drawTmp = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] >>> 16 : colorCache[drawX >>> 1][drawY] & 0xffff;
		if (drawTmp != colorIndex) {
			colorCache[drawX >>> 1][drawY] = (drawX & 1) == 1 ? colorCache[drawX >>> 1][drawY] & 0xffff | colorIndex << 16 : colorCache[drawX >>> 1][drawY] & ~0xffff | colorIndex;
			if (lastColor != colorIndex) {
				graphics.setColor(palette[colorIndex & 0x1ff]);
				lastColor = colorIndex;
			}
			graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + 1, drawSize, drawSize);
			if (colorIndex != 0 && cellSize > 3) {
				lastColor = -1;
				graphics.setColor(markColor);
				// A half-length tick runs from the centre toward the side the direction names,
				// which is the side the cell was copied from: 0 draws up, 1024 right, 2048 down
				// and 3072 left.
				switch (cellState & 0xc00) {
				case 0:
					graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 1), offsetY + drawY * cellSize + 1, 1, cellSize >> 1);
					break;
				case 1024:
					graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 1), offsetY + drawY * cellSize + (cellSize >> 1), cellSize >> 1, 1);
					break;
				case 2048:
					graphics.fillRect(offsetX + drawX * cellSize + (cellSize >> 1), offsetY + drawY * cellSize + (cellSize >> 1), 1, cellSize >> 1);
					break;
				case 3072:
					graphics.fillRect(offsetX + drawX * cellSize + 1, offsetY + drawY * cellSize + (cellSize >> 1), cellSize >> 1, 1);
					break;
				default:
					break;
				}
			}
		}
	}

	// Redraws only the active cells when possible
	public final static void drawChanged(Graphics target) {
		// Only the active list is redrawn when no full redraw is due, active mode is on and
		// halcell.dragPending is at most 0. Otherwise the whole grid is drawn.
		if (!useGraphicsOverride) {
			// Draws to GameCanvas.offscreenGraphics with the current offsets unless the override
			// is on.
			graphics = GameCanvas.offscreenGraphics;
		} else {
			graphics = target;
			offsetX = 0;
			offsetY = 0;
		}
		// -1 matches no index, so the first painted cell always sets its colour.
		lastColor = -1;
		if (!fullRedraw && activeMode != 0 && halcell.dragPending <= 0) {
			switch (drawStyle) {
			case 0:
				// Only cells on the active list are considered, and colorCache then skips those
				// whose index has not changed.
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellSpecies();
				}
				break;
			case 1:
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellBit1();
				}
				break;
			case 2:
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellBit0();
				}
				break;
			case 3:
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellRuleHigh();
				}
				break;
			case 4:
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellRuleLow();
				}
				break;
			case 5:
				for (activeIndex = 0; activeIndex < activeCount; activeIndex++) {
					drawX = activePoints[activeIndex].x;
					drawY = activePoints[activeIndex].y;
					drawCellDirection();
				}
				break;
			default:
				break;
			}
		} else {
			drawAll(graphics);
		}
	}

	public final static void drawAll(Graphics target) {
		// Paints every cell with the painter that drawStyle selects.
		if (!useGraphicsOverride) {
			graphics = GameCanvas.offscreenGraphics;
		} else {
			graphics = target;
			offsetX = 0;
			offsetY = 0;
		}
		// A full redraw clears the background and sets every cache half to 0xffff, which no
		// computed index equals, so every cell is painted. fadeFrames keeps the redraw going for
		// that many extra calls.
		if (fullRedraw) {
			clearBackground(graphics);
			// Like -1, this matches no index, so the first cell sets its colour.
			lastColor = -2;
			for (drawY = height; drawY-- > 0;)
				for (drawX = width >>> 1; drawX-- > 0;)
					colorCache[drawX][drawY] = -1;
			if (fadeFrames > 0) {
				fadeFrames--;
			} else {
				fullRedraw = false;
			}
		}
		switch (drawStyle) {
		case 0:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellSpecies();
			break;
		case 1:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellBit1();
			break;
		case 2:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellBit0();
			break;
		case 3:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellRuleHigh();
			break;
		case 4:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellRuleLow();
			break;
		case 5:
			for (drawY = height; drawY-- > 0;)
				for (drawX = width; drawX-- > 0;)
					drawCellDirection();
			break;
		default:
			break;
		}
	}
}
