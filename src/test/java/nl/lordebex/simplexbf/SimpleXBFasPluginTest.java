/*
 * Loads SimpleXBFasPlugin by class name, gives it a PluginContext holding the chosen images,
 * checks the one context-menu item it adds and clicks it to open the editor. The album's user
 * variables are a map the test owns and installs in the host engine before each test. Filters can
 * be put there beforehand as filter1, filter2 and so on, and the editor's saves are read back from
 * it. Each filter value is the space-separated key=value text that paramsToProps reads.
 * SimpleXBF.ini is deleted first and SimpleXBF frames are disposed after, so no window state
 * carries between tests.
 */
package nl.lordebex.simplexbf;

import static nl.lordebex.simplexbf.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.JAlbumContext;
import se.datadosen.jalbum.JAlbumPlugin;
import se.datadosen.jalbum.PluginContext;

/** The plug-in's jobs, with the plug-in loaded and its menu item clicked as the album host does. */
class SimpleXBFasPluginTest {

    @TempDir
    File dir;

    /**
     * Tests put filters here before the editor opens and read saved filters from here afterwards.
     */
    Map<String, String> userVars = new LinkedHashMap<>();

    @BeforeEach
    void emptyAlbum() {
        // The ini sits in the working folder and could hold a window size or state left by another
        // test.
        new File("SimpleXBF.ini").delete();
        JAlbumContext.getInstance().getEngine().setUserVariables(userVars);
    }

    @AfterEach
    void closeWindows() throws Exception {
        disposeAll();
    }

