/**
    File > Quit with double buffering on.
*/
public class QuitDoubleBufferedTest extends QuitTest {
    /**
     * Runs the whole quit path with the Double buffer box ticked, in its own JVM.
     */
    @Override
    boolean doubleBuffered() {
        return true;
    }
}
