// Stand-in for the album host's tag parsing exception: the host application can't be had from any registry.
package se.datadosen.tags;

/** Thrown for attribute text that can't be read, such as a quote that is never closed. */
public class ElementException extends Exception {

    public ElementException(String message) {
        super(message);
    }
}
