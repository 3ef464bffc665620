// Stand-in for the album host's plug-in context: the host application can't be had from any registry.
package se.datadosen.jalbum;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/** What the host gives a plug-in: its current selection, and a place for context-menu items. */
public class PluginContext {

    private final List<JMenuItem> contextMenuItems = new ArrayList<>();
    private AlbumObject[] selectedAlbumObjects;

    public PluginContext(AlbumObject[] selectedAlbumObjects) {
        this.selectedAlbumObjects = selectedAlbumObjects;
    }

    /** Keeps the item for the host to show on its context menu. */
    public void addContextMenuItem(JMenuItem item) {
        contextMenuItems.add(item);
    }

    public List<JMenuItem> getContextMenuItems() {
        return contextMenuItems;
    }

    public AlbumObject[] getSelectedAlbumObjects() {
        return selectedAlbumObjects;
    }

    public void setSelectedAlbumObjects(AlbumObject[] selectedAlbumObjects) {
        this.selectedAlbumObjects = selectedAlbumObjects;
    }
}
