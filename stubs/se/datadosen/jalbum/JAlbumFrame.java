// Stand-in for the album host's main window: the host application can't be had from any registry.
package se.datadosen.jalbum;

import javax.swing.JFrame;

/** The host's window. The stand-in has no settings screen, so there is nothing to sync. */
public class JAlbumFrame extends JFrame {

    /** Copies the settings screen into the engine. */
    public void ui2Engine() {
    }

    /** Copies the engine's settings back onto the settings screen. */
    public void engine2UI() {
    }
}
