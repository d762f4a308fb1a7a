import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageProducer;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Runs the automaton as an applet: start builds the AWT controls and the grid, then launches a
 * thread that executes run. Most control events do not change the grid themselves; they queue a
 * TTMessage through postMessage, and processMessages applies the queued requests in order. run
 * drains the queue only while double buffering is on, and stop drains it itself otherwise. Almost
 * all state is static, so the grid code and the canvas can read it without a reference to the
 * applet.
 */
public class R2D extends Applet implements ActionListener, ItemListener, Runnable {
    /**
     * The same ring is handed to R2D_Grid.history in start, so the grid code and sampleHistory
     * read and write one buffer.
     */
    public static R2D_History history;
    /**
     * Number of bits sampleHistory records per generation, set from sampleChoice.
     */
    public static int samplePoints;
    /**
     * Flipped between 0 and 1 by the "Test native generator" box; while it is 1, stepGeneration
     * skips advanceGeneration and the array swap, so only the generation number and the sampling
     * go on.
     */
    public static int useNativeGenerator;
    /**
     * Fixed queue of 32 slots, filled once in start and then overwritten in place by postMessage;
     * messageCount says how many slots are live.
     */
    public static TTMessage[] messages;
    /**
     * Type codes stored in TTMessage.type by postMessage and handled by the switch in
     * processMessages.
     */
    public static final int MSG_PAINT = 1;
    public static final int MSG_PAINT_LINE = 2;
    public static final int MSG_PAINT_START = 3;
    private static final int MSG_CLEAR_SEED = 4;
    private static final int MSG_RESIZE_APPLY = 5;
    private static final int MSG_CLEAR_STATE = 6;
    private static final int MSG_STEP = 7;
    private static final int MSG_TOGGLE_PAUSE = 8;
    private static final int MSG_TERMINATE = 9;
    private static final int MSG_TOGGLE_REVERSE = 10;
    private static final int MSG_SET_STATES = 11;
    private static final int MSG_RANDOMISE = 12;
    private static final int MSG_SET_DENSITY = 13;
    private static final int MSG_RESHUFFLE = 14;
    private static final int MSG_RESIZE_READ = 23;
    private static final int MSG_TOGGLE_FIND_PERIOD = 24;
    private static final int MSG_RESET_HISTORY = 25;
    private static final int MSG_RESET_RENDER_MODE = 26;
    private static final int MSG_RESET_CELLS = 27;
    private static final int MSG_STEP_CANCEL = 28;
    private static final int MSG_TOGGLE_DOUBLE_BUFFER = 29;
    private static final int MSG_TOGGLE_ALT_RULE = 30;
    /**
     * itemStateChanged offers each event label to every one of these choices; getNumber returns
     * -99 when the label is not among that choice's options.
     */
    public static TTChoice sizeChoice;
    public static TTChoice displayChoice;
    public static TTChoice clickChoice;
    public static TTChoice toolChoice;
    public static TTChoice typeChoice;
    public static TTChoice showChoice;
    public static TTChoice noiseChoice;
    public static TTChoice delayChoice;
    public static TTChoice sampleChoice;
    public static TTChoice sampleFromChoice;
    public static TTChoice densityChoice;
    /**
     * Shutdown handshake: MSG_TERMINATE sets quit, run leaves its loop and sets stopped, and stop
     * spins until it sees stopped.
     */
    public static int quit;
    public static int stopped;
    public static int messageCount;
    /**
     * 1 while period finding is active, toggled by MSG_TOGGLE_FIND_PERIOD and cleared by
     * clearFindPeriod.
     */
    public static int findingPeriod;
    /**
     * When nonzero, each call to processMessages ends by queuing MSG_PAINT at lastX, lastY, so
     * painting repeats at the held pointer position on every drain.
     */
    public static int trackMouse;
    /**
     * Target share of set bits out of 1024, used by applyDensity: 512 gives 50% and 256 gives 25%.
     */
    public static int density;
    /**
     * run advances a generation only while this is 0; a nonzero value halts stepping, enables the
     * Step button and enables the controls in setControlsEnabled.
     */
    public static int running;
    /**
     * Countdown for the Step button: stepGeneration decrements it when it is positive and calls
     * finishStepping on reaching 0; a value of 0 or less never counts down.
     */
    public static int stepsRemaining;
    /**
     * Length of the points array built by initPoints; the default 67 must be one of the
     * sampleFromChoice options.
     */
    public static int sampleCount;
    public static R2D_Point[] points;
    /**
     * Shared temporaries reused by getCell, setCell, drawLine, updateStatusLabels, initPoints and
     * saveHistory, so no value in them lasts past the method that set it.
     */
    public static int scratch;
    public static int scratchMask;
    /**
     * initPoints sets this to 0, so every random point's mask is 1 << 0, which is bit 0 of its
     * cell.
     */
    public static int shiftMask;
    public static final Color panelColor = new Color(11579568);
    public static volatile Thread thread;
    public static Font buttonFont = new Font("Dialog", Font.BOLD, 12);
    /**
     * One generator for every random choice: scrambling, seeding points, density and the spray
     * tools.
     */
    public static Random random = new Random();
    /**
     * Loop counters shared by many static methods; a method looping on them must not call another
     * that also loops on them.
     */
    public static int colIndex;
    public static int rowIndex;
    /**
     * Written by drawCell; cellMask is assigned only when renderMode is 0, and otherwise keeps its
     * last value.
     */
    public static int cellX;
    public static int cellY;
    public static int cellMask;
    /**
     * Last pointer position in bit coordinates, where two units make one cell; paintLineTo draws
     * from the new point toward this one.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Time of the last timing sample in updateStatusLabels, which divides the gap by the number of
     * generations in the window.
     */
    public static long lastTimeMillis;
    public static long nowMillis;
    /**
     * Set to 1 by main so that start resizes the applet to 320 by 512.
     */
    public static int standalone;
    /**
     * Label of the last item event; every choice and checkbox handler in itemStateChanged compares
     * against it.
     */
    public static String eventItem;
    public static Panel typePanel;
    public static Panel usePanel;
    public static Panel clickPanel;
    public static Panel displayPanel;
    public static Panel sizePanel;
    public static Panel showPanel;
    public static Panel noisePanel;
    public static Panel reversePanel;
    public static Panel testPanel;
    public static Panel sampleFromPanel;
    public static Panel generationPanel;
    public static Panel timePanel;
    public static Panel randomisePanel;
    public static Panel restartPanel;
    public static Panel pausedPanel;
    public static Panel stepPanel;
    public static Panel stepSizePanel;
    public static Panel clearPanel;
    public static Panel setPanel;
    public static Panel resetCellsPanel;
    public static Panel proportionPanel;
    public static Panel resizePanel;
    public static Panel delayPanel;
    public static Panel samplePanel;
    public static Panel densityPanel;
    public static Panel triumphantPanel;
    public static Panel starPanel;
    public static Panel wolframPanel;
    public static Panel historySizePanel;
    public static Panel resetHistoryPanel;
    public static Panel findPeriodPanel;
    public static Panel rightPanel;
    public static Panel bottomPanel;
    public static Panel sidePanel;
    public static R2D_Canvas canvas;
    public static Button restartButton;
    public static Button clearButton;
    public static Button randomiseButton;
    public static Button setButton;
    public static Button stepButton;
    public static Button resizeButton;
    public static Button resetCellsButton;
    public static Button resetHistoryButton;
    public static Button findPeriodButton;
    public static Checkbox pausedBox;
    public static Checkbox reverseBox;
    public static Checkbox testNativeBox;
    public static Checkbox margolusBox;
    public static Checkbox qbertBox;
    public static Checkbox starBox;
    public static Checkbox wolframBox;
    public static Checkbox tri3Box;
    public static Checkbox tri4Box;
    public static Checkbox triumphantBox;
    public static Checkbox doubleBufferBox;
    public static Checkbox unlabelledBox1;
    public static Checkbox unlabelledBox2;
    public static Label generationLabel;
    public static Label timeLabel;
    public static Label proportionLabel;
    public static Label sizeLabel;
    public static Label xLabel;
    public static Label yLabel;
    public static Label stepSizeLabel;
    public static Label historySizeLabel;
    public static TextField widthField;
    public static TextField heightField;
    public static TextField stepSizeField;
    public static Color bottomPanelColor;
    /**
     * Index into clickChoice's actions, 0 to 6, handled by the switch in drawCell; the default 1
     * is "clear".
     */
    public static int clickMode;
    /**
     * Tool codes shared by toolChoice, the spacing switch in drawLine and the stamp switch in
     * applyTool.
     */
    private static final int PENCIL_MODE = 0;
    private static final int BRUSH_MODE = 1;
    private static final int TOOTHBRUSH_MODE = 2;
    private static final int AEROSOL_MODE = 3;
    private static final int POTATO_MODE = 4;
    public static int toolMode;
    /**
     * Size requested from R2D_Grid in cells; resize messages replace these before applyGridSize.
     */
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Mask tested against the generation: run paints only when generation & frameSkip is 0, so 3
     * paints one generation in four and 0 paints every one.
     */
    public static int frameSkip;
    /**
     * Milliseconds run sleeps after each painted frame; 0 skips the sleep.
     */
    public static int delayMs;

