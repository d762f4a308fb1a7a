import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
    File > Quit stops the applet on the event thread before System.exit: the path up to the exit.
    It ends the animation thread, so each mode runs in a JVM of its own; this class without
    double buffering, QuitDoubleBufferedTest with it.
*/
public class QuitTest {
    boolean doubleBuffered() {
        return false;
    }

    @Test
    public void quitStopsTheAnimationThread() throws Exception {
        R2D.main(new String[0]);
        // In a fresh JVM the only frame is the one main has just opened.
        R2D applet = (R2D) ((TTAppletFrame) java.awt.Frame.getFrames()[0]).applet;
        R2DTest.waitFor("the first generations", () -> R2D_Grid.generation > 2);
        // tick() does nothing when the box already matches, so the next wait confirms the mode the
        // grid actually draws in.
        R2DTest.tick(R2D.doubleBufferBox, doubleBuffered());
        R2DTest.waitFor("the drawing mode", () -> R2D_Grid.doubleBuffered == doubleBuffered());
        // stop() reports each wait on standard output.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        CountDownLatch stopped = new CountDownLatch(1);
        // stop() runs on the event thread, as File > Quit runs it. The latch shows it returned
        // instead of blocking that thread.
        EventQueue.invokeLater(() -> {
            applet.stop();
            stopped.countDown();
        });
        assertTrue("stop() returns", stopped.await(10, TimeUnit.SECONDS));
        assertEquals(1, R2D.stopped);
        // The join is bounded, so an animation thread that never ends fails the assert instead of
        // hanging the run.
        R2D.thread.join(5000);
        assertFalse(R2D.thread.isAlive());
    }
}
