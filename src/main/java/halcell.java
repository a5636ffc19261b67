/*
 * Runs an interactive cellular automaton as an AWT applet: start builds the option panels, seeds
 * the grid by tracing pattern strings through drawPattern, and launches a runner thread whose run
 * loop steps CellularAutomaton, draws changed cells and repaints the canvas. Listeners on the
 * event thread either write settings straight into static fields or push Command records onto a
 * 32-slot queue through enqueue. While useGraphicsOverride is on, the runner drains that queue in
 * processCommands, so grid rebuilds, resizing and painting happen on that thread. Painting goes
 * from drawStroke or paintAt through drawLine and paintWithTool down to paintCell, which rewrites
 * bit fields of the long cells in CellularAutomaton.grid. stop queues command 9 and waits for the
 * runner to set finished before removing the components.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Random;

/**
 * Cellular automata substrate for hardware artificial life.
 */
public class halcell extends Applet
    implements ActionListener, ItemListener, Runnable {
    /**
     * Fixed pool of 32 reusable queue slots, created by init; only the first commandCount entries
     * are pending at any moment.
     */
    public static Command commands[];
    public static OptionList lifeSpanMenu;
    public static OptionList resolutionMenu;
    public static OptionList displayMenu;
    public static OptionList clickMenu;
    public static OptionList toolMenu;
    public static OptionList startMenu;
    public static OptionList frameMenu;
    public static OptionList mutationMenu;
    public static OptionList areaMenu;
    public static OptionList twistMenu;
    public static OptionList shapeMenu;
    public static OptionList calcMenu;
    public static OptionList delayMenu;
    /**
     * stopRequested and finished form the shutdown handshake: command 9 sets stopRequested, which
     * ends the loop in run, and run then sets finished, which stop waits on.
     */
    public static int stopRequested;
    public static int finished;
    /**
     * Number of pending entries in commands, from 0 to 32; enqueue raises it and processCommands
     * resets it, both holding the class lock.
     */
    public static int commandCount = 0;
    /**
     * While nonzero, processCommands queues another paint at (lastX, lastY) after every drain, so
     * painting repeats on each pass of the runner.
     */
    public static int dragPending = 0;
    /**
     * Nonzero keeps pollCommands from stepping the automaton; the Paused box flips it and run sets
     * it again after a requested step.
     */
    public static int paused = 0;
    public static int stepRequested = 0;
    /**
     * Live-cell percentage from 0 to 100 as last sampled by updateStats; throttle compares it with
     * 28 and loadStartPattern resets it to 0.
     */
    public static int coverage = 0;
    /**
     * Shared scratch value: drawLine stores the stroke spacing of the tool in it, updateStats a
     * generation mask.
     */
    public static int sampleInterval;
    /**
     * Loop state of expandRunLength, held in static fields rather than locals.
     */
    public static int repeatCount;
    public static int repeatIndex;
    /**
     * Thread that executes run; stop interrupts it and then clears this reference.
     */
    public static volatile Thread runner;
    public static GameCanvas gridCanvas;
    public static Font buttonFont = new Font("Dialog", Font.BOLD, 12);
    public static Random random = new Random();
    /**
     * Loop counters of stampBrush.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Last point handed to a painting command; drawStroke draws from the new point back to it.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Wall-clock milliseconds at the previous timing sample; because it starts at 0, the first
     * sample divides the whole clock value and shows a very large time.
     */
    public static long lastTime = 0L;
    public static long currentTime = 0L;
    public static String itemLabel;
    public static Panel startPanel;
    public static Panel usePanel;
    public static Panel clickPanel;
    public static Panel displayPanel;
    public static Panel doubleBufferPanel;
    public static Panel resolutionPanel;
    public static Panel framePanel;
    public static Panel mutationPanel;
    public static Panel noSelectionPanel;
    public static Panel areaPanel;
    public static Panel lifeSpanPanel;
    public static Panel generationPanel;
    public static Panel timePanel;
    public static Panel buttonPanel;
    public static Panel stepPanel;
    public static Panel cellNumberPanel;
    public static Panel twistPanel;
    public static Panel shapePanel;
    public static Panel delayPanel;
    public static Panel coveragePanel;
    public static Panel calcPanel;
    public static Panel optionsPanel;
    public static Panel statusPanel;
    public static Button restartButton;
    public static Button clearButton;
    public static Button stepButton;
    public static Checkbox pausedBox;
    public static Checkbox noSelectionBox;
    public static Checkbox doubleBufferBox;
    public static Label generationLabel;
    public static Label timeLabel;
    public static Label cellNumberLabel;
    public static Label cellNumberTitle;
    public static Label areaLabel;
    public static Label lifeSpanLabel;
    public static Label twistLabel;
    public static Label shapeLabel;
    public static Label coverageLabel;
    public static Label calcLabel;
    public static Color statusColor;
    /**
     * startShape picks the case in loadStartPattern, clickMode the case in paintCell, toolMode the
     * case in paintWithTool and the spacing in drawLine; the menus write these values.
     */
    public static int startShape;
    public static int clickMode;
    public static int toolMode;
    /**
     * Side length of the square grid, passed to CellularAutomaton.init and changed through command
     * 5.
     */
    public static int resolution;
    /**
     * The frame menu supplies masks 0, 1, 3, 7, 15 or 31; run shows a frame only when generation &
     * frameInterval is 0, so 3 shows every fourth generation.
     */
    public static int frameInterval;
    /**
     * Milliseconds run sleeps after each shown frame; start resets it to 0.
     */
    public static int delay;

    static {
        // Defaults, each matching a menu value: simple shapes, kill on click, the aerosol tool, a
        // 128x128 grid and every frame shown.
        statusColor = Color.gray;
        startShape = 0;
        clickMode = 0;
        toolMode = 3;
        resolution = 128;
        frameInterval = 0;
        delay = 0;
    }

     public final void init() {
         // All slots exist before any event can arrive, so enqueue only overwrites fields; until
         // then commands is null and enqueue drops the call.
         commands = new Command[32];
         for(int i = 0; i < 32; i++) {
            commands[i] = new Command(0, 0, 0);
        }
    }


    public final void start() {
        // The automaton is sized first because loadStartPattern, further down, draws into this
        // grid.
        CellularAutomaton.init(resolution);
        halcell.gridCanvas = new GameCanvas(this);
        // Each start runs unpaused and without delay, whatever these fields held before.
        paused = 0;
        delay = 0;
        optionsPanel = new Panel();
        // Zero rows and one column stack every option row vertically in the east panel.
        optionsPanel.setLayout(new GridLayout(0, 1, 0, 0));
        statusPanel = new Panel();
        startPanel = new Panel();
        usePanel = new Panel();
        clickPanel = new Panel();
        displayPanel = new Panel();
        doubleBufferPanel = new Panel();
        resolutionPanel = new Panel();
        framePanel = new Panel();
        mutationPanel = new Panel();
        noSelectionPanel = new Panel();
        areaPanel = new Panel();
        lifeSpanPanel = new Panel();
        generationPanel = new Panel();
        timePanel = new Panel();
        buttonPanel = new Panel();
        stepPanel = new Panel();
        cellNumberPanel = new Panel();
        twistPanel = new Panel();
        shapePanel = new Panel();
        delayPanel = new Panel();
        coveragePanel = new Panel();
        calcPanel = new Panel();
        this.setBackground(Color.black);
        statusPanel.setBackground(statusColor);
        optionsPanel.setBackground(Color.lightGray);
        buttonPanel.setForeground(Color.red);
        startPanel.add(new Label("Start with", Label.RIGHT));
        // Each add pairs a label with the value its menu writes to a static field; the second
        // argument is the case number loadStartPattern switches on, so the display order need not
        // follow it.
        halcell.startMenu = new OptionList(9, this);
        halcell.startMenu.add("simple shapes", 0);
        halcell.startMenu.add("nine squares", 6);
        halcell.startMenu.add("swastikas", 2);
        halcell.startMenu.add("pentominos", 5);
        halcell.startMenu.add("two blocks", 1);
        halcell.startMenu.add("numbers", 3);
        halcell.startMenu.add("crosses", 4);
        halcell.startMenu.add("diamonds", 8);
        halcell.startMenu.add("H, A and L", 7);
        // Selects the entry that lookupName returns for the current startShape, so the menu opens
        // on the value in force; the other menus do the same with their fields.
        halcell.startMenu.choice.select(halcell.startMenu.lookupName(startShape));
        startPanel.add(halcell.startMenu.choice);
        usePanel.add(new Label("Use", Label.RIGHT));
        halcell.toolMenu = new OptionList(5, this);
        halcell.toolMenu.add("a pencil", 0);
        halcell.toolMenu.add("a brush", 1);
        halcell.toolMenu.add("a toothbrush", 2);
        halcell.toolMenu.add("an aerosol", 3);
        halcell.toolMenu.add("potato printing", 4);
        halcell.toolMenu.choice.select(halcell.toolMenu.lookupName(toolMode));
        usePanel.add(halcell.toolMenu.choice);
        clickPanel.add(new Label("Click to", Label.RIGHT));
        halcell.clickMenu = new OptionList(6, this);
        halcell.clickMenu.add("kill", 0);
        halcell.clickMenu.add("save", 1);
        halcell.clickMenu.add("make walls", 2);
        halcell.clickMenu.add("clear walls", 3);
        halcell.clickMenu.add("set calc 1", 4);
        halcell.clickMenu.add("clear calc 1", 5);
        halcell.clickMenu.choice.select(halcell.clickMenu.lookupName(clickMode));
        clickPanel.add(halcell.clickMenu.choice);
        displayPanel.add(new Label("Display:", Label.RIGHT));
        halcell.displayMenu = new OptionList(6, this);
        halcell.displayMenu.add("cell types", 0);
        halcell.displayMenu.add("calc layer 1", 1);
        halcell.displayMenu.add("calc layer 2", 2);
        halcell.displayMenu.add("circuit 1", 3);
        halcell.displayMenu.add("circuit 2", 4);
        halcell.displayMenu.add("development", 5);
        halcell.displayMenu.choice.select(halcell.displayMenu.lookupName(CellularAutomaton.drawStyle));
        displayPanel.add(halcell.displayMenu.choice);
        resolutionPanel.add(new Label("Resolution:", Label.RIGHT));
        halcell.resolutionMenu = new OptionList(6, this);
        // Values are grid side lengths; itemStateChanged queues them as the x of command 5.
        halcell.resolutionMenu.add("16x16", 16);
        halcell.resolutionMenu.add("32x32", 32);
        halcell.resolutionMenu.add("64x64", 64);
        halcell.resolutionMenu.add("128x128", 128);
        halcell.resolutionMenu.add("256x256", 256);
        halcell.resolutionMenu.add("512x512", 512);
        halcell.resolutionMenu.choice.select(halcell.resolutionMenu.lookupName(resolution));
        resolutionPanel.add(halcell.resolutionMenu.choice);
        framePanel.add(new Label("Show", Label.RIGHT));
        halcell.frameMenu = new OptionList(6, this);
        // Each value is one less than a power of two and is used as a mask on generation: "one
        // frame in four" is 3, shown when generation is a multiple of 4.
        halcell.frameMenu.add("every frame", 0);
        halcell.frameMenu.add("every other frame", 1);
        halcell.frameMenu.add("one frame in four", 3);
        halcell.frameMenu.add("one frame in eight", 7);
        halcell.frameMenu.add("frames rarely", 15);
        halcell.frameMenu.add("very few frames", 31);
        halcell.frameMenu.choice.select(halcell.frameMenu.lookupName(frameInterval));
        framePanel.add(halcell.frameMenu.choice);
        delayPanel.add(new Label("Delay:", Label.RIGHT));
        halcell.delayMenu = new OptionList(10, this);
        halcell.delayMenu.add("0", 0);
        halcell.delayMenu.add("1", 1);
        halcell.delayMenu.add("2", 2);
        halcell.delayMenu.add("5", 5);
        halcell.delayMenu.add("10", 10);
        halcell.delayMenu.add("20", 20);
        halcell.delayMenu.add("50", 50);
        halcell.delayMenu.add("100", 100);
        halcell.delayMenu.add("200", 200);
        halcell.delayMenu.add("500", 500);
        halcell.delayMenu.choice.select(halcell.delayMenu.lookupName(delay));
        delayPanel.add(halcell.delayMenu.choice);
        mutationPanel.add(new Label("Mutation rate:", Label.RIGHT));
        halcell.mutationMenu = new OptionList(8, this);
        // itemStateChanged copies the chosen value unchanged into CellularAutomaton.mutationRate,
        // so each label means only the number paired with it here.
        halcell.mutationMenu.add("zero", -1);
        halcell.mutationMenu.add("very low", 3);
        halcell.mutationMenu.add("low", 15);
        halcell.mutationMenu.add("quite low", 63);
        halcell.mutationMenu.add("medium", 255);
        halcell.mutationMenu.add("quite high", 0);
        halcell.mutationMenu.add("high", 1001);
        halcell.mutationMenu.add("very high", 1003);
        halcell.mutationMenu.choice.select(halcell.mutationMenu.lookupName(CellularAutomaton.mutationRate));
        mutationPanel.add(halcell.mutationMenu.choice);
        // itemStateChanged recognises this box by its exact label, so renaming it means changing
        // the string there too; the same holds for the Double buffering and Paused boxes.
        halcell.noSelectionBox = new Checkbox("No selection at all");
        halcell.noSelectionBox.addItemListener(this);
        noSelectionPanel.add(halcell.noSelectionBox);
        areaLabel = new Label("Select", Label.RIGHT);
        areaPanel.add(areaLabel);
        halcell.areaMenu = new OptionList(3, this);
        halcell.areaMenu.add("<for area>", 0);
        halcell.areaMenu.add("for large area", 1);
        halcell.areaMenu.add("for small area", 2);
        halcell.areaMenu.choice.select(halcell.areaMenu.lookupName(CellularAutomaton.lengthBias));
        areaPanel.add(halcell.areaMenu.choice);
        twistLabel = new Label("Select", Label.RIGHT);
        twistPanel.add(twistLabel);
        halcell.twistMenu = new OptionList(3, this);
        halcell.twistMenu.add("<for twistiness>", 0);
        halcell.twistMenu.add("the convoluted", 1);
        halcell.twistMenu.add("the simple", 2);
        halcell.twistMenu.choice.select(halcell.twistMenu.lookupName(CellularAutomaton.twistMode));
        twistPanel.add(halcell.twistMenu.choice);
        shapeLabel = new Label("Select", Label.RIGHT);
        shapePanel.add(shapeLabel);
        halcell.shapeMenu = new OptionList(6, this);
        halcell.shapeMenu.add("<for shape>", 0);
        halcell.shapeMenu.add("the long, thin", 4);
        halcell.shapeMenu.add("the long", 3);
        halcell.shapeMenu.add("the narrow", 2);
        halcell.shapeMenu.add("the large", 1);
        halcell.shapeMenu.choice.select(halcell.shapeMenu.lookupName(CellularAutomaton.extentMode));
        shapePanel.add(halcell.shapeMenu.choice);
        calcLabel = new Label("Select", Label.RIGHT);
        calcPanel.add(calcLabel);
        halcell.calcMenu = new OptionList(4, this);
        halcell.calcMenu.add("<for calc 1>", 0);
        halcell.calcMenu.add("calc 1 = on", 1);
        halcell.calcMenu.add("calc 1 = off", 2);
        halcell.calcMenu.choice.select(halcell.calcMenu.lookupName(CellularAutomaton.calcMode));
        calcPanel.add(halcell.calcMenu.choice);
        lifeSpanLabel = new Label("Life span:", Label.RIGHT);
        lifeSpanPanel.add(lifeSpanLabel);
        halcell.lifeSpanMenu = new OptionList(7, this);
        halcell.lifeSpanMenu.add("128", 127);
        halcell.lifeSpanMenu.add("256", 255);
        halcell.lifeSpanMenu.add("512", 511);
        halcell.lifeSpanMenu.add("1024", 1023);
        halcell.lifeSpanMenu.add("2048", 2047);
        halcell.lifeSpanMenu.add("4096", 4095);
        halcell.lifeSpanMenu.add("immortal", 25);
        halcell.lifeSpanMenu.choice.select(halcell.lifeSpanMenu.lookupName(CellularAutomaton.lifeSpan));
        lifeSpanPanel.add(halcell.lifeSpanMenu.choice);
        // Toggling this box queues command 28, which flips CellularAutomaton.useGraphicsOverride
        // on the thread that drains the queue.
        halcell.doubleBufferBox = new Checkbox("Double buffering");
        halcell.doubleBufferBox.addItemListener(this);
        doubleBufferPanel.add(halcell.doubleBufferBox);
        generationPanel.add(new Label("Generation:", Label.RIGHT));
        // Trailing spaces widen the initial text, so the label is laid out with room for longer
        // numbers.
        halcell.generationLabel = new Label("0       ", Label.LEFT);
        generationPanel.add(halcell.generationLabel);
        timePanel.add(new Label("Time/gen:", Label.RIGHT));
        halcell.timeLabel = new Label("0  ", Label.LEFT);
        timePanel.add(halcell.timeLabel);
        cellNumberTitle = new Label("Cell number:", Label.RIGHT);
        cellNumberPanel.add(cellNumberTitle);
        cellNumberLabel = new Label("0   ", Label.LEFT);
        cellNumberPanel.add(cellNumberLabel);
        coveragePanel.add(new Label("Coverage:", Label.RIGHT));
        coverageLabel = new Label("1%  ", Label.LEFT);
        coveragePanel.add(coverageLabel);
        // actionPerformed matches buttons by these captions, which serve as their action commands
        // since none is set.
        restartButton = new Button("Restart");
        restartButton.addActionListener(this);
        restartButton.setFont(buttonFont);
        restartButton.setForeground(Color.red);
        buttonPanel.add(restartButton);
        clearButton = new Button("Clear");
        clearButton.addActionListener(this);
        clearButton.setFont(buttonFont);
        clearButton.setForeground(Color.red);
        buttonPanel.add(clearButton);
        halcell.stepButton = new Button("Step");
        halcell.stepButton.addActionListener(this);
        stepPanel.add(halcell.stepButton);
        halcell.pausedBox = new Checkbox("Paused");
        halcell.pausedBox.addItemListener(this);
        stepPanel.add(halcell.pausedBox);
        // Options go on the east, the status row along the south, and the grid canvas fills the
        // rest.
        this.setLayout(new BorderLayout(0, 0));
        this.add("East", optionsPanel);
        this.add("South", statusPanel);
        this.add("Center", gridCanvas);
        optionsPanel.add(startPanel);
        optionsPanel.add(usePanel);
        optionsPanel.add(clickPanel);
        optionsPanel.add(displayPanel);
        optionsPanel.add(resolutionPanel);
        optionsPanel.add(framePanel);
        optionsPanel.add(delayPanel);
        optionsPanel.add(mutationPanel);
        optionsPanel.add(noSelectionPanel);
        optionsPanel.add(areaPanel);
        optionsPanel.add(twistPanel);
        optionsPanel.add(shapePanel);
        optionsPanel.add(calcPanel);
        optionsPanel.add(lifeSpanPanel);
        optionsPanel.add(doubleBufferPanel);
        optionsPanel.add(stepPanel);
        optionsPanel.add(buttonPanel);
        statusPanel.add(generationPanel);
        statusPanel.add(timePanel);
        statusPanel.add(coveragePanel);
        statusPanel.add(cellNumberPanel);
        // These need the controls built above, and loadStartPattern needs the grid from
        // CellularAutomaton.init.
        setOptionsEnabled();
        updateStepButton();
        loadStartPattern();
        CellularAutomaton.fadeFrames = 1;
        gridCanvas.createBuffer();
        // The runner is started last, so its first pass sees the finished panels and the seeded
        // grid.
        runner = new Thread(this);
        runner.setPriority(Thread.MAX_PRIORITY);
        runner.start();
    }

    public static void loadStartPattern() {
        // Cases 0, 7 and 8 place patterns at fixed points on the 128-unit scale; the other cases
        // place them at random points with drawRandomPattern.
        CellularAutomaton.clearGrid();
        coverage = 0;
        switch(startShape) {
            case 0: 
                // (74, 66) on the 128-unit scale is cell (74, 66) at resolution 128 and (148, 132)
                // at 256, before masking.
                drawPattern(74, 66, 4, "CT0F");
                drawPattern(44, 31, 1, "CT9FCFFLFFFRFFFFRFFFLFFC0FCFFLFFFRFFFFRFFFLFF");
                drawPattern(99, 92, 4, "CTLFFRFRFFLFFFF");
                drawPattern(40, 93, 4, "CTFLFRFRFLFF");
                drawPattern(89, 29, 1, "CTFFFFFFFCFFFFFFFFCFFFFFFFFCFFLFFFFFRFFRFFFFFLFF");
            break;
            case 1: 
                drawRandomPattern(2, "T4FCL4FRR4FLL4FRR4FLL4FRR4FLL4FRR4FLL4FRR4FLC5F");
                drawRandomPattern(2, "CLRRLLRRLLFLRRLLRRTFRRLLRRLFLLRRLLRRLCFFLLRFRRLLRRFRLLFFLLRFRRLLRRFRLLFF");
            break;
            case 2: 
                drawRandomPattern(4, "CTLFFRFRFFLFFFF");
                drawRandomPattern(4, "CTL3FRFR3FL5F");
                int count = 0;
                // The post-increment makes this run three times, for count 0, 1 and 2.
                while(count++ < 3)
                    drawRandomPattern(4, "CT4FL3FRFR3FLF");

                drawRandomPattern(4, "CT5FL4FRFR4FLF");
                drawRandomPattern(4, "CT6FL5FRFR5FLF");
                drawRandomPattern(4, "CT7FL6FRFR6FLF");
                drawRandomPattern(4, "CTL9FRFFFRFRFL7FLF0F");
                drawRandomPattern(4, "CTL0FRFFFFRFRFFL8FLFF0F");
                drawRandomPattern(4, "CTLF0FRFFFFFRFRFFFL9FLFFF0F");
            break;
            case 3: 
                drawRandomPattern(1, "CLFLR3FTFRLRRLR4FFRLFLLRC7FLRCFFLRC7FLR");
                drawRandomPattern(1, "CLRCLRFFT3FRFLC4FCLFR8F");
                drawRandomPattern(1, "CFFCRLLFLRRLRFRLRFLRL3FCFFTFCL3FRFRLRFLRL3FLR");
                drawRandomPattern(1, "CFFLRCLFLRRLRFRFLLFRFFRLRRLFLLRCFFLRC3FT3FLR");
                drawRandomPattern(1, "CLFTFFRFR4FLC5FLFFR3FCC3FRLLR4F");
                drawRandomPattern(1, "C4FCFTFFLFFRLRFRLRRLFLLRCFFCRL3FLRLFFRFFR3FL");
                drawRandomPattern(1, "CFFLRCFFT4FLRCFFCRL3FLRLFLLRLRFRLRRLR5FRLRFL");
                drawRandomPattern(1, "CFTFFCL3FRFRLFRLFRLFFCCFRLFRLFRL3F");
                drawRandomPattern(1, "CLFLRFRLLRFFRLRRLRFFRLLRFRLFLCRL3FT3FLRCFFCRL7FLR");
                drawRandomPattern(1, "CFFCRL3FLRLFLLRLRFRLRRLR5FRLRRLFLLRCFFCRL3FT3FLR");
            break;
            case 4: 
                drawRandomPattern(4, "CFT4FLLRFLRFFRFFRLFRL");
                drawRandomPattern(4, "CLFTRLFFRFFLRFF");
                drawRandomPattern(4, "CFLFFT3FR6F");
                drawRandomPattern(4, "CT6FLFLFFR3FR3FRFFLF");
            break;
            case 5: 
                int pass = 0;
                // Three passes place three copies of each shape, each at a new random point with a
                // new seed.
                for(pass = 0; pass < 3; pass++)  {
                    drawRandomPattern(4, "CFTLFFRFF");
                    drawRandomPattern(2, "CT0F7FCFF");
                    drawRandomPattern(1, "CFFT3FCF0FCFFC3FR3FL6F");
                    drawRandomPattern(1, "CFFT1FCFFC7FR3FLFFL3FR3FCFF");
                    drawRandomPattern(1, "CFFCFTFR3FLFFL3FR3FC6FCFFL3FR7F");
                    drawRandomPattern(1, "CFFCFTFR7FL6FCFFC3FR7FL6F");
                    drawRandomPattern(1, "C4FT5FCFFL3FR7FCFFC7FR3FLFF");
                    drawRandomPattern(1, "C3FFTFC0FC6FCFFL3FR4FR3FLFF");
                    drawRandomPattern(1, "CFFCFT8FL3FR3FCFFC6FL3FR7F");
                    drawRandomPattern(1, "CFFCFT8FC0FCFFL7FR7F");
                    drawRandomPattern(1, "CFFCFT4FL3FR3FL6FCFFC3FR3FL3FR3F");
                }
            break;
            case 6: 
                // With scale 4 each string is traced four times, and its leading C turns left each
                // time, so the path closes into a square of side n + 2 for n Fs.
                drawRandomPattern(4, "CT9F");
                drawRandomPattern(4, "CT8F");
                drawRandomPattern(4, "CT7F");
                drawRandomPattern(4, "CT6F");
                drawRandomPattern(4, "CT5F");
                drawRandomPattern(4, "CT4F");
                drawRandomPattern(4, "CT3F");
                drawRandomPattern(4, "CTFF");
                drawRandomPattern(4, "CTF");
                drawRandomPattern(4, "CT");
            break;
            case 7: 
                drawPattern(40, 62, 1, "CLFFRFFRFFLC6FCLFFRFTRFFLC6F");
                drawPattern(70, 62, 1, "C4FC6FCLFFRLLRFRFFRFRLLRFFLC6T");
                drawPattern(94, 62, 1, "LC6FC4FCL3FR4FT");
            break;
            case 8: 
                drawPattern(74, 66, 4, "CTFRLF");
                drawPattern(44, 31, 4, "CTFFRLFF");
                drawPattern(99, 91, 4, "CTFFFRLFFF");
                drawPattern(40, 93, 4, "CTFFFFRLFFFF");
                drawPattern(89, 29, 4, "CTFFFFFRLFFFFF");
            break;
        }
        // The active list is rebuilt after the cells have been written.
        CellularAutomaton.markActive();
        // Reset again after markActive, so unless updateStats samples first, the next throttle
        // sees 0, which is at most 28, and selects activeMode 1.
        coverage = 0;
        CellularAutomaton.fullRedraw = true;
    }

    public static void drawRandomPattern(int scale, String pattern) {
        // The random ints may be negative or far beyond 128; drawPattern scales them and masks the
        // result with widthMask and heightMask.
        drawPattern(random.nextInt(), random.nextInt(), scale, pattern);
    }

    // A digit repeats the following character (0-2 stand for 10-12); scale 2 doubles the result, scale 4 quadruples it.
    private static String expandRunLength(String pattern, int scale) {
        String result = "";
        int index = 0;
        int length = pattern.length();
        while(index < length) {
            char ch = pattern.charAt(index++);
            if(ch > '9') {
                result = result + ch;
            } else {
                // Any character up to '9' counts as a digit: "3F" becomes "FFF" and "0F" ten Fs,
                // and a digit must be followed by the character it repeats.
                repeatCount = ch - '0';
                if(repeatCount < 3)
                    repeatCount += 10;
                char repeated = pattern.charAt(index++);
                for(repeatIndex = 0; repeatIndex < repeatCount; repeatIndex++) {
                    result = result + repeated;
                }
            }
        }
        // Doubling repeats the whole path from where it ended rather than enlarging it: "CT0F" at
        // scale 4 is "CT" plus ten Fs, 12 characters, doubled twice to 48; scale 3 only doubles
        // and scale 1 leaves it unchanged.
        if(scale >= 2)
            result += result;
        if(scale == 4)
            result += result;
        return result;
    }



    // Walks the expanded path from (x, y) on a 128x128 scale, writing one cell per step;
    // C, L and R also turn the heading.
    public static void drawPattern(int x, int y, int scale, String pattern) {
        int ch;
        // Heading held in bits 10-11: 2048 moves toward smaller y, 0 toward larger y, 1024 toward
        // smaller x and 3072 toward larger x, so every pattern starts moving toward smaller y.
        int direction = 2048;
        // The current character's code shifted into bits 12-14: F 1, L 2, R 3, C 4, the first T 5
        // and any later T 1.
        int cellState = 0;
        int index = 0;
        // Only the first T of the expanded path gets code 5 and calls addCell, so addCell receives
        // this pattern's seed at most once.
        int twisted = 0;
        int length = 0;
        int seed = random.nextInt();
        // One seed is used for every cell in this pattern. It is also the colour of the record
        // that the first T starts.
        seed &= CellularAutomaton.colorBits;
        String path = expandRunLength(pattern, scale);
        // Maps the 128-unit coordinate onto the grid: at width 64, x = 74 gives 37.
        CellularAutomaton.curX = (x * CellularAutomaton.width / 128);
        CellularAutomaton.curX &= CellularAutomaton.widthMask;
        CellularAutomaton.curY = y * CellularAutomaton.height / 128;
        CellularAutomaton.curY &= CellularAutomaton.heightMask;
        length = path.length();
        for(index = 0; index < length; index++) {
            ch = path.charAt(index);
            if(ch == 'T') {
                if(twisted == 0) {
                    cellState = 20480;
                    twisted = 1;
                    CellularAutomaton.addCell(seed);
                } else
                    cellState = 4096;
            }
            if(ch == 'F')
                cellState = 4096;
            if(ch == 'L')
                cellState = 8192;
            if(ch == 'R')
                cellState = 12288;
            if(ch == 'C')
                cellState = 16384;
            // Copies the 3-bit code into bits 29-31 as well: cellState 20480, code 5, becomes 5 <<
            // 29.
            int treeState = cellState >>> 12 << 29;
            // Cells whose 0x78000 field is 229376, the value the "make walls" click writes, keep
            // their value; the path still advances across them.
            if((CellularAutomaton.grid[CellularAutomaton.curX][CellularAutomaton.curY] & 0x78000L) != 229376L) {
                // Low word: random bits 0-9 and 19-28, heading in bits 10-11, code in 12-14 and
                // 29-31, and a 0x78000 field of exactly 0x20000; the << 32 >>> 32 pair
                // zero-extends that int, and the seed fills the high word.
                CellularAutomaton.grid[CellularAutomaton.curX][CellularAutomaton.curY] = ((long)(random.nextInt() & 0x1ff803ff | 0x20000 | cellState | treeState | direction) << 32) >>> 32 | (long)seed << 32;
                // changedCount is zeroed before addChanged and stepChanged run for this one
                // written cell.
                CellularAutomaton.changedCount = 0;
                CellularAutomaton.addChanged();
                CellularAutomaton.stepChanged();
            }
            // Turning comes after writing, so the cell keeps the heading it was drawn with; from
            // 2048, C or L gives 1024 and R gives 3072, and & 3072 wraps 0 - 1024 to 3072 and 3072
            // + 1024 to 0.
            if(ch == 'C' || ch == 'L')
                direction = direction - 1024 & 3072;
            if(ch == 'R')
                direction = direction + 1024 & 3072;
            int deltaX = 0;
            if(direction == 1024)
                deltaX = 1;
            if(direction == 3072)
                deltaX = -1;
            // Every character advances one cell after any turn, and the mask wraps the position;
            // subtracting the delta is what sends heading 1024 toward smaller x.
            CellularAutomaton.curX -= deltaX;
            CellularAutomaton.curX &= CellularAutomaton.widthMask;
            int deltaY = 0;
            if(direction == 2048)
                deltaY = 1;
            if(direction == 0)
                deltaY = -1;
            CellularAutomaton.curY -= deltaY;
            CellularAutomaton.curY &= CellularAutomaton.heightMask;
        }
    }

    /**
     * With the override off the runner neither drains the queue nor steps the automaton, and
     * commands wait until some other caller, such as stop, processes them.
     */
    private static final void pollCommands() {
        if(CellularAutomaton.useGraphicsOverride && commandCount != 0)
            processCommands();
        if(paused == 0 && CellularAutomaton.useGraphicsOverride) {
            CellularAutomaton.step();
        }
    }

    /**
     * Each pass handles queued commands and advances one generation, draws changed cells, and on
     * shown frames repaints, honours a single-step request, sleeps and throttles.
     */
    public final void run() {
        stopRequested = 0;
        finished = 0;
        while(stopRequested == 0) {
            pollCommands();
            // With activeMode nonzero, changed cells are drawn every generation; in mode 0 they
            // are drawn only on shown frames, below.
            if(CellularAutomaton.activeMode != 0 && CellularAutomaton.useGraphicsOverride)
                CellularAutomaton.drawChanged(GameCanvas.offscreenGraphics);
            // With frameInterval 3 this block runs at generations 0, 4, 8 and so on; with the
            // override off it runs on every pass.
            if((CellularAutomaton.generation & frameInterval) == 0 || !CellularAutomaton.useGraphicsOverride) {
                if(CellularAutomaton.activeMode == 0 && CellularAutomaton.useGraphicsOverride)
                    CellularAutomaton.drawChanged(GameCanvas.offscreenGraphics);
                gridCanvas.repaint();
                // Command 7 sets paused to 0 and stepRequested to 1; pausing again here lets
                // generations run until the next shown frame, which is a single generation when
                // frameInterval is 0.
                if(stepRequested != 0) {
                    paused = 1;
                    stepRequested = 0;
                }
                if(delay > 0) {
                    try {
                        // stop interrupts the runner to cut this sleep short; the exception is
                        // ignored and the pass goes on to the loop's stopRequested check.
                        Thread.sleep(delay);
                    } catch(InterruptedException e) { }
                }
                if(CellularAutomaton.useGraphicsOverride)
                    throttle();
                Thread.yield();
            }
        }
        finished = 1;
        Thread.yield();
    }

    public static final void throttle() {
        updateStats();
        // The same threshold of 28% is used in both directions. Coverage of 28% or less selects
        // mode 1, and above 28% selects mode 0. The active list is rebuilt only when mode 1 is
        // entered.
        if(CellularAutomaton.activeMode == 1 && coverage > 28 ) {
            CellularAutomaton.activeMode = 0;
        } else
        if(CellularAutomaton.activeMode == 0 && coverage <= 28 ) {
            CellularAutomaton.activeMode = 1;
            CellularAutomaton.markActive();
        }
    }

    public final void destroy() { }

    public final synchronized void stop() {
        // The runner leaves its loop only when command 9 is processed. finished becomes 1 after
        // that, and the loop below waits for it. With the override off, commands are processed on
        // the event thread, which runs this, so it processes them here.
        enqueue(9, 0, 0);
        if(!CellularAutomaton.useGraphicsOverride)
            processCommands();
        Thread.yield();
        // Interrupting wakes the runner from any sleep in run, so it reaches its stopRequested
        // check without waiting out the delay.
        if(halcell.runner != null)
            halcell.runner.interrupt();
        halcell.runner = null;
        notifyAll();
        // Busy-waits, printing on every pass, until run sets finished; the components are removed
        // only after that.
        while(finished == 0)
            System.out.print("Apologies! ");
        removeAll();
        destroy();
    }

    private static final void updateStats() {
        halcell.generationLabel.setText(""+ CellularAutomaton.generation );
        // sampleInterval is a shared static that drawLine also writes. It is set again here before
        // every use.
        if(frameInterval < 14)
            sampleInterval = 15;
        else
            sampleInterval = frameInterval;
        // sampleInterval is 15 or 31 here, so timing, cell count and coverage are sampled every 16
        // or 32 generations, on frames that run reaches.
        if((CellularAutomaton.generation & sampleInterval) == 0) {
            currentTime = System.currentTimeMillis();
            // Average milliseconds per generation since the last sample: 800 ms over 16
            // generations shows 50.
            halcell.timeLabel.setText(""+ (currentTime - lastTime) / (sampleInterval + 1));
            lastTime = currentTime;
            halcell.cellNumberLabel.setText(""+ CellularAutomaton.cellCount );
            sampleInterval = (sampleInterval + 1) * 4 - 1;
            // Multiplying by 101 lets a full grid reach 101, which is capped to 100; at 128x128,
            // 4000 live cells give 404000 / 16384 = 24.
            CellularAutomaton.coveragePercent = CellularAutomaton.liveCells * 101 / (CellularAutomaton.width * CellularAutomaton.height);
            if(CellularAutomaton.coveragePercent > 99)
                CellularAutomaton.coveragePercent = 100;
            coverage = CellularAutomaton.coveragePercent;
            coverageLabel.setText(""+coverage+"%");
        }
    }

    // Synchronized, so that the runner does not take the queue while the event thread that
    // turned the override on is still processing it.
    public static final synchronized void processCommands() {
        // Runs the pending commands in queue order: types 1 to 3 are painting steps, 4 to 7 grid
        // and run control, 9 shutdown and 28 the override toggle; other types are ignored.
        for(int i = 0; i < commandCount; i++) {
            switch(commands[i].type) {
            case 1:
                // Paints once at the point and makes it the start of the next stroke.
                paintAt(commands[i].x, commands[i].y);
                break;

            case 2:
                // Draws from the new point back to the previous one, then moves the previous point
                // forward.
                drawStroke(commands[i].x, commands[i].y);
                break;

            case 3:
                // Moves the stroke start without painting.
                lastX = commands[i].x;
                lastY = commands[i].y;
                break;

            case 4:
                loadStartPattern();
                break;

            case 5:
                // A resized grid is seeded at once with the current start pattern.
                resolution = commands[i].x;
                CellularAutomaton.setSize(resolution, resolution);
                loadStartPattern();
                break;

            case 6:
                // Zeroing generation also restarts the frame and sampling schedules, since both
                // mask generation.
                CellularAutomaton.resetCells();
                CellularAutomaton.generation = 0;
                break;

            case 7:
                paused = 0;
                stepRequested = 1;
                break;

            case 9:
                stopRequested = 1;
                break;

            case 28:
                // On the runner the override is on when this runs, so there it turns it off; a
                // call from stop with the override off turns it on.
                CellularAutomaton.useGraphicsOverride = !CellularAutomaton.useGraphicsOverride;
                CellularAutomaton.fullRedraw = true;
                GameCanvas.fetchGraphics();
                break;

            }
        }
        // The drag requeue comes after the reset, so it survives as the only entry for the next
        // pass.
        commandCount = 0;
        if(dragPending != 0)
            enqueue(1, lastX, lastY);
    }

    /**
     * The 32 slots are preallocated in init and reused. Commands arriving when the queue is full,
     * or before init, are dropped without notice. Synchronized with processCommands, so a command
     * queued while the queue is processed is not lost when it is emptied.
     */
    public static final synchronized void enqueue(int type, int x, int y) {
        if(commandCount < 32 && commands != null) {
            commands[commandCount].type = type;
            commands[commandCount].x = x;
            commands[commandCount].y = y;
            commandCount++;
        }
    }

    public final void itemStateChanged(ItemEvent itemevent) {
        // Every menu is asked about the item label and -99 is treated as "not in this menu"; the
        // labels of all the menus are distinct, so one branch matches per menu event.
        if(clickMenu.lookupValue((String)itemevent.getItem()) != -99)
            clickMode = clickMenu.lookupValue((String)itemevent.getItem());
        if(toolMenu.lookupValue((String)itemevent.getItem()) != -99)
            toolMode = toolMenu.lookupValue((String)itemevent.getItem());
        if(displayMenu.lookupValue((String)itemevent.getItem()) != -99) {
            CellularAutomaton.drawStyle = displayMenu.lookupValue((String)itemevent.getItem());
            CellularAutomaton.fullRedraw = true;
        }
        // Start-shape and resolution changes are queued so that processCommands rebuilds the grid;
        // the other menus are plain field writes that take effect on the runner's next read.
        if(startMenu.lookupValue((String)itemevent.getItem()) != -99) {
            startShape = startMenu.lookupValue((String)itemevent.getItem());
            enqueue(4, 0, 0);
        }
        if(resolutionMenu.lookupValue((String)itemevent.getItem()) != -99)
            enqueue(5, resolutionMenu.lookupValue((String)itemevent.getItem()), 0);
        if(lifeSpanMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.lifeSpan = lifeSpanMenu.lookupValue((String)itemevent.getItem());
        if(frameMenu.lookupValue((String)itemevent.getItem()) != -99)
            frameInterval = frameMenu.lookupValue((String)itemevent.getItem());
        if(mutationMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.mutationRate = mutationMenu.lookupValue((String)itemevent.getItem());
        if(areaMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.lengthBias = areaMenu.lookupValue((String)itemevent.getItem());
        if(twistMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.twistMode = twistMenu.lookupValue((String)itemevent.getItem());
        if(shapeMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.extentMode = shapeMenu.lookupValue((String)itemevent.getItem());
        if(delayMenu.lookupValue((String)itemevent.getItem()) != -99)
            delay = delayMenu.lookupValue((String)itemevent.getItem());
        if(calcMenu.lookupValue((String)itemevent.getItem()) != -99)
            CellularAutomaton.calcMode = calcMenu.lookupValue((String)itemevent.getItem());
        // A Checkbox event carries the box label as its item, which is how the three boxes are
        // told apart.
        itemLabel = (String)itemevent.getItem();
        if(itemLabel.equals("Paused")) {
            paused ^= 1;
            updateStepButton();
        }
        if(itemLabel.equals("No selection at all")) {
            // Flips noSelection, then greys out or restores the selection controls through
            // setOptionsEnabled.
            CellularAutomaton.noSelection ^= 1;
            updateStepButton();
            setOptionsEnabled();
        }
        if(itemLabel.equals("Double buffering"))
            enqueue(28, 0, 0);
    }

    /**
     * These controls are disabled together while CellularAutomaton.noSelection is nonzero, and
     * enabled together otherwise.
     */
    public static void setOptionsEnabled() {
        // Called from start once every control exists, and again on each toggle of the No
        // selection box; an earlier call would meet null fields.
        if(CellularAutomaton.noSelection != 0) {
            areaLabel.setEnabled(false);
            areaMenu.choice.setEnabled(false);
            lifeSpanLabel.setEnabled(false);
            lifeSpanMenu.choice.setEnabled(false);
            cellNumberLabel.setEnabled(false);
            cellNumberTitle.setEnabled(false);
            twistMenu.choice.setEnabled(false);
            twistLabel.setEnabled(false);
            shapeMenu.choice.setEnabled(false);
            shapeLabel.setEnabled(false);
            calcMenu.choice.setEnabled(false);
            calcLabel.setEnabled(false);
        } else {
            areaLabel.setEnabled(true);
            areaMenu.choice.setEnabled(true);
            lifeSpanLabel.setEnabled(true);
            lifeSpanMenu.choice.setEnabled(true);
            cellNumberLabel.setEnabled(true);
            cellNumberTitle.setEnabled(true);
            twistMenu.choice.setEnabled(true);
            twistLabel.setEnabled(true);
            shapeMenu.choice.setEnabled(true);
            shapeLabel.setEnabled(true);
            calcMenu.choice.setEnabled(true);
            calcLabel.setEnabled(true);
        }
    }

    public static void updateStepButton() {
        // Step can be pressed only while paused.
        if(paused != 0)
            halcell.stepButton.setEnabled(true);
        else
            halcell.stepButton.setEnabled(false);
    }

    public final void actionPerformed(ActionEvent e) {
        // These strings must match the button captions set in start, since the captions serve as
        // the action commands.
        String name = e.getActionCommand();
        if(name.equals("Restart"))
            enqueue(4, 0, 0);
        else
        if(name.equals("Clear"))
            enqueue(6, 0, 0);
        else
        if(name.equals("Step"))
            enqueue(7, 0, 0);
    }

    private static final void drawLine(int x, int y, int x2, int y2) {
        // Stamps the current tool at evenly spaced points from (x, y) toward (x2, y2); the far end
        // itself is not stamped.
        float posX = x;
        float posY = y;
        switch(toolMode) {
            case 1: 
                sampleInterval = 2;
                break;

            case 2: 
                sampleInterval = 16;
                break;

            case 3: 
                sampleInterval = 4;
                break;

            case 4: 
                sampleInterval = 6;
                break;

            default:
                sampleInterval = 1;
                break;
        }
        // Aerosol (spacing 4) from (0, 0) to (30, 40): distance 50 + 2 = 52, 13 steps of about
        // (2.31, 3.08), last stamp at (27, 36).
        float distance = (int)Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)) + 2;
        float steps;
        // Strokes no longer than the spacing get one stamp per unit of distance; because distance
        // is at least 2, there are always at least two stamps.
        if(distance <= sampleInterval)
            steps = distance;
        else
            steps = distance / sampleInterval;
        if(steps < 2.0F)
            steps = 2.0F;
        float stepX = (x2 - x) / steps;
        float stepY = (y2 - y) / steps;
        for(int i = 0; i < (int)steps; i++) {
            paintWithTool((int)posX, (int)posY);
            posX += stepX;
            posY += stepY;
        }
    }

    private static final void paintCell(int x, int y) {
        // Coordinates are masked, so a brush reaching past an edge lands where widthMask and
        // heightMask fold it.
        int cellX = x & CellularAutomaton.widthMask;
        int cellY = y & CellularAutomaton.heightMask;
        switch(clickMode) {
        case 2:
            // Before a cell whose 0x78000 field is zero is overwritten with a wall, and only while
            // activeMode is nonzero, its position is passed to addActive.
            if((CellularAutomaton.grid[cellX][cellY] & 0x78000L) == 0L && CellularAutomaton.activeMode != 0) {
                CellularAutomaton.probeX = cellX;
                CellularAutomaton.probeY = cellY;
                CellularAutomaton.addActive();
            }
            // -4294737920 is a high word of all ones over a low word of 0x38000, whose 0x78000
            // field is 229376.
            CellularAutomaton.grid[cellX][cellY] = -4294737920L;
            break;

        case 3:
            if((CellularAutomaton.grid[cellX][cellY] & 0x78000L) == 229376L) {
                // The whole cell, high word included, becomes 294912, whose field 0x48000 is also
                // what the default branch writes.
                CellularAutomaton.grid[cellX][cellY] = 294912L;
                break;
            }
            break;

        case 4:
            // Clears bits 6 to 9 (mask 0x3C0), then sets bit 1 (2) and bits 7 to 9 (896); the high
            // word is kept.
            CellularAutomaton.grid[cellX][cellY] = (CellularAutomaton.grid[cellX][cellY] & 0xffffffff00000000L) | (CellularAutomaton.grid[cellX][cellY] & -961L | 2L | 896L);
            break;

        case 5:
            // -963 clears bit 1 as well as bits 6 to 9 before 896 is set, so this mode and mode 4
            // differ only in bit 1.
            CellularAutomaton.grid[cellX][cellY] = CellularAutomaton.grid[cellX][cellY] & -963L | 896L;
            break;

        default:
            // Only cells whose field is above 32768 and not the wall value change: -491521
            // (~0x78000) clears the field and 0x48000 is set; a drawn pattern cell's 0x20000
            // qualifies.
            if((CellularAutomaton.grid[cellX][cellY] & 0x78000L) > 32768L && (CellularAutomaton.grid[cellX][cellY] & 0x78000L) != 229376L)
                CellularAutomaton.grid[cellX][cellY] = CellularAutomaton.grid[cellX][cellY] & -491521L | 294912L;
            break;
        }
    }

    public static void drawStroke(int x, int y) {
        // Drawing from the new point back to the old one leaves out the old point, which the
        // previous command already painted.
        drawLine(x, y, lastX, lastY);
        lastX = x;
        lastY = y;
    }

    public static void paintAt(int x, int y) {
        paintWithTool(x, y);
        lastX = x;
        lastY = y;
    }

    public static void paintWithTool(int x, int y) {
        // Only the centre is bounds-checked; neighbouring cells stamped around it go through
        // paintCell's masking.
        if(x < 0 || y < 0 || x >= CellularAutomaton.width || y >= CellularAutomaton.height)
            return;
        // Pencil paints one cell. Brush radius 4 and potato printing radius 10 use mask 0 and
        // paint the whole shape; the toothbrush (radius 20, mask 255) paints about 1 cell in 256,
        // the aerosol (radius 8, mask 7) about 1 in 8.
        switch(toolMode) {
            case 0: 
                paintCell(x, y);
                break;

            case 1: 
                stampBrush(x, y, 4, 0);
                break;

            case 2: 
                stampBrush(x, y, 20, 255);
                break;

            case 3: 
                stampBrush(x, y, 8, 7);
                break;

            case 4: 
                stampBrush(x, y, 10, 0);
                break;
        }
    }

    public static void stampBrush(int x, int y, int radius, int mask) {
        // Scans offsets from -r to r - 1 and keeps those where dx + dy and dx - dy both lie
        // strictly between -1.5r and 1.5r, a square with cut corners; at r = 4, (-4, -4) and (3,
        // 3) are dropped, their sums being -8 and 6.
        for(offsetX = -radius; offsetX < radius; offsetX++) {
            for(offsetY = -radius; offsetY < radius; offsetY++)
                if((random.nextInt() & mask) == 0 && offsetX + offsetY > radius * -1.5D && offsetX + offsetY < radius * 1.5D && offsetX - offsetY > radius * -1.5D && offsetX - offsetY < radius * 1.5D)
                    paintCell(x + offsetX, y + offsetY);
        }
    }

    
    public static void main(String args[]) {
        // Passes a fresh instance, a title and a 704 by 614 size to AppletFrame.
        halcell applet = new halcell();
        new AppletFrame("HALcell", applet, 704, 614);
    }

    public final String getAppletInfo() {
        return "HALcell - cellular automata substrate for hardware artificial life.";
    }

}