    static {
        // start selects each choice by the label for its current value, so each default here must
        // be an option value of its choice: 64 samples, 67 points, density 512 ("50%"), frame skip
        // 0 and delay 10.
        samplePoints = 64;
        useNativeGenerator = 0;
        messageCount = 0;
        trackMouse = 0;
        density = 512;
        running = 0;
        stepsRemaining = 0;
        sampleCount = 67;
        lastTimeMillis = 0L;
        nowMillis = 0L;
        standalone = 0;
        bottomPanelColor = Color.gray;
        clickMode = 1;
        toolMode = POTATO_MODE;
        gridWidth = 56;
        gridHeight = 56;
        frameSkip = 0;
        delayMs = 10;
    }

    /**
     * Setup is done in start instead, which builds every panel, table and thread anew.
     */
    public final void init() {
    }

    /**
     * Order matters: the rule tables and the grid exist before the canvas and history; the history
     * is shared with R2D_Grid; each choice reads its current value to select a label; the message
     * queue and the seeded cells are ready and the back buffer is painted before the thread
     * starts, so run finds a complete state.
     */
    public final void start() {
        // Rule tables come before the grid; buildMirrorTable takes the current edgesCleared flag,
        // the same call updateWormRule makes again when Edges is toggled.
        WormRule.buildPermutationTable();
        WormRule.buildSplitMergeTable();
        WormRule.buildMirrorTable(R2D_Grid.edgesCleared);
        R2D_Grid.initialize(gridWidth, gridHeight);
        canvas = new R2D_Canvas(this);
        running = 0;
        history = new R2D_History();
        // Both sides keep a reference to this one object; resetHistory clears it in place instead
        // of replacing it.
        R2D_Grid.history = history;
        rightPanel = new Panel();
        rightPanel.setLayout(new GridLayout(0, 1, 0, 0));
        bottomPanel = new Panel();
        sidePanel = new Panel();
        sidePanel.setLayout(new GridLayout(0, 1, 0, 0));
        typePanel = new Panel();
        usePanel = new Panel();
        clickPanel = new Panel();
        displayPanel = new Panel();
        sizePanel = new Panel();
        showPanel = new Panel();
        noisePanel = new Panel();
        reversePanel = new Panel();
        testPanel = new Panel();
        sampleFromPanel = new Panel();
        generationPanel = new Panel();
        timePanel = new Panel();
        randomisePanel = new Panel();
        restartPanel = new Panel();
        pausedPanel = new Panel();
        stepPanel = new Panel();
        stepSizePanel = new Panel();
        clearPanel = new Panel();
        setPanel = new Panel();
        resetCellsPanel = new Panel();
        historySizePanel = new Panel();
        resetHistoryPanel = new Panel();
        findPeriodPanel = new Panel();
        proportionPanel = new Panel();
        resizePanel = new Panel();
        delayPanel = new Panel();
        samplePanel = new Panel();
        densityPanel = new Panel();
        triumphantPanel = new Panel();
        starPanel = new Panel();
        wolframPanel = new Panel();
        setBackground(Color.black);
        bottomPanel.setBackground(bottomPanelColor);
        rightPanel.setBackground(Color.lightGray);
        sidePanel.setBackground(Color.lightGray);
        reversePanel.setBackground(panelColor);
        reverseBox = new Checkbox("Reverse");
        reverseBox.addItemListener(this);
        reversePanel.add(reverseBox);
        // Only the label "Edges" links this box to MSG_TOGGLE_ALT_RULE in itemStateChanged; no
        // field holds it.
        Panel edgesPanel = new Panel();
        Checkbox edgesBox = new Checkbox("Edges");
        edgesBox.addItemListener(this);
        edgesPanel.add(edgesBox);
        typeChoice = new TTChoice(this);
        setupTypeChoice();
        usePanel.add(new Label("Use", Label.RIGHT));
        toolChoice = new TTChoice(this);
        toolChoice.addOption("a pencil", PENCIL_MODE);
        toolChoice.addOption("a brush", BRUSH_MODE);
        toolChoice.addOption("a toothbrush", TOOTHBRUSH_MODE);
        toolChoice.addOption("an aerosol", AEROSOL_MODE);
        toolChoice.addOption("potato printing", POTATO_MODE);
        // Selecting the label for toolMode keeps the menu in step with the default POTATO_MODE.
        toolChoice.choice.select(toolChoice.getLabel(toolMode));
        usePanel.add(toolChoice.choice);
        clickPanel.setBackground(panelColor);
        clickPanel.add(new Label("Click to", Label.RIGHT));
        clickChoice = new TTChoice(this);
        clickChoice.addOption("set", 0);
        clickChoice.addOption("clear", 1);
        clickChoice.addOption("randomise", 2);
        clickChoice.addOption("freeze", 3);
        clickChoice.addOption("melt", 4);
        clickChoice.addOption("make uniform", 5);
        clickChoice.addOption("make non-uniform", 6);
        clickChoice.choice.select(clickChoice.getLabel(clickMode));
        clickPanel.add(clickChoice.choice);
        displayPanel.add(new Label("Display:", Label.RIGHT));
        displayChoice = new TTChoice(this);
        displayChoice.addOption("main", 0);
        displayChoice.addOption("types", 1);
        displayChoice.addOption("h-smear", 2);
        displayChoice.addOption("v-smear", 3);
        displayChoice.addOption("plot 32", 4);
        displayChoice.addOption("plot 64", 5);
        displayChoice.addOption("plot 128", 6);
        displayChoice.addOption("plot 256", 7);
        displayChoice.choice.select(displayChoice.getLabel(R2D_Grid.viewMode));
        displayPanel.add(displayChoice.choice);
        CheckboxGroup unlabelledGroup = new CheckboxGroup();
        unlabelledBox1 = new Checkbox("", unlabelledGroup, true);
        unlabelledBox1.addItemListener(this);
        unlabelledBox2 = new Checkbox("", unlabelledGroup, true);
        unlabelledBox2.addItemListener(this);
        sizeChoice = new TTChoice(this);
        sizeLabel = new Label("Size:", Label.RIGHT);
        xLabel = new Label("X:", Label.RIGHT);
        yLabel = new Label("Y:", Label.RIGHT);
        // The text matches the default grid size; MSG_RESIZE_READ parses these fields and falls
        // back to 56 for either one that does not parse.
        widthField = new TextField("56", 0);
        heightField = new TextField("56", 0);
        resizeButton = new Button("Resize");
        resizeButton.addActionListener(this);
        setupSizeChoice();
        layoutResize();
        showPanel.add(new Label("Show", Label.RIGHT));
        showChoice = new TTChoice(this);
        showChoice.addOption("every frame", 0);
        showChoice.addOption("every other frame", 1);
        // Option values are frame-skip masks, one less than the frame interval: "one frame in
        // four" stores 3.
        showChoice.addOption("one frame in four", 3);
        showChoice.addOption("one frame in eight", 7);
        showChoice.addOption("frames rarely", 15);
        showChoice.addOption("very few frames", 31);
        showChoice.choice.select(showChoice.getLabel(frameSkip));
        showPanel.add(showChoice.choice);
        delayPanel.setBackground(panelColor);
        delayPanel.add(new Label("Delay:", Label.RIGHT));
        delayChoice = new TTChoice(this);
        delayChoice.addOption("0", 0);
        delayChoice.addOption("1", 1);
        delayChoice.addOption("2", 2);
        delayChoice.addOption("5", 5);
        delayChoice.addOption("10", 10);
        delayChoice.addOption("20", 20);
        delayChoice.addOption("50", 50);
        delayChoice.addOption("100", 100);
        delayChoice.addOption("200", 200);
        delayChoice.addOption("500", 500);
        delayChoice.choice.select(delayChoice.getLabel(delayMs));
        delayPanel.add(delayChoice.choice);
        // The checkboxes share one group, and each constructor given true makes its box the
        // selected one, so after all six the last one wins until triumphantBox.setState(true)
        // selects Triumphant.
        CheckboxGroup checkboxGroup = new CheckboxGroup();
        triumphantBox = new Checkbox("Triumphant", checkboxGroup, true);
        triumphantBox.addItemListener(this);
        triumphantPanel.add(triumphantBox);
        qbertBox = new Checkbox("Q*Bert", checkboxGroup, true);
        qbertBox.addItemListener(this);
        triumphantPanel.add(qbertBox);
        starBox = new Checkbox("Star of David", checkboxGroup, true);
        starBox.addItemListener(this);
        starPanel.add(starBox);
        margolusBox = new Checkbox("Margolus", checkboxGroup, true);
        margolusBox.addItemListener(this);
        starPanel.add(margolusBox);
        wolframBox = new Checkbox("Wolfram", checkboxGroup, true);
        wolframBox.addItemListener(this);
        wolframPanel.add(wolframBox);
        Panel triPanel = new Panel();
        tri3Box = new Checkbox("Tri(3)", checkboxGroup, true);
        tri3Box.addItemListener(this);
        triPanel.add(tri3Box);
        tri4Box = new Checkbox("Tri(4)", checkboxGroup, true);
        tri4Box.addItemListener(this);
        triPanel.add(tri4Box);
        triumphantBox.setState(true);
        triPanel.setBackground(panelColor);
        triumphantPanel.setBackground(panelColor);
        starPanel.setBackground(panelColor);
        wolframPanel.setBackground(panelColor);
        Panel doubleBufferPanel = new Panel();
        doubleBufferBox = new Checkbox("Double buffering");
        // The box starts from the grid's flag; toggling it posts MSG_TOGGLE_DOUBLE_BUFFER instead
        // of flipping the flag here.
        doubleBufferBox.setState(R2D_Grid.doubleBuffered);
        doubleBufferBox.addItemListener(this);
        doubleBufferPanel.add(doubleBufferBox);
        noisePanel.add(new Label("Noise level:", Label.RIGHT));
        noiseChoice = new TTChoice(this);
        // "zero" maps to -1, and the other levels are one less than a power of two, from 1 up to
        // 127.
        noiseChoice.addOption("zero", -1);
        noiseChoice.addOption("very low", 1);
        noiseChoice.addOption("low", 3);
        noiseChoice.addOption("quite low", 7);
        noiseChoice.addOption("medium", 15);
        noiseChoice.addOption("quite high", 31);
        noiseChoice.addOption("high", 63);
        noiseChoice.addOption("very high", 127);
        noiseChoice.choice.select(noiseChoice.getLabel(R2D_Grid.noiseRate));
        noisePanel.add(noiseChoice.choice);
        samplePanel.setBackground(panelColor);
        samplePanel.add(new Label("Sample", Label.RIGHT));
        sampleChoice = new TTChoice(this);
        sampleChoice.addOption("1", 1);
        sampleChoice.addOption("2", 2);
        sampleChoice.addOption("4", 4);
        sampleChoice.addOption("8", 8);
        sampleChoice.addOption("16", 16);
        sampleChoice.addOption("32", 32);
        sampleChoice.addOption("64", 64);
        sampleChoice.addOption("128", 128);
        sampleChoice.choice.select(sampleChoice.getLabel(samplePoints));
        samplePanel.add(sampleChoice.choice);
        samplePanel.add(new Label("points/gen", Label.LEFT));
        densityPanel.setBackground(panelColor);
        densityPanel.add(new Label("Bit density:", Label.RIGHT));
        densityChoice = new TTChoice(this);
        // Values are shares of 1024, the scale applyDensity shifts by 10: 256/1024 is 25% and
        // 512/1024 is 50%.
        densityChoice.addOption("25%", 256);
        densityChoice.addOption("40%", 410);
        densityChoice.addOption("50%", 512);
        densityChoice.addOption("60%", 614);
        densityChoice.addOption("75%", 758);
        densityChoice.choice.select(densityChoice.getLabel(density));
        densityPanel.add(densityChoice.choice);
        sampleFromPanel.add(new Label("Sample from", Label.RIGHT));
        sampleFromChoice = new TTChoice(this);
        sampleFromChoice.addOption("131", 131);
        sampleFromChoice.addOption("97", 97);
        sampleFromChoice.addOption("67", 67);
        sampleFromChoice.addOption("31", 31);
        sampleFromChoice.addOption("13", 13);
        sampleFromChoice.addOption("7", 7);
        sampleFromChoice.addOption("3", 3);
        sampleFromChoice.addOption("1", 1);
        sampleFromChoice.choice.select(sampleFromChoice.getLabel(sampleCount));
        sampleFromPanel.add(sampleFromChoice.choice);
        sampleFromPanel.add(new Label("points", Label.LEFT));
        generationPanel.add(new Label("Generation:", Label.RIGHT));
        // The placeholder text gives the label its width when the panel is laid out, before any
        // real value is shown.
        generationLabel = new Label("0       ", Label.LEFT);
        generationPanel.add(generationLabel);
        timePanel.add(new Label("Time/gen:", Label.RIGHT));
        timeLabel = new Label("0  ", Label.LEFT);
        timePanel.add(timeLabel);
        proportionPanel.add(new Label("Set proportion:", Label.RIGHT));
        proportionLabel = new Label("0.000000000", Label.LEFT);
        proportionPanel.add(proportionLabel);
        historySizePanel.add(new Label("History size:", Label.RIGHT));
        historySizeLabel = new Label("0000", Label.LEFT);
        historySizePanel.add(historySizeLabel);
        testNativeBox = new Checkbox("Test native generator");
        testNativeBox.addItemListener(this);
        testPanel.add(testNativeBox);
        stepSizePanel.setBackground(panelColor);
        stepSizeLabel = new Label("Step size:", Label.RIGHT);
        stepSizeField = new TextField("1", 0);
        stepSizePanel.add(stepSizeLabel);
        stepSizePanel.add(stepSizeField);
        stepButton = new Button("Step");
        stepButton.addActionListener(this);
        stepButton.setFont(buttonFont);
        stepPanel.setLayout(new BorderLayout(0, 0));
        stepPanel.add(stepButton);
        pausedBox = new Checkbox("Paused");
        pausedBox.addItemListener(this);
        pausedPanel.add(pausedBox);
        randomisePanel.setBackground(panelColor);
        randomiseButton = new Button("Randomise");
        randomiseButton.addActionListener(this);
        randomiseButton.setFont(buttonFont);
        randomiseButton.setForeground(Color.red);
        randomisePanel.setLayout(new BorderLayout(0, 0));
        randomisePanel.add(randomiseButton);
        restartButton = new Button("Restart");
        restartButton.addActionListener(this);
        restartButton.setFont(buttonFont);
        restartButton.setForeground(Color.red);
        restartPanel.setLayout(new BorderLayout(0, 0));
        restartPanel.add(restartButton);
        resetCellsButton = new Button("Reset cells");
        resetCellsButton.addActionListener(this);
        resetCellsButton.setFont(buttonFont);
        resetCellsPanel.setLayout(new BorderLayout(0, 0));
        resetCellsPanel.add(resetCellsButton);
        resetHistoryButton = new Button("Reset history");
        resetHistoryButton.addActionListener(this);
        resetHistoryButton.setFont(buttonFont);
        resetHistoryPanel.setLayout(new BorderLayout(0, 0));
        resetHistoryPanel.add(resetHistoryButton);
        findPeriodButton = new Button("Find period");
        findPeriodButton.addActionListener(this);
        findPeriodButton.setFont(buttonFont);
        findPeriodPanel.setLayout(new BorderLayout(0, 0));
        findPeriodPanel.add(findPeriodButton);
        setPanel.setBackground(panelColor);
        setButton = new Button("Set");
        setButton.addActionListener(this);
        setButton.setFont(buttonFont);
        setButton.setForeground(Color.red);
        setPanel.setLayout(new BorderLayout(0, 0));
        setPanel.add(setButton);
        clearButton = new Button("Clear");
        clearButton.addActionListener(this);
        clearButton.setFont(buttonFont);
        clearButton.setForeground(Color.red);
        clearPanel.setLayout(new BorderLayout(0, 0));
        clearPanel.add(clearButton);
        // Canvas fills the centre, controls go east and counters south; only the panels added
        // below are shown.
        setLayout(new BorderLayout(0, 0));
        add("East", sidePanel);
        add("South", bottomPanel);
        add("Center", canvas);
        sidePanel.add(typePanel);
        sidePanel.add(usePanel);
        sidePanel.add(sizePanel);
        sidePanel.add(resizePanel);
        sidePanel.add(delayPanel);
        sidePanel.add(doubleBufferPanel);
        sidePanel.add(stepSizePanel);
        sidePanel.add(stepPanel);
        sidePanel.add(pausedPanel);
        sidePanel.add(reversePanel);
        sidePanel.add(edgesPanel);
        sidePanel.add(clearPanel);
        sidePanel.add(restartPanel);
        bottomPanel.add(generationPanel);
        bottomPanel.add(timePanel);
        // running is 0 here, so the Step button starts disabled while generations advance freely.
        updateStepButton();
        // 32 slots, the same limit postMessage checks before writing.
        messages = new TTMessage[32];
        for (int i = 0; i < 32; i++)
            messages[i] = new TTMessage(0, 0, 0);
        scrambleCells();
        resetHistory();
        // seedCells clears every cell before drawing the worm, so the grid the thread starts from
        // is the seeded one.
        seedCells();
        // The back buffer must exist before R2D_Grid.paint draws into backGraphics.
        canvas.createBuffer();
        R2D_Grid.paint(R2D_Canvas.backGraphics);
        // The thread starts last, once every field run and processMessages use has been set.
        thread = new Thread(this);
        thread.start();
        if (standalone != 0)
            resize(320, 512);
        validate();
    }

