import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the automaton alone, with no window: stepping in both modes,
 * the active list, mutation, scoring and pruning of records.
 */
public class CellularAutomatonTest {

    @Before
    public void freshGrid() {
        CellularAutomaton.init(128);
        CellularAutomaton.generation = 0;
        CellularAutomaton.noSelection = 0;
        CellularAutomaton.lengthBias = 0;
        CellularAutomaton.twistMode = 0;
        CellularAutomaton.extentMode = 0;
        CellularAutomaton.calcMode = 0;
    }

    static long[][] copy(long[][] grid) {
        long[][] copy = new long[grid.length][];
        for(int x = 0; x < grid.length; x++)
            copy[x] = grid[x].clone();
        return copy;
    }

    static int count(long[][] grid, int state) {
        int n = 0;
        for(long[] column : grid)
            for(long cell : column)
                if((cell & 0x78000) == state)
                    n++;
        return n;
    }

    static int live(long[][] grid) {
        int n = 0;
        for(long[] column : grid)
            for(long cell : column)
                if((cell & 0x78000) > 32768)
                    n++;
        return n;
    }

    @Test
    public void activeListAndWholeGridSteppingAgree() {
        halcell.startShape = 0;
        halcell.loadStartPattern();
        long[][] grid = copy(CellularAutomaton.grid);
        long[][] next = copy(CellularAutomaton.nextGrid);
        long[][][] after = new long[2][][];
        for(int mode = 0; mode < 2; mode++) {
            CellularAutomaton.grid = copy(grid);
            CellularAutomaton.nextGrid = copy(next);
            CellularAutomaton.activeMode = mode;
            CellularAutomaton.markActive();
            for(int i = 0; i < 30; i++)
                CellularAutomaton.step();
            after[mode] = CellularAutomaton.grid;
        }
        // Spawned loops take a random colour, so colours are left out.
        for(int x = 0; x < 128; x++)
            for(int y = 0; y < 128; y++)
                assertEquals(after[0][x][y] & ~CellularAutomaton.colorMaskLong, after[1][x][y] & ~CellularAutomaton.colorMaskLong);
        assertTrue(live(after[1]) > live(grid) + 100);
    }

    @Test
    public void activeListDropsUnreachedCellsAndTakesNewWalls() {
        // A waiting cell that no neighbour points at is cleared and leaves the list.
        CellularAutomaton.grid[5][5] = 32768L;
        CellularAutomaton.markActive();
        assertEquals(1, CellularAutomaton.activeCount);
        CellularAutomaton.step();
        assertEquals(0L, CellularAutomaton.grid[5][5]);
        assertEquals(0, CellularAutomaton.activeCount);
        // A wall drawn on an empty cell joins the list in active mode, and only there.
        new halcell().init();
        halcell.toolMode = 0;
        halcell.clickMode = 2;
        halcell.enqueue(1, 9, 9);
        halcell.processCommands();
        assertEquals(1, CellularAutomaton.activeCount);
        CellularAutomaton.activeMode = 0;
        halcell.enqueue(1, 20, 20);
        halcell.processCommands();
        assertEquals(1, CellularAutomaton.activeCount);
        CellularAutomaton.step();
        assertEquals(229376L, CellularAutomaton.grid[9][9]);
        assertEquals(229376L, CellularAutomaton.grid[20][20]);
    }

    @Test
    public void mutationRateSetsHowManyCellsFlip() {
        CellularAutomaton.mutationRate = -1;
        CellularAutomaton.randomizeCell();
        assertEquals(0, nonZero());
        CellularAutomaton.mutationRate = 1003;
        CellularAutomaton.randomizeCell();
        int flipped = nonZero();
        assertTrue(flipped > 0 && flipped <= 3);
        // Below 1000 the rate is a mask: 7 flips one cell in generations that are multiples of 8.
        CellularAutomaton.nextGrid = new long[128][128];
        CellularAutomaton.mutationRate = 7;
        CellularAutomaton.generation = 5;
        CellularAutomaton.randomizeCell();
        assertEquals(0, nonZero());
        CellularAutomaton.generation = 8;
        CellularAutomaton.randomizeCell();
        assertTrue(nonZero() <= 1);
        // A flip leaves the high word, also when the draw is negative, as Random(0)'s first is.
        CellularAutomaton.nextGrid = new long[128][128];
        CellularAutomaton.random = new Random(0);
        CellularAutomaton.mutationRate = 1001;
        CellularAutomaton.randomizeCell();
        assertEquals(1, nonZero());
        for(long[] column : CellularAutomaton.nextGrid)
            for(long cell : column)
                assertEquals(0L, cell >>> 32);
    }

