import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
	This class handles and holds the 2D rendering canvas.
	
	@see Canvas
*/
public class R2D_Canvas extends Canvas implements MouseListener, MouseMotionListener
{
	/** The Java buffering image object... */
	public static Image backBuffer;
	
	/** the associated Java drawing "graphics" object... */
	public static Graphics backGraphics;
	
	/** Layout offsets */
	public static int offsetX = 4;
	public static int offsetY = 4;
	
	/** dimensions of back buffer... */
	public static int bufferWidth, bufferHeight;
	
	/** holds dimensions of the canvas... */
	public static Dimension size = new Dimension();
	
	public static int width, height;
	public static int cellWidth,cellHeight;
	
	/** Last cell size... */
	public static int lastScale = -99;	
	
	public static int scale;
	
	public static boolean skipFrame = false;

	/**
		Create a new offscreen buffer image...
		needed when the canvas is resized...
	*/
	
	public final void createBuffer()
	{
		// Sizes come from R2D_Grid.cellSize, so setCellSize must run first, as update does.
		bufferWidth = R2D_Grid.gridWidth * R2D_Grid.cellSize;
		bufferHeight = R2D_Grid.gridHeight * R2D_Grid.cellSize;
		
		if (R2D_Grid.isModeZero())
		{
			// Mode zero keeps three quarters of the height plus a quarter cell. For example, 10
			// rows of 8 pixels give 80 - 20 + 2 = 62. The width gains half a cell.
			bufferHeight = bufferHeight - (bufferHeight >>> 2) + (R2D_Grid.cellSize >>> 2);
			bufferWidth += (R2D_Grid.cellSize >>> 1);
		}
		
		// createImage gives a buffer only once the canvas is displayable.
		backBuffer = createImage (bufferWidth, bufferHeight);
		
		initGraphics();
		
		// Need to redraw all the cells.
		R2D_Grid.redrawNeeded = true;
	}
	
	public static final void initGraphics()
	{
		backGraphics = backBuffer.getGraphics();
		
		R2D_Grid.originX = 0;
		R2D_Grid.originY = 0;
	}
	
	public static final void forceRedraw()
	{
		// scale is never negative, so -1 always forces a new buffer on the next update.
		R2D_Canvas.lastScale = -1;
		R2D_Canvas.computeLayout();
		// The next update skips one grid paint.
		R2D_Canvas.skipFrame = true;
		R2D_Grid.redrawNeeded = true;
	}
	
	public static void computeLayout()
	{
		width = size.width;
		height = size.height;
		
		cellWidth = width / R2D_Grid.gridWidth;
		// Shifting right then left clears the low bit, so 13 becomes 12.
		cellWidth = cellWidth >>> 1;
		cellWidth = cellWidth << 1;
		
		cellHeight = height / R2D_Grid.gridHeight;
		cellHeight = cellHeight >>> 1;
		cellHeight = cellHeight << 1;
		
		if (R2D_Grid.isModeZero())
		{
			if (R2D_Grid.renderMode != 0)
			{
				cellWidth = width / R2D_Grid.gridWidth;
				// Rounds down to a multiple of 4 here and to a multiple of 8 in renderMode 0.
				cellWidth = cellWidth >>> 2;
				cellWidth = cellWidth << 2;
				
				// For example, height 300 with 10 rows gives 300/3/10 = 10, times 4 = 40.
				cellHeight = height / 3 /R2D_Grid.gridHeight;
				
				cellHeight = cellHeight << 2;
			
			}
			else
			{
				cellWidth = width / R2D_Grid.gridWidth;
				cellWidth = cellWidth >>> 3;
				cellWidth = cellWidth << 3;
				
				// For example, height 300 with 10 rows gives 300/6/10 = 5, times 8 = 40.
				cellHeight = height / 6 / R2D_Grid.gridHeight;
				cellHeight = cellHeight << 3;
			}
		}
		/**
			Use whichever one is smaller.
		*/
		scale = (cellWidth > cellHeight) ? cellHeight: cellWidth;
		
		// Center it.
		offsetX = (width >> 1) - ((R2D_Grid.cellSize * R2D_Grid.gridWidth + (R2D_Grid.cellSize >>> 1)) >>> 1);
		// Offsets use R2D_Grid.cellSize, not the scale just computed.
		offsetY = (height >> 1) - ((R2D_Grid.cellSize * R2D_Grid.gridHeight + (R2D_Grid.cellSize >>> 2)) >>> 1);
		
		if (R2D_Grid.isModeZero())
		{
			offsetY += (R2D_Grid.cellSize * R2D_Grid.gridHeight) >>> 3;
		}
	}
	
