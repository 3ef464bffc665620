/*
 * Drives the standalone editor from start to finish. Each test builds a window through
 * standalone(), which first deletes SimpleXBF.ini, then works the window's private controls on the
 * event thread and checks xbfProps, the control values and the preview image. Actions that open a
 * dialog are started with later, so the test thread can answer the chooser or option pane, and
 * await then lets the action finish before anything is read. Expected values come from
 * defaultSettings.xml and from an XBorderFilter built with those properties, so the checks follow
 * whatever the defaults hold. closeWindows disposes every SimpleXBF frame after each test.
 */
package nl.lordebex.simplexbf;

import static nl.lordebex.simplexbf.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.util.BeanBinder;

/** The standalone editor's jobs, each started as SimpleXBF.main starts the editor. */
class SimpleXBFTest {

    /**
     * JUnit gives each test a fresh folder here, and recipes and the stored default folder are
     * written into it.
     */
    @TempDir
    File dir;

    @AfterEach
    void closeWindows() throws Exception {
        // This runs after failed tests too, so a window left showing by one test can't be found by
        // the next test's lookups.
        disposeAll();
    }

    /**
     * Reads the bundled resource that the editor's xbfProps must equal at start and after a reset,
     * in the Java properties XML format.
     */
    static Properties defaults() throws Exception {
        Properties p = new Properties();
        try (InputStream in = SimpleXBF.class.getResourceAsStream("defaultSettings.xml")) {
            p.loadFromXML(in);
        }
        return p;
    }

