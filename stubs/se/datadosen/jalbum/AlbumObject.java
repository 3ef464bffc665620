// Stand-in for the album host's album object: the host application can't be had from any registry.
package se.datadosen.jalbum;

import java.io.File;

/** One image of the album, as the host hands it to plug-ins. */
public class AlbumObject {

    private final File file;

    public AlbumObject(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