    /**
     * wormLength is reset to 2 ("Medium") before the menu is rebuilt, so each call discards the
     * earlier Type choice; start and MSG_RESET_RENDER_MODE both call it.
     */
    public static void setupTypeChoice() {
        R2D_Grid.wormLength = 2;
        typePanel.removeAll();
        typePanel.setBackground(panelColor);
        typePanel.add(new Label("Type:", Label.RIGHT));
        typeChoice.clearOptions();
        typeChoice.addOption("Very short", 0);
        typeChoice.addOption("Short", 1);
        typeChoice.addOption("Medium", 2);
        typeChoice.addOption("Moderate", 3);
        typeChoice.addOption("Long", 4);
        typeChoice.addOption("Very long", 6);
        typeChoice.choice.select(typeChoice.getLabel(R2D_Grid.wormLength));
        typePanel.add(typeChoice.choice);
    }

    /**
     * Rebuilds the size menu with a suffix that depends on renderMode, "(x3)" when it is 0 and
     * "(x6)" otherwise; the 32 entry is selected first, then the one for gridWidth.
     */
    public static void setupSizeChoice() {
        String suffix = "(x6)";
        sizePanel.removeAll();
        sizeChoice.clearOptions();
        sizePanel.setBackground(panelColor);
        sizePanel.add(sizeLabel);
        switch (R2D_Grid.renderMode) {
            case 0:
                suffix = "(x3)";
                break;
        }
        sizeChoice.addOption("8x8 " + suffix, 8);
        sizeChoice.addOption("16x16 " + suffix, 16);
        sizeChoice.addOption("32x32 " + suffix, 32);
        sizeChoice.addOption("64x64 " + suffix, 64);
        sizeChoice.addOption("128x128 " + suffix, 128);
        sizeChoice.addOption("256x256 " + suffix, 256);
        sizeChoice.choice.select(sizeChoice.getLabel(32));
        sizeChoice.choice.select(sizeChoice.getLabel(gridWidth));
        sizePanel.add(sizeChoice.choice);
    }

