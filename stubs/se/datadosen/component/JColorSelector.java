// Stand-in for the album host's colour selector component: the host application can't be had from any registry.
package se.datadosen.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import se.datadosen.util.Colors;

/**
 * A small button that shows its colour. A click opens a colour chooser; a pick sets the colour and
 * fires an ActionEvent to the listeners. A text component tied to it shows the colour as hex, and
 * what is typed there becomes the colour.
 */
public class JColorSelector extends JComponent {

    private Color color = Color.white;
    private JTextComponent textComponent;

    public JColorSelector() {
        setPreferredSize(new Dimension(32, 20));
        setBorder(BorderFactory.createLineBorder(Color.gray));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color picked = JColorChooser.showDialog(JColorSelector.this, "Choose a colour", color);
                if (picked != null) {
                    setColor(picked);
                    fireActionPerformed();
                }
            }
        });
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    protected void fireActionPerformed() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getHTMLColor());
        for (ActionListener l : listenerList.getListeners(ActionListener.class))
            l.actionPerformed(e);
    }

    public void setColor(Color c) {
        color = c;
        if (textComponent != null)
            textComponent.setText(getHTMLColor());
        repaint();
    }

    /** @param s any text that Colors.getHTMLColor takes */
    public void setColor(String s) {
        setColor(Colors.getHTMLColor(s));
    }

    public Color getColor() {
        return color;
    }

    /** @return the colour as hex text, "rrggbb" */
    public String getHTMLColor() {
        return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    @Override
    public String toString() {
        return getHTMLColor();
    }

    /** Ties a text field to the selector: it shows the colour, and a colour typed into it is taken. */
    public void setTextComponent(JTextComponent tc) {
        textComponent = tc;
        tc.setText(getHTMLColor());
        tc.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                takeTypedColor();
            }

            public void removeUpdate(DocumentEvent e) {
                takeTypedColor();
            }

            public void changedUpdate(DocumentEvent e) {
                takeTypedColor();
            }
        });
    }

    private void takeTypedColor() {
        try {
            color = Colors.getHTMLColor(textComponent.getText());
            repaint();
        } catch (IllegalArgumentException notYetAColour) {
            // keeps the last colour until the text is one
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
