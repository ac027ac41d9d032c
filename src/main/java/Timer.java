/**
 * Holds a private counter that reset sets back to zero.
 */
public class Timer {
    private int count = 0;

    public final void reset() {
        count = 0;
    }
}