    /**
     * Puts the width field, height field and Resize button back on resizePanel in a fixed order.
     */
    public static void layoutResize() {
        resizePanel.removeAll();
        resizePanel.add(xLabel);
        resizePanel.add(widthField);
        resizePanel.add(yLabel);
        resizePanel.add(heightField);
        resizePanel.add(resizeButton);
    }

    /**
     * Keeps the low 16 bits of each cell, clears all higher bits, and then XORs fresh random bits
     * into bits 16–19 (mask 983040) and bits 24–27 (mask 251658240), so bits 20–23 and 28–31 end
     * up zero.
     */
    public static void scrambleCells() {
        for (colIndex = R2D_Grid.gridWidth; colIndex-- > 0; ) {
            for (rowIndex = R2D_Grid.gridHeight; rowIndex-- > 0; )
                R2D_Grid.cellState[colIndex][rowIndex] =
                        (R2D_Grid.cellState[colIndex][rowIndex] & 65535) ^ (random.nextInt() & 983040) ^ (random.nextInt() & 251658240);
        }

        R2D_Grid.redrawNeeded = true;
    }

    /**
     * Empties the history ring, trims the generation to its parity, and picks new sample points.
     */
    public static void resetHistory() {
        resetCounters();
        initPoints();
    }

    /**
     * Works in bit coordinates, two per cell on each axis, so it only counts and edits bits 0–3 of
     * each cell through getCell and setCell. The target is total * density >> 10: for a 56 by 56
     * grid, total is 112 * 112 = 12544 and density 512 gives 6272. It then sets or clears randomly
     * chosen bits until the count meets the target. Retry loops end because a shortfall never
     * exceeds the clear bits while density ≤ 1024, and a surplus never exceeds the set bits.
     */
    public static void applyDensity() {
        int left = 0;
        int right = R2D_Grid.gridWidth << 1;
        int top = 0;
        int bottom = R2D_Grid.gridHeight << 1;
        int total = (right - left) * (bottom - top);
        int count = 0;
        for (colIndex = right; colIndex-- > left; )
            for (rowIndex = bottom; rowIndex-- > top; )
                if (getCell(colIndex, rowIndex) != 0)
                    count++;

        // Positive means too few bits are set and negative means too many; at 0 nothing changes.
        int diff = (total * density >> 10) - count;
        if (diff > 0) {
            for (int i = diff; i-- > 0; ) {
                do {
                    // The unsigned shift drops the sign bit so the modulo is never negative; a
                    // candidate is redrawn until it lands on a clear bit.
                    colIndex = ((random.nextInt() >>> 1) % (right - left)) + left;
                    rowIndex = ((random.nextInt() >>> 1) % (bottom - top)) + top;
                } while (getCell(colIndex, rowIndex) != 0);
                setCell(colIndex, rowIndex, 1);
            }
        } else if (diff < 0) {
            int i = diff;
            while (i++ < 0) {
                do {
                    colIndex = ((random.nextInt() >>> 1) % (right - left)) + left;
                    rowIndex = ((random.nextInt() >>> 1) % (bottom - top)) + top;
                } while (getCell(colIndex, rowIndex) == 0);
                setCell(colIndex, rowIndex, 0);
            }
        }
    }