	/**
    Do the various basic drawing commands to the image
    buffer - use offscreen image buffer for double buffering...
     */
	
	public final void update(Graphics g)
	{
		// Without double buffering, drawing goes straight to the screen graphics.
		if (!R2D_Grid.doubleBuffered)
		{
			R2D_Canvas.backGraphics = g;
		}
		
		size = getSize();
		
		computeLayout();
		
		if (scale != R2D_Canvas.lastScale)
		{
			R2D_Canvas.lastScale = scale;
			R2D_Grid.setCellSize (scale);
			createBuffer();
			// Clear the old junk.
			g.setColor (Color.black);
			// Clears the canvas only while it is under 9999 pixels each way.
			g.fillRect (0, 0, 9999, 9999);
			R2D_Grid.redrawNeeded = true;
			R2D_Grid.frameCountdown = 1;
		}
		if (!R2D_Grid.doubleBuffered)
		{			
			// Drawing straight to the screen needs the centering offset as origin.
			R2D_Grid.originX = offsetX;
			R2D_Grid.originY = offsetY;
				
			// When R2D.running is 0, each update steps one generation.
			if (R2D.running == 0)
			{
				R2D.stepGeneration();
			}
			if (R2D.messageCount != 0)
			{
				R2D.processMessages();
			}
				
			if (!skipFrame)
			{
				/**
					Draws the grid.
				*/
				R2D_Grid.paint (g);
			}
			else
			{
				skipFrame = false;
			}
		
			R2D.refreshStatus();
		}
		/**
			Transfer the back buffer: the animation thread repaints only the frames it shows.
		*/
			if (R2D_Grid.doubleBuffered || R2D_Grid.viewMode == 2)
			{
			    // The back buffer is drawn at the offset, so its contents start at origin 0.
			    R2D_Grid.originX = 0;
			    R2D_Grid.originY = 0;
				g.drawImage(backBuffer, offsetX, offsetY, this);
		}
	}
	
	public final void paint (Graphics g)
	{
		// AWT calls paint when the contents are lost, so everything is redrawn.
		R2D_Grid.redrawNeeded = true;
		update (g);
	}
	
	/**
		Converts a y pixel coordinate to a grid row; rows are 3/4 high in mode zero.
	*/
	public final int toGridY (int py)
	{
		if (R2D_Grid.isModeZero())
		{
			// Integer division truncates toward zero, so points just above the grid also map to
			// row 0.
			return (py - offsetY) * 4 / 3 /R2D_Grid.halfCell;
		}
		return (py - offsetY) / R2D_Grid.halfCell;
	}
	
	public final void mouseReleased (MouseEvent e)
	{
		R2D.trackMouse = 0;
		R2D.postMessage (R2D.MSG_PAINT, (e.getX() - offsetX)/R2D_Grid.halfCell, toGridY (e.getY()));
	}
	
	public final void mousePressed (MouseEvent e)
	{
		R2D.trackMouse = 1;
		R2D.postMessage (R2D.MSG_PAINT, (e.getX() - offsetX)/R2D_Grid.halfCell, toGridY(e.getY()));
	}

	public final void mouseDragged(MouseEvent e)
	{
		R2D.postMessage (R2D.MSG_PAINT_LINE, (e.getX() - offsetX)/R2D_Grid.halfCell, toGridY(e.getY()));
	}
	
	public final void mouseClicked(MouseEvent e)
	{
	}
	
	public final void mouseEntered(MouseEvent e)
	{
		R2D.postMessage (R2D.MSG_PAINT_START, (e.getX() - offsetX)/R2D_Grid.halfCell, toGridY(e.getY()));
	}
	
	public final void mouseExited(MouseEvent e)
	{
	}
	
	public final void mouseMoved(MouseEvent e)
	{
	}
	
	public R2D_Canvas (R2D applet)
	{
		/**
			Register yourself as a listener to the mouse 
		*/
		addMouseMotionListener (this);
		addMouseListener (this);
	}
}

/* end of file R2D_Canvas.java */
