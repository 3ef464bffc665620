// Stand-in for the album host's size-changing filter interface: the host application can't be had from any registry.
package se.datadosen.jalbum;

import java.awt.Dimension;
import java.util.Map;

/** A filter whose output size differs from its input: the host asks for that size before filtering. */
public interface ModifiesSize {

    Dimension getModifiedSize(Dimension originalSize, Map vars);
}
