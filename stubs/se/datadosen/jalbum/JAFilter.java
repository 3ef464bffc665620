// Stand-in for the album host's image filter interface: the host application can't be had from any registry.
package se.datadosen.jalbum;

import java.awt.image.BufferedImage;
import java.util.Map;

/** An image filter that the host applies to album images; vars holds the filter's parameters. */
public interface JAFilter {

    BufferedImage filter(BufferedImage bi, Map vars);
}