    static int nonZero() {
        int n = 0;
        for(long[] column : CellularAutomaton.nextGrid)
            for(long cell : column)
                if(cell != 0L)
                    n++;
        return n;
    }

    /**
     * A rectangular loop from (10 + dx, 7) to (14 + dx, 10) in nextGrid, wrapped: its first T at
     * (11 + dx, 10) faces left, so the walk goes right along the bottom, and a turn (L) at each
     * corner.
     */
    static Record loop(int colorId, int dx) {
        int[][] path = new int[14][];
        int n = 0;
        for(int x = 11; x <= 14; x++)
            path[n++] = new int[] { x, 10 };
        for(int y = 9; y >= 7; y--)
            path[n++] = new int[] { 14, y };
        for(int x = 13; x >= 10; x--)
            path[n++] = new int[] { x, 7 };
        for(int y = 8; y <= 10; y++)
            path[n++] = new int[] { 10, y };
        for(int[] p : path) {
            boolean corner = (p[0] == 10 || p[0] == 14) && (p[1] == 7 || p[1] == 10);
            CellularAutomaton.nextGrid[p[0] + dx & 127][p[1]] = (long)colorId << 32 | 98304 | (corner ? 8192 : 4096);
        }
        CellularAutomaton.nextGrid[11 + dx & 127][10] = (long)colorId << 32 | 98304 | 20480 | 3072;
        CellularAutomaton.curX = 11 + dx & 127;
        CellularAutomaton.curY = 10;
        CellularAutomaton.addCell(colorId);
        return CellularAutomaton.currentCell;
    }

    @Test
    public void scoreFollowsTheSelectedBiases() {
        Record cell = loop(0x50, 0);
        // The same rectangle from x 125 over the right edge to x 1 spans the same.
        Record wrapped = loop(0x60, 115);
        assertEquals(1000, CellularAutomaton.scoreCell(cell));
        int[][] lengthAndExtent = { { 1, 0, 1014 }, { 2, 0, 986 }, { 0, 1, 2007 }, { 0, 2, 997 }, { 0, 3, 1004 }, { 0, 4, 1997 } };
        for(int[] c : lengthAndExtent) {
            CellularAutomaton.lengthBias = c[0];
            CellularAutomaton.extentMode = c[1];
            assertEquals(c[2], CellularAutomaton.scoreCell(cell));
            assertEquals(c[2], CellularAutomaton.scoreCell(wrapped));
        }
        CellularAutomaton.lengthBias = 0;
        CellularAutomaton.extentMode = 0;
        // The rectangle turns 4 times.
        CellularAutomaton.twistMode = 1;
        assertEquals(1004, CellularAutomaton.scoreCell(cell));
        CellularAutomaton.twistMode = 2;
        assertEquals(996, CellularAutomaton.scoreCell(cell));
        CellularAutomaton.twistMode = 0;
        // calc 1 is bit 1: three cells of the loop have it set.
        CellularAutomaton.nextGrid[12][10] |= 2;
        CellularAutomaton.nextGrid[14][8] |= 2;
        CellularAutomaton.nextGrid[10][7] |= 2;
        CellularAutomaton.calcMode = 1;
        assertEquals(1003, CellularAutomaton.scoreCell(cell));
        CellularAutomaton.calcMode = 2;
        assertEquals(1011, CellularAutomaton.scoreCell(cell));
    }

    @Test
    public void scoreIsZeroWithoutOneFirstTAndFourTurns() {
        Record cell = loop(0x50, 0);
        CellularAutomaton.nextGrid[12][7] |= 20480;
        assertEquals(0, CellularAutomaton.scoreCell(cell));
        CellularAutomaton.nextGrid[12][7] &= ~0x7000L;
        CellularAutomaton.nextGrid[12][7] |= 4096;
        CellularAutomaton.nextGrid[10][7] &= ~0x7000L;
        CellularAutomaton.nextGrid[10][7] |= 4096;
        assertEquals(0, CellularAutomaton.scoreCell(cell));
    }

