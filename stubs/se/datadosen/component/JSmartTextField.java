// Stand-in for the album host's text field component: the host application can't be had from any registry.
package se.datadosen.component;

import javax.swing.JTextField;

/** A text field, as the host's settings screens use it. */
public class JSmartTextField extends JTextField {
}