    // Each grid cell packs a 2x2 block of bits; x and y select the bit within it.
    public static int getCell(int x, int y) {
        // Example: x=3, y=2 reads cell [1][1] and shifts the mask once for odd x, giving bit value
        // 2; x=3, y=3 gives 8. The masked bit itself comes back, not 0 or 1, so callers test for
        // nonzero.
        scratch = R2D_Grid.cellState[x >> 1][y >> 1];
        scratchMask = 1;
        if ((x & 1) == 1)
            scratchMask <<= 1;
        if ((y & 1) == 1)
            scratchMask <<= 2;
        return scratch & scratchMask;
    }

    /**
     * Uses the same bit selection as getCell; -1 - scratchMask equals ~scratchMask, so the bit is
     * cleared first and set again only when value is nonzero.
     */
    public static void setCell(int x, int y, int value) {
        scratch = R2D_Grid.cellState[x >> 1][y >> 1];
        scratchMask = 1;
        if ((x & 1) == 1)
            scratchMask <<= 1;
        if ((y & 1) == 1)
            scratchMask <<= 2;
        scratch &= -1 - scratchMask;
        if (value != 0)
            scratch |= scratchMask;
        R2D_Grid.cellState[x >> 1][y >> 1] = scratch;
    }

    public static void resetCounters() {
        history.reset();
        // Keeps only the lowest bit: an odd generation becomes 1 and an even one becomes 0.
        R2D_Grid.generation &= 1;
        R2D_Grid.frameTick = 0;
    }

    /**
     * After clearing, random.nextInt() >>> 24 leaves a value from 0 to 255, so only bits 0–7 of
     * each cell are randomised; applyDensity then adjusts bits 0–3 toward the chosen density.
     */
    public static void randomiseCells() {
        clearCells();
        for (colIndex = R2D_Grid.gridWidth; colIndex-- > 0; ) {
            for (rowIndex = R2D_Grid.gridHeight; rowIndex-- > 0; )
                R2D_Grid.cellState[colIndex][rowIndex] ^= random.nextInt() >>> 24;
        }
        applyDensity();
    }

    /**
     * Clears the grid, then writes a horizontal worm on the middle row that ends at 60% of the
     * width. Example: width 56 gives targetX 33 (from 33.6), and wormLength 2 gives tailX 31, so
     * columns 31 and 32 get 1280 and column 33 gets 1536. tailX is clamped at 0 so a long worm on
     * an 8-wide grid starts at column 0.
     */
    public static void seedCells() {
        clearCells();
        rowIndex = R2D_Grid.gridHeight >> 1;
        int targetX = (int) (R2D_Grid.gridWidth * 0.6);
        int tailX = Math.max(targetX - R2D_Grid.wormLength, 0);
        for (colIndex = targetX; colIndex-- > tailX; )
            R2D_Grid.cellState[colIndex][rowIndex] = 1280;

        R2D_Grid.cellState[targetX][rowIndex] = 1536;
    }

    public static void clearCells() {
        for (colIndex = R2D_Grid.gridWidth; colIndex-- > 0; )
            for (rowIndex = R2D_Grid.gridHeight; rowIndex-- > 0; )
                R2D_Grid.cellState[colIndex][rowIndex] = 0;

    }

    /**
     * The first point is the grid centre with mask 1; the rest are drawn uniformly over the
     * current grid. This must run again after any size change, because stored columns and rows are
     * only valid for the size they were drawn from. With sampleCount 1, only the centre point
     * exists.
     */
    public static void initPoints() {
        shiftMask = 0;
        points = new R2D_Point[sampleCount];
        points[0] = new R2D_Point(R2D_Grid.gridWidth >>> 1, R2D_Grid.gridHeight >>> 1, 1);
        if (sampleCount > 1) {
            for (int i = 1; i < sampleCount; i++) {
                colIndex = (random.nextInt() >>> 1) % R2D_Grid.gridWidth;
                rowIndex = (random.nextInt() >>> 1) % R2D_Grid.gridHeight;
                scratch = 1 << (random.nextInt() & shiftMask);
                points[i] = new R2D_Point(colIndex, rowIndex, scratch);
            }

        }
    }

    // Samples samplePoints bits from the points in turn, packed eight to a byte into the history ring.
    public static void sampleHistory() {
        for (int i = 0; i < samplePoints; i++) {
            R2D_Point point = points[Math.floorMod(history.count, points.length)];
            int bit = 1 << (history.count & 7);
            if (bit == 1)
                history.buffer[history.head] = 0;
            if ((R2D_Grid.cellState[point.column][point.row] & point.mask) != 0) {
                history.buffer[history.head] |= bit;
                history.total++;
            }
            history.count++;
            if (bit == 128 && ++history.head == history.capacity)
                history.head = history.tail = 0;
        }
    }

    /**
     * With double buffering on, each pass may step one generation, then drains the queue, then
     * paints on generations that pass the frameSkip mask. With it off, the loop neither steps nor
     * drains messages and only repaints. An interrupted sleep is ignored, and the loop only ends
     * when a message sets quit.
     */
    public final void run() {
        quit = 0;
        stopped = 0;
        while (quit == 0) {
            if (running == 0 && R2D_Grid.doubleBuffered)
                stepGeneration();
            if (R2D_Grid.doubleBuffered && messageCount != 0)
                processMessages();
            // Example: frameSkip 7 paints only when generation is a multiple of 8; in reverse the
            // generation falls, but the same mask test applies.
            if ((R2D_Grid.generation & frameSkip) == 0) {
                if (R2D_Grid.doubleBuffered) {
                    R2D_Grid.paint(R2D_Canvas.backGraphics);
                    refreshStatus();
                }
                canvas.repaint();
                if (delayMs > 0)
                    try {
                        Thread.sleep(delayMs);
                    }
                    catch (InterruptedException e) {
                    }
                Thread.yield();
            }
        }
        // Tells stop that the loop has ended and the thread is about to finish.
        stopped = 1;
        Thread.yield();
    }

    /**
     * direction is +1 or -1, so the generation counter follows reversal. The two grid arrays are
     * swapped by reference through scratchGrid, so the array advanceGeneration has filled becomes
     * current and the old one is reused as the next target. The step countdown ends by halting
     * through finishStepping.
     */
    public static void stepGeneration() {
        R2D_Grid.generation += R2D_Grid.direction;
        if (useNativeGenerator == 0) {
            R2D_Grid.advanceGeneration();
            R2D_Grid.scratchGrid = R2D_Grid.cellState;
            R2D_Grid.cellState = R2D_Grid.nextCellState;
            R2D_Grid.nextCellState = R2D_Grid.scratchGrid;
        }
        sampleHistory();
        if (stepsRemaining > 0)
            if (--stepsRemaining == 0)
                finishStepping();
    }

