/*
 * Adds a "Simple XBF" item to the jAlbum context menu that opens a SimpleXBF window on the
 * absolute file path of the first selected album object. init must run first, since it stores the
 * context that this lookup reads.
 */
package nl.lordebex.simplexbf;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.JAlbumPlugin;
import se.datadosen.jalbum.PluginContext;

public class SimpleXBFasPlugin implements JAlbumPlugin {

    private PluginContext context;
    private String currentSelected;
    private Image image;

    public SimpleXBFasPlugin() {

    }

    public void init(PluginContext pc) {
        context = pc;
        
        JMenuItem mi = new JMenuItem("Simple XBF");
        mi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {                
                SimpleXBF mainWindow = new SimpleXBF(getSelectedContextImage());
                mainWindow.setVisible(true);
            }
        });
        context.addContextMenuItem(mi);
    }

    /**
     * Reads only index 0 of the selection, so at least one object must be selected when the menu
     * item fires; the path is also kept in currentSelected.
     */
    private String getSelectedContextImage() {
        AlbumObject[] selected = context.getSelectedAlbumObjects();
        currentSelected = selected[0].getFile().getAbsolutePath();
        return currentSelected;
    }

    public boolean onExit() {
        return true; // (true = ok to quit, false = don't quit yet)
    } // onExit()

}
