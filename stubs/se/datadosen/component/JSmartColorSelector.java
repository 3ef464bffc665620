// Stand-in for the album host's colour selector component: the host application can't be had from any registry.
package se.datadosen.component;

/** A colour selector, as the host's settings screens use it. */
public class JSmartColorSelector extends JColorSelector {
}