    public static final void refreshStatus() {
        updateStatusLabels();
    }

    /**
     * Halts stepping by setting running to 1. That also re-enables the controls disabled during a
     * step run, and relabels the button so the next press posts MSG_STEP again.
     */
    public static final void finishStepping() {
        stepsRemaining = 0;
        running = 1;
        setControlsEnabled();
        stepButton.setLabel("Step");
    }

    /**
     * Queues MSG_TERMINATE, then busy-waits, printing, until run reports stopped; the components
     * are removed only afterwards, and start builds new ones.
     */
    public final void stop() {
        postMessage(MSG_TERMINATE, 0, 0);
        // Without double buffering the event thread carries out messages, and this call may hold it.
        if (!R2D_Grid.doubleBuffered)
            processMessages();
        Thread.yield();
        while (stopped == 0)
            System.out.print("Apologies! ");
        this.removeAll();
    }

    /**
     * The generation label updates on every call. Timing, proportion and history size update once
     * per window of 16 generations, or per frameSkip + 1 generations when frameSkip is 14 or more.
     * Example: frameSkip 31 gives a 32-generation window, so time per generation is the elapsed
     * milliseconds divided by 32. Proportion is set bits over sampled bits, and head counts whole
     * bytes, so head / 1024 is kilobytes.
     */
    private static final void updateStatusLabels() {
        generationLabel.setText("" + R2D_Grid.generation);
        if (frameSkip < 14)
            scratch = 15;
        else
            scratch = frameSkip;
        if ((R2D_Grid.generation & scratch) == 0) {
            nowMillis = System.currentTimeMillis();
            timeLabel.setText("" + (nowMillis - lastTimeMillis) / (scratch + 1));
            lastTimeMillis = nowMillis;
            proportionLabel.setText("" + (double) history.total / history.count);
            historySizeLabel.setText("" + history.head / 1024 + "Kb");
        }
    }

    /**
     * Handles queued messages in the order they were posted, then empties the queue.
     */
    public static void processMessages() {
        for (int i = 0; i < messageCount; i++)
            switch (messages[i].type) {
                case MSG_PAINT:
                    paintAt(messages[i].valueA, messages[i].valueB);
                    break;

                case MSG_PAINT_LINE:
                    paintLineTo(messages[i].valueA, messages[i].valueB);
                    break;

                // Only records the pointer position, so the next MSG_PAINT_LINE starts its line
                // here without painting.
                case MSG_PAINT_START: {
                    int x = messages[i].valueA;
                    int y = messages[i].valueB;
                    lastX = x;
                    lastY = y;
                    break;
                }

                // Reseeds the worm and restarts the count at generation 0 rather than at its
                // parity.
                case MSG_CLEAR_SEED:
                    for (colIndex = R2D_Grid.gridWidth; colIndex-- > 0; ) {
                        for (rowIndex = R2D_Grid.gridHeight; rowIndex-- > 0; )
                            R2D_Grid.cellState[colIndex][rowIndex] &= -65536;

                    }

                    seedCells();
                    R2D_Grid.redrawNeeded = true;
                    R2D_Grid.generation = 0;
                    break;

                // Sizes from sizeChoice are square, so one value sets both dimensions; any active
                // period search is cancelled first.
                case MSG_RESIZE_APPLY:
                    clearFindPeriod();
                    gridWidth = messages[i].valueA;
                    gridHeight = gridWidth;
                    applyGridSize();
                    break;

                case MSG_CLEAR_STATE:
                    R2D_Grid.clearStates();
                    R2D_Grid.redrawNeeded = true;
                    break;

                // Setting running to 0 lets run step. Text that does not parse gives a single
                // step, while 0 or a negative count never reaches finishStepping, so stepping goes
                // on until Cancel. Controls go disabled and the button reads Cancel, which
                // actionPerformed maps to MSG_STEP_CANCEL.
                case MSG_STEP:
                    running = 0;
                    try {
                        stepsRemaining = Integer.parseInt(stepSizeField.getText());
                    }
                    catch (Exception e) {
                        stepsRemaining = 1;
                    }
                    setControlsEnabled();
                    stepButton.setLabel("Cancel");
                    break;

                // Flips between advancing (0) and halted (1); the Step button is enabled only
                // while halted.
                case MSG_TOGGLE_PAUSE:
                    running ^= 1;
                    updateStepButton();
                    break;

                case MSG_TERMINATE:
                    quit = 1;
                    break;

                // reversed flips between 0 and 1, so direction becomes 1 - 2 * reversed: +1
                // forward and -1 backward; the rule tables are reloaded for the new direction.
                case MSG_TOGGLE_REVERSE:
                    R2D_Grid.reversed ^= 1;
                    R2D_Grid.direction = 1 - 2 * R2D_Grid.reversed;
                    R2D_Grid.loadRuleTables();
                    break;

                // Sets the low 16 bits of every cell, using R2D_Grid.gridX and gridY as the loop
                // counters.
                case MSG_SET_STATES:
                    for (R2D_Grid.gridX = R2D_Grid.gridWidth; R2D_Grid.gridX-- > 0; ) {
                        for (R2D_Grid.gridY = R2D_Grid.gridHeight; R2D_Grid.gridY-- > 0; )
                            R2D_Grid.cellState[R2D_Grid.gridX][R2D_Grid.gridY] |= 65535;

                    }

                    R2D_Grid.redrawNeeded = true;
                    break;

                case MSG_RANDOMISE:
                    randomiseCells();
                    R2D_Grid.redrawNeeded = true;
                    break;

                case MSG_SET_DENSITY:
                    applyDensity();
                    break;

                case MSG_RESHUFFLE:
                    scrambleCells();
                    break;

                // Width and height fall back to 56 separately, so one field that does not parse
                // does not reset the other.
                case MSG_RESIZE_READ:
                    clearFindPeriod();
                    try {
                        gridWidth = Integer.parseInt(widthField.getText());
                    }
                    catch (Exception e) {
                        gridWidth = 56;
                    }
                    try {
                        gridHeight = Integer.parseInt(heightField.getText());
                    }
                    catch (Exception e) {
                        gridHeight = 56;
                    }
                    applyGridSize();
                    break;

                // The first press marks the search active and passes the grid and
                // R2D_Grid.randomMask to R2D_Period.applyMask; the next press ends it through
                // clearFindPeriod.
                case MSG_TOGGLE_FIND_PERIOD:
                    if (findingPeriod == 0) {
                        findingPeriod = 1;
                        R2D_Period.applyMask(R2D_Grid.cellState, R2D_Grid.randomMask);
                        findPeriodButton.setLabel("Finding period");
                        break;
                    }
                    clearFindPeriod();
                    break;

                case MSG_RESET_HISTORY:
                    resetHistory();
                    break;

                // Sets renderMode to 0, which changes the size labels to "(x3)" and lets drawCell
                // assign cellMask; setupTypeChoice also resets the worm length to 2.
                case MSG_RESET_RENDER_MODE:
                    R2D_Grid.renderMode = 0;
                    R2D_Canvas.forceRedraw();
                    setupTypeChoice();
                    setupSizeChoice();
                    R2D_Grid.redrawNeeded = true;
                    R2D_Grid.frameCountdown = 1;
                    break;

                case MSG_RESET_CELLS:
                    scrambleCells();
                    break;

                case MSG_STEP_CANCEL:
                    finishStepping();
                    break;

                // Graphics are re-initialised for the new mode before the forced redraw.
                case MSG_TOGGLE_DOUBLE_BUFFER:
                    R2D_Grid.doubleBuffered = !R2D_Grid.doubleBuffered;
                    R2D_Canvas.initGraphics();
                    R2D_Canvas.forceRedraw();
                    break;

                // Flips edgesCleared and rebuilds the mirror table from it through updateWormRule.
                case MSG_TOGGLE_ALT_RULE:
                    R2D_Grid.edgesCleared = !R2D_Grid.edgesCleared;
                    updateWormRule();
                    R2D_Grid.redrawNeeded = true;
                    break;
            }

        messageCount = 0;
        // Queued after the count is reset, so the held paint waits for the next drain.
        if (trackMouse != 0)
            postMessage(MSG_PAINT, lastX, lastY);
    }