    /**
     * Saved recipes and SimpleXBF.ini are read back whole, so a saved file can be compared as one
     * Properties object.
     */
    static Properties load(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.loadFromXML(in);
        }
        return p;
    }

    static BufferedImage preview(SimpleXBF w) throws Exception {
        JLabel photo = field(w, "photoLabel");
        // The preview is the icon of photoLabel, and the casts expect an ImageIcon over a
        // BufferedImage. Any other icon fails the test with a ClassCastException.
        return (BufferedImage) ((ImageIcon) photo.getIcon()).getImage();
    }

    static Dimension previewSize(SimpleXBF w) throws Exception {
        BufferedImage p = preview(w);
        return new Dimension(p.getWidth(), p.getHeight());
    }

    /** Clicks a colour selector and picks the colour in the chooser that it opens. */
    static void pick(JComponent selector, Color color) throws Exception {
        // The click (a single click at 2,2) is posted with later because the selector's click
        // handler waits in a modal JColorChooser dialog. Meanwhile the test thread finds that
        // chooser and presses its OK button.
        CompletableFuture<Void> done = later(() -> selector.dispatchEvent(
                new MouseEvent(selector, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
        JColorChooser chooser = awaitDialog(JColorChooser.class);
        // OK is searched for in the chooser's whole dialog window, because the buttons sit outside
        // the JColorChooser panel itself.
        JButton ok = onEdt(() -> find(SwingUtilities.getWindowAncestor(chooser), JButton.class,
                b -> "OK".equals(b.getText())));
        // Setting the colour and pressing OK in one event-thread step makes the dialog close with
        // the new colour, not the one it opened with.
        run(() -> {
            chooser.setColor(color);
            ok.doClick();
        });
        // await waits for the click handler and then flushes the events it queued, so the preview
        // has been redrawn before it is read.
        await(done);
    }

    @Test
    void startShowsTheBundledImageThroughTheDefaultFilter() throws Exception {
        SimpleXBF w = standalone();
        Properties defaults = defaults();
        XBorderFilter xbf = new XBorderFilter();
        BeanBinder.setProperties(xbf, defaults);
        BufferedImage image1 = ImageIO.read(SimpleXBF.class.getResource("image1.jpg"));

        // An empty bracket in the title means no recipe or filter name is being edited.
        assertEquals("SimpleXBF [ ]", w.getTitle());
        // The expected size is what XBorderFilter reports for image1.jpg under the defaults, so
        // this check holds for any default frame widths.
        assertEquals(xbf.getModifiedSize(new Dimension(image1.getWidth(), image1.getHeight()), defaults),
                previewSize(w));
        assertEquals(defaults, field(w, "xbfProps"));
        // Standalone, these flags are disabled, while SimpleXBFasPluginTest finds thumbnails
        // enabled when the editor is opened as a plug-in.
        for (String flag : new String[] { "thumbnails", "closeups", "prescale" })
            assertFalse(((JCheckBox) field(w, flag)).isEnabled(), flag);
    }

    @Test
    void editingAControlChangesItsSettingAndRedrawsThePreview() throws Exception {
        SimpleXBF w = standalone();
        Dimension before = previewSize(w);
        JSpinner frWidth1 = field(w, "frWidth1");

        // Only the first entry of frWidth follows the first spinner, and the other widths keep
        // their defaults of 10, 1 and 0.
        run(() -> frWidth1.setValue(6));
        assertEquals("6,10,1,0", ((Properties) field(w, "xbfProps")).getProperty("frWidth"));
        // The default first width is 1, as the reset test shows, so 6 adds 5 pixels per side,
        // which is 10 across and 10 down.
        assertEquals(new Dimension(before.width + 10, before.height + 10), previewSize(w));

        pick(field(w, "frCol2"), Color.red);
        // Only the second colour of the frame changes, so frCol2 drives the second frame step.
        assertEquals("000000,ff0000,808080,ffffff", ((Properties) field(w, "xbfProps")).getProperty("frCol"));
        // Counted from the left edge, x 9 lies past the 6-pixel first step and inside the 10-pixel
        // second step.
        assertColour(Color.red, preview(w).getRGB(9, before.height / 2));
    }

    @Test
    void backgroundPickedOrTypedReachesTheFilterAndTheWindow() throws Exception {
        SimpleXBF w = standalone();
        JComponent panel = field(w, "panelA");

        pick(field(w, "bgCol"), Color.blue);
        BufferedImage p = preview(w);
        // The pick must reach both the filter (the preview's top-right pixel) and the window
        // (panelA's background).
        assertColour(Color.blue, p.getRGB(p.getWidth() - 1, 0));
        assertEquals(Color.blue, panel.getBackground());

        JTextField typed = field(w, "bgColTF");
        run(() -> {
            typed.setText("ff0000");
            // postActionEvent fires the field's action the way pressing Enter does. After it, the
            // hex text must be in bgCol, in the preview and on panelA.
            typed.postActionEvent();
        });
        p = preview(w);
        assertEquals("ff0000", ((Properties) field(w, "xbfProps")).getProperty("bgCol"));
        assertColour(Color.red, p.getRGB(p.getWidth() - 1, 0));
        assertEquals(Color.red, panel.getBackground());
    }

    @Test
    void resetBringsTheDefaultsBack() throws Exception {
        SimpleXBF w = standalone();
        Dimension start = previewSize(w);
        JSpinner frWidth1 = field(w, "frWidth1");
        JTextField typed = field(w, "bgColTF");
        // One change to the frame and one to the colour, so the reset has something to undo in
        // both.
        run(() -> {
            frWidth1.setValue(6);
            typed.setText("ff0000");
            typed.postActionEvent();
        });

        run(((JButton) field(w, "resetButton"))::doClick);
        // After the reset, xbfProps, the spinner (1), the hex field (d0d0d0) and the preview size
        // are all back to the start.
        assertEquals(defaults(), field(w, "xbfProps"));
        assertEquals(1, frWidth1.getValue());
        assertEquals("d0d0d0", typed.getText());
        assertEquals(start, previewSize(w));
    }

    @Test
    void saveRecipeForcesItsEndingAndAsksBeforeReplacing() throws Exception {
        SimpleXBF w = standalone();
        JSpinner frWidth1 = field(w, "frWidth1");
        run(() -> frWidth1.setValue(6));

        // menu1A saves through a file chooser. The name is given without its ending, and the file
        // written must be mine.sxbf-recipe, holding exactly xbfProps.
        CompletableFuture<Void> done = later(((AbstractButton) field(w, "menu1A"))::doClick);
        chooseFile(new File(dir, "mine"));
        await(done);
        File saved = new File(dir, "mine.sxbf-recipe");
        assertEquals(field(w, "xbfProps"), load(saved));

        run(() -> frWidth1.setValue(7));
        done = later(((AbstractButton) field(w, "saveButton"))::doClick);
        chooseFile(saved);
        // Saving onto the existing file asks before replacing it. NO leaves the file as it was, so
        // it still holds 6 although the spinner shows 7.
        answer(JOptionPane.NO_OPTION);
        await(done);
        assertEquals("6,10,1,0", load(saved).getProperty("frWidth"));
    }

    @Test
    void loadRecipeFillsTheControlsAndThePreview() throws Exception {
        SimpleXBF w = standalone();
        Dimension start = previewSize(w);
        Properties recipe = defaults();
        // The recipe is the defaults with two changes, written in the same XML form, so after
        // loading xbfProps must equal it exactly.
        recipe.setProperty("frWidth", "9,0,0,0");
        recipe.setProperty("bgCol", "00ff00");
        File file = new File(dir, "r.sxbf-recipe");
        try (OutputStream out = new FileOutputStream(file)) {
            recipe.storeToXML(out, null);
        }

        CompletableFuture<Void> done = later(((AbstractButton) field(w, "menu1B"))::doClick);
        JFileChooser chooser = chooseFile(file);
        await(done);
        // The chooser offers CustomFilter, which lists folders and .sxbf-recipe files.
        assertTrue(Arrays.stream(chooser.getChoosableFileFilters()).anyMatch(f -> f instanceof CustomFilter));
        assertEquals(recipe, field(w, "xbfProps"));
        assertEquals(9, ((JSpinner) field(w, "frWidth1")).getValue());
        assertEquals("00ff00", ((JTextField) field(w, "bgColTF")).getText());
        // The default widths 1,10,1,0 sum to 12 per side, while 9,0,0,0 sums to 9. That is 3 less
        // per side, so each axis shrinks by 6.
        assertEquals(new Dimension(start.width - 6, start.height - 6), previewSize(w));
    }

    @Test
    void closeStoresTheWindowAndTheNextStartRestoresIt() throws Exception {
        SimpleXBF w = standalone();
        JToggleButton autoSize = field(w, "autoSize");
        // This click turns autoSize off, as the next start finds it unselected, so the size and
        // place set here are the ones stored.
        run(() -> {
            autoSize.doClick();
            w.setSize(700, 520);
            w.setLocation(30, 40);
        });
        // defaultDir is set by reflection to the test's folder, so the stored folder can be
        // checked after the restart.
        java.lang.reflect.Field dirField = SimpleXBF.class.getDeclaredField("defaultDir");
        dirField.setAccessible(true);
        dirField.set(w, dir);
        // The close button disposes the window and writes SimpleXBF.ini in the working folder,
        // which new SimpleXBF(true) reads back.
        run(((JButton) field(w, "closeButton"))::doClick);
        assertFalse(w.isDisplayable());

        SimpleXBF next = onEdt(() -> {
            SimpleXBF n = new SimpleXBF(true);
            n.setVisible(true);
            return n;
        });
        JToggleButton nextAutoSize = field(next, "autoSize");
        assertEquals(new Dimension(700, 520), next.getSize());
        assertEquals(new Point(30, 40), next.getLocation());
        assertFalse(nextAutoSize.isSelected());
        // The folder comes back absolute, so it is compared with dir.getAbsoluteFile().
        assertEquals(dir.getAbsoluteFile(), field(next, "defaultDir"));

        run(nextAutoSize::doClick);
        // Turning autoSize back on sizes the window to its preferred size at once.
        assertEquals(next.getPreferredSize(), next.getSize());
        // A WINDOW_CLOSING event, as sent by the window's close box, also disposes the window and
        // stores autosized as true.
        run(() -> next.dispatchEvent(new WindowEvent(next, WindowEvent.WINDOW_CLOSING)));
        assertFalse(next.isDisplayable());
        assertEquals("true", load(new File("SimpleXBF.ini")).getProperty("autosized"));

        // an ini file that can't be read starts the editor as a missing one does
        try (OutputStream out = new FileOutputStream("SimpleXBF.ini")) {
            // A lone opening tag is not complete properties XML, so loading this file fails.
            out.write("<properties>".getBytes());
        }
        assertTrue(((JToggleButton) field(onEdt(() -> new SimpleXBF(true)), "autoSize")).isSelected());
        // The ini lives in the working folder rather than the test's folder, so the test deletes
        // it itself.
        new File("SimpleXBF.ini").delete();
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        SimpleXBF w = standalone();
        CompletableFuture<Void> done = later(((JButton) field(w, "aboutButton"))::doClick);
        // The about box is a modal option pane whose message is a JLabel, and OK ends it.
        JOptionPane about = answer(JOptionPane.OK_OPTION);
        await(done);
        assertTrue(((JLabel) about.getMessage()).getText().contains("version: 1.8.1"));
    }

    @Test
    void filterParametersReadBackAsTheSameProperties() throws Exception {
        SimpleXBF w = standalone();
        Properties defaults = defaults();
        // propsToParams and paramsToProps must round-trip the defaults to equal Properties.
        assertEquals(defaults, w.paramsToProps(w.propsToParams(defaults)));

        // A bare key such as thumbnails, with no =, reads as "true", and a keyed value keeps its
        // commas as written.
        Properties bare = w.paramsToProps("class=XBorderFilter thumbnails frWidth=5,0,2,0");
        assertEquals("true", bare.getProperty("thumbnails"));
        assertEquals("5,0,2,0", bare.getProperty("frWidth"));
    }

    @Test
    void customFilterTakesFoldersAndRecipesOnly() throws Exception {
        CustomFilter filter = new CustomFilter();
        // The recipe files are never created: for anything that isn't a folder, accept looks only
        // at whether the name ends exactly in .sxbf-recipe.
        assertTrue(filter.accept(dir));
        assertTrue(filter.accept(new File(dir, "a.sxbf-recipe")));
        assertFalse(filter.accept(new File(dir, "a.xml")));
        assertFalse(filter.accept(new File(dir, "a.sxbf-recipe.bak")));
    }
}
