/*
 * Starts the program once through R2D.main, finds its frame, then drives it as a user would:
 * widget changes are made on the event thread and followed by posted ItemEvent or ActionEvent
 * objects, so the program's own listeners run from the event queue. The test thread cannot tell
 * when a listener has run, so checks poll the static fields of R2D, R2D_Grid and R2D_Canvas
 * through waitFor, failing after 15 seconds. All tests share one program and its static state, so
 * most first set the pause state they need, and several put a changed setting back in a finally
 * block. Small helpers fill, copy, count and print the grid's cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
    Drives the program as R2D.main starts it, through the events its widgets fire.
    The program's state is static: it is started once for the whole class.
*/
public class R2DTest {
    /**
     * The frame found at startup; tests reach its applet and its File menu through it.
     */
    static TTAppletFrame frame;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs once before every test; the system property is set before R2D.main so it is in place
     * before any file dialog is made.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        // AWT's own file dialog, whose fields and buttons a test can reach.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        // Sets up the frame, canvas and the static state that every test reads.
        R2D.main(new String[0]);
        // Keeps the last TTAppletFrame among the open frames; the casts and the menu helper depend
        // on one being found.
        for (Frame f : Frame.getFrames())
            if (f instanceof TTAppletFrame)
                frame = (TTAppletFrame) f;
        // Generations past 2 show the grid is advancing before any test starts.
        waitFor("the first generations", () -> R2D_Grid.generation > 2);
    }

    @Test
    public void startFillsTheWindowAndCountsGenerations() throws Exception {
        setPaused(false);
        Insets insets = frame.getInsets();
        // The applet fills the frame once its size equals the frame's size minus the border insets
        // on each side.
        waitFor("the applet to fill the frame", () -> frame.applet.getWidth() == frame.getWidth() - insets.left - insets.right
                && frame.applet.getHeight() == frame.getHeight() - insets.top - insets.bottom);
        // The canvas takes the width the side panel leaves.
        assertEquals(frame.applet.getWidth() - R2D.sidePanel.getWidth(), R2D.canvas.getWidth());
        assertTrue(R2D_Canvas.scale > 0);
        int shown = Integer.parseInt(R2D.generationLabel.getText().trim());
        // The labels are trimmed before parsing, so padding around the number does not break
        // parseInt.
        waitFor("the Generation label to count up", () -> Integer.parseInt(R2D.generationLabel.getText().trim()) > shown + 16);
        assertTrue(Long.parseLong(R2D.timeLabel.getText().trim()) > 0);
        waitFor("the count to pass 100", () -> Integer.parseInt(R2D.generationLabel.getText().trim()) > 100);
        // Checked once the count has three digits, so the label must have grown with its text
        // rather than clip it.
        assertTrue(R2D.generationLabel.getWidth() >= R2D.generationLabel.getFontMetrics(R2D.generationLabel.getFont()).stringWidth(R2D.generationLabel.getText()));
    }

    @Test
    public void typeSeedsAWormOfItsLength() throws Exception {
        setPaused(true);
        // A stray cell at the corner shows the reseed: five non-zero cells afterwards means it was
        // cleared and the worm of length 4 has its 4 + 1 cells.
        onEventThread(() -> R2D_Grid.cellState[0][0] = 4);
        choose(R2D.typeChoice, 4);
        waitFor("a worm of length 4", () -> R2D_Grid.wormLength == 4 && R2D_Grid.generation == 0 && nonZeroCells() == 5);
        // The middle row then holds four cells of 1280 and one of 1536.
        assertEquals("1280 1280 1280 1280 1536", row(R2D_Grid.gridHeight / 2));
    }

    @Test
    public void restartReseedsTheWorm() throws Exception {
        restart();
        // The reseeded worm's middle row again ends with a 1280 cell and then the 1536 cell.
        assertTrue(row(R2D_Grid.gridHeight / 2).endsWith("1280 1536"));
    }

    @Test
    public void clearClearsEveryCellsState() throws Exception {
        setPaused(true);
        // High half 0x1234 and low half 0x5555 in every cell, so Clear must leave 0x12340000: the
        // low 16 bits cleared and the high bits kept.
        fill(0x12345555);
        click(R2D.clearButton);
        waitFor("every state cleared", () -> countCells(0x12340000) == R2D_Grid.gridWidth * R2D_Grid.gridHeight);
    }

    @Test
    public void sizeMakesAnNByNGridAndReseedsIt() throws Exception {
        setPaused(true);
        choose(R2D.sizeChoice, 16);
        // The first index of cellState is the column, so length is the width and
        // cellState[0].length the height.
        waitFor("a 16x16 grid with the worm", () -> R2D_Grid.cellState.length == 16 && R2D_Grid.cellState[0].length == 16
                && nonZeroCells() == R2D_Grid.wormLength + 1);
        assertEquals(16, R2D_Grid.gridHeight);
        // Row 8 is gridHeight / 2 for a 16-high grid, where the seeded worm's last cell lies.
        assertTrue(row(8).endsWith("1536"));
    }

    @Test
    public void sizeKeepsALongWormInsideASmallGrid() throws Exception {
        // Saved so the finally block can put the Type choice back.
        int type = R2D_Grid.wormLength;
        setPaused(true);
        choose(R2D.typeChoice, 6);
        choose(R2D.sizeChoice, 8);
        try {
            // A worm of type 6 seeded into an 8x8 grid has only five cells, the same row as type
            // 4.
            waitFor("the worm in an 8x8 grid", () -> R2D_Grid.cellState.length == 8 && nonZeroCells() == 5);
            assertEquals("1280 1280 1280 1280 1536", row(4));
            setPaused(false);
            // Running on past generation 16 shows the shortened worm goes on evolving in the small
            // grid.
            waitFor("the generations going on", () -> R2D_Grid.generation > 16);
        } finally {
            choose(R2D.typeChoice, type);
        }
    }

    @Test
    public void resizeReadsTheFields() throws Exception {
        resize("40", "24");
        // Width 40 gives 40 columns and height 24 gives 24 rows.
        waitFor("a 40x24 grid", () -> R2D_Grid.cellState.length == 40 && R2D_Grid.cellState[0].length == 24);
        // The smear views of the Display choice draw a grid wider than it is tall.
        setPaused(false);
        try {
            for (int view : new int[] {2, 3}) {
                choose(R2D.displayChoice, view);
                // The empty action returns only after the ItemEvent queued ahead of it has been
                // handled, so the view has switched before waiting.
                onEventThread(() -> { });
                waitFor("the smear view's strips", () -> R2D_Grid.frameTick > 4);
            }
        } finally {
            choose(R2D.displayChoice, 0);
        }
    }

    @Test
    public void fieldsThatAreNotNumbersFallBack() throws Exception {
        resize("x", "24");
        // A width that is not a number falls back to 56, so "x" by "24" gives 56 columns of 24
        // rows.
        waitFor("a 56x24 grid", () -> R2D_Grid.cellState.length == 56 && R2D_Grid.cellState[0].length == 24);
        resize("24", "");
        // An empty height falls back the same way: 24 columns of 56 rows.
        waitFor("a 24x56 grid", () -> R2D_Grid.cellState.length == 24 && R2D_Grid.cellState[0].length == 56);
        setPaused(true);
        int generation = R2D_Grid.generation;
        R2D.stepSizeField.setText("abc");
        click(R2D.stepButton);
        // A step size that is not a number runs one generation; == on the label holds only when
        // the program set it from the same interned literal.
        waitFor("one generation", () -> R2D.running == 1 && R2D_Grid.generation == generation + 1
                && R2D.stepButton.getLabel() == "Step");
    }

    @Test
    public void delaySetsThePauseBetweenFrames() throws Exception {
        choose(R2D.delayChoice, 50);
        // The Delay item numbered 50 sets a pause of 50 ms between frames.
        waitFor("a delay of 50 ms", () -> R2D.delayMs == 50);
        choose(R2D.delayChoice, 10);
        waitFor("a delay of 10 ms", () -> R2D.delayMs == 10);
    }

    @Test
    public void doubleBufferingDrawsFramesOffScreen() throws Exception {
        setPaused(false);
        click(R2D.restartButton);
        tick(R2D.doubleBufferBox, true);
        try {
            // Equal scales tell the back buffer has been drawn at the canvas's current scale.
            waitFor("double buffering", () -> R2D_Grid.doubleBuffered && R2D_Canvas.lastScale == R2D_Canvas.scale);
            int[] before = pixels();
            waitFor("new frames drawn in the back buffer", () -> {
                int[] now = pixels();
                // A change in the back buffer's pixels, with more than one colour, shows frames
                // still being drawn off screen.
                return !java.util.Arrays.equals(before, now) && colours(now) > 1;
            });
        } finally {
            tick(R2D.doubleBufferBox, false);
            waitFor("drawing on screen", () -> !R2D_Grid.doubleBuffered);
        }
    }

    @Test
    public void pausedStopsGenerationsAndEnablesStep() throws Exception {
        setPaused(false);
        // Step is usable only while paused; running == 1 is the paused state, as setPaused reads
        // it.
        waitFor("Step disabled", () -> !R2D.stepButton.isEnabled());
        setPaused(true);
        waitFor("Step enabled", () -> R2D.stepButton.isEnabled());
        int generation = R2D_Grid.generation;
        long until = System.currentTimeMillis() + 500;
        // Busy-checks for half a second that no generation passes while paused.
        while (System.currentTimeMillis() < until)
            assertEquals(generation, R2D_Grid.generation);
        setPaused(false);
        waitFor("generations again", () -> R2D_Grid.generation > generation);
    }

    @Test
    public void stepRunsExactlyNGenerationsThenPauses() throws Exception {
        setPaused(true);
        step(5);
    }

    @Test
    public void stepDisablesTheControlsUntilCancelled() throws Exception {
        setPaused(true);
        // A million steps keep stepping going long enough for the checks below.
        R2D.stepSizeField.setText("1000000");
        click(R2D.stepButton);
        waitFor("stepping", () -> R2D.stepButton.getLabel() == "Cancel" && !R2D.pausedBox.isEnabled()
                && !R2D.restartButton.isEnabled() && !R2D.clearButton.isEnabled() && !R2D.reverseBox.isEnabled());
        // A second click on the same button, now labelled Cancel, stops stepping, zeroes the steps
        // left and re-enables the controls.
        click(R2D.stepButton);
        waitFor("cancelled", () -> R2D.stepButton.getLabel() == "Step" && R2D.running == 1 && R2D.stepsRemaining == 0
                && R2D.pausedBox.isEnabled() && R2D.restartButton.isEnabled());
    }

    @Test
    public void reverseWithEdgesUndoesTheGenerations() throws Exception {
        setPaused(true);
        // Reflecting edges is needed for reversal to reach the start exactly.
        tick(edgesBox(), true);
        waitFor("edges reflected", () -> !R2D_Grid.edgesCleared);
        try {
            restart();
            int[][] start = copyGrid();
            // Forty steps forward must change the grid, or the reverse check below proves nothing.
            step(40);
            assertFalse(java.util.Arrays.deepEquals(start, copyGrid()));
            tick(R2D.reverseBox, true);
            waitFor("reverse", () -> R2D_Grid.direction == -1);
            // With direction -1, step waits for the generation to drop by 40 back to its start,
            // and the grid must match its copy.
            step(40);
            assertTrue(java.util.Arrays.deepEquals(start, copyGrid()));
        } finally {
            tick(R2D.reverseBox, false);
            tick(edgesBox(), false);
            waitFor("forward with edges cleared", () -> R2D_Grid.direction == 1 && R2D_Grid.edgesCleared);
        }
    }

    @Test
    public void edgesReflectEdgeCellsOrClearThem() throws Exception {
        setPaused(true);
        tick(edgesBox(), true);
        waitFor("edges reflected", () -> !R2D_Grid.edgesCleared);
        fill(0);
        // One cell on the left edge, column 0, in state 4.
        onEventThread(() -> R2D_Grid.cellState[0][2] = 0x4);
        step(1);
        // With reflection the edge cell takes its mirrored state and stays the only non-zero cell.
        assertEquals(WormRule.mirrorTable[0x4], R2D_Grid.cellState[0][2]);
        assertEquals(1, nonZeroCells());
        tick(edgesBox(), false);
        waitFor("edges cleared", () -> R2D_Grid.edgesCleared);
        step(1);
        // With edges cleared the same edge cell is wiped, leaving no non-zero cell.
        assertEquals(0, nonZeroCells());
    }

    @Test
    public void rulesArePermutationsOfThe729States() throws Exception {
        tick(edgesBox(), true);
        waitFor("edges reflected", () -> !R2D_Grid.edgesCleared);
        try {
            // A state is a 12-bit int of six 2-bit fields each 0, 1 or 2, so 3^6 = 729 of the 4096
            // ints are states.
            for (int[] table : new int[][] {WormRule.rulePermutation, WormRule.splitMergeTable, WormRule.mirrorTable}) {
                Set<Integer> images = new HashSet<>();
                for (int state = 0; state < 4096; state++)
                    if (isState(state)) {
                        assertTrue(isState(table[state]));
                        images.add(table[state]);
                    }
                // Every state maps to a state and all 729 images differ, so each table permutes
                // the states.
                assertEquals(729, images.size());
            }
        } finally {
            tick(edgesBox(), false);
            waitFor("edges cleared", () -> R2D_Grid.edgesCleared);
        }
    }

    @Test
    public void drawClearsTheStrokeWithThePencil() throws Exception {
        setPaused(true);
        // Every cell starts with all its low 16 bits set, so a cleared cell is easy to count.
        fill(0xFFFF);
        choose(R2D.toolChoice, 0);
        waitFor("the pencil", () -> R2D.toolMode == 0);
        // Mouse mode 1 is what the pencil must clear with.
        assertEquals(1, R2D.clickMode);
        // Entering first lets the canvas see the pointer before the press; the drag runs from
        // column 2 to 5 along row 2.
        mouse(MouseEvent.MOUSE_ENTERED, 2, 2);
        mouse(MouseEvent.MOUSE_PRESSED, 2, 2);
        mouse(MouseEvent.MOUSE_DRAGGED, 5, 2);
        mouse(MouseEvent.MOUSE_RELEASED, 5, 2);
        // Columns 2 to 5 of row 2 make four cleared cells and every other cell stays set.
        waitFor("the stroke cleared", () -> nonZeroCells() == R2D_Grid.gridWidth * R2D_Grid.gridHeight - 4);
        for (int x = 2; x <= 5; x++)
            assertEquals(0, R2D_Grid.cellState[x][2] & 0xFFFF);
    }

    @Test
    public void saveImageWritesThePngOfTheGridInBothModes() throws Exception {
        for (boolean doubleBuffered : new boolean[] {false, true}) {
            tick(R2D.doubleBufferBox, doubleBuffered);
            try {
                waitFor("the drawing mode", () -> R2D_Grid.doubleBuffered == doubleBuffered);
                File dir = folder.newFolder();
                saveAs("Save image as...", dir, "grid.png");
                BufferedImage image = ImageIO.read(new File(dir, "grid.png"));
                // The saved PNG has the back buffer's size in both drawing modes.
                assertEquals(R2D_Canvas.backBuffer.getWidth(null), image.getWidth());
                assertEquals(R2D_Canvas.backBuffer.getHeight(null), image.getHeight());
                // More than one colour shows the grid was drawn and not a blank image.
                assertTrue(colours(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) > 1);
            } finally {
                tick(R2D.doubleBufferBox, false);
                waitFor("drawing on screen", () -> !R2D_Grid.doubleBuffered);
            }
        }
    }

    @Test
    public void cancellingAFileDialogWritesNothing() throws Exception {
        File dir = folder.newFolder();
        // The working directory's listing before the dialog; Cancel must add nothing to it.
        Set<String> here = Set.of(new File(".").list());
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Captures anything the save path prints to standard error on cancel.
        System.setErr(new PrintStream(errors, true));
        try {
            CountDownLatch done = menu("Save data as...");
            FileDialog dialog = dialog();
            onEventThread(() -> dialog.setDirectory(dir.getPath()));
            click(button(dialog, "Cancel"));
            // The latch shows the menu action returned after the dialog closed.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            System.setErr(err);
        }
        assertEquals(0, dir.list().length);
        assertEquals(here, Set.of(new File(".").list()));
        assertEquals("", errors.toString());
    }

    @Test
    public void saveDataWritesTheSampledBits() throws Exception {
        setPaused(true);
        click(R2D.resetHistoryButton);
        // After Reset History the history holds no samples, so the file covers only the two steps
        // below.
        waitFor("an empty history", () -> R2D.history.count == 0 && R2D_Grid.generation <= 1);
        // A fixed seed makes the filled grid the same on every run.
        Random random = new Random(7);
        fill(0);
        onEventThread(() -> {
            for (int[] column : R2D_Grid.cellState)
                for (int y = 0; y < column.length; y++)
                    for (int shift = 0; shift < 12; shift += 2)
                        column[y] |= random.nextInt(3) << shift;
        });
        // One bit per sample point for each of the two generations, packed eight to a byte.
        byte[] expected = new byte[2 * R2D.samplePoints / 8];
        int bits = 0;
        int set = 0;
        for (int generation = 0; generation < 2; generation++) {
            step(1);
            for (int i = 0; i < R2D.samplePoints; i++, bits++) {
                // Samples cycle through the points, so bit number bits uses point bits %
                // points.length.
                R2D_Point point = R2D.points[bits % R2D.points.length];
                if ((R2D_Grid.cellState[point.column][point.row] & point.mask) != 0) {
                    // Bits pack low bit first: bit 10 goes into byte 1 as 1 << 2.
                    expected[bits / 8] |= 1 << (bits % 8);
                    set++;
                }
            }
        }
        File dir = folder.newFolder();
        saveAs("Save data as...", dir, "history.bin");
        assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(new File(dir, "history.bin").toPath())));
        // The history's total counts the set bits, the same as the ones packed here.
        assertEquals(set, R2D.history.total);
        assertTrue(set > 0);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        // Polls every 10 ms; the condition is read from the test thread while the program changes
        // it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void onEventThread(Runnable action) throws Exception {
        // Blocks until the action has run on the event thread, between the events the program
        // handles.
        EventQueue.invokeAndWait(action);
    }

    static void post(AWTEvent event) {
        // Returns at once; the event's effect is seen only later, through waitFor.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /** Selects the item of the given number, as the user does, with the item's own label object. */
    static void choose(TTChoice choice, int number) throws Exception {
        String label = choice.getLabel(number);
        // The select happens on the event thread before the ItemEvent is queued, so the listener
        // sees the new item.
        onEventThread(() -> choice.choice.select(label));
        post(new ItemEvent(choice.choice, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
    }

    static void click(Button button) {
        // Fires the button's listeners with its own action command, as a real click does.
        post(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }

    static void tick(Checkbox box, boolean state) throws Exception {
        // When the box already has the state, no event is posted, so finally blocks can untick
        // without checking.
        if (box.getState() != state) {
            onEventThread(() -> box.setState(state));
            post(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        }
    }

    /** Ticks or unticks Paused until the program is paused or running as asked. */
    static void setPaused(boolean paused) throws Exception {
        if ((R2D.running == 1) != paused) {
            // Flips the box, not sets it, then waits on running, so this works only if the flip
            // moves running to the asked state.
            tick(R2D.pausedBox, !R2D.pausedBox.getState());
            waitFor(paused ? "paused" : "running", () -> (R2D.running == 1) == paused);
        }
    }

    /** Steps n generations, from paused, and waits until it has paused again. */
    static void step(int n) throws Exception {
        // The target generation follows the direction: 5 steps from 10 end at 15, and 40 steps
        // reversed from 40 end at 0.
        int end = R2D_Grid.generation + n * R2D_Grid.direction;
        R2D.stepSizeField.setText("" + n);
        click(R2D.stepButton);
        // The label back to Step shows stepping finished, not only that the generation reached its
        // end.
        waitFor(n + " generations", () -> R2D.running == 1 && R2D_Grid.generation == end && R2D.stepButton.getLabel() == "Step");
    }

    /** Restarts, paused, from a grid and generation that are not the seed's, and waits for the seed. */
    static void restart() throws Exception {
        setPaused(true);
        // One step and the stray corner cell ensure that the generation and grid differ from the
        // seed, so Restart's effect is visible.
        step(1);
        onEventThread(() -> R2D_Grid.cellState[0][0] = 4);
        click(R2D.restartButton);
        waitFor("the worm at generation 0", () -> R2D_Grid.generation == 0 && nonZeroCells() == R2D_Grid.wormLength + 1);
    }

    static void resize(String width, String height) {
        // The fields are set from the test thread; the click's listener reads them later on the
        // event thread.
        R2D.widthField.setText(width);
        R2D.heightField.setText(height);
        click(R2D.resizeButton);
    }

    static Checkbox edgesBox() {
        for (Component c : components(R2D.sidePanel))
            if (c instanceof Checkbox && ((Checkbox) c).getLabel() == "Edges")
                return (Checkbox) c;
        throw new AssertionError("no Edges box");
    }

    static Button button(Container container, String label) {
        for (Component c : components(container))
            if (c instanceof Button && ((Button) c).getLabel().equals(label))
                return (Button) c;
        throw new AssertionError("no " + label + " button");
    }

    /**
     * Depth first, each parent before its children, so nested panels are searched too.
     */
    static java.util.List<Component> components(Container container) {
        java.util.List<Component> all = new java.util.ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container)
                all.addAll(components((Container) c));
        }
        return all;
    }

    /** A mouse event on the canvas over the middle of the given cell of an even row. */
    static void mouse(int id, int column, int row) {
        // Example: offsetX 10, cellSize 8 and halfCell 4 put column 2 at x = 10 + 16 + 4 = 30.
        int x = R2D_Canvas.offsetX + column * R2D_Grid.cellSize + R2D_Grid.halfCell;
        int y = R2D_Canvas.offsetY + row * R2D_Grid.cellPitchY + R2D_Grid.halfCell;
        // Entering carries no button; press, drag and release carry the first button.
        int button = id == MouseEvent.MOUSE_ENTERED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        post(new MouseEvent(R2D.canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, button));
    }

    /** Chooses the File menu's item; the latch counts down when the menu's action has returned. */
    static CountDownLatch menu(String command) {
        CountDownLatch done = new CountDownLatch(1);
        MenuItem item = null;
        // Looks through the first menu only, matching labels as the same String object; the last
        // match is kept.
        for (int i = 0; i < frame.getMenuBar().getMenu(0).getItemCount(); i++)
            if (frame.getMenuBar().getMenu(0).getItem(i).getLabel() == command)
                item = frame.getMenuBar().getMenu(0).getItem(i);
        ActionEvent event = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
        // Run later, not waited on, since the action shows a modal file dialog and the test thread
        // must stay free to press its buttons.
        EventQueue.invokeLater(() -> {
            frame.actionPerformed(event);
            done.countDown();
        });
        return done;
    }

    static FileDialog dialog() throws InterruptedException {
        FileDialog[] shown = new FileDialog[1];
        // A one-slot array lets the lambda hand back the dialog; the last showing FileDialog found
        // is returned.
        waitFor("a file dialog", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof FileDialog && w.isShowing())
                    shown[0] = (FileDialog) w;
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Saves through the File menu into the given folder, as chosen in the dialog. */
    static void saveAs(String command, File dir, String name) throws Exception {
        CountDownLatch done = menu(command);
        FileDialog dialog = dialog();
        // Directory and file are set on the event thread before Save is pressed, so the dialog
        // returns that path.
        onEventThread(() -> {
            dialog.setDirectory(dir.getPath());
            dialog.setFile(name);
        });
        click(button(dialog, "Save"));
        // The action returns only after writing, so the file can be read straight away.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void fill(int state) throws Exception {
        // Runs on the event thread so the grid does not change between the program's own updates.
        onEventThread(() -> {
            for (int[] column : R2D_Grid.cellState)
                java.util.Arrays.fill(column, state);
        });
    }

    static int[][] copyGrid() {
        int[][] copy = new int[R2D_Grid.gridWidth][];
        for (int x = 0; x < copy.length; x++)
            copy[x] = R2D_Grid.cellState[x].clone();
        return copy;
    }

    static int countCells(int state) {
        int count = 0;
        for (int[] column : R2D_Grid.cellState)
            for (int cell : column)
                if (cell == state)
                    count++;
        return count;
    }

    static int nonZeroCells() {
        int count = 0;
        for (int[] column : R2D_Grid.cellState)
            for (int cell : column)
                if ((cell & 0xFFFF) != 0)
                    count++;
        return count;
    }

    /** The low 16 bits of the row's cells that are not zero, left to right. */
    static String row(int y) {
        StringBuilder cells = new StringBuilder();
        for (int x = 0; x < R2D_Grid.gridWidth; x++)
            if ((R2D_Grid.cellState[x][y] & 0xFFFF) != 0)
                cells.append(cells.length() == 0 ? "" : " ").append(R2D_Grid.cellState[x][y] & 0xFFFF);
        return cells.toString();
    }

    /** Whether each of the six two-bit fields holds 0, 1 or 2. */
    static boolean isState(int state) {
        for (int shift = 0; shift < 12; shift += 2)
            if (((state >> shift) & 3) == 3)
                return false;
        // Any bit from 12 up also rules the int out.
        return (state >> 12) == 0;
    }

    static int colours(int[] pixels) {
        Set<Integer> colours = new HashSet<>();
        for (int rgb : pixels)
            colours.add(rgb);
        return colours.size();
    }

    static int[] pixels() {
        BufferedImage image = (BufferedImage) R2D_Canvas.backBuffer;
        // getRGB copies into a new array, so the result is a snapshot the buffer's later frames do
        // not change.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
