/*
 * Draws the cellular automaton grid scaled to fit the canvas, and turns mouse events into cell
 * coordinates that are queued through halcell.enqueue. Each update picks the largest whole cell
 * size that fits, centres the grid, runs queued commands, and then either steps and draws changed
 * cells itself or, with CellularAutomaton.useGraphicsOverride set, only copies the shared static
 * offscreen image to the screen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class GameCanvas
    extends Canvas
    implements MouseListener, MouseMotionListener
{

    public GameCanvas(halcell applet)
    {
        lastScale = -99;
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * The image is sized from cellSize, so setCellSize must run first; fullRedraw makes every cell
     * draw into the new blank image.
     */
    public final void createBuffer()
    {
        offscreen = createImage(CellularAutomaton.width * CellularAutomaton.cellSize, CellularAutomaton.height * CellularAutomaton.cellSize);
        fetchGraphics();
        CellularAutomaton.fullRedraw = true;
    }

    /**
     * Needs offscreen to exist already, since it reads the image's graphics.
     */
    public static final void fetchGraphics()
    {
        offscreenGraphics = offscreen.getGraphics();
    }

    public final void update(Graphics g)
    {
        // Without the override, cells are drawn straight onto the screen's graphics g.
        if(!CellularAutomaton.useGraphicsOverride)
            offscreenGraphics = g;
        size = getSize();
        width = size.width;
        height = size.height;
        // Integer division, so a 250-pixel canvas over a 100-cell grid gives 2.
        scaleX = width / CellularAutomaton.width;
        scaleY = height / CellularAutomaton.height;
        // The smaller per-axis size keeps the grid inside both dimensions: 400x300 pixels over a
        // 100x50 grid gives 4 and 6, so 4. A canvas smaller than the grid gives 0, which is taken
        // as 1, and the grid runs over the canvas's edges.
        scale = scaleX <= scaleY ? scaleX : scaleY;
        if(scale < 1)
            scale = 1;
        // Rebuild the offscreen buffer whenever the cell scale changes
        if(scale != lastScale)
        {
            // Clears a fixed large area to black, so cells drawn at the old size leave nothing
            // behind.
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0, 0, 9999, 9999);
            lastScale = scale;
            CellularAutomaton.setCellSize(scale);
            createBuffer();
            // createBuffer fetched the image's graphics. Without the override, the grid is drawn
            // to g.
            if(!CellularAutomaton.useGraphicsOverride)
                offscreenGraphics = g;
        }
        CellularAutomaton.cellSize = scale;
        // This centres the grid: a 410-pixel width with 100 cells of 4 gives 205 - 200 = 5, and it
        // goes negative when the grid is wider than the canvas.
        offsetX = (width >> 1) - ((CellularAutomaton.cellSize * CellularAutomaton.width) >> 1);
        offsetY = (height >> 1) - ((CellularAutomaton.cellSize * CellularAutomaton.height) >> 1);
        if(!CellularAutomaton.useGraphicsOverride && halcell.commandCount != 0)
            halcell.processCommands();
        // Checked again: command 28 may have turned the override on, and then the runner steps.
        if(!CellularAutomaton.useGraphicsOverride)
        {
            if(halcell.paused == 0)
            {
                // Runs frameInterval + 1 steps per repaint, so a frameInterval of 0 still advances
                // one generation.
                for(int i = 0; i <= halcell.frameInterval; i++)
                    CellularAutomaton.step();
            }

            // Copied so that drawChanged places cells at the same origin the mouse handlers
            // subtract.
            CellularAutomaton.offsetX = offsetX;
            CellularAutomaton.offsetY = offsetY;
            CellularAutomaton.drawChanged(offscreenGraphics);
            halcell.throttle();
        }
        // This is a bit mask, so with frameInterval 3, generation 8 is drawn and 9 is skipped,
        // unless paused.
        if(CellularAutomaton.useGraphicsOverride && ((CellularAutomaton.generation & halcell.frameInterval) == 0 || halcell.paused != 0) && null != offscreen)
            g.drawImage(offscreen, offsetX, offsetY, this);
    }

    public final void paint(Graphics g)
    {
        // AWT calls paint when the window's contents must be redrawn, so every cell is drawn
        // again, not just the changed ones.
        if(!CellularAutomaton.useGraphicsOverride)
            CellularAutomaton.fullRedraw = true;
        update(g);
    }

    public final void mousePressed(MouseEvent mouseevent)
    {
        // For example, x 45 with offsetX 5 and cellSize 4 gives cell 10; points just left of the
        // grid round toward zero to cell 0.
        halcell.dragPending = 1;
        halcell.enqueue(1, (mouseevent.getX() - offsetX) / CellularAutomaton.cellSize, (mouseevent.getY() - offsetY) / CellularAutomaton.cellSize);
    }

    public final void mouseDragged(MouseEvent mouseevent)
    {
        // In click mode 1, drags are dropped and mouseMoved sends code 2 instead, even without a
        // button held.
        if(halcell.clickMode == 1)
            return;
        halcell.enqueue(2, (mouseevent.getX() - offsetX) / CellularAutomaton.cellSize, (mouseevent.getY() - offsetY) / CellularAutomaton.cellSize);
    }

    public final void mouseEntered(MouseEvent mouseevent)
    {
        halcell.enqueue(3, (mouseevent.getX() - offsetX) / CellularAutomaton.cellSize, (mouseevent.getY() - offsetY) / CellularAutomaton.cellSize);
    }

    public final void mouseExited(MouseEvent mouseevent)
    {
    }

    public final void mouseMoved(MouseEvent mouseevent)
    {
        if(halcell.clickMode == 1)
            halcell.enqueue(2, (mouseevent.getX() - offsetX) / CellularAutomaton.cellSize, (mouseevent.getY() - offsetY) / CellularAutomaton.cellSize);
    }

    public final void mouseClicked(MouseEvent mouseevent)
    {
    }

    public final void mouseReleased(MouseEvent mouseevent)
    {
        // A release queues the same code 1 as a press, with dragPending cleared first.
        halcell.dragPending = 0;
        halcell.enqueue(1, (mouseevent.getX() - offsetX) / CellularAutomaton.cellSize, (mouseevent.getY() - offsetY) / CellularAutomaton.cellSize);
    }

    public static Image offscreen;
    public static Graphics offscreenGraphics;
    /**
     * Holds 4 until the first update centres the grid.
     */
    public static int offsetX = 4;
    public static int offsetY = 4;
    public Dimension size;
    public int width;
    public int height;
    public int scaleX;
    public int scaleY;
    public int scale;
    /**
     * The constructor sets this to -99, so the first update always builds the buffer.
     */
    public int lastScale;
}
