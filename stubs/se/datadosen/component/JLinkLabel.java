// Stand-in for the album host's link label component: the host application can't be had from any registry.
package se.datadosen.component;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/** A label that shows text; a click opens its url in the desktop's browser, where the desktop has one. */
public class JLinkLabel extends JLabel {

    public JLinkLabel(final String url, String text) {
        super(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    return;
                try {
                    Desktop.getDesktop().browse(new URI(url.replace(" ", "%20")));
                } catch (Exception ex) {
                    // no browser could be opened: the label stays as it is
                }
            }
        });
    }
}
