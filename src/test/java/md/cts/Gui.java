/*
 * Test helpers that locate the Swing windows the code under test opens and press their buttons.
 * waitForFrame polls the open frames until one of the wanted type is showing. find walks a
 * container's component tree depth first. click uses find to get a button by its exact text and
 * presses it on the event dispatch thread.
 */
package md.cts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds the windows the library opens and answers them as a user would.
 */
public final class Gui {

    private Gui() {
    }

    /** Waits up to 30 s for a visible frame of the given type. */
    public static <T extends Frame> T waitForFrame(Class<T> type) throws InterruptedException {
        // 300 rounds with a 100 ms sleep give the 30 second limit, and frames that exist but are
        // not yet showing are passed over.
        for (int i = 0; i < 300; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (type.isInstance(frame) && frame.isShowing()) {
                    return type.cast(frame);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " appeared");
    }

    /**
     * A matching component is returned before its own children are searched, the first hit in tree
     * order wins, and null means nothing in the tree matched.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Container root, String buttonText) throws Exception {
        AbstractButton button = find(root, AbstractButton.class, b -> buttonText.equals(b.getText()));
        // invokeAndWait blocks until the click's listeners have run on the event dispatch thread;
        // if no button carries the text, button is null and forming the method reference throws
        // NullPointerException.
        SwingUtilities.invokeAndWait(button::doClick);
    }
}
