import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
	This class writes the pixels of an image producer to a stream as a PNG.
	
	@see R2D#saveImage(String)
*/
public class ImageEncoder
{
	/** Where the pixels come from. */
	private ImageProducer producer;
	
	/** Where the PNG goes. */
	private OutputStream stream;
	
	/**
		Grabs the producer's pixels and writes them to the stream as a PNG.
	*/
	public final void encode() throws IOException, InterruptedException
	{
		PixelGrabber grabber = new PixelGrabber (Toolkit.getDefaultToolkit().createImage (producer), 0, 0, -1, -1, true);
		grabber.grabPixels();
		int width = grabber.getWidth();
		int height = grabber.getHeight();
		BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB (0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
		ImageIO.write (image, "png", stream);
	}
	
	/**
		Creates an encoder for the given producer and stream; no caller gives the int a meaning.
	*/
	public ImageEncoder (ImageProducer producer, OutputStream stream, int unused)
	{
		this.producer = producer;
		this.stream = stream;
	}
}

/* end of file ImageEncoder.java */
