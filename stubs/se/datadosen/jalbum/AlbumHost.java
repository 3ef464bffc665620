// Stand-in for the album host application, which can't be had from any registry: it does the host's part
// for the plug-in and no more. It loads the plug-in, shows its context-menu items on a list of the images
// given, and makes an album with the XBorderFilter filters saved in the user variables filter1, filter2, ...
package se.datadosen.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.datadosen.tags.AttributeTokenizer;
import se.datadosen.util.BeanBinder;

/** Start: AlbumHost image files...; the album is written to the folder "album" in the working directory. */
public class AlbumHost {

    static final String PLUGIN = "nl.lordebex.simplexbf.SimpleXBFasPlugin";
    static final String FILTER_PACKAGE = "nl.lordebex.simplexbf.";

    public static void main(String[] args) throws Exception {
        final AlbumObject[] images = new AlbumObject[args.length];
        for (int i = 0; i < args.length; i++)
            images[i] = new AlbumObject(new File(args[i]).getAbsoluteFile());
        final PluginContext context = new PluginContext(images);
        final JAlbumPlugin plugin = (JAlbumPlugin) Class.forName(PLUGIN).getDeclaredConstructor().newInstance();
        SwingUtilities.invokeAndWait(() -> {
            plugin.init(context);
            showWindow(images, context, plugin);
        });
    }

    static void showWindow(AlbumObject[] images, PluginContext context, JAlbumPlugin plugin) {
        JAlbumFrame frame = JAlbumContext.getInstance().getFrame();
        frame.setTitle("Album host (stand-in)");
        String[] names = new String[images.length];
        for (int i = 0; i < images.length; i++)
            names[i] = images[i].getFile().getName();
        JList<String> list = new JList<>(names);
        list.setSelectionInterval(0, images.length - 1);
        JPopupMenu menu = new JPopupMenu();
        for (javax.swing.JMenuItem item : context.getContextMenuItems())
            menu.add(item);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            private void showMenu(MouseEvent e) {
                if (!e.isPopupTrigger())
                    return;
                int row = list.locationToIndex(e.getPoint());
                if (row >= 0 && !list.isSelectedIndex(row))
                    list.setSelectedIndex(row);
                int[] rows = list.getSelectedIndices();
                AlbumObject[] selected = new AlbumObject[rows.length];
                for (int i = 0; i < rows.length; i++)
                    selected[i] = images[rows[i]];
                context.setSelectedAlbumObjects(selected);
                menu.show(list, e.getX(), e.getY());
            }
        });
        JButton make = new JButton("Make album");
        make.addActionListener(e -> makeAlbum(images, new File("album")));
        frame.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        frame.getContentPane().add(make, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (plugin.onExit())
                    System.exit(0);
            }
        });
        frame.setSize(320, 240);
        frame.setVisible(true);
    }

    /** Applies each saved filter to each image, as the host does when it makes an album. */
    static void makeAlbum(AlbumObject[] images, File outDir) {
        outDir.mkdirs();
        Map userVars = JAlbumContext.getInstance().getEngine().getUserVariables();
        for (int n = 1; userVars.containsKey("filter" + n); n++) {
            Map<String, String> params = readParams((String) userVars.get("filter" + n));
            if (!"XBorderFilter".equals(params.get("class")))
                continue;
            for (AlbumObject image : images) {
                try {
                    JAFilter filter = (JAFilter) Class.forName(FILTER_PACKAGE + params.get("class"))
                            .getDeclaredConstructor().newInstance();
                    BeanBinder.setProperties(filter, params);
                    BufferedImage in = ImageIO.read(image.getFile());
                    Dimension reported = ((ModifiesSize) filter).getModifiedSize(
                            new Dimension(in.getWidth(), in.getHeight()), params);
                    BufferedImage out = filter.filter(in, params);
                    File outFile = new File(outDir, image.getFile().getName().replaceFirst("\\.[^.]*$", "")
                            + "-filter" + n + ".png");
                    ImageIO.write(out, "png", outFile);
                    System.out.println("filter" + n + " " + image.getFile().getName() + ": reported "
                            + reported.width + "x" + reported.height + ", made " + out.getWidth() + "x"
                            + out.getHeight() + " -> " + outFile.getPath());
                } catch (Exception ex) {
                    System.out.println("filter" + n + " " + image.getFile().getName() + ": failed: " + ex);
                }
            }
        }
    }

    /** Reads saved filter parameters; a name without a value reads as true. */
    static Map<String, String> readParams(String text) {
        Map<String, String> params = new HashMap<>();
        AttributeTokenizer tokens = new AttributeTokenizer(text);
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextName();
            String value;
            try {
                value = tokens.nextValue();
            } catch (Exception ex) {
                value = null;
            }
            params.put(name, value == null ? "true" : value);
        }
        return params;
    }
}