    File image(String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        // A new TYPE_INT_RGB image is all black, and only its size matters to these tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Loads the plug-in, selects the images and clicks its context-menu item: gives the editor opened. */
    SimpleXBF openEditor(File... images) throws Exception {
        AlbumObject[] selected = new AlbumObject[images.length];
        for (int i = 0; i < images.length; i++)
            selected[i] = new AlbumObject(images[i]);
        PluginContext context = new PluginContext(selected);
        // The plug-in is created through its no-argument constructor and used only through the
        // JAlbumPlugin interface.
        JAlbumPlugin plugin = (JAlbumPlugin) Class.forName("nl.lordebex.simplexbf.SimpleXBFasPlugin")
                .getDeclaredConstructor().newInstance();
        // init runs on the event thread because it builds Swing menu items.
        run(() -> plugin.init(context));
        assertEquals(1, context.getContextMenuItems().size());
        JMenuItem item = context.getContextMenuItems().get(0);
        assertEquals("Simple XBF", item.getText());
        // onExit must answer true here, before the editor has been opened.
        assertTrue(plugin.onExit());
        run(item::doClick);
        // The editor is found as the showing SimpleXBF frame, and the result is null if none is
        // showing.
        return onEdt(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof SimpleXBF && f.isShowing())
                    return (SimpleXBF) f;
            return null;
        });
    }

    static String params(Properties p) {
        // Entries are joined in the order the Properties entry set gives them, and paramsToProps
        // takes them in any order.
        return p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" "));
    }

    /** Saved filters, each the defaults with its own frame widths. */
    static String savedFilter(String frWidth) throws Exception {
        // Reuses the standalone test's defaults, so a saved filter differs from the defaults only
        // in frWidth.
        Properties p = SimpleXBFTest.defaults();
        p.setProperty("frWidth", frWidth);
        return params(p);
    }

    @Test
    void menuItemOpensTheEditorOnTheFirstSelectedImageScaled() throws Exception {
        SimpleXBF w = openEditor(image("wide.png", 900, 600), image("tall.png", 300, 900));
        BufferedImage shown = field(w, "buffImg");
        // Only the first image, 900 by 600, is shown, and at half its size. The 300 by 900 image
        // is ignored.
        assertEquals(450, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertTrue(((JCheckBox) field(w, "thumbnails")).isEnabled());
    }

    @Test
    void saveStoresTheNextFreeFilterWithItsClassAndFlags() throws Exception {
        SimpleXBF w = openEditor(image("a.png", 600, 400));
        JButton save = field(w, "saveButton");
        // Ticking thumbnails lets the stored flag be told apart from the two flags left false.
        run(((JCheckBox) field(w, "thumbnails"))::doClick);

        // Saving shows two dialogs: a question answered here with YES, then a notice closed with
        // OK. The filter lands under filter1.
        CompletableFuture<Void> done = later(save::doClick);
        answer(JOptionPane.YES_OPTION);
        answer(JOptionPane.OK_OPTION);
        await(done);
        // The stored text adds class=XBorderFilter and all three flags as true or false, and
        // otherwise equals xbfProps.
        Properties saved = w.paramsToProps(userVars.get("filter1"));
        assertEquals("XBorderFilter", saved.getProperty("class"));
        assertEquals("true", saved.getProperty("thumbnails"));
        assertEquals("false", saved.getProperty("closeups"));
        assertEquals("false", saved.getProperty("prescale"));
        assertEquals(field(w, "xbfProps"), saved);
        assertEquals("SimpleXBF  [ filter1 ]", w.getTitle());

        // With filter1, filter2 and filter4 taken, the lowest free number is 3, so the gap is
        // filled rather than 5 used.
        userVars.put("filter2", savedFilter("2,0,0,0"));
        userVars.put("filter4", savedFilter("4,0,0,0"));
        done = later(save::doClick);
        // Choosing the option text New filter stores the same settings as filter3 and leaves
        // filter1 as it was.
        answer("New filter");
        answer(JOptionPane.OK_OPTION);
        await(done);
        assertEquals(userVars.get("filter1"), userVars.get("filter3"));
        assertEquals("SimpleXBF  [ filter3 ]", w.getTitle());
    }

    @Test
    void openFilterListsTheXBorderFiltersAndLoadsTheOneChosen() throws Exception {
        // filter2 is of another class and must be left out of the Open menu. The menu lists
        // filter1 and filter3, each label starting with its key and =.
        userVars.put("filter1", savedFilter("3,0,0,0"));
        userVars.put("filter2", "class=OtherFilter width=3");
        userVars.put("filter3", savedFilter("7,0,0,0"));
        SimpleXBF w = openEditor(image("a.png", 600, 400));
        JMenu open = field(w, "menu2A");
        assertEquals(2, open.getItemCount());
        assertTrue(open.getItem(0).getText().startsWith("filter1="));
        assertTrue(open.getItem(1).getText().startsWith("filter3="));

        // Picking filter3 loads its widths into xbfProps and the first spinner, and puts its name
        // in the title.
        run(open.getItem(1)::doClick);
        assertEquals("7,0,0,0", ((Properties) field(w, "xbfProps")).getProperty("frWidth"));
        assertEquals(7, ((JSpinner) field(w, "frWidth1")).getValue());
        assertEquals("SimpleXBF  [ filter3 ]", w.getTitle());
    }

    @Test
    void removeFilterMovesTheLaterFiltersDownAndResets() throws Exception {
        userVars.put("filter1", savedFilter("3,0,0,0"));
        userVars.put("filter2", savedFilter("5,0,0,0"));
        userVars.put("filter3", savedFilter("7,0,0,0"));
        String third = userVars.get("filter3");
        SimpleXBF w = openEditor(image("a.png", 600, 400));
        // The second menu item is filter2, loaded here so that it becomes the filter removed.
        run(((JMenu) field(w, "menu2A")).getItem(1)::doClick);

        // Removal asks for YES and then shows a notice. Afterwards filter3's text sits under
        // filter2, only two filters remain, and the editor is back on the defaults with no name in
        // the title.
        CompletableFuture<Void> done = later(((JMenuItem) field(w, "menu2B"))::doClick);
        answer(JOptionPane.YES_OPTION);
        answer(JOptionPane.OK_OPTION);
        await(done);
        assertEquals(2, userVars.size());
        assertEquals(third, userVars.get("filter2"));
        assertEquals(SimpleXBFTest.defaults(), field(w, "xbfProps"));
        assertEquals("SimpleXBF  [  ]", w.getTitle());
    }
}
