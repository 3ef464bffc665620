// Stand-in for the album host's application context: the host application can't be had from any registry.
package se.datadosen.jalbum;

/** The one context of the running program: the host's window and its engine. */
public class JAlbumContext {

    private static JAlbumContext instance;

    private final JAlbumFrame frame = new JAlbumFrame();
    private final AlbumEngine engine = new AlbumEngine();

    private JAlbumContext() {
    }

    public static synchronized JAlbumContext getInstance() {
        if (instance == null)
            instance = new JAlbumContext();
        return instance;
    }

    public JAlbumFrame getFrame() {
        return frame;
    }

    public AlbumEngine getEngine() {
        return engine;
    }
}