    @Test
    public void updateCellsMarksLostExpiredAndScoredRecords() {
        Record scored = loop(0x50, 0);
        CellularAutomaton.curX = 40;
        CellularAutomaton.addCell(0x60);
        Record lost = CellularAutomaton.currentCell;
        CellularAutomaton.nextGrid[40][10] = 0x70L << 32 | 98304;
        CellularAutomaton.curX = 50;
        CellularAutomaton.addCell(0x60);
        Record expired = CellularAutomaton.currentCell;
        CellularAutomaton.nextGrid[50][10] = 0x60L << 32 | 98304;
        expired.expiry = -1;
        CellularAutomaton.batchSize = 3;
        CellularAutomaton.scanIndex = 2;
        CellularAutomaton.updateCells();
        assertEquals(1000, scored.status);
        assertEquals(1, lost.status);
        assertEquals(0, expired.status);
    }

    @Test
    public void pruneKillsRemovesAndPromotesByStatus() {
        int[] status = { 1000, 2, 1, 0 };
        for(int i = 0; i < status.length; i++) {
            CellularAutomaton.curX = 20 + i;
            CellularAutomaton.curY = 20;
            CellularAutomaton.nextGrid[20 + i][20] = 98304;
            CellularAutomaton.addCell(0);
            CellularAutomaton.currentCell.status = status[i];
        }
        CellularAutomaton.pruneCells();
        // With few scores the cuts are 3 and 0: the scored record's cell is promoted, the
        // unscored and the lost are kept, and the expired record goes with its cell.
        assertEquals(393216L, CellularAutomaton.nextGrid[20][20]);
        assertEquals(98304L, CellularAutomaton.nextGrid[21][20]);
        assertEquals(98304L, CellularAutomaton.nextGrid[22][20]);
        assertEquals(294912L, CellularAutomaton.nextGrid[23][20]);
        assertEquals(3, CellularAutomaton.cellCount);
        assertEquals(1, CellularAutomaton.batchSize);
    }

    @Test
    public void pruneOfManyScoresKillsTheLowAndPromotesTheHigh() {
        // A lost and an expired record, then 150 scores, half 2000 and half 1000: the cuts are
        // 1750 and 1250, and with 144 or more eligible a low scorer always dies.
        for(int i = 0; i < 152; i++) {
            CellularAutomaton.curX = i % 100;
            CellularAutomaton.curY = i / 100;
            CellularAutomaton.nextGrid[i % 100][i / 100] = 98304;
            CellularAutomaton.addCell(0);
            CellularAutomaton.currentCell.status = i < 2 ? 1 - i : i < 77 ? 2000 : 1000;
        }
        CellularAutomaton.pruneCells();
        int killed = count(CellularAutomaton.nextGrid, 294912);
        assertEquals(98304L, CellularAutomaton.nextGrid[0][0]);
        assertEquals(294912L, CellularAutomaton.nextGrid[1][0]);
        assertEquals(75, count(CellularAutomaton.nextGrid, 393216));
        assertTrue(killed > 1);
        assertEquals(152 - 1 - killed, CellularAutomaton.cellCount);
        assertEquals(9, CellularAutomaton.batchSize);
    }

    @Test
    public void aDrawnPatternCarriesItsSeedAsColour() {
        halcell.drawPattern(74, 66, 4, "CT0F");
        long colour = -1;
        int cells = 0;
        for(long[] column : CellularAutomaton.grid)
            for(long cell : column)
                if((cell & 0x78000) == 131072) {
                    // The high word holds the colour alone, the same for every cell.
                    assertEquals(cell >>> 32 & CellularAutomaton.colorBits, cell >>> 32);
                    assertTrue(colour == -1 || colour == cell >>> 32);
                    colour = cell >>> 32;
                    cells++;
                }
        // "CT0F" is 12 cells long, four times over at scale 4.
        assertEquals(48, cells);
        assertEquals(1, CellularAutomaton.cellCount);
        assertEquals(colour, CellularAutomaton.cells[0].colorId);
        assertEquals(20480, CellularAutomaton.grid[73][66] & 0x7000);
    }
}
