// Stand-in for the album host's plug-in interface: the host application can't be had from any registry.
package se.datadosen.jalbum;

/** A plug-in that the album host loads: init is called once with the host's context. */
public interface JAlbumPlugin {

    void init(PluginContext context);

    /** @return true when the host may quit */
    boolean onExit();
}
