// Stand-in for the album host's album engine: the host application can't be had from any registry.
package se.datadosen.jalbum;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the album's user variables (name to text), which filters are saved in. */
public class AlbumEngine {

    private Map userVariables = new LinkedHashMap();

    /** @return the live map of the album's user variables */
    public Map getUserVariables() {
        return userVariables;
    }

    public void setUserVariables(Map userVariables) {
        this.userVariables = userVariables;
    }
}
