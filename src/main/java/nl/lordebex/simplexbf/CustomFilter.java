package nl.lordebex.simplexbf;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for SimpleXBF recipes: shows folders and files ending in .sxbf-recipe.
 */
public class CustomFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Matching is case-sensitive, so "a.SXBF-RECIPE" is hidden. Folders pass so the user can
        // browse into them.
        return f.isDirectory() || f.getName().endsWith(".sxbf-recipe");
    }

    @Override
    public String getDescription() {
        return "SimpleXBF recipe (*.sxbf-recipe)";
    }
}
