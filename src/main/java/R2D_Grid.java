/*
 * Steps a cellular automaton on an offset-row grid and draws it with AWT in several views. Each
 * cell packs six 2-bit fields into the low 12 bits of an int. advanceGeneration reads cellState
 * and fills nextCellState: it gathers some fields from neighbours, looks the 12-bit result up in
 * WormRule tables, then injectNoise flips random bits; no method here copies nextCellState back
 * into cellState. paint draws the cells as three coloured shapes each, scrolling traces of the
 * middle row, scatter plots, or histograms of bytes taken from R2D_History. All state is static,
 * and gridX, gridY, tempValue and the colour cache are scratch shared across methods, so
 * initialize must run first and calls must not interleave.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Random;

public class R2D_Grid {

    /**
     * Read only by loadRuleTables: when false, mirrorTable, the table used for border cells, is
     * also passed to WormRule.invertPermutation.
     */
    public static boolean edgesCleared = true;


    /**
     * Rule table for interior cells, picked on each step from generation parity and the reversed
     * flag; border cells use WormRule.mirrorTable instead.
     */
    public static int[] activeRuleTable;
    /**
     * Number of further full redraws paint performs while redrawNeeded is set; paint decrements
     * it.
     */
    public static int frameCountdown;
    /**
     * Pixel offset added by most drawing methods; the right-edge strip drawers, drawHistogramBars
     * and clearBackground draw from the corner instead.
     */
    public static int originX;
    public static int originY;
    public static boolean doubleBuffered = false;
    /**
     * Current generation, indexed [column][row]; the low 16 bits hold the state, and the reverse
     * step uses the high 16 bits as scratch, which the rule code masks off when reading.
     */
    public static int[][] cellState;
    /**
     * Output of advanceGeneration; cell drawing compares it with cellState to find changed fields,
     * and drawCellXor overwrites its entries, so drawing while it holds an unconsumed step result
     * replaces that result.
     */
    public static int[][] nextCellState;
    public static int[][] scratchGrid;
    /**
     * Count per byte value 0..255 read from the history buffer, giving bar heights in views 8 and
     * 9.
     */
    public static int[] colorHistogram;
    /**
     * Ascending-sorted copy of colorHistogram, rebuilt on every sorted draw.
     */
    public static int[] sortedHistogram;
    /**
     * Filled by initialize: entry i is i with its six low bits in reverse order, e.g. 3 (bits 0
     * and 1) maps to 0x30.
     */
    public static int[] spreadBitTable64;
    /**
     * Entry i rotates i's three low bits left by one: 5 (101) becomes 3 (011).
     */
    public static int[] spreadBitTableA;
    /**
     * Entry i rotates i's three low bits right by one: 5 (101) becomes 6 (110).
     */
    public static int[] spreadBitTableB;
    /**
     * Vertex buffers reused by drawCellDiff for its eight- and six-sided shapes, so no arrays are
     * allocated per cell.
     */
    public static int[] polyXs8 = new int[8];
    public static int[] polyYs8 = new int[8];
    public static int[] polyXs6 = new int[6];
    public static int[] polyYs6 = new int[6];
    /**
     * Bits injectNoise may flip in a chosen cell; it is ANDed with a random word, so a mask of
     * zero flips nothing even with noise on.
     */
    public static int randomMask;
    /**
     * Byte stream for views 4 to 9; drawers read buffer from tail and advance tail by four while
     * head is at least four ahead.
     */
    public static R2D_History history;
    /**
     * Flips per 4096 cells per step; -1, set by initialize, turns noise off.
     */
    public static int noiseRate;
    public static int randomWord;
    /**
     * 0 runs the forward branch of advanceGeneration; any other value runs the branch that applies
     * the rule first and then gathers fields from the opposite neighbours.
     */
    public static int reversed = 0;
    public static int direction = 1;
    /**
     * Only its parity is read here, to choose between the two interior rule tables; nothing in
     * this class increments it.
     */
    public static int generation;
    /**
     * When true, paint clears the screen and redraws the whole view; set by clearStates and
     * cleared by paint once frameCountdown drops below zero.
     */
    public static boolean redrawNeeded = true;
    /**
     * Graphics that paint last received; most drawing methods write to it rather than to a
     * parameter, so they need a paint call first.
     */
    public static Graphics graphicsTarget;
    public static int currentCell;
    /**
     * Scratch for neighbour indexes, colours and loop counts; injectNoise and clearHistogram also
     * use it as their loop counter.
     */
    public static int tempValue;
    public static int polyIndex;
    public static int oldCell;
    public static int cellLeftX;
    public static int cellTopY;
    /**
     * Palette index wanted next and the one last sent to the Graphics; selectColor skips setColor
     * when they match, so lastColorIndex must be reset whenever the Graphics changes, as paint
     * does with -1.
     */
    public static int currentColorIndex;
    public static int lastColorIndex;
    public static Random random = new Random();
    /**
     * Loop counter for the strip views; the strip drawers read cellState[columnIndex][middle row],
     * so it walks along the middle row.
     */
    public static int columnIndex = 0;
    /**
     * Counts strip ticks: scrollDown wraps it at twice gridHeight, scrollLeft only increments it,
     * and its parity picks which pair of the low four state bits a strip shows.
     */
    public static int frameTick = 0;
    public static int gridWidth;
    public static int gridHeight;
    public static int cellSize = 4;
    public static int cellSizeMinus1;
    /**
     * Vertical step between cell rows, three quarters of cellSize, so offset rows interlock like a
     * hexagonal layout.
     */
    public static int cellPitchY;
    public static int cellPitchMinus1;
    public static int halfCellMinus1;
    public static int halfCell;
    public static int quarterCell;
    public static int quarterCellMinus1;
    /**
     * Height of one band in the strip views: cellPitchY when renderMode is 0, otherwise cellSize.
     */
    public static int rowHeight;
    public static int halfRowHeight;
    public static int halfRowHeightMinus1;
    /**
     * Only 0 has stepping and drawing code; other values leave advanceGeneration with noise only
     * and view 0 blank.
     */
    public static int renderMode = 0;
    /**
     * Set by computeCellCounts for views 4 to 9: bin width and row count when the screen is split
     * into size by size bins, and the rectangle drawn per bin.
     */
    public static int cellWidthScale;
    public static int visibleRows;
    public static int cellDrawWidth;
    public static int visibleRowsMinus1;
    public static int cellDrawHeight;
    public static int cropRows;
    public static int maxColumn;
    public static int maxRow;
    /**
     * Shared position: these double as loop counters and as the cell position drawCellDiff reads,
     * so any callee that reassigns them moves the caller's loop.
     */
    public static int gridX;
    public static int gridY;
    public static int screenWidthPx;
    public static int screenHeightPx;
    /**
     * Pixels across that setGridSize divides among the columns to get cellSize.
     */
    public static int canvasSize = 512;
    public static Color backgroundColor = Color.black;
    /**
     * 512 colours; index i takes red from bits 0-2, green from bits 3-5 and blue from bits 6-8,
     * with low indexes overridden in initialize.
     */
    public static Color[] palette;
    /**
     * Selects what paint draws: 0 cells, 2 left-scrolling trace, 3 downward trace, 4 to 7 history
     * scatter plots at 32, 64, 128 and 256 bins, 8 and 9 histograms; other values draw only the
     * black fill.
     */
    public static int viewMode = 0;
    public static int wormLength = 30;

    /**
     * Must run before any stepping or painting: it sizes the grids, builds the palette and
     * allocates the histograms, and it starts with noise off.
     */
    public static void initialize(int width, int height) {
        noiseRate = -1;
        setGridSize(width, height);
        palette = new Color[512];
        palette[0] = new Color(64, 64, 64);
        for (int i = 1; i < 512; i++) {
            // Each channel takes three bits of i scaled to 0..224; e.g. 7 gives (224, 0, 0) and
            // 511 gives (224, 224, 224).
            palette[i] = new Color((i & 7) * 32, (i & 56) * 4, (i & 448) / 2);
        }
        // Indexes 0 to 12 are the cell colours drawCellDiff can request (at most 3*3+3); 1 to 8
        // get named colours here, 9 to 12 keep the formula.
        palette[1] = Color.red;
        palette[2] = Color.yellow;
        palette[3] = Color.blue;
        palette[4] = Color.green;
        palette[5] = Color.yellow;
        palette[6] = Color.yellow;
        palette[7] = Color.yellow;
        palette[8] = Color.yellow;
        colorHistogram = new int[256];
        sortedHistogram = new int[256];
        spreadBitTable64 = new int[64];
        // Bit k of i goes to bit 5-k.
        for (int i = 0; i < 64; i++) {
            tempValue = 0;
            if ((i & 1) != 0)  tempValue |= 0x20;
            if ((i & 2) != 0)  tempValue |= 0x10;
            if ((i & 4) != 0)  tempValue |= 0x08;
            if ((i & 8) != 0)  tempValue |= 0x04;
            if ((i & 16) != 0) tempValue |= 0x02;
            if ((i & 32) != 0) tempValue |= 0x01;
            spreadBitTable64[i] = tempValue;
        }
        spreadBitTableA = new int[8];
        for (int i = 0; i < 8; i++) {
            tempValue = 0;
            if ((i & 1) != 0) tempValue |= 0x02;
            if ((i & 2) != 0) tempValue |= 0x04;
            if ((i & 4) != 0) tempValue |= 0x01;
            spreadBitTableA[i] = tempValue;
        }
        spreadBitTableB = new int[8];
        for (int i = 0; i < 8; i++) {
            tempValue = 0;
            if ((i & 1) != 0) tempValue |= 0x04;
            if ((i & 2) != 0) tempValue |= 0x01;
            if ((i & 4) != 0) tempValue |= 0x02;
            spreadBitTableB[i] = tempValue;
        }
    }

    /**
     * Replaces both grids, so all cell state is lost. gridWidth and gridHeight are assigned before
     * setCellSize because it multiplies them into the screen size. A width of 0 divides by zero; a
     * width above canvasSize yields cellSize 0, which setCellSize raises to 1.
     */
    public static void setGridSize(int w, int h) {
        gridWidth = w;
        gridHeight = h;
        maxColumn = w - 1;
        maxRow = h - 1;
        // e.g. 512 / 64 = 8 pixels per cell; any remainder from a width that does not divide 512
        // is left undrawn.
        setCellSize(canvasSize /w);
        cellState = new int[w][h];
        nextCellState = new int[w][h];
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < gridHeight; j++) {
                cellState[i][j] = 0;
                nextCellState[i][j] = 0;
            }
        }
        // Also marks a full redraw.
        clearStates();
    }

    /**
     * Splits a pixelWidth by pixelHeight area into size by size bins. Example: 512 by 512 with
     * size 32 gives 16-pixel bins drawn 15 wide; in mode 0 rows shrink to 16*3/4 = 12 pixels drawn
     * 11 high. Sizes under 3 keep no gap, which makes visibleRowsMinus1 equal visibleRows exactly
     * when visibleRows is below 4, a case the sorted histograms test.
     */
    public static void computeCellCounts(int pixelWidth, int pixelHeight, int size) {
        cellWidthScale = pixelWidth / size;
        visibleRows = pixelHeight / size;
        cellDrawWidth = cellWidthScale - 1;
        visibleRowsMinus1 = visibleRows - 1;
        if (cellDrawWidth   < 3) cellDrawWidth++;
        if (visibleRowsMinus1 < 3) visibleRowsMinus1++;
        if (isModeZero()) {
            cellDrawHeight = (visibleRows * 3) >>> 2;
            cropRows       = ((visibleRows * 3) >>> 2) - 1;
        } else {
            cellDrawHeight = visibleRows;
            cropRows       = visibleRowsMinus1;
        }
    }

    /**
     * Derives every drawing dimension from the cell width. For size 8: half 4, quarter 2, pitch 6,
     * and in mode 0 rowHeight 6 with half-bands 3 pixels apart drawn 2 high. The minus-one values
     * leave a one-pixel gap. The clamps to 1 come after the fractions, so those reflect the
     * unclamped size.
     */
    public static void setCellSize(int size) {
        cellSize = size;
        halfCell = cellSize >> 1;
        quarterCell = cellSize >> 2;
        cellPitchY = halfCell + quarterCell;
        cellSizeMinus1 = cellSize - 1;
        halfCellMinus1 = halfCell - 1;
        quarterCellMinus1 = quarterCell - 1;
        cellPitchMinus1 = cellPitchY - 1;
        // Reads renderMode, so this must be re-run after renderMode changes.
        if (isModeZero()) {
            rowHeight = cellPitchY;
            halfRowHeight = cellPitchY >>> 1;
            halfRowHeightMinus1 = (cellPitchY >>> 1) - 1;
        } else {
            rowHeight = cellSize;
            halfRowHeight = halfCell;
            halfRowHeightMinus1 = halfCellMinus1;
        }
        // Below 3 pixels the gap is dropped so shapes stay visible: for size 2, cellSizeMinus1
        // becomes 2 and halfCellMinus1 rises from 0 to 1.
        if (cellSize < 3) cellSizeMinus1 = cellSize;
        if (halfCell < 3) halfCellMinus1++;
        if (halfRowHeight < 3) halfRowHeightMinus1++;
        if (halfCell < 1) halfCell = 1;
        if (cellSize < 1) cellSize = 1;
        screenWidthPx  = gridWidth * cellSize;
        screenHeightPx = gridHeight * cellSize;
    }

    /**
     * Zeroes the low 16 bits of every cell in cellState, keeping the high scratch halves;
     * nextCellState is untouched.
     */
    public static void clearStates() {
        // The test decrements after comparing, so gridX runs gridWidth-1 down to 0; the same idiom
        // recurs throughout.
        for (gridX = gridWidth; gridX-- > 0; /* nothing */)
            for (gridY = gridHeight; gridY-- > 0; /* nothing */)
                cellState[gridX][gridY] &= 0xFFFF0000;
        redrawNeeded = true;
    }

    /**
     * Computes nextCellState from cellState; only renderMode 0 has rules, and injectNoise runs
     * after every call. Border cells go through separate helpers because their neighbours may lie
     * outside the grid, where getCellState returns 0.
     */
    public static final void advanceGeneration() {
        switch (renderMode) {
            case 0: {
                // A grid one cell wide or high has no interior, so its state is copied unchanged;
                // break leaves only the switch, so noise still follows.
                if ((gridWidth == 1) || (gridHeight == 1)) {
                    copyEdgeStates();
                    break;
                }
                // Forward: each cell keeps its own 0xCCC fields, takes 0x003 from its up-left
                // neighbour, 0x030 from its down-left one and 0x300 from its right one, and the
                // 12-bit result indexes the rule table.
                if (reversed == 0) {
                    // Odd generations use rulePermutation, even ones splitMergeTable; the reverse
                    // branch swaps this pairing.
                    activeRuleTable = (generation & 1) != 0 ? WormRule.rulePermutation : WormRule.splitMergeTable;
                    // Border first: columns 0 and maxColumn for every row, then rows 0 and maxRow
                    // for columns 1 to maxColumn-1, so each border cell is computed once.
                    for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                        computeCellState(maxColumn, gridY);
                        computeCellState(0, gridY);
                    }
                    for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                        computeCellState(gridX, maxRow);
                        computeCellState(gridX, 0);
                    }
                    // Interior rows maxRow-1 down to 1 and columns maxColumn-1 down to 1; on an
                    // 8-wide grid that is columns 6 to 1.
                    for (gridY = maxRow; gridY-- > 1; /* nothing */) {
                        // Odd rows are drawn half a cell to the right, so the up-left and
                        // down-left neighbours sit at column-1 on even rows and at the same column
                        // on odd rows.
                        if ((gridY & 1) == 0) {
                            for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                                currentCell = cellState[gridX][gridY];
                                tempValue = (getCellState(gridX - 1, gridY - 1) & 0x003) |
                                        (getCellState(gridX + 1, gridY) & 0x300) |
                                        (getCellState(gridX, gridY) & 0xCCC) |
                                        (getCellState(gridX - 1, gridY + 1) & 0x030);
                                nextCellState[gridX][gridY] = activeRuleTable[tempValue];
                            }
                        } else {
                            for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                                currentCell = cellState[gridX][gridY];
                                tempValue = (getCellState(gridX, gridY - 1) & 0x003) |
                                        (getCellState(gridX + 1, gridY) & 0x300) |
                                        (getCellState(gridX, gridY) & 0xCCC) |
                                        (getCellState(gridX, gridY + 1) & 0x030);
                                nextCellState[gridX][gridY] = activeRuleTable[tempValue];
                            }
                        }
                    }
                } else {
                    // Reverse: the rule is applied to each cell's own bits and stored in its high
                    // half; then each cell regathers fields from high halves in the opposite
                    // directions, with 0x003 from down-right, 0x030 from up-right and 0x300 from
                    // the left. Every high half must be written before any gather reads it, hence
                    // two full passes.
                    activeRuleTable = (generation & 1) != 0 ? WormRule.splitMergeTable : WormRule.rulePermutation;
                    // first pass stores each cell's rule result in its upper 16 bits
                    for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                        storeNextRule(maxColumn, gridY);
                        storeNextRule(0, gridY);
                    }
                    for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                        storeNextRule(gridX, maxRow);
                        storeNextRule(gridX, 0);
                    }
                    for (gridY = maxRow; gridY-- > 1; /* nothing */)
                        for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                            currentCell = cellState[gridX][gridY];
                            // The OR yields the rule result only if the high half was zero
                            // beforehand.
                            cellState[gridX][gridY] = currentCell | (activeRuleTable[currentCell & 0xFFFF] << 16);
                        }
                    // second pass gathers the neighbours' upper halves into the next state
                    for (gridY = maxRow; gridY-- > 1; /* nothing */) {
                        if ((gridY & 1) == 0) {
                            for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                                currentCell = cellState[gridX][gridY];
                                // Each mask selects a field in a high half and >>> 16 moves it to
                                // its low position, e.g. 0x03000000 becomes 0x300.
                                tempValue = ((getCellState(gridX, gridY + 1) & 0x00030000) >>> 16) |
                                        ((getCellState(gridX - 1, gridY) & 0x03000000) >>> 16) |
                                        ((getCellState(gridX, gridY) & 0x0CCC0000) >>> 16) |
                                        ((getCellState(gridX, gridY - 1) & 0x00300000) >>> 16);
                                nextCellState[gridX][gridY] = tempValue;
                            }
                        } else {
                            for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                                currentCell = cellState[gridX][gridY];
                                tempValue = ((getCellState(gridX + 1, gridY + 1) & 0x00030000) >>> 16) |
                                        ((getCellState(gridX - 1, gridY) & 0x03000000) >>> 16) |
                                        ((getCellState(gridX, gridY) & 0x0CCC0000) >>> 16) |
                                        ((getCellState(gridX + 1, gridY - 1) & 0x00300000) >>> 16);
                                nextCellState[gridX][gridY] = tempValue;
                            }
                        }
                    }
                    for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                        computeShiftedState(maxColumn, gridY);
                        computeShiftedState(0, gridY);
                    }
                    for (gridX = maxColumn; gridX-- > 1; /* nothing */) {
                        computeShiftedState(gridX, maxRow);
                        computeShiftedState(gridX, 0);
                    }
                }
                break;
            }
        }
        injectNoise();
    }


    /**
     * Border counterpart of the reverse branch's rule pass, using mirrorTable; the OR keeps the
     * low state bits in place for drawing.
     */
    public static final void storeNextRule(int col, int row) {
        currentCell = cellState[col][row];
        cellState[col][row] = currentCell | (WormRule.mirrorTable[currentCell & 0xFFFF] << 16);
    }

    /**
     * Forward gather for one border cell, matching the interior loop except that out-of-grid
     * neighbours read as 0 and the result comes from mirrorTable.
     */
    public static final void computeCellState(int col, int row) {
        if ((row & 1) == 0)
            tempValue = (getCellState(col - 1, row - 1) & 0x003) |
                    (getCellState(col + 1, row) & 0x300) |
                    (getCellState(col, row) & 0xCCC) |
                    (getCellState(col - 1, row + 1) & 0x030);
        else
            tempValue = (getCellState(col, row - 1) & 0x003) |
                    (getCellState(col + 1, row) & 0x300) |
                    (getCellState(col, row) & 0xCCC) |
                    (getCellState(col, row + 1) & 0x030);
        nextCellState[col][row] = WormRule.mirrorTable[tempValue];
    }

    /**
     * Reverse gather for one border cell from neighbours' high halves; missing neighbours
     * contribute 0, and no lookup follows because the rule was applied in the earlier pass.
     */
    public static final void computeShiftedState(int col, int row) {
        if ((row & 1) == 0)
            tempValue = ((getCellState(col, row + 1) & 0x00030000) >>> 16) |
                    ((getCellState(col - 1, row) & 0x03000000) >>> 16) |
                    ((getCellState(col, row) & 0x0CCC0000) >>> 16) |
                    ((getCellState(col, row - 1) & 0x00300000) >>> 16);
        else
            tempValue = ((getCellState(col + 1, row + 1) & 0x00030000) >>> 16) |
                    ((getCellState(col - 1, row) & 0x03000000) >>> 16) |
                    ((getCellState(col, row) & 0x0CCC0000) >>> 16) |
                    ((getCellState(col + 1, row - 1) & 0x00300000) >>> 16);
        nextCellState[col][row] = tempValue;
    }

    /**
     * Any position outside 0..maxColumn by 0..maxRow reads as 0, all fields empty, which lets the
     * border helpers use the interior's neighbour formulas.
     */
    public static final int getCellState(int col, int row) {
        if (col < 0)
            return 0;
        if (col > maxColumn)
            return 0;
        if (row < 0)
            return 0;
        if (row > maxRow)
            return 0;
        return cellState[col][row];
    }

    /**
     * Used when width or height is 1; copies each cell across whole, high bits included.
     */
    public static final void copyEdgeStates() {
        if (gridWidth == 1 && gridHeight == 1) {
            nextCellState[0][0] = cellState[0][0];
        }else if (gridHeight == 1) {
            for (gridX = 0; gridX < gridWidth; gridX++)
                nextCellState[gridX][0] = cellState[gridX][0];
        } else if (gridWidth == 1)
            for (gridY = 0; gridY < gridHeight; gridY++)
                nextCellState[0][gridY] = cellState[0][gridY];
    }

    /**
     * Flips random bits in nextCellState after the rules ran. Example: noiseRate 16 on a 64 by 64
     * grid gives 16*4096/4096 = 16 flips. Each flip takes x from bits 2 up and y from bits 12 up
     * of the same word whose bits are flipped. The AND keeps positions inside the grid, but every
     * column and row is reachable only when the sizes are powers of two.
     */
    public static final void injectNoise() {
        if (noiseRate != -1) {
            randomWord = random.nextInt();
            for (tempValue = ((noiseRate * gridWidth) * gridHeight) / 4096; tempValue-- > 0; /* nothing */) {
                gridX = ((randomWord >>> 2) & maxColumn);
                gridY = ((randomWord >>> 12) & maxRow);
                nextCellState[gridX][gridY] = nextCellState[gridX][gridY] ^ (randomWord & randomMask);
                randomWord = random.nextInt();
            }
        }
    }

    /**
     * Fills a square of side gridWidth*cellSize+1 pixels at the corner of graphicsTarget in the
     * background colour; the width is used for both sides.
     */
    public static final void clearBackground(Graphics g) {
        int i = gridWidth * cellSize;
        graphicsTarget.setColor(backgroundColor);
        graphicsTarget.fillRect(0, 0, i + 1, i + 1);
    }

    /**
     * Redraws the cell at gridX, gridY only where its low bits differ between cellState and
     * nextCellState, one shape per changed group: 0xF0 an upper-right six-sided shape, 0xF00 a
     * left eight-sided shape, 0xF a lower-right six-sided shape. Each colour is first field*3 plus
     * second field, e.g. bits 4-5 = 1 and 6-7 = 2 give index 5.
     */
    private static void drawCellDiff() {
        tempValue = cellState[gridX][gridY];
        oldCell = nextCellState[gridX][gridY];
        if ((oldCell & 0xFFFF) != (tempValue & 0xFFFF)) {
            cellLeftX = originX + gridX * cellSize;
            // Rows step by cellPitchY while shapes reach down to cellSizeMinus1, so adjacent rows
            // interlock.
            cellTopY = originY + gridY * cellPitchY;
            if ((oldCell & 0xF0) != (tempValue & 0xF0)) {
                currentColorIndex = ((tempValue & 48) >> 4) * 3 + ((tempValue & 192) >> 6);
                selectColor();
                polyXs6[0] = cellLeftX + quarterCell + 1;
                polyXs6[1] = cellLeftX + halfCellMinus1;
                polyXs6[2] = cellLeftX + halfCell;
                polyXs6[3] = cellLeftX + cellSizeMinus1;
                polyXs6[4] = polyXs6[3];
                polyXs6[5] = cellLeftX + halfCell;
                polyYs6[0] = cellTopY + (quarterCellMinus1 >>> 1);
                polyYs6[1] = cellTopY;
                polyYs6[2] = cellTopY;
                polyYs6[3] = cellTopY + quarterCellMinus1;
                polyYs6[4] = cellTopY + halfCellMinus1;
                polyYs6[5] = cellTopY + halfCellMinus1;
                // Odd rows sit half a cell to the right, matching the neighbour offsets in
                // advanceGeneration.
                if ((gridY & 1) != 0) {
                    polyIndex = 6;
                    while (polyIndex-- > 0)
                        polyXs6[polyIndex] += halfCell;
                }
                graphicsTarget.fillPolygon(polyXs6, polyYs6, 6);
            }
            if ((oldCell & 0xF00) != (tempValue & 0xF00)) {
                currentColorIndex = ((tempValue & 768) >> 8) * 3 + ((tempValue & 3072) >> 10);
                selectColor();
                polyXs8[0] = cellLeftX;
                polyXs8[1] = cellLeftX + quarterCell - 1;
                polyXs8[2] = cellLeftX + quarterCell;
                polyXs8[3] = cellLeftX + halfCellMinus1;
                polyXs8[4] = polyXs8[3];
                polyXs8[5] = polyXs8[2];
                polyXs8[6] = polyXs8[1];
                polyXs8[7] = polyXs8[0];
                polyYs8[0] = cellTopY + quarterCell;
                polyYs8[1] = cellTopY + (quarterCellMinus1 >>> 1) + 1;
                polyYs8[2] = cellTopY + (quarterCellMinus1 >>> 1);
                polyYs8[3] = cellTopY + halfCellMinus1;
                polyYs8[4] = cellTopY + halfCell;
                polyYs8[5] = cellTopY + halfCell + quarterCellMinus1 + (quarterCell >>> 1);
                polyYs8[6] = cellTopY + halfCell + quarterCellMinus1 + (quarterCell >>> 1) - 1;
                polyYs8[7] = cellTopY + halfCell + quarterCellMinus1;
                if ((gridY & 1) != 0) {
                    polyIndex = 8;
                    while (polyIndex-- > 0)
                        polyXs8[polyIndex] += halfCell;
                }
                graphicsTarget.fillPolygon(polyXs8, polyYs8, 8);
            }
            if ((oldCell & 0xF) != (tempValue & 0xF)) {
                currentColorIndex = (tempValue & 3) * 3 + (((tempValue & 12) >> 2));
                selectColor();
                polyXs6[0] = cellLeftX + quarterCell + 1;
                polyXs6[1] = cellLeftX + halfCell;
                polyXs6[2] = cellLeftX + halfCell;
                polyXs6[3] = cellLeftX + cellSizeMinus1;
                polyXs6[4] = polyXs6[3];
                polyXs6[5] = cellLeftX + halfCell;
                polyYs6[0] = cellTopY + halfCell + quarterCell + (quarterCellMinus1 - 1 >>> 1);
                polyYs6[1] = cellTopY + cellSizeMinus1;
                polyYs6[2] = cellTopY + cellSizeMinus1;
                polyYs6[3] = cellTopY + cellSizeMinus1 - quarterCell;
                polyYs6[4] = cellTopY + halfCell;
                polyYs6[5] = cellTopY + halfCell;
                if ((gridY & 1) != 0) {
                    polyIndex = 6;
                    while (polyIndex-- > 0)
                        polyXs6[polyIndex] += halfCell;
                }
                graphicsTarget.fillPolygon(polyXs6, polyYs6, 6);
            }
        }
    }

    /**
     * Forces a full draw by writing the complement of the cell's low 16 bits into nextCellState,
     * so all three groups compare unequal; that nextCellState entry is overwritten.
     */
    private static void drawCellXor() {
        nextCellState[gridX][gridY] = (cellState[gridX][gridY] ^ 0xFFFF);
        drawCellDiff();
    }

    /**
     * Sends a colour only when the index differs from the last one sent, saving setColor calls
     * when consecutive shapes share a colour.
     */
    private static void selectColor() {
        if (currentColorIndex != lastColorIndex) {
            graphicsTarget.setColor(palette[currentColorIndex]);
            lastColorIndex = currentColorIndex;
        }
    }
    /**
     * Same cache for a Graphics other than graphicsTarget, sharing lastColorIndex.
     */
    private static void selectColor(Graphics g) {
        if (currentColorIndex != lastColorIndex) {
            g.setColor(palette[currentColorIndex]);
            lastColorIndex = currentColorIndex;
        }
    }

    /**
     * Paints one band of the left-scrolling trace at the rightmost half-cell: band columnIndex
     * shows cell (columnIndex, middle row), so the middle row runs top to bottom. Even ticks show
     * bits 0 and 1 in the upper and lower half of the band, odd ticks bits 2 and 3; a set bit
     * paints index 511, a clear one index 0.
     */
    private static void drawRightEdgeRows(Graphics g) {
        if ((frameTick & 1) == 0) {
            tempValue = cellState[columnIndex][gridHeight >> 1];
            currentColorIndex = ((tempValue & 0x1) == 0) ? 0 : 511;
            selectColor(g);
            g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight, halfCellMinus1, halfRowHeightMinus1);
            currentColorIndex = ((tempValue & 0x2) == 0) ? 0 : 511;
            selectColor(g);
            g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight + halfRowHeight, halfCellMinus1, halfRowHeightMinus1);
        } else {
            tempValue = cellState[columnIndex][gridHeight >> 1];
            currentColorIndex = ((tempValue & 0x4) == 0) ? 0 : 511;
            selectColor(g);
            g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight, halfCellMinus1, halfRowHeightMinus1);
            currentColorIndex = ((tempValue & 0x8) == 0) ? 0 : 511;
            selectColor(g);
            g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight + halfRowHeight, halfCellMinus1, halfRowHeightMinus1);
        }
    }

    /**
     * Paints one half-band of the downward trace: column columnIndex shows cell (columnIndex,
     * middle row), and tick t draws band t>>1, its upper half from bits 0 and 1 on even t and its
     * lower half from bits 2 and 3 on odd t, left and right. Example: tick 5 draws the lower half
     * of band 2.
     */
    private static void drawLeftEdgeRows() {
        if ((frameTick & 1) == 0) {
            tempValue = cellState[columnIndex][gridHeight >> 1];
            currentColorIndex = ((tempValue & 0x1) == 0) ? 0 : 511;
            selectColor();
            graphicsTarget.fillRect(originX + columnIndex * cellSize,
                    originY + (frameTick >> 1) * rowHeight,
                    halfCellMinus1,
                    halfRowHeightMinus1
            );
            currentColorIndex = ((tempValue & 0x2) == 0) ? 0 : 511;
            selectColor();
            graphicsTarget.fillRect(originX + columnIndex * cellSize + halfCell,
                    originY + (frameTick >> 1) * rowHeight,
                    halfCellMinus1,
                    halfRowHeightMinus1
            );
        } else {
            tempValue = cellState[columnIndex][gridHeight >> 1];
            currentColorIndex = ((tempValue & 0x4) == 0) ? 0 : 511;
            selectColor();
            graphicsTarget.fillRect(originX + columnIndex * cellSize,
                    originY + (frameTick >> 1) * rowHeight + halfRowHeight,
                    halfCellMinus1,
                    halfRowHeightMinus1
            );
            currentColorIndex = ((tempValue & 0x8) == 0) ? 0 : 511;
            selectColor();
            graphicsTarget.fillRect(originX + columnIndex * cellSize + halfCell,
                    originY + (frameTick >> 1) * rowHeight + halfRowHeight,
                    halfCellMinus1,
                    halfRowHeightMinus1
            );
        }
    }

    /**
     * Random counterpart of drawLeftEdgeRows: nextInt() >>> 30 gives two random bits (0 to 3) in
     * place of cell bits, stepping down by halfRowHeight per tick.
     */
    private static void drawRandomStrip() {
        tempValue = random.nextInt() >>> 30;
        currentColorIndex = ((tempValue & 0x1) == 0) ? 0 : 511;
        selectColor();
        graphicsTarget.fillRect(originX + columnIndex * cellSize,
                originY + frameTick * halfRowHeight,
                halfCellMinus1,
                halfRowHeightMinus1
        );
        currentColorIndex = ((tempValue & 0x2) == 0) ? 0 : 511;
        selectColor();
        graphicsTarget.fillRect(originX + columnIndex * cellSize + halfCell,
                originY + frameTick * halfRowHeight,
                halfCellMinus1,
                halfRowHeightMinus1
        );
    }

    /**
     * Random counterpart of drawRightEdgeRows, painting two random bits at the right edge of g.
     */
    private static void drawRandomStripOnto(Graphics g) {
        tempValue = random.nextInt() >>> 30;
        currentColorIndex = ((tempValue & 0x1) == 0) ? 0 : 511;
        selectColor(g);
        g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight, halfCellMinus1, halfRowHeightMinus1);
        currentColorIndex = ((tempValue & 0x2) == 0) ? 0 : 511;
        selectColor(g);
        g.fillRect((gridWidth - 1) * cellSize + halfCell, columnIndex * rowHeight + halfCell, halfCellMinus1, halfRowHeightMinus1);
    }

    /**
     * Consumes the history four bytes at a time while four are unread, joined little-endian. Each
     * word carries three points, bits 0-9, 10-19 and 20-29, of two 5-bit coordinates on the 32 by
     * 32 bin grid; the first takes its colour from bit 30, the others from bit 31. Example: low
     * bits 0x421 give the point (1, 1). Fewer than four unread bytes wait for a later paint.
     */
    public static final void drawHistoryFine() {
        while (history.head >= history.tail + 4) {
            tempValue = history.buffer[history.tail] + (history.buffer[history.tail + 1] << 8) +
                    (history.buffer[history.tail + 2] << 16) + (history.buffer[history.tail + 3] << 24);
            history.tail = history.tail + 4;
            gridX = (tempValue) & 0x1F;
            gridY = (tempValue >>> 5) & 0x1F;
            currentColorIndex = ((tempValue & 0x40000000) == 0) ? 7 : 455;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
            tempValue = tempValue >>> 10;
            gridX = (tempValue) & 0x1F;
            gridY = (tempValue >>> 5) & 0x1F;
            currentColorIndex = ((tempValue & 0x200000) == 0) ? 63 : 448;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
            tempValue = tempValue >>> 10;
            gridX = (tempValue) & 0x1F;
            gridY = (tempValue >>> 5) & 0x1F;
            currentColorIndex = ((tempValue & 0x800) == 0) ? 504 : 56;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
        }
    }

    /**
     * Two points per word, low half first: 6-bit x and y on a 64 by 64 grid, and colour 16 times
     * the half's top four bits, ORed with 3 for the first point and 7 for the second.
     */
    public static final void drawHistoryMedium() {
        while (history.head >= history.tail + 4) {
            tempValue = history.buffer[history.tail] + (history.buffer[history.tail + 1] << 8) +
                    (history.buffer[history.tail + 2] << 16) + (history.buffer[history.tail + 3] << 24);
            history.tail = history.tail + 4;
            gridX = (tempValue) & 0x3F;
            gridY = (tempValue >>> 6) & 0x3F;
            currentColorIndex = ((tempValue >>> 8) & 240) | 3;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
            tempValue = tempValue >>> 16;
            gridX = (tempValue) & 0x3F;
            gridY = (tempValue >>> 6) & 0x3F;
            currentColorIndex = ((tempValue >>> 8) & 240) | 7;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale,
                    originY + originY + gridY * cellDrawHeight, cellDrawWidth, cropRows);
        }
    }

    /**
     * Two points per word with 7-bit x and y on a 128 by 128 grid; the half's top two bits k give
     * index 32+64k for the first point (32, 96, 160 or 224) and 31+64k for the second.
     */
    public static final void drawHistoryCoarse() {
        while (history.head >= history.tail + 4) {
            tempValue = history.buffer[history.tail] + (history.buffer[history.tail + 1] << 8) +
                    (history.buffer[history.tail + 2] << 16) + (history.buffer[history.tail + 3] << 24);
            history.tail = history.tail + 4;
            gridX = (tempValue) & 0x7F;
            gridY = (tempValue >>> 7) & 0x7F;
            currentColorIndex = 32 + 64 * ((tempValue >> 14) & 3);
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
            tempValue = tempValue >>> 16;
            gridX = (tempValue) & 0x7F;
            gridY = (tempValue >>> 7) & 0x7F;
            currentColorIndex = 31 + 64 * ((tempValue >> 14) & 3);
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
        }
    }

    /**
     * Two points per word with 8-bit x and y on a 256 by 256 grid, in fixed colours 255 and 240.
     */
    public static final void drawHistoryCoarsest() {
        while (history.head >= history.tail + 4) {
            tempValue = history.buffer[history.tail] + (history.buffer[history.tail + 1] << 8) +
                    (history.buffer[history.tail + 2] << 16) + (history.buffer[history.tail + 3] << 24);
            history.tail = history.tail + 4;
            gridX = (tempValue) & 0xFF;
            gridY = (tempValue >>> 8) & 0xFF;
            currentColorIndex = 255;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
            tempValue = tempValue >>> 16;
            gridX = (tempValue) & 0xFF;
            gridY = (tempValue >>> 8) & 0xFF;
            currentColorIndex = 240;
            selectColor();
            graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + gridY * cellDrawHeight, cellDrawWidth,
                    cropRows);
        }
    }

    /**
     * Zeroes all 256 counts; in the histogram views the screen is cleared too, so no stale bars
     * remain.
     */
    public static final void clearHistogram() {
        for (tempValue = 256; tempValue-- > 0; /* nothing */)
            colorHistogram[tempValue] = 0;
        if ((viewMode == 8) || (viewMode == 9)) clearBackground(graphicsTarget);
    }

    /**
     * Incremental form of view 8: each unread byte adds one cell to the top of its bar. After each
     * word one random bin is checked, and if it exceeds 255 the whole histogram restarts; other
     * bins can pass 255 before a check lands on them.
     */
    public static final void accumulateHistory() {
        while (history.head >= history.tail + 4) {
            plotHistogramBar(history.buffer[history.tail] & 255);
            plotHistogramBar(history.buffer[history.tail + 1] & 255);
            plotHistogramBar(history.buffer[history.tail + 2] & 255);
            plotHistogramBar(history.buffer[history.tail + 3] & 255);
            history.tail = history.tail + 4;
            // nextInt() >>> 24 lies in 0..255, a valid bin index.
            if (colorHistogram[random.nextInt() >>> 24] > 255)
                clearHistogram();

        }
    }

    /**
     * Increments one count and paints only the new top cell, at row 255 minus the new count. It
     * sets the colour directly and updates lastColorIndex to keep the cache correct.
     */
    public static final void plotHistogramBar(int value) {
        colorHistogram[value]++;
        gridX = value;
        gridY = colorHistogram[value];
        currentColorIndex = value | 32;
        graphicsTarget.setColor(palette[currentColorIndex]);
        lastColorIndex = currentColorIndex;
        graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + (255 - gridY) * cellDrawHeight, cellDrawWidth,
                cropRows);
    }

    /**
     * Full redraw of view 8: bin b with count n fills rows 255-n through 255, n+1 cells in colour
     * b | 32.
     */
    public static final void drawHistogramBars() {
        for (gridX = 256; gridX-- > 0; /* nothing */) {
            gridY = colorHistogram[gridX];
            currentColorIndex = gridX | 32;
            graphicsTarget.setColor(palette[currentColorIndex]);
            if (gridY > 0)
                for (tempValue = gridY + 1; tempValue-- > 0; /* nothing */) {
                    graphicsTarget.fillRect(gridX * cellWidthScale, (255 - tempValue) * cellDrawHeight, cellDrawWidth,
                            cropRows);
                }
        }
        // Colours were set directly in the loop, so the cache is updated once at the end.
        lastColorIndex = currentColorIndex;
    }

    /**
     * Incremental form of view 9: counts four bytes, then redraws the whole sorted histogram, so
     * each word costs a sort of 256 counts and up to 256 bars; the random-bin check restarts on a
     * cleared screen.
     */
    public static final void accumulateAndDraw() {
        while (history.head >= history.tail + 4) {
            int value1 = history.buffer[history.tail] & 255;
            colorHistogram[value1]++;
            int value2 = history.buffer[history.tail + 1] & 255;
            colorHistogram[value2]++;
            int value3 = history.buffer[history.tail + 2] & 255;
            colorHistogram[value3]++;
            int value4 = history.buffer[history.tail + 3] & 255;
            colorHistogram[value4]++;
            history.tail = history.tail + 4;
            drawSortedHistogramRows();
            if (colorHistogram[random.nextInt() >>> 24] > 255) {
                clearBackground(graphicsTarget);
                clearHistogram();
            }
        }
    }

    /**
     * Sorts a copy of the counts ascending, so the smallest count is at the left and the largest
     * at column 255, and colours follow column position (bit 5 cleared), not byte value. With bins
     * four or more rows tall it fills one rectangle for each of the count+1 rows; otherwise one
     * per bin, rising from row 255 minus its count.
     */
    public static final void drawSortedHistogram() {
        for (tempValue = 256; tempValue-- > 0; /* nothing */)
            sortedHistogram[tempValue] = colorHistogram[tempValue];
        Arrays.sort(sortedHistogram);
        if (visibleRows != visibleRowsMinus1) {
            for (gridX = 256; gridX-- > 0; /* nothing */) {
                gridY = sortedHistogram[gridX];
                currentColorIndex = gridX & 223;
                graphicsTarget.setColor(palette[currentColorIndex]);
                if (gridY > 0)
                    for (tempValue = gridY + 1; tempValue-- > 0; /* nothing */) {
                        graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + (255 - tempValue) * cellDrawHeight,
                                cellDrawWidth, gridY * cellDrawHeight);
                    }
            }
        } else {
            for (gridX = 256; gridX-- > 0; /* nothing */) {
                gridY = sortedHistogram[gridX];
                currentColorIndex = gridX & 223;
                graphicsTarget.setColor(palette[currentColorIndex]);
                if (gridY > 0) {
                    graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + (255 - gridY) * cellDrawHeight, cellDrawWidth,
                            gridY * cellDrawHeight);
                }
            }
        }
        lastColorIndex = currentColorIndex;
    }

    /**
     * Same sort and layout as drawSortedHistogram, but each rectangle is one bin tall;
     * accumulateAndDraw calls it after each word.
     */
    public static final void drawSortedHistogramRows() {
        for (tempValue = 256; tempValue-- > 0; /* nothing */)
            sortedHistogram[tempValue] = colorHistogram[tempValue];
        Arrays.sort(sortedHistogram);
        if (visibleRows != visibleRowsMinus1) {
            for (gridX = 256; gridX-- > 0; /* nothing */) {
                gridY = sortedHistogram[gridX];
                currentColorIndex = gridX & 223;
                graphicsTarget.setColor(palette[currentColorIndex]);
                if (gridY > 0)
                    for (tempValue = gridY + 1; tempValue-- > 0; /* nothing */) {
                        graphicsTarget.fillRect(originX + gridX * cellWidthScale, originY + (255 - tempValue) * cellDrawHeight,
                                cellDrawWidth, cropRows);
                    }
            }
        } else {
            for (gridX = 256; gridX-- > 0; /* nothing */) {
                gridY = sortedHistogram[gridX];
                currentColorIndex = gridX & 223;
                graphicsTarget.setColor(palette[currentColorIndex]);
                if (gridY > 0) {
                    graphicsTarget.fillRect(originX + gridX * cellWidthScale, (255 - gridY) * cellDrawHeight, cellDrawWidth, cropRows);
                }
            }
        }
        lastColorIndex = currentColorIndex;
    }

    /**
     * Adds one half-band of the downward trace for each column, only while R2D.running is 0;
     * R2D.useNativeGenerator 0 selects cell bits, any other value random bits. Example: gridHeight
     * 64 wraps frameTick at 128, restarting at the top after 64 bands; earlier bands stay until
     * overdrawn.
     */
    public static final void scrollDown() {
        if (R2D.running == 0) {
            if (R2D.useNativeGenerator == 0) {
                for (columnIndex = gridWidth; columnIndex-- > 0; /* nothing */) {
                    drawLeftEdgeRows();
                }
            } else {
                for (columnIndex = gridWidth; columnIndex-- > 0; /* nothing */) {
                    drawRandomStrip();
                }
            }
            frameTick = (frameTick + 1) % (gridHeight << 1);
        }
    }

    /**
     * Shifts R2D_Canvas.backBuffer left by halfCell pixels by drawing it onto itself, then paints
     * the newest column at the right edge for each band, only while R2D.running is 0.
     */
    public static final void scrollLeft() {
        if (R2D.running == 0) {
            Graphics g = R2D_Canvas.backBuffer.getGraphics();
            g.drawImage(R2D_Canvas.backBuffer, -halfCell, 0, null);
            if (R2D.useNativeGenerator == 0) {
                for (columnIndex = gridWidth; columnIndex-- > 0; /* nothing */) {
                    drawRightEdgeRows(g);
                }
            } else {
                for (columnIndex = gridWidth; columnIndex-- > 0; /* nothing */) {
                    drawRandomStripOnto(g);
                }
            }
            // Unlike scrollDown's counter this is not wrapped; only its parity is read.
            frameTick++;
        }
    }

    /**
     * Records g and resets the colour cache because g's current colour is unknown, then either
     * clears and redraws the whole view or draws only what arrived since the last call. Views 4 to
     * 9 set their bin layout only on the full-redraw path, so incremental paints use the layout
     * from the last full redraw.
     */
    public static final void paint(Graphics g) {
        graphicsTarget = g;
        lastColorIndex = -1;
        if (redrawNeeded) {
            graphicsTarget.setColor(Color.black);
            // 9999 pixels covers any canvas up to that size without reading its dimensions.
            graphicsTarget.fillRect(0, 0, 9999, 9999);
            switch (viewMode) {
                case 0: {
                    switch (renderMode) {
                        case 0:
                            for (gridX = gridWidth; gridX-- > 0; /* nothing */) {
                                for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                                    drawCellXor();
                                }
                            }
                            break;
                    }
                    break;
                }
                case 2: {
                    scrollLeft();
                    break;
                }
                case 3: {
                    scrollDown();
                    break;
                }
                case 4: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 32);
                    drawHistoryFine();
                    break;
                }
                case 5: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 64);
                    drawHistoryMedium();
                    break;
                }
                case 6: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 128);
                    drawHistoryCoarse();
                    break;
                }
                case 7: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 256);
                    drawHistoryCoarsest();
                    break;
                }
                case 8: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 256);
                    drawHistogramBars();
                    break;
                }
                case 9: {
                    computeCellCounts(screenWidthPx, screenHeightPx, 256);
                    drawSortedHistogram();
                    break;
                }
            }
            // Full redraws repeat until frameCountdown goes negative: from 2 that is three paints
            // (to 1, 0, -1); from any negative value, one.
            frameCountdown--;
            if (frameCountdown < 0)
                redrawNeeded = false;
        } else {
            switch (viewMode) {
                case 0: {
                    switch (renderMode) {
                        case 0:
                            // With R2D.frameSkip non-zero every cell is drawn in full; with 0 only
                            // fields that differ between cellState and nextCellState are drawn.
                            if (R2D.frameSkip != 0) {
                                for (gridX = gridWidth; gridX-- > 0; /* nothing */) {
                                    for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                                        drawCellXor();
                                    }
                                }
                            } else {
                                for (gridX = gridWidth; gridX-- > 0; /* nothing */) {
                                    for (gridY = gridHeight; gridY-- > 0; /* nothing */) {
                                        drawCellDiff();
                                    }
                                }
                            }
                            break;
                    }
                    break;
                }
                case 2: {
                    scrollLeft();
                    break;
                }
                case 3: {
                    scrollDown();
                    break;
                }
                case 4: {
                    drawHistoryFine();
                    break;
                }
                case 5: {
                    drawHistoryMedium();
                    break;
                }
                case 6: {
                    drawHistoryCoarse();
                    break;
                }
                case 7: {
                    drawHistoryCoarsest();
                    break;
                }
                case 8: {
                    accumulateHistory();
                    break;
                }
                case 9: {
                    accumulateAndDraw();
                    break;
                }
            }
        }
    }

    /**
     * Passes the two alternating interior tables, and the border table when edgesCleared is false,
     * to WormRule.invertPermutation; advanceGeneration reads these same arrays on its next call.
     */
    public static final void loadRuleTables() {
        WormRule.invertPermutation(WormRule.rulePermutation);
        WormRule.invertPermutation(WormRule.splitMergeTable);
        if (!edgesCleared) WormRule.invertPermutation(WormRule.mirrorTable);
    }
    /**
     * setCellSize and computeCellCounts consult this to switch to three-quarter-height rows.
     */
    public static final boolean isModeZero(){
        if(renderMode==0)
            return true;
        return false;
    }

}
