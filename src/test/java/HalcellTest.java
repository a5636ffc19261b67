/*
 * Runs the whole program once for the class and drives it as a user would, then checks the
 * automaton's public static state. startProgram calls halcell.main, finds the AppletFrame and
 * waits until stepping is under way. Before each test the grid is paused and reset. The helpers
 * then send each action to the component that fires it on the event thread, and settle waits until
 * the program has consumed the resulting commands and step requests. Tests share the one window
 * and all the statics, so a test that changes other menus must set them back. The quit test
 * instead starts a separate JVM through main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 14 of JOBS.md on the program as halcell.main starts it, one window for the class.
 * Menus, boxes, buttons and the mouse are driven by dispatching the events a user's action
 * fires to the component that fires them, on the event thread.
 */
public class HalcellTest {
    /**
     * The AppletFrame found among the open frames after main; if there were several, the last one
     * in getFrames order is kept.
     */
    static AppletFrame frame;
    /**
     * Filled by the default handler from any thread; job12 asserts it is still empty, so a failure
     * in any earlier test's background work also shows there.
     */
    static List<Throwable> uncaught = new ArrayList<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        // The handler is installed before main, so exceptions on threads that main starts are
        // recorded and not only printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        halcell.main(new String[0]);
        for(Frame f : Frame.getFrames())
            if(f instanceof AppletFrame)
                frame = (AppletFrame)f;
        // Waiting past generation 5 proves the runner is stepping before the first test pauses it.
        waitFor(() -> CellularAutomaton.generation > 5);
    }

    /**
     * Run in a JVM of its own by the Quit test: starts the program, ticks Double buffering when
     * asked, and then picks File > Quit, or closes the window.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is "clear", "ticked" or "close"; any value but "close" takes the Quit menu path.
        startProgram();
        // "ticked" quits with double buffering on, so shutdown is also tested while drawing goes
        // through the offscreen image.
        if(args[0].equals("ticked"))
            tick(halcell.doubleBufferBox, true);
        // File is taken to be menu 0 and Quit its item 0.
        MenuItem quit = frame.getMenuBar().getMenu(0).getItem(0);
        // Posting to the system queue makes the event run on the event thread as a real action
        // would; the cast needs the item's class to implement ItemSelectable, which plain MenuItem
        // does not.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(args[0].equals("close")
            ? new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)
            : new ItemEvent((ItemSelectable)quit, ItemEvent.ITEM_STATE_CHANGED, quit.getLabel(), ItemEvent.SELECTED));
        // The sleep outlasts job14's 40 s wait, so the child only counts as ended if quitting or
        // closing ends the JVM.
        Thread.sleep(60000);
    }

    @Before
    public void pauseOnAFreshGrid() throws Exception {
        // Pausing first keeps the runner from stepping while the grid is being rebuilt.
        paused(true);
        // A new choice of size sets up a new, empty grid and draws the start pattern on it.
        choose(halcell.resolutionMenu, "128x128");
        // Tool, click and mutation are reset because several tests change them; other menus are
        // not reset here.
        choose(halcell.toolMenu, "a pencil");
        choose(halcell.clickMenu, "kill");
        choose(halcell.mutationMenu, "zero");
    }

    static void onEdt(Runnable r) throws Exception {
        // invokeAndWait returns only after r and every event queued before it have run on the
        // event thread.
        EventQueue.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is 30 s, after which the assert below fails the test.
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the queued commands have run. */
    static void settle() throws Exception {
        // Both counters at zero mean every queued command and step request has been taken up by
        // the program.
        waitFor(() -> halcell.commandCount == 0 && halcell.stepRequested == 0);
        // The empty task flushes any events that those commands posted, such as repaints.
        onEdt(() -> { });
    }

    static void choose(OptionList menu, String label) throws Exception {
        onEdt(() -> {
            menu.choice.select(label);
            // Choice.select fires no ItemEvent in AWT, so the event a user's choice would fire is
            // sent by hand to reach the listeners.
            menu.choice.dispatchEvent(new ItemEvent(menu.choice, ItemEvent.ITEM_STATE_CHANGED, menu.choice.getSelectedItem(), ItemEvent.SELECTED));
        });
        settle();
    }

    static void tick(Checkbox box, boolean on) throws Exception {
        // Nothing is dispatched when the box already has the wanted state, so the listener never
        // sees a non-change.
        if(box.getState() == on)
            return;
        onEdt(() -> {
            box.setState(on);
            // setState fires no event either; unticking sends DESELECTED.
            box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
        settle();
    }

    static void paused(boolean on) throws Exception {
        tick(halcell.pausedBox, on);
    }

    static void press(Button button) throws Exception {
        // This is the event a mouse click on the button would fire.
        onEdt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
        settle();
    }

    /**
     * Presses Step until the generation moves. With double buffering off, the runner can turn the
     * pause back on before the event thread has stepped, and then a press is lost.
     */
    static void step() throws Exception {
        int generation = CellularAutomaton.generation;
        // At most three presses; if the generation still has not moved, the loop ends quietly and
        // the caller's asserts fail.
        for(int i = 0; i < 3 && CellularAutomaton.generation == generation; i++)
            press(halcell.stepButton);
    }

    /** A mouse event at the centre of grid cell (x, y). */
    static void mouse(int id, int x, int y) {
        // The target is the cell's centre pixel: with offsetX 10 and cellSize 4, cell 3 maps to 10
        // + 12 + 2 = 24.
        int px = GameCanvas.offsetX + x * CellularAutomaton.cellSize + CellularAutomaton.cellSize / 2;
        int py = GameCanvas.offsetY + y * CellularAutomaton.cellSize + CellularAutomaton.cellSize / 2;
        // A left-button event with click count 1 and no modifiers.
        halcell.gridCanvas.dispatchEvent(new MouseEvent(halcell.gridCanvas, id, System.currentTimeMillis(), 0, px, py, 1, false, MouseEvent.BUTTON1));
    }

    /** Mouse events in one go on the event thread, so the tool paints at the press and at the release alone. */
    static void drag(int x, int y, int x2, int y2) throws Exception {
        onEdt(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
            mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
        });
        settle();
    }

    static void click(int x, int y) throws Exception {
        // A click is a drag whose start and end are the same cell.
        drag(x, y, x, y);
    }

    static int state(int x, int y) {
        // The int cast drops the high word before the mask, which keeps only the state bits 15 to
        // 18.
        return (int)CellularAutomaton.grid[x][y] & 0x78000;
    }

    static int count(int state) {
        int n = 0;
        // Reads width and height, so the count follows any grid size that the resolution menu
        // sets.
        for(int x = 0; x < CellularAutomaton.width; x++)
            for(int y = 0; y < CellularAutomaton.height; y++)
                if(state(x, y) == state)
                    n++;
        return n;
    }

    static int nonZero() {
        // Any set bit counts, including bits outside the state mask.
        int n = 0;
        for(int x = 0; x < CellularAutomaton.width; x++)
            for(int y = 0; y < CellularAutomaton.height; y++)
                if(CellularAutomaton.grid[x][y] != 0L)
                    n++;
        return n;
    }

    static BufferedImage capture() throws Exception {
        // The pause lets pending repaints reach the screen; Robot then reads real screen pixels,
        // so a display is required.
        Thread.sleep(300);
        onEdt(() -> { });
        return new Robot().createScreenCapture(new Rectangle(halcell.gridCanvas.getLocationOnScreen(), halcell.gridCanvas.getSize()));
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        // Stops at the first differing pixel; b must be at least as large as a.
        for(int x = 0; x < a.getWidth(); x++)
            for(int y = 0; y < a.getHeight(); y++)
                if(a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }

    @Test
    public void job1StartShowsTheWindowAndLoopsCopyThemselves() throws Exception {
        assertTrue(frame.isShowing());
        assertTrue(halcell.gridCanvas.getWidth() > 400 && halcell.gridCanvas.getHeight() > 400);
        assertTrue(halcell.optionsPanel.getWidth() > 0 && halcell.startMenu.choice.isShowing());
        assertTrue(halcell.statusPanel.getHeight() > 0 && halcell.generationLabel.isShowing());
        choose(halcell.startMenu, "simple shapes");
        int records = CellularAutomaton.cellCount;
        int generation = CellularAutomaton.generation;
        paused(false);
        // Both must grow: 200 more generations and at least six new records show the loops copying
        // themselves.
        waitFor(() -> CellularAutomaton.generation > generation + 200 && CellularAutomaton.cellCount > records + 5);
    }

    @Test
    public void job2StartPatternsAndRestart() throws Exception {
        choose(halcell.startMenu, "H, A and L");
        // "H, A and L" is menu choice 7, and "nine squares" below is 6.
        assertEquals(7, halcell.startShape);
        // "H, A and L" starts at fixed places: its L begins with a bare L cell at (94, 62).
        assertEquals(8192, CellularAutomaton.grid[94][62] & 0x7000);
        choose(halcell.startMenu, "nine squares");
        assertEquals(6, halcell.startShape);
        press(halcell.clearButton);
        // Clear leaves no cell at all when there are no walls.
        assertEquals(0, nonZero());
        press(halcell.restartButton);
        // Ten squares of C, T and F cells, each with a record started by its first T.
        assertTrue(count(131072) > 100);
        assertEquals(10, CellularAutomaton.cellCount);
    }

    @Test
    public void job3ClearKeepsWallsAndRestartsTheCount() throws Exception {
        choose(halcell.clickMenu, "make walls");
        click(3, 3);
        press(halcell.clearButton);
        assertEquals(0, CellularAutomaton.generation);
        assertEquals(0, CellularAutomaton.cellCount);
        // The wall outlives the clear while the count and the records start again.
        assertEquals(229376, state(3, 3));
        assertEquals(1, nonZero());
    }

    @Test
    public void job4PauseAndStep() throws Exception {
        assertTrue(halcell.stepButton.isEnabled());
        int generation = CellularAutomaton.generation;
        Thread.sleep(200);
        // While paused, the generation holds still for 200 ms.
        assertEquals(generation, CellularAutomaton.generation);
        step();
        int stepped = CellularAutomaton.generation;
        assertTrue(stepped > generation);
        // A step leaves the program paused.
        assertEquals(1, halcell.paused);
        Thread.sleep(200);
        assertEquals(stepped, CellularAutomaton.generation);
        paused(false);
        // Step is greyed out while running.
        assertFalse(halcell.stepButton.isEnabled());
        waitFor(() -> CellularAutomaton.generation > stepped + 10);
    }

    @Test
    public void job5ToolsPaintAlongTheMouse() throws Exception {
        press(halcell.clearButton);
        choose(halcell.clickMenu, "make walls");
        // The pencil draws a line from the press to where the mouse is dragged.
        drag(10, 10, 30, 10);
        for(int x = 10; x <= 30; x++)
            assertEquals(229376, state(x, 10));
        // The 21 cells are x 10 to 30 inclusive, so the line is one cell thick and nothing else
        // was drawn.
        assertEquals(21, nonZero());
        // The brush stamps a full octagon 8 cells across, potato printing one 20 across.
        choose(halcell.toolMenu, "a brush");
        click(60, 60);
        // The octagon is 8 cells across, centred on 60 from x 56 to 63, so (64, 60) is outside and
        // the corner (56, 56) is cut.
        assertEquals(229376, state(56, 60));
        assertEquals(229376, state(63, 59));
        assertEquals(0, state(56, 56));
        assertEquals(0, state(64, 60));
        choose(halcell.toolMenu, "potato printing");
        click(100, 100);
        // 20 cells across run from x 90 to 109.
        assertEquals(229376, state(90, 100));
        assertEquals(229376, state(109, 100));
        assertEquals(0, state(111, 100));
        // The aerosol and the toothbrush spray a random part of their octagons.
        int before = nonZero();
        choose(halcell.toolMenu, "an aerosol");
        click(100, 30);
        int sprayed = nonZero() - before;
        // At least one cell but fewer than 120, so only part of the octagon is sprayed.
        assertTrue("" + sprayed, sprayed > 0 && sprayed < 120);
        choose(halcell.toolMenu, "a toothbrush");
        before = nonZero();
        click(30, 100);
        assertTrue(nonZero() - before < 40);
    }

    @Test
    public void job6WhatAClickDoes() throws Exception {
        press(halcell.clearButton);
        // A cell with colour 0x123 in the high word, state 131072 and the 20480 type bits.
        CellularAutomaton.grid[5][5] = 0x123L << 32 | 131072 | 20480;
        choose(halcell.clickMenu, "kill");
        click(5, 5);
        assertEquals(294912, state(5, 5));
        // Kill changes only the state bits; the colour and the 0x7000 type bits stay.
        assertEquals(0x123L << 32 | 294912 | 20480, CellularAutomaton.grid[5][5]);
        choose(halcell.clickMenu, "make walls");
        click(6, 6);
        // The value is 229376 minus 2^32: the low word holds the wall state, and the high word is
        // all ones.
        assertEquals(-4294737920L, CellularAutomaton.grid[6][6]);
        choose(halcell.clickMenu, "clear walls");
        click(6, 6);
        // Clearing a wall leaves state 294912 with the high word zeroed.
        assertEquals(294912L, CellularAutomaton.grid[6][6]);
        CellularAutomaton.grid[8][8] = 131072 | 0x3c0 | 1;
        choose(halcell.clickMenu, "set calc 1");
        click(8, 8);
        // Setting calc 1 adds bit value 2 and turns 0x3c0 into 0x380, clearing 0x40; bit 0 stays.
        assertEquals(131072 | 0x380 | 2 | 1, CellularAutomaton.grid[8][8]);
        choose(halcell.clickMenu, "clear calc 1");
        click(8, 8);
        // Clearing calc 1 removes only the value 2; 0x380 is not restored.
        assertEquals(131072 | 0x380 | 1, CellularAutomaton.grid[8][8]);
        // "save" paints as the mouse moves, with no button held, and not on a drag.
        CellularAutomaton.grid[20][20] = 131072;
        CellularAutomaton.grid[40][20] = 131072;
        choose(halcell.clickMenu, "save");
        onEdt(() -> {
            mouse(MouseEvent.MOUSE_MOVED, 20, 20);
            mouse(MouseEvent.MOUSE_DRAGGED, 40, 20);
        });
        settle();
        assertEquals(294912, state(20, 20));
        // The drag to (40, 20) leaves that cell as it was.
        assertEquals(131072, state(40, 20));
    }

    @Test
    public void job7EveryViewDrawsTheGridItsOwnWay() throws Exception {
        choose(halcell.startMenu, "simple shapes");
        paused(false);
        int generation = CellularAutomaton.generation;
        // A hundred running generations give each view enough content to differ.
        waitFor(() -> CellularAutomaton.generation > generation + 100);
        paused(true);
        String[] views = { "cell types", "calc layer 1", "calc layer 2", "circuit 1", "circuit 2", "development" };
        BufferedImage[] images = new BufferedImage[views.length];
        for(int i = 0; i < views.length; i++) {
            choose(halcell.displayMenu, views[i]);
            // drawStyle is the view's index in the menu.
            assertEquals(i, CellularAutomaton.drawStyle);
            images[i] = capture();
        }
        for(int i = 0; i < views.length; i++)
            for(int j = i + 1; j < views.length; j++)
                assertFalse(views[i] + " and " + views[j], same(images[i], images[j]));
        choose(halcell.displayMenu, "cell types");
        // While paused the grid is unchanged, so returning to the first view must give the same
        // picture.
        assertTrue(same(images[0], capture()));
    }

    @Test
    public void job8ResolutionResizesTheGridAndItsScale() throws Exception {
        choose(halcell.resolutionMenu, "32x32");
        assertEquals(32, CellularAutomaton.grid.length);
        assertEquals(32, CellularAutomaton.grid[0].length);
        // The start pattern is redrawn on the new, smaller grid.
        assertTrue(nonZero() > 0);
        onEdt(() -> { });
        Thread.sleep(200);
        // The scale is the smaller canvas side divided by 32, rounding down: a 600 by 520 canvas
        // gives 16.
        int scale = Math.min(halcell.gridCanvas.getWidth(), halcell.gridCanvas.getHeight()) / 32;
        assertEquals(scale, CellularAutomaton.cellSize);
        // The offscreen image is rebuilt to the grid's pixel width.
        assertEquals(32 * scale, GameCanvas.offscreen.getWidth(null));
        // Drawn straight to the window, the grid is drawn whole at the new scale of a resize.
        tick(halcell.doubleBufferBox, false);
        BufferedImage drawn = new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            frame.setSize(900, 700);
            frame.validate();
            // With double buffering off, update draws straight to the given graphics, here an
            // image the size of the enlarged frame.
            halcell.gridCanvas.update(drawn.getGraphics());
            // The frame is set back to the size later tests expect.
            frame.setSize(704, 614);
            frame.validate();
        });
        // A fresh TYPE_INT_RGB image is all black, so any drawn pixel makes them differ.
        assertFalse(same(drawn, new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB)));
        paused(false);
        int generation = CellularAutomaton.generation;
        waitFor(() -> CellularAutomaton.generation > generation + 10);
    }

    @Test
    public void job9ShownFramesAndDelay() throws Exception {
        // One frame in four: every repaint runs four generations.
        choose(halcell.frameMenu, "one frame in four");
        // The interval counts frames skipped, so one frame in four is 3.
        assertEquals(3, halcell.frameInterval);
        int start = CellularAutomaton.generation;
        paused(false);
        for(int i = 0; i < 20; i++) {
            int[] generation = new int[1];
            // Read on the event thread, between repaints, so the generation has moved by a whole
            // frame of four.
            onEdt(() -> generation[0] = CellularAutomaton.generation);
            assertEquals("" + generation[0], 0, (generation[0] - start) % 4);
            Thread.sleep(5);
        }
        choose(halcell.frameMenu, "every frame");
        choose(halcell.delayMenu, "200");
        assertEquals(200, halcell.delay);
        // The 400 ms let a step timed by the old delay finish first.
        Thread.sleep(400);
        int slow = CellularAutomaton.generation;
        Thread.sleep(1000);
        int ran = CellularAutomaton.generation - slow;
        // A 200 ms delay gives about five generations a second; 2 to 8 allows for timing.
        assertTrue("" + ran, ran >= 2 && ran <= 8);
        choose(halcell.delayMenu, "0");
        int fast = CellularAutomaton.generation;
        Thread.sleep(1000);
        // With no delay, more than 50 generations must run in a second.
        assertTrue(CellularAutomaton.generation - fast > 50);
    }

    @Test
    public void job10MutationFlipsCells() throws Exception {
        press(halcell.clearButton);
        step();
        // At mutation zero a step on an empty grid flips nothing.
        assertEquals(0, nonZero());
        choose(halcell.mutationMenu, "very high");
        assertEquals(1003, CellularAutomaton.mutationRate);
        press(halcell.clearButton);
        step();
        int steps = CellularAutomaton.generation;
        int flipped = nonZero();
        // Rate 1003 flips up to three cells a generation, and the generation restarted at 0 on
        // clear.
        assertTrue(flipped + " in " + steps, flipped > 0 && flipped <= 3 * steps);
    }

    @Test
    public void job11SelectionMenusAndNoSelection() throws Exception {
        choose(halcell.areaMenu, "for large area");
        choose(halcell.twistMenu, "the convoluted");
        choose(halcell.shapeMenu, "the long, thin");
        choose(halcell.calcMenu, "calc 1 = off");
        choose(halcell.lifeSpanMenu, "256");
        assertEquals(1, CellularAutomaton.lengthBias);
        assertEquals(1, CellularAutomaton.twistMode);
        assertEquals(4, CellularAutomaton.extentMode);
        assertEquals(2, CellularAutomaton.calcMode);
        // The label 256 sets a lifeSpan of 255.
        assertEquals(255, CellularAutomaton.lifeSpan);
        // With no selection, the options grey out and no new records are kept.
        tick(halcell.noSelectionBox, true);
        assertFalse(halcell.areaMenu.choice.isEnabled() || halcell.twistMenu.choice.isEnabled() || halcell.shapeMenu.choice.isEnabled()
            || halcell.calcMenu.choice.isEnabled() || halcell.lifeSpanMenu.choice.isEnabled() || halcell.cellNumberLabel.isEnabled());
        press(halcell.clearButton);
        choose(halcell.startMenu, "simple shapes");
        // "simple shapes" starts 5 records, and with no selection no further ones are kept.
        assertEquals(5, CellularAutomaton.cellCount);
        paused(false);
        int generation = CellularAutomaton.generation;
        waitFor(() -> CellularAutomaton.generation > generation + 300);
        paused(true);
        assertEquals(5, CellularAutomaton.cellCount);
        tick(halcell.noSelectionBox, false);
        assertTrue(halcell.areaMenu.choice.isEnabled() && halcell.cellNumberLabel.isEnabled());
        paused(false);
        // Unticked, selection runs again and the record count grows.
        waitFor(() -> CellularAutomaton.cellCount > 10);
        // These choices are put back because the per-test reset does not cover them.
        choose(halcell.areaMenu, "<for area>");
        choose(halcell.twistMenu, "<for twistiness>");
        choose(halcell.shapeMenu, "<for shape>");
        choose(halcell.calcMenu, "<for calc 1>");
        choose(halcell.lifeSpanMenu, "1024");
    }

    @Test
    public void job12DoubleBufferingDrawsThroughTheOffscreenImage() throws Exception {
        // Each flip hands stepping to one thread alone: no exception, and the grid goes on.
        // Eight generations a frame keep both threads at work when the box flips.
        choose(halcell.frameMenu, "one frame in eight");
        paused(false);
        for(int i = 0; i < 16; i++) {
            tick(halcell.doubleBufferBox, i % 2 == 0);
            // The flag follows the box on every flip.
            assertEquals(i % 2 == 0, CellularAutomaton.useGraphicsOverride);
            int generation = CellularAutomaton.generation;
            waitFor(() -> CellularAutomaton.generation > generation + 20);
        }
        // Any exception from the flips, or from any earlier test, is caught here.
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        choose(halcell.frameMenu, "every frame");
        tick(halcell.doubleBufferBox, true);
        paused(true);
        // The window shows the offscreen image, placed at the grid's offset.
        BufferedImage shown = capture();
        // The cast needs the offscreen image to be a BufferedImage.
        BufferedImage offscreen = (BufferedImage)GameCanvas.offscreen;
        for(int x = 0; x < offscreen.getWidth(); x += 3)
            for(int y = 0; y < offscreen.getHeight(); y += 3)
                assertEquals(offscreen.getRGB(x, y), shown.getRGB(GameCanvas.offsetX + x, GameCanvas.offsetY + y));
        paused(false);
        tick(halcell.doubleBufferBox, false);
        assertFalse(CellularAutomaton.useGraphicsOverride);
        int generation = CellularAutomaton.generation;
        waitFor(() -> CellularAutomaton.generation > generation + 50);
        // The runner thread survives the final flip.
        assertTrue(halcell.runner.isAlive());
    }

    @Test
    public void job13StatusLineAndThrottle() throws Exception {
        press(halcell.clearButton);
        // Walls over half the grid: stepping switches to the whole grid above 28% coverage.
        for(int x = 0; x < 128; x++)
            for(int y = 0; y < 64; y++)
                CellularAutomaton.grid[x][y] = 229376L;
        // The walls were written directly, so the active list is rebuilt from the grid.
        CellularAutomaton.markActive();
        paused(false);
        waitFor(() -> CellularAutomaton.activeMode == 0);
        // Rows 0 to 63 of 128 give 50%.
        assertEquals("50%", halcell.coverageLabel.getText());
        paused(true);
        assertTrue(Integer.parseInt(halcell.generationLabel.getText()) > 0);
        assertEquals(0, Integer.parseInt(halcell.cellNumberLabel.getText().trim()));
        for(int x = 0; x < 128; x++)
            for(int y = 0; y < 60; y++)
                CellularAutomaton.grid[x][y] = CellularAutomaton.nextGrid[x][y] = 0L;
        paused(false);
        waitFor(() -> CellularAutomaton.activeMode == 1);
        assertEquals("3%", halcell.coverageLabel.getText());
    }

    @Test
    public void job14QuitAndClosingTheWindowEndTheProgram() throws Exception {
        for(String way : new String[] { "clear", "ticked", "close" }) {
            // The child runs HalcellTest.main with the same java and class path; its output is
            // discarded and its errors are shown.
            Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "HalcellTest", way)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            boolean ended = program.waitFor(40, TimeUnit.SECONDS);
            // The process is killed in any case so that a hung child cannot outlive the test.
            program.destroyForcibly();
            assertTrue(way, ended);
            // Both Quit and closing the window must end the program with exit code 0.
            assertEquals(way, 0, program.exitValue());
        }
    }
}
