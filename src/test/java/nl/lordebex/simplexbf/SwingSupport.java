package nl.lordebex.simplexbf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Runs the windows' code on the event thread and answers their dialogs as a person would. */
final class SwingSupport {

    private SwingSupport() {
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Must be called off the event thread, since invokeAndWait throws there. A failure from
        // the call is rethrown as is, not wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    static void run(Runnable r) throws Exception {
        // An exception thrown by r reaches the caller wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    /** Starts r on the event thread without waiting: r opens a dialog that the test answers. */
    static CompletableFuture<Void> later(Runnable r) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable t) {
                // Throwable is caught so that a failed assertion inside r also fails the future.
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    static void await(CompletableFuture<Void> done) throws Exception {
        // This times out after 20 s if a dialog is left unanswered. A failure of r arrives as an
        // ExecutionException.
        done.get(20, TimeUnit.SECONDS);
        // The empty task lets events that r queued run before the test reads any state.
        run(() -> { });
    }

    /** Waits for a showing dialog that holds a component of the type, and gives that component. */
    static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
        // Polls every 50 ms for up to 20 s. Windows are read on the event thread.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        T c = find((Container) w, type);
                        if (c != null)
                            return c;
                    }
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Answers the next option dialog: an Integer such as JOptionPane.YES_OPTION, or an option's text. */
    static JOptionPane answer(Object value) throws Exception {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        // Setting the value closes the pane. An Integer answers a confirm dialog; text must equal
        // one of its options.
        run(() -> pane.setValue(value));
        return pane;
    }

    static JFileChooser chooseFile(File file) throws Exception {
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        run(() -> {
            chooser.setSelectedFile(file);
            // Closes the chooser as its approve button would, with the file exactly as given.
            chooser.approveSelection();
        });
        return chooser;
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        return find(root, type, c -> true);
    }

    /** The first component of the type below root that the test accepts, or null. */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            // The search is depth-first; root itself is never tested.
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T inner = find((Container) c, type, test);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    /** Antialiased edges may be a unit or two off in a channel. */
    static void assertColour(Color expected, int rgb) {
        Color got = new Color(rgb);
        // The tolerance is 3 per channel, so 255 against 252 still passes.
        if (Math.abs(got.getRed() - expected.getRed()) > 3 || Math.abs(got.getGreen() - expected.getGreen()) > 3
                || Math.abs(got.getBlue() - expected.getBlue()) > 3)
            throw new AssertionError("expected " + expected + " but was " + got);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Only fields declared on o's own class are found. A wrong T shows up as a
        // ClassCastException at the caller.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** A standalone editor as SimpleXBF.main makes it, with no SimpleXBF.ini left by another test. */
    static SimpleXBF standalone() throws Exception {
        new File("SimpleXBF.ini").delete();
        return onEdt(() -> {
            SimpleXBF w = new SimpleXBF(true);
            w.setVisible(true);
            return w;
        });
    }

    static void disposeAll() throws Exception {
        run(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof SimpleXBF)
                    f.dispose();
        });
    }
}