    /**
     * Called before both resize messages, so any resize ends period finding and restores the
     * button label.
     */
    public static final void clearFindPeriod() {
        findingPeriod = 0;
        findPeriodButton.setLabel("Find period");
    }

    /**
     * The grid is resized first; seeding, scrambling and new sample points then all use the new
     * bounds. frameCountdown is set to 1 as in MSG_RESET_RENDER_MODE.
     */
    public static final void applyGridSize() {
        R2D_Canvas.forceRedraw();
        R2D_Grid.setGridSize(gridWidth, gridHeight);
        seedCells();
        scrambleCells();
        initPoints();
        R2D_Canvas.forceRedraw();
        R2D_Grid.redrawNeeded = true;
        R2D_Grid.frameCountdown = 1;
    }

    // Queues a request for the animation thread; requests beyond 32 are dropped.
    public static final void postMessage(int type, int a, int b) {
        // Fills slots from 0 upward by overwriting the objects made in start; nothing is allocated
        // here.
        if (messageCount < 32) {
            messages[messageCount].type = type;
            messages[messageCount].valueA = a;
            messages[messageCount].valueB = b;
            messageCount++;
        }
    }

    /**
     * Runs on the AWT event thread. Changes that touch cells go through postMessage, while simple
     * settings are stored directly. Labels are matched against every choice, not only the source,
     * so a label found in several choices, such as "1" in Delay, Sample and Sample from, updates
     * each of them. Checkbox events are recognised by their label text.
     */
    public final void itemStateChanged(ItemEvent evt) {
        eventItem = (String) evt.getItem();
        if (clickChoice.getNumber(eventItem) != -99)
            clickMode = clickChoice.getNumber(eventItem);
        if (toolChoice.getNumber(eventItem) != -99)
            toolMode = toolChoice.getNumber(eventItem);
        if (displayChoice.getNumber(eventItem) != -99) {
            R2D_Grid.viewMode = displayChoice.getNumber(eventItem);
            R2D_Grid.frameTick = 0;
            R2D_Grid.redrawNeeded = true;
        }
        // Stores the new length at once; the queued reseed then draws the worm with it.
        if (typeChoice.getNumber(eventItem) != -99) {
            R2D_Grid.wormLength = typeChoice.getNumber(eventItem);
            postMessage(MSG_CLEAR_SEED, 0, 0);
        }
        if (sizeChoice.getNumber(eventItem) != -99) {
            postMessage(MSG_RESIZE_APPLY, sizeChoice.getNumber(eventItem), 0);
        }
        if (showChoice.getNumber(eventItem) != -99) {
            frameSkip = showChoice.getNumber(eventItem);
            R2D_Grid.redrawNeeded = true;
        }
        if (noiseChoice.getNumber(eventItem) != -99)
            R2D_Grid.noiseRate = noiseChoice.getNumber(eventItem);
        if (delayChoice.getNumber(eventItem) != -99)
            delayMs = delayChoice.getNumber(eventItem);
        if (sampleChoice.getNumber(eventItem) != -99)
            samplePoints = sampleChoice.getNumber(eventItem);
        // Rebuilds the points immediately on the event thread, not through the queue.
        if (sampleFromChoice.getNumber(eventItem) != -99) {
            sampleCount = sampleFromChoice.getNumber(eventItem);
            initPoints();
        }
        if (densityChoice.getNumber(eventItem) != -99) {
            density = densityChoice.getNumber(eventItem);
            postMessage(MSG_SET_DENSITY, 0, 0);
        }
        if (eventItem == "Paused")
            postMessage(MSG_TOGGLE_PAUSE, 0, 0);
        if (eventItem == "Test native generator")
            useNativeGenerator ^= 1;
        if (eventItem == "Reverse")
            postMessage(MSG_TOGGLE_REVERSE, 0, 0);
        if (eventItem == "Edges")
            postMessage(MSG_TOGGLE_ALT_RULE, 0, 0);
        // Each mode box queues its mode code, then a reseed, then a reshuffle; the queue keeps
        // that order when drained.
        if (eventItem == "Triumphant") {
            postMessage(MSG_RESET_RENDER_MODE, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Q*Bert") {
            postMessage(18, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Margolus") {
            postMessage(17, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Star of David") {
            postMessage(19, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Wolfram") {
            postMessage(20, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Tri(3)") {
            postMessage(21, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem == "Tri(4)") {
            postMessage(22, 0, 0);
            postMessage(MSG_CLEAR_SEED, 0, 0);
            postMessage(MSG_RESHUFFLE, 0, 0);
        }
        if (eventItem.equals("Double buffering"))
            postMessage(MSG_TOGGLE_DOUBLE_BUFFER, 0, 0);
    }

    /**
     * Dispatches on the button label, except for Reset history and Find period, which are matched
     * by source. The Find period button's label changes to "Finding period", so a label test would
     * miss its second press. Step and Cancel are the same button, relabelled by MSG_STEP and
     * finishStepping.
     */
    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        Object source = event.getSource();
        if (command.equals("Restart"))
            postMessage(MSG_CLEAR_SEED, 0, 0);
        else if (command.equals("Randomise"))
            postMessage(MSG_RANDOMISE, 0, 0);
        else if (command.equals("Clear"))
            postMessage(MSG_CLEAR_STATE, 0, 0);
        else if (command.equals("Set"))
            postMessage(MSG_SET_STATES, 0, 0);
        else if (source.equals(resetHistoryButton))
            postMessage(MSG_RESET_HISTORY, 0, 0);
        else if (source.equals(findPeriodButton))
            postMessage(MSG_TOGGLE_FIND_PERIOD, 0, 0);
        else if (command.equals("Step"))
            postMessage(MSG_STEP, 0, 0);
        else if (command.equals("Resize"))
            postMessage(MSG_RESIZE_READ, 0, 0);
        else if (command.equals("Reset cells"))
            postMessage(MSG_RESET_CELLS, 0, 0);
        else if (command.equals("Cancel"))
            postMessage(MSG_STEP_CANCEL, 0, 0);
    }

    /**
     * Step is usable only while stepping is halted, that is when running is nonzero.
     */
    public static void updateStepButton() {
        boolean enable = running != 0;
        stepButton.setEnabled(enable);
    }

    /**
     * Enabled when halted, disabled during a step run, so these controls cannot queue cell changes
     * while MSG_STEP's countdown is running.
     */
    public static void setControlsEnabled() {
        boolean enable = running != 0;
        pausedBox.setEnabled(enable);
        reverseBox.setEnabled(enable);
        restartButton.setEnabled(enable);
        clearButton.setEnabled(enable);
        randomiseButton.setEnabled(enable);
        setButton.setEnabled(enable);
        resetCellsButton.setEnabled(enable);
    }

    /**
     * Stamps applyTool along the segment from (ax, ay) toward (bx, by), with spacing set by the
     * tool. len is the integer distance plus 2. Example: pencil (spacing 1) over distance 10 gives
     * 12 stamps, each 1/12 of the way apart, the last at 11/12. Potato (spacing 12) over distance
     * 30 gives 32/12 ≈ 2.67, truncated to 2 stamps. A brush over distance 2 gives len 4, which is
     * ≤ 4, so there are 6 stamps. There are never fewer than 2.
     */
    private static final void drawLine(int ax, int ay, int bx, int by) {
        float fx = ax;
        float fy = ay;
        switch (toolMode) {
            case BRUSH_MODE:
                scratch = 4;
                break;

            case TOOTHBRUSH_MODE:
                scratch = 16;
                break;

            case AEROSOL_MODE:
                scratch = 8;
                break;

            case POTATO_MODE:
                scratch = 12;
                break;

            case PENCIL_MODE:
            default:
                scratch = 1;
                break;
        }
        float len = (int) Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by)) + 2;
        float steps;
        if (len <= scratch)
            steps = len + 2.0F;
        else
            steps = len / scratch;
        if (steps < 2.0F)
            steps = 2.0F;
        float dx = (bx - ax) / steps;
        float dy = (by - ay) / steps;
        for (int i = 0; i < (int) steps; i++) {
            applyTool((int) fx, (int) fy);
            fx += dx;
            fy += dy;
        }

    }

    /**
     * Halves the bit coordinates to a cell and wraps them with modulo, then applies the click
     * action to the whole cell, whichever of its four bits was hit. Actions: 0 sets and 1 clears
     * the cellMask bits; 2 XORs in random ones; 3 sets and 4 clears the same mask shifted left 8;
     * 5 keeps only the low 16 bits; 6 XORs random bits into the 0xcccc0000 positions.
     */
    private static final void drawCell(int x, int y) {
        cellX = (x >>> 1) % R2D_Grid.gridWidth;
        cellY = (y >>> 1) % R2D_Grid.gridHeight;
        switch (R2D_Grid.renderMode) {
            case 0:
                cellMask = 65535;
                break;
        }
        switch (clickMode) {
            case 0:
                R2D_Grid.cellState[cellX][cellY] |= cellMask;
                break;

            case 1:
                R2D_Grid.cellState[cellX][cellY] &= 0xffffffff ^ cellMask;
                break;

            case 2:
                R2D_Grid.cellState[cellX][cellY] ^= random.nextInt() & cellMask;
                break;

            case 3:
                R2D_Grid.cellState[cellX][cellY] |= cellMask << 8;
                break;

            case 4:
                R2D_Grid.cellState[cellX][cellY] &= -1 - (cellMask << 8);
                break;

            case 5:
                R2D_Grid.cellState[cellX][cellY] &= 65535;
                break;

            case 6:
                if (R2D_Grid.wormLength == 16)
                    R2D_Grid.cellState[cellX][cellY] ^= random.nextInt() & 0xcccc0000;
                else
                    R2D_Grid.cellState[cellX][cellY] ^= random.nextInt() & 0xcccc0000;
                break;
        }
    }

    /**
     * Lines run from the new point back toward the previous one, then the new point becomes the
     * start of the next segment. A redraw is requested only while stepping is halted.
     */
    public static void paintLineTo(int bx, int by) {
        drawLine(bx, by, lastX, lastY);
        lastX = bx;
        lastY = by;
        if (running != 0)
            R2D_Grid.redrawNeeded = true;
    }

    /**
     * A single stamp with no line; it also becomes the start point for the next MSG_PAINT_LINE.
     */
    public static void paintAt(int x, int y) {
        applyTool(x, y);
        lastX = x;
        lastY = y;
        if (running != 0)
            R2D_Grid.redrawNeeded = true;
    }

    /**
     * Ignores points outside the grid in bit coordinates; x >> 1 must be below gridWidth. Brush
     * and potato stamp full discs of radius 8 and 16. Toothbrush and aerosol stamp sparse patches
     * of radius 20 and 10, keeping about one position in 32 and one in 8.
     */
    public static void applyTool(int x, int y) {
        if (x < 0 || y < 0 || x >> 1 >= R2D_Grid.gridWidth || y >> 1 >= R2D_Grid.gridHeight)
            return;
        switch (toolMode) {
            case PENCIL_MODE:
                drawCell(x, y);
                break;

            case BRUSH_MODE:
                sprayCircle(x, y, 8, 0);
                break;

            case TOOTHBRUSH_MODE:
                sprayDiamond(x, y, 20, 31);
                break;

            case AEROSOL_MODE:
                sprayDiamond(x, y, 10, 7);
                break;

            case POTATO_MODE:
                sprayCircle(x, y, 16, 0);
                break;
        }
    }

    /**
     * Scans a square from -radius to radius - 1 and keeps a position only when random & threshold
     * is 0, which for a threshold of 2^k - 1 is one chance in 2^k. Positions where |dx + dy| or
     * |dx - dy| reaches 1.5 * radius are also dropped, which cuts the square's corners. Example
     * with radius 10: (-10, -10) sums to -20 and is dropped, while (-10, 0) is kept. Each cell
     * spans four positions, so it can be hit several times.
     */
    public static void sprayDiamond(int x, int y, int radius, int threshold) {
        for (colIndex = -radius; colIndex < radius; colIndex++) {
            for (rowIndex = -radius; rowIndex < radius; rowIndex++) {
                if ((random.nextInt() & threshold) != 0 || colIndex + rowIndex <= radius * -1.5D || colIndex + rowIndex >= radius * 1.5D || colIndex - rowIndex <= radius * -1.5D || colIndex - rowIndex >= radius * 1.5D)
                    continue;
                if (x + colIndex >= 0 && (x + colIndex) >>> 1 < R2D_Grid.gridWidth && y + rowIndex >= 0 && (y + rowIndex) >>> 1 < R2D_Grid.gridHeight)
                    drawCell(x + colIndex, y + rowIndex);
            }

        }

    }

    /**
     * Keeps positions strictly inside the circle dx² + dy² < radius². A threshold of 0 keeps every
     * such position, but a random number is still drawn for each one.
     */
    public static void sprayCircle(int x, int y, int radius, int threshold) {
        for (colIndex = -radius; colIndex < radius; colIndex++) {
            for (rowIndex = -radius; rowIndex < radius; rowIndex++) {
                if ((random.nextInt() & threshold) != 0 || colIndex * colIndex + rowIndex * rowIndex >= radius * radius)
                    continue;
                if (x + colIndex >= 0 && (x + colIndex) >>> 1 < R2D_Grid.gridWidth && y + rowIndex >= 0 && (y + rowIndex) >>> 1 < R2D_Grid.gridHeight)
                    drawCell(x + colIndex, y + rowIndex);
            }

        }

    }

    /**
     * standalone is set before the frame is built, so start resizes the applet to 320 by 512 when
     * it runs.
     */
    public static void main(String args[]) {
        R2D applet = new R2D();
        standalone = 1;
        new TTAppletFrame("Random2D", applet, 760, 640);
    }

    public final String getAppletInfo() {
        return "Diffusion - in reversible cellular automata.";
    }

    public static void updateWormRule() {
        WormRule.buildMirrorTable(R2D_Grid.edgesCleared);
    }

    /**
     * Encodes the back buffer through ImageEncoder; any exception is printed and the save
     * abandoned.
     */
    public static void saveImage(String file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Without double buffering the grid is drawn on the screen: draw it into the back buffer too.
            if (!R2D_Grid.doubleBuffered) {
                R2D_Canvas.initGraphics();
                R2D_Grid.redrawNeeded = true;
                R2D_Grid.paint(R2D_Canvas.backGraphics);
            }
            ImageProducer ip = R2D_Canvas.backBuffer.getSource();
            ImageEncoder imageEngine = new ImageEncoder(ip, fos, 0);
            imageEngine.encode();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the history bytes from index 0 up to head, the same byte count the History size label
     * reports, after printing that length; scratch and scratchMask serve as the loop counter and
     * bound.
     */
    public static void saveHistory(String file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
            scratchMask = history.head;
            System.out.println("LEN:" + scratchMask);
            for (scratch = 0; scratch < scratchMask; scratch++)
                dos.writeByte(history.buffer[scratch]);

            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
