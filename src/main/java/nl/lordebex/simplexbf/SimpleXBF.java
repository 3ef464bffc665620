/*
 * Provides a Swing editor for XBorderFilter parameters with a live preview. Each constructor
 * builds the widgets, reads window settings from an ini file, loads a preview image into buffImg
 * and loads bundled defaults into xbfProps. It then pushes those defaults into the widgets through
 * updateFields, which ends by filtering the image. From then on each widget handler writes its own
 * key into the shared xbfProps and calls processFilter, which filters the unchanged buffImg and
 * shows the result. Parameter sets leave the editor as "filterN" jAlbum user variables, or as XML
 * recipe files in standalone mode, and the ini file is written when the window closes or on Save.
 */
package nl.lordebex.simplexbf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import se.datadosen.component.JColorSelector;
import se.datadosen.component.JLinkLabel;
import se.datadosen.component.JSmartColorSelector;
import se.datadosen.component.JSmartTextField;
import se.datadosen.jalbum.JAlbumContext;
import se.datadosen.tags.AttributeTokenizer;
import se.datadosen.tags.ElementException;
import se.datadosen.util.BeanBinder;

/**
 * The frame is its own ActionListener only for the Open Filter menu items built in populateMenu2;
 * every fixed widget gets an anonymous listener that forwards to a private handler.
 */
public class SimpleXBF extends javax.swing.JFrame implements ActionListener{

    /**
     * Appears only in the About dialog text built in initComponents.
     */
    private final String version = "1.8.1";
    private javax.swing.JPanel panelA;
    /**
     * Preview source image, set as a side effect of getBufferedImage and read by every
     * processFilter call; filtered results are never stored back here.
     */
    private BufferedImage buffImg;
    private javax.swing.JLabel photoLabel;
    private JSmartColorSelector frCol1;
    private JSmartColorSelector frCol2;
    private JSmartColorSelector frCol3;
    private JSmartColorSelector frCol4;
    private JSmartColorSelector boCol1;
    private JSmartColorSelector boCol2;
    private JSmartColorSelector boCol3;
    private JSmartColorSelector boCol4;
    private javax.swing.JSpinner frWidth1;
    private javax.swing.JSpinner frWidth2;
    private javax.swing.JSpinner frWidth3;
    private javax.swing.JSpinner frWidth4;
    private javax.swing.JSpinner boWidth1;
    private javax.swing.JSpinner boWidth2;
    private javax.swing.JSpinner boWidth3;
    private javax.swing.JSpinner boWidth4;
    private javax.swing.JSpinner frTrans;
    private javax.swing.JSpinner boTrans;
    private javax.swing.JCheckBox frBlend;
    private javax.swing.JCheckBox boBlend;
    private javax.swing.JSpinner clip;
    private javax.swing.JSpinner boClip;
    private javax.swing.JSpinner boMargin;
    private JSmartColorSelector brCol;
    private JSmartColorSelector shCol;
    private javax.swing.JComboBox brStyle;
    private javax.swing.JComboBox shDir;
    private javax.swing.JSpinner brThick;
    private javax.swing.JSpinner brX;
    private javax.swing.JSpinner brY;
    private javax.swing.JComboBox shDrop;
    private javax.swing.JSpinner shWidth;
    private javax.swing.JSpinner shTrans;
    private javax.swing.JCheckBox thumbnails;
    private javax.swing.JCheckBox closeups;
    private javax.swing.JCheckBox prescale;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton resetButton;
    private JSmartTextField bgColTF;
    private JColorSelector bgCol;
    private javax.swing.JPanel panelB1;
    private javax.swing.JPanel panelB3;
    private javax.swing.JPanel panelB;
    private javax.swing.JPanel panelB2;
    private javax.swing.JPanel panelB4;
    private javax.swing.JPanel panelC1;
    private javax.swing.JPanel panelC2;
    private javax.swing.JPanel panelC;
    /**
     * True only when the Boolean constructor is given true, as main does; it decides whether the
     * Filter menu is filled from jAlbum and whether Save writes a recipe file or a user variable.
     */
    private final Boolean standalone;
    /**
     * Working parameter set shared by all handlers: each widget writes its key here as text, and
     * processFilter, the save paths and appendToUserVars all read from it.
     */
    private Properties xbfProps;
    private javax.swing.JPanel basePanel;
    private javax.swing.JToggleButton autoSize;
    /**
     * Window settings read by loadINI; it stays empty when no ini file exists, and
     * autoSizeActionPerformed then keeps the current size.
     */
    private Properties iniProps;
    private JLinkLabel aboutLabel;
    private javax.swing.JButton aboutButton;
    private javax.swing.JButton closeButton;
    /**
     * Length in pixels of the longer side of a preview made from a file, used by getScaledImage.
     */
    private double windowSizeConstant;
    /**
     * Key such as "filter3" of the jAlbum filter being edited, or "" when none is open; Save,
     * Remove Filter and the menu state all depend on this value.
     */
    private String currentSelectedFilter;
    private javax.swing.JMenu menu2A;
    private javax.swing.JMenu menu2;
    private javax.swing.JMenuBar menubar;
    private javax.swing.JMenu menu1;
    /**
     * Gives access to the jAlbum frame and engine whose user variables hold the saved filters.
     */
    private JAlbumContext context;
    private javax.swing.JMenuItem menu1A;
    private javax.swing.JMenuItem menu1B;
    /**
     * Folder shown first by both file choosers, updated after each approved dialog and kept in the
     * ini file.
     */
    private File defaultDir;
    private javax.swing.JMenuItem menu2B;



    /**
     * Constructor for SimpleXBF as external filter
     * @param name of image file to process
     */
    public SimpleXBF(String name) 
    {
        // initComponents must run first, because it creates every widget and sets
        // windowSizeConstant, context, defaultDir and the empty property sets that the later steps
        // use.
        initComponents();
        loadINI();
        // standalone is assigned before createMenus, because that method reads it to decide
        // whether to fill the Filter menu from jAlbum user variables.
        standalone = false;
        createMenus();
        Image image = Toolkit.getDefaultToolkit().getImage(name);
        // The file image is shrunk so its longer side is windowSizeConstant pixels;
        // getBufferedImage stores the result in buffImg, so its return value is not needed here.
        getBufferedImage(getScaledImage(image));
        // Defaults must be in xbfProps before updateFields, which parses many keys with
        // Integer.valueOf or split; updateFields ends by filtering buffImg, so the image has to be
        // loaded first.
        loadDefaultSettings();
        updateFields(xbfProps);
    }



    /**
     * Default constructor, with default image included
     */
    public SimpleXBF()
    {
        initComponents();
        loadINI();
        standalone = false;
        createMenus();
        // The bundled sample image is not passed through getScaledImage, so the preview keeps that
        // resource's own size.
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("image1.jpg"));
        getBufferedImage(image);
        loadDefaultSettings();
        updateFields(xbfProps);
    }



    /**
     * Constructor for SimpleXBF as standalone
     * @param standalone set to true
     */
    public SimpleXBF(Boolean standalone) 
    {
        initComponents();
        loadINI();
        // The only constructor that can set standalone to true.
        this.standalone = standalone;
        createMenus();
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("image1.jpg"));
        getBufferedImage(image);
        loadDefaultSettings();
        updateFields(xbfProps);
        // above this line 'updateFields' is called, now disable the flags that are not applicable
        thumbnails.setEnabled(false);
        closeups.setEnabled(false);
        prescale.setEnabled(false);
    }



    /**
     * A help method to append (overwrite) user variables that are reachable under
     * "settings, advanced, user variables".
     * @param key 'filterX' where X = number of filter
     * @param value filter params
     */
    void appendToUserVars(String key, String value)
    {
        // ui2Engine is called before the map is read and engine2UI after it is changed, so the put
        // works on the engine's variables and is handed back to the jAlbum frame; an existing key
        // is simply overwritten by put.
        context.getFrame().ui2Engine();
        Map map = context.getEngine().getUserVariables();
        map.put(key, value);
        context.getFrame().engine2UI();
        // The saved key becomes the open filter, so a later Save offers to overwrite it and Remove
        // Filter targets it.
        currentSelectedFilter = key;
        JOptionPane.showMessageDialog(this, "UserVariables updated with "+key+"\n\n" +
                "You can find your filter in JAlbum under\n" +
                "\"Settings, Advanced, User Variables\"");
    }



    /**
     * Create menus.
     */
    void createMenus()
    {
        // A fresh menu bar is built and set on each call, replacing any earlier one.
        menubar = new javax.swing.JMenuBar();
        menu1 = new javax.swing.JMenu("File");
            menu1A = new javax.swing.JMenuItem("Save Recipe");
            menu1A.setIcon(new ImageIcon(getClass().getResource("save.png")));
            menu1A.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    menu1AActionPerformed(evt);
                }
            });
            menu1.add(menu1A);
            menu1B = new javax.swing.JMenuItem("Load Recipe");
            menu1B.setIcon(new ImageIcon(getClass().getResource("load.png")));
            menu1B.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    menu1BActionPerformed(evt);
                }
            });
            menu1.add(menu1B);
        menu2 = new javax.swing.JMenu("Filter");
            // Open Filter is a submenu whose items populateMenu2 builds from the user variables;
            // Remove Filter is a single item acting on currentSelectedFilter.
            menu2A = new javax.swing.JMenu("Open Filter");
            menu2A.setIcon(new ImageIcon(getClass().getResource("open.png")));
            menu2B = new javax.swing.JMenuItem("Remove Filter");
            menu2B.setIcon(new ImageIcon(getClass().getResource("remove.png")));
            menu2B.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    menu2BActionPerformed(evt);
                }
            });
        // menu2A and menu2B are added to the Filter menu only inside populateMenu2, so in
        // standalone mode the Filter menu stays empty.
        if (!standalone)
            populateMenu2();
        menubar.add(menu1);
        menubar.add(menu2);
        setJMenuBar(menubar);
    }



    /**
     * Help method to find next free filter which is reachable under
     * "settings, advanced, user variables".
     * @return 'filterX' where X = next free number
     */
    String findFreeFilter()
    {
        // Syncs the engine first so the scan sees current user variables.
        context.getFrame().ui2Engine();
        Map map = context.getEngine().getUserVariables();
        int i = 1;
        // Returns the first missing number counting up from 1, not the highest plus one: with
        // filter1, filter2 and filter4 present, the loop stops at 3 and "filter3" is returned.
        while (map.containsKey("filter"+i))
            i++;
        return "filter" + String.valueOf(i);
    }



    /**
     * Helper method to transform Image object to BufferedImage object
     * @param image that needs to be converted
     * @return the image drawn into a new BufferedImage
     */
    BufferedImage getBufferedImage(Image image)
    {
        // The image is wrapped in an ImageIcon to get its width and height, because ImageIcon
        // loads the image fully before reporting them.
        ImageIcon icon = new ImageIcon(image);
        // TYPE_INT_RGB has no alpha channel, so the preview source is opaque whatever the input
        // image holds.
        buffImg =  new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = buffImg.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
        graphics2D.dispose();
        // The new image is stored in buffImg and also returned; the constructors rely on the field
        // and ignore the return value.
        return buffImg;
    }



    /**
     * Scales the image so that its longest side equals windowSizeConstant,
     * keeping the aspect ratio.
     * @param image original image
     * @return scaled image
     */
    Image getScaledImage(Image image)
    {
        ImageIcon icon = new ImageIcon(image);
        double w = icon.getIconWidth();
        double h = icon.getIconHeight();
        // The longer side is set to windowSizeConstant, and a square image takes this branch.
        // Example with 450: a 1200x800 image gives ratio 0.667, so the width becomes 450 and the
        // height 300.
        if (w >= h) {
            double ratio = h / w;
            w = windowSizeConstant;
            h = w * ratio;
        } else {
            // Example with 450: a 600x900 image gives ratio 0.667, so the height becomes 450 and
            // the width 300.
            double ratio = w / h;
            h = windowSizeConstant;
            w = h * ratio;
        }
        // The casts truncate, so a computed 299.99 becomes 299 pixels; SCALE_SMOOTH trades speed
        // for quality.
        image = icon.getImage().getScaledInstance((int) w, (int) h, Image.SCALE_SMOOTH);
        return image;
    }



    /**
     * Routine to load default settings with primary purpose: Reset the GUI.
     */
    void loadDefaultSettings()
    {
        // A new Properties replaces xbfProps outright, so keys added by a loaded recipe or filter
        // do not survive a reset.
        Properties props = new Properties();
        try {
            props.loadFromXML(SimpleXBF.class.getResourceAsStream("defaultSettings.xml"));
        } catch (IOException ex) {
            // A read error is logged and xbfProps is still replaced, here by an empty set.
            Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
        }
        xbfProps = props;
    }



    /**
     * Try to load information from ini file from last session of SXBF
     */
    void loadINI()
    {
        // The name is relative, so it resolves against the working directory, as does the file
        // written by saveINI.
        File f = new File("SimpleXBF.ini");
        if (f.exists())
        {
            iniProps = new Properties();
            try (FileInputStream in = new FileInputStream(f.getAbsolutePath())) {
                iniProps.loadFromXML(in);
            } catch (IOException ex) {
                Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
                // An unreadable ini file gives the same size as a missing one.
                setSize(1000, 620);
                return;
            }
            // All four keys must be present in the file, or Integer.valueOf(null) throws
            // NumberFormatException.
            setSize(Integer.valueOf(iniProps.getProperty("width")), Integer.valueOf(iniProps.getProperty("height")));
            setLocation(Integer.valueOf(iniProps.getProperty("locX")), Integer.valueOf(iniProps.getProperty("locY")));
            autoSize.setSelected(Boolean.valueOf(iniProps.getProperty("autosized")));
            // The stored toggle state is applied by calling the toggle handler directly, which
            // packs the window when it is on or reapplies the stored width and height when it is
            // off; the null event is not read.
            autoSizeActionPerformed(null);
            if (iniProps.containsKey("defaultDir")) // the ini file may lack this key
                defaultDir = new File(iniProps.getProperty("defaultDir"));
        }
        else
            setSize(1000, 620);
    }



    /**
     * Loads saved parameters from disk, converts it to properties stored in xbfProps
     * followed by updating the field according to properties stored in xbfProps
     */
    void loadPropsFromDisk()
    {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(defaultDir);
        // The recipe filter is offered next to the accept-all filter, so files with any extension
        // can still be picked.
        fc.addChoosableFileFilter(new CustomFilter());
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {          
            File f = fc.getSelectedFile();
            // The chosen folder is remembered for the next dialog and written to the ini file by
            // saveINI.
            defaultDir = fc.getCurrentDirectory();
            try (FileInputStream in = new FileInputStream(f.getAbsolutePath())) {
                // loadFromXML adds entries to the existing xbfProps without clearing it, so keys
                // missing from the file keep their current values.
                xbfProps.loadFromXML(in);
            } catch (IOException ex) {
                Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
            }
            // This also runs after a failed read, redisplaying the values that were there.
            updateFields(xbfProps);     // update all fields
        }
    }



    /**
     * Convert parameters to properties and returns them
     * @param filterParams  parameter values
     * @return filterParams converted to properties
     */
    Properties paramsToProps(String filterParams)
    {
        // Each name=value pair found by the jAlbum tokenizer becomes one property; this is how the
        // saved user-variable strings from propsToParams are turned back into a parameter set.
        Properties props = new Properties();
        AttributeTokenizer tokens = new AttributeTokenizer(filterParams);
        while (tokens.hasMoreTokens()) {
            try {
                String name = tokens.nextName();
                String value = null;
                try {
                    value = tokens.nextValue();
                } catch (ElementException ex) {
                    Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
                }
                // A name whose value can't be read, reported by ElementException, is stored as
                // "true", so a bare name acts as a set flag.
                props.setProperty(name, value == null ? "true" : value);
            } catch (NoSuchElementException ex) {
                Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return props;
    }



    /**
     * Popolates menu2A 'Open Filter' with saved filters available in Jalbum
     */
    void populateMenu2()
    {
        menu2A.removeAll();
        // Both menus are emptied first, so the repeated calls after each save, open or remove
        // rebuild them without duplicate items.
        menu2.removeAll();
        context.getFrame().ui2Engine();
        Map userVars = context.getEngine().getUserVariables();
        int i = 1;
        // Scanning stops at the first missing number, so with filter1, filter2 and filter4 only
        // the first two are read; removeFilter renumbers entries to avoid such gaps.
        while (userVars.containsKey("filter"+i))
        {
            String keyString = "filter"+String.valueOf(i);
            String params = (String) userVars.get(keyString);
            Properties tmpProps = paramsToProps(params);
            // Entries for other filter classes are left out of the menu but still advance i, so
            // each shown item keeps the number of its user variable.
            if (tmpProps.getProperty("class").equals("XBorderFilter"))
            {
                // fill menuitem text for user pleasure
                keyString = keyString + "=" + 
                        "thumbnails " + tmpProps.getProperty("thumbnails") + " || " + 
                        "closeups " + tmpProps.getProperty("closeups") + " || " + 
                        "prescale " + tmpProps.getProperty("prescale");

                JMenuItem menuItem = new JMenuItem(keyString);
                menuItem.setIcon(new ImageIcon(getClass().getResource("filter.png")));
                // Clicks on these items go to the frame's own actionPerformed.
                menuItem.addActionListener(this);

                menu2A.add(menuItem);
            }
            i++;
        }
        // Open Filter is greyed out when no XBorderFilter entry was found, and Remove Filter is
        // enabled only while a filter is open.
        menu2A.setEnabled(menu2A.getMenuComponentCount()>0);
        menu2B.setEnabled(!"".equals(currentSelectedFilter));
        menu2.add(menu2A);
        menu2.add(menu2B);
    }


    
    /**
     * Applies the filter with the current xbfProps to the loaded image. After processing,
     * the image along with the BG-color are sent to an updater method.
     */
    void processFilter()
    {
        // A new filter object is made on every run, and its properties are set from xbfProps
        // through BeanBinder before filtering, so no filter state carries over between runs.
        XBorderFilter xbf = new XBorderFilter();
        BeanBinder.setProperties(xbf,xbfProps);     // set the properties
        // The filter always starts from buffImg, so each change is rendered from the same source
        // and not from the last result, which is not kept.
        BufferedImage processedBI = xbf.filter(buffImg,xbfProps); // process new BI
        // The background comes from the bgCol widget, not from xbfProps.
        updatePhotoLabel(processedBI, bgCol.getColor()); // update the GUI's photoLabel
    }



    /**
     * Convert properties to parameters and returns them
     * @param props properties which need to be converted to parameters
     * @return properties converted to parameters
     */
    String propsToParams(Properties props)
    {
        // Each entry becomes key=value followed by a space, in the unsorted iteration order of
        // Properties. For example, frTrans=0 and clip=5 can give "frTrans=0 clip=5 " with a
        // trailing space.
        StringBuilder sb = new StringBuilder();
        String filterParams = null;
        for (Map.Entry e : props.entrySet())
        {
            sb.append(e.getKey()+"="+e.getValue()+" ");
            filterParams = sb.toString();
        }
        // For an empty set this returns null, because filterParams is assigned only inside the
        // loop.
        return filterParams;
    }



    /**
     * Try to remove filter from userVars
     */
    void removeFilter()
    {
        // An empty currentSelectedFilter means no filter from jAlbum is open, so there is nothing
        // to remove.
        if (!currentSelectedFilter.equals(""))
        {
            int n = JOptionPane.showConfirmDialog(this, "This will remove "+currentSelectedFilter+"\nContinue?", "remove filter", JOptionPane.YES_NO_OPTION);
            if (n == JOptionPane.YES_OPTION)
            {
                // The digits after the "filter" prefix are parsed, so that the entries after the
                // removed one can be renumbered.
                Integer pointer = Integer.valueOf(currentSelectedFilter.substring("filter".length()));
                context.getFrame().ui2Engine();
                Map map = context.getEngine().getUserVariables();
                String toBeRemovedFilter = "filter"+String.valueOf(pointer);
                map.remove(toBeRemovedFilter);                          // remove filter
                // shift the following filters down to close the gap
                while (map.containsKey("filter"+String.valueOf(pointer+1)))
                {
                    map.put("filter"+String.valueOf(pointer), map.get("filter"+String.valueOf(pointer+1)));
                    map.remove("filter"+String.valueOf(pointer+1));
                    pointer++;
                }
                // The changed map is handed back to the engine, and engine2UI then passes it on to
                // the jAlbum frame.
                context.getEngine().setUserVariables(map);
                context.getFrame().engine2UI();
                // The selection is cleared before populateMenu2, so Remove Filter is disabled in
                // the rebuilt menu.
                currentSelectedFilter = "";
                populateMenu2();
                // reset GUI to default settings without asking
                loadDefaultSettings();
                updateFields(xbfProps);
                // With the selection cleared, the title shows empty brackets.
                setTitle("SimpleXBF  [ "+currentSelectedFilter+" ]");
                JOptionPane.showMessageDialog(this, "Filter removed!");
            }
        }
        else
            JOptionPane.showMessageDialog(this, "You have to open a filter first!");
    }



    /**
     * Store ini settings at closure of SXBF
     */
    void saveINI()
    {
        try {
            // Records the window size, screen position, autoSize state and last chooser folder,
            // which are exactly the keys loadINI reads back.
            Properties prp = new Properties();
            prp.setProperty("height", String.valueOf(getHeight()));
            prp.setProperty("width", String.valueOf(getWidth()));
            // The location is taken on screen, so the frame has to be showing when this runs, as
            // it is on Close, Save or window closing.
            Point p = getLocationOnScreen();
            prp.setProperty("locX", String.valueOf(p.x));
            prp.setProperty("locY", String.valueOf(p.y));
            prp.setProperty("autosized", String.valueOf(autoSize.isSelected()));
            prp.setProperty("defaultDir", defaultDir.getAbsolutePath());
            // Overwrites SimpleXBF.ini in the working directory; any IOException, from opening or
            // from writing, is logged and these settings are not stored.
            try (FileOutputStream out = new FileOutputStream("SimpleXBF.ini")) {
                prp.storeToXML(out, "Simple XBF settings");
            }
        } catch (IOException ex) {
            Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }



    /**
     * Saves the parameters in xbfProps to a recipe file on disk.
     */
    void savePropsToDisk()
    {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(defaultDir);
        // Turning off the accept-all filter leaves only the recipe filter in the save dialog.
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new CustomFilter());
        int returnVal = fc.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            defaultDir = fc.getCurrentDirectory();
            String fileNameForSave = fc.getSelectedFile().getAbsolutePath();
            // The recipe extension is added when missing, so "border" is saved as
            // "border.sxbf-recipe", and the existence check below tests that final name.
            if (!fileNameForSave.endsWith(".sxbf-recipe"))
                fileNameForSave = fileNameForSave + ".sxbf-recipe";
            if ( (new File(fileNameForSave)).exists())
            {
                int ask = JOptionPane.showConfirmDialog(this, "File exists, replace?", "WARNING!", JOptionPane.YES_NO_OPTION);
                // Closing the dialog returns -1 and still overwrites.
                if (ask == JOptionPane.NO_OPTION)
                    return;
            }
            try (FileOutputStream out = new FileOutputStream(fileNameForSave)) {
                // The whole xbfProps set is written as an XML properties file, which
                // loadPropsFromDisk reads back with loadFromXML.
                xbfProps.storeToXML(out,"XBF filter recipe");
            } catch (IOException ex) {
                Logger.getLogger(SimpleXBF.class.getName()).log(Level.SEVERE, null, ex);
                // A failed save is logged and also shown to the user, and the dialog's chosen
                // folder is still kept.
                JOptionPane.showMessageDialog(this, "Recipe not saved: " + ex.getMessage(), "ERROR!", JOptionPane.ERROR_MESSAGE);
            }
        }
    }



    /**
     * Updates the fields with new values found in the supplied properties,
     * usually xbfProps.
     * @param props usually xbfProps with new properties to update the GUI with
     */
    void updateFields(Properties props)
    {

        // GUI: FRAMES
        String [] frWidths = props.getProperty("frWidth").split(",");
        // Every pass sets all four spinners from entries 0 to 3, whatever x is. With a list such
        // as "3,5", spinners 1 and 2 are set, the index error is caught and printed, and spinners
        // 3 and 4 keep their values.
        for (int x=0;x<frWidths.length;x++) // for all 4 frames
        {
            try {
                // setValue fires a spinner's change listener when the value changes; that rewrites
                // frWidth in xbfProps from all four spinners and reruns the filter, so the preview
                // may be redrawn several times while fields load.
                frWidth1.setValue(Integer.valueOf(frWidths[0])); // set every frame
                frWidth2.setValue(Integer.valueOf(frWidths[1]));
                frWidth3.setValue(Integer.valueOf(frWidths[2]));
                frWidth4.setValue(Integer.valueOf(frWidths[3]));
            } catch (ArrayIndexOutOfBoundsException e) { // we are having an error, leave field default
                System.out.println("catched: frWidth " + e);
            }
        }
        // Colour lists are handled the same way: a list with fewer than four entries leaves the
        // remaining selectors as they were.
        String [] frCols = props.getProperty("frCol").split(",");
        for (int x=0;x<frCols.length;x++) // for all 4 frames
        {
            try {
                frCol1.setColor(frCols[0]);
                frCol2.setColor(frCols[1]);
                frCol3.setColor(frCols[2]);
                frCol4.setColor(frCols[3]);
            } catch (ArrayIndexOutOfBoundsException e) { // we are having an error, leave field default
                System.out.println("catched: frCol " + e);
            }
        }
        frTrans.setValue(Integer.valueOf(props.getProperty("frTrans")));
        // setSelected does not fire a checkbox's ActionListener, so the value is written back into
        // xbfProps by hand on the next line. Boolean.valueOf gives true only for "true" in any
        // case, so a missing key reads as false.
        frBlend.setSelected(Boolean.valueOf(props.getProperty("frBlend")));
            xbfProps.setProperty("frBlend",String.valueOf(frBlend.isSelected()));
        clip.setValue(Integer.valueOf(props.getProperty("clip")));

        // GUI: BORDERS
        String [] boWidths = props.getProperty("boWidth").split(",");
        for (int x=0;x<boWidths.length;x++) // for all 4 borders
        {
            try {
                boWidth1.setValue(Integer.valueOf(boWidths[0]));
                boWidth2.setValue(Integer.valueOf(boWidths[1]));
                boWidth3.setValue(Integer.valueOf(boWidths[2]));
                boWidth4.setValue(Integer.valueOf(boWidths[3]));
            } catch (ArrayIndexOutOfBoundsException e) { // we are having an error, leave field default
                System.out.println("catched: boWidth " + e);
            }
        }
        String [] boCols = props.getProperty("boCol").split(",");
        for (int x=0;x<boCols.length;x++) // for all 4 borders
        {
            try {
                boCol1.setColor(boCols[0]);
                boCol2.setColor(boCols[1]);
                boCol3.setColor(boCols[2]);
                boCol4.setColor(boCols[3]);
            } catch (ArrayIndexOutOfBoundsException e) { // we are having an error, leave field default
                System.out.println("catched: boCol " + e);
            }
        }
        boTrans.setValue(Integer.valueOf(props.getProperty("boTrans")));
        // As with frBlend, the checkbox listener does not run here, so the value is written back
        // into xbfProps directly.
        boBlend.setSelected(Boolean.valueOf(props.getProperty("boBlend")));
            xbfProps.setProperty("boBlend",String.valueOf(boBlend.isSelected()));
        boClip.setValue(Integer.valueOf(props.getProperty("boClip")));
        boMargin.setValue(Integer.valueOf(props.getProperty("boMargin")));

        // GUI: BRACKETS
        brStyle.setSelectedItem(props.getProperty("brStyle"));
        brCol.setColor(props.getProperty("brCol"));
        brThick.setValue(Integer.valueOf(props.getProperty("brThick")));
        brX.setValue(Integer.valueOf(props.getProperty("brX")));
        brY.setValue(Integer.valueOf(props.getProperty("brY")));

        // GUI: SHADOW
        shDir.setSelectedItem(props.getProperty("shDir"));
        shCol.setColor(props.getProperty("shCol"));
        shDrop.setSelectedItem(props.getProperty("shDrop"));
        shWidth.setValue(Integer.valueOf(props.getProperty("shWidth")));
        shTrans.setValue(Integer.valueOf(props.getProperty("shTrans")));

        // GUI: TOOLS
        bgCol.setColor(props.getProperty("bgCol"));
        // The three flags are copied back into xbfProps for the same reason as the blend boxes,
        // since setSelected fires no ActionListener.
        closeups.setSelected(Boolean.valueOf(props.getProperty("closeups")));
            xbfProps.setProperty("closeups", String.valueOf(closeups.isSelected()));
        thumbnails.setSelected(Boolean.valueOf(props.getProperty("thumbnails")));
            xbfProps.setProperty("thumbnails", String.valueOf(thumbnails.isSelected()));
        prescale.setSelected(Boolean.valueOf(props.getProperty("prescale")));
            xbfProps.setProperty("prescale", String.valueOf(prescale.isSelected()));

        // apply new settings to filter and updatePhotoLabel best place to do this
        processFilter();
    }



    /**
     * Updates physically the GUI with the in the filter instantiated BufferedImage
     * and the selected bgColor
     * @param buffImg BufferedImage object after a filter process
     * @param bgColor selected by user for background color in filter
     */
    void updatePhotoLabel(BufferedImage buffImg, Color bgColor)
    {
        // The parameter hides the buffImg field, so only the filtered result is shown and the
        // stored source image is left untouched.
        photoLabel.setIcon(new ImageIcon(buffImg));
        photoLabel.setBackground(bgColor);
        // panelA and photoLabel take the same colour, so the area around the image matches the
        // filter background.
        panelA.setBackground(bgColor);
        // changes the BG of the panel that is always in the picture
        basePanel.setBackground(bgColor);
        // With autoSize on, pack resizes the window to fit the new image and panels; otherwise the
        // window keeps its size and is only repainted.
        if (autoSize.isSelected()) // only deal with sexy sizing when user wants to
            pack();
        else
            repaint();
    }



    /**
     * Joins the four frame width spinners into the comma list that updateFields splits again; for
     * example 5, 0, 2 and 0 become "5,0,2,0".
     */
    void concatenateFrameWidths()
    {
        String frWidth = String.valueOf(frWidth1.getValue()) + "," +
                String.valueOf(frWidth2.getValue()) + "," +
                String.valueOf(frWidth3.getValue()) + "," +
                String.valueOf(frWidth4.getValue());
        xbfProps.setProperty("frWidth", frWidth);
    }



    /**
     * Builds the same four-entry comma list for the frame colour selectors from each selector's
     * toString.
     */
    void concatenateFrCols()
    {
        String frCol = frCol1.toString() + "," +
                frCol2.toString() + "," +
                frCol3.toString() + "," +
                frCol4.toString();
        xbfProps.setProperty("frCol", frCol);
    }



    /**
     * Border widths are joined in the same order, spinner 1 first, so that updateFields maps entry
     * 0 back to boWidth1.
     */
    void concatenateBoWidths()
    {
        String boWidth = String.valueOf(boWidth1.getValue()) + "," +
                String.valueOf(boWidth2.getValue()) + "," +
                String.valueOf(boWidth3.getValue()) + "," +
                String.valueOf(boWidth4.getValue());
        xbfProps.setProperty("boWidth", boWidth);
    }



    /**
     * Border colours are joined in the same order as the border widths, from each selector's
     * toString.
     */
    void concatenateBoCols()
    {
        String boCol = boCol1.toString() + "," +
                boCol2.toString() + "," +
                boCol3.toString() + "," +
                boCol4.toString();
        xbfProps.setProperty("boCol", boCol);
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // The title shows the open filter's key between the brackets; it stays empty until a
        // filter is saved or opened.
        setTitle("SimpleXBF [ ]");
        setIconImage(new ImageIcon(getClass().getResource("favicon.gif")).getImage());
        this.setLocationByPlatform(true);
        // Closing the window from its title bar saves the ini settings just as the Close button
        // does, then disposes the frame.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                saveINI();
                dispose(); // close frame
            }
        });

        // These defaults must exist before the constructors call loadINI and load the image;
        // windowSizeConstant is read by getScaledImage and context by every user-variable method.
        xbfProps = new Properties();
        iniProps = new Properties();
        // File choosers start in the user's home folder until a dialog or the ini file changes
        // defaultDir.
        defaultDir = new File(System.getProperty("user.home"), "");
        context = JAlbumContext.getInstance();  // get jalbum context
        windowSizeConstant = 450.0;
        currentSelectedFilter = "";

        photoLabel = new javax.swing.JLabel();
        // The label is made opaque so that the background colour set in updatePhotoLabel is
        // painted around the image.
        photoLabel.setOpaque(true);
        frCol1 = new JSmartColorSelector();
            frCol1.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    frCol1ActionPerformed(evt);
                }
            });
        frCol2 = new JSmartColorSelector();
            frCol2.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    frCol2ActionPerformed(evt);
                }
            });
        frCol3 = new JSmartColorSelector();
            frCol3.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    frCol3ActionPerformed(evt);
                }
            });
        frCol4 = new JSmartColorSelector();
            frCol4.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    frCol4ActionPerformed(evt);
                }
            });
        boCol1 = new JSmartColorSelector();
            boCol1.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    boCol1ActionPerformed(evt);
                }
            });
        boCol2 = new JSmartColorSelector();
            boCol2.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    boCol2ActionPerformed(evt);
                }
            });
        boCol3 = new JSmartColorSelector();
            boCol3.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    boCol3ActionPerformed(evt);
                }
            });
        boCol4 = new JSmartColorSelector();
            boCol4.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    boCol4ActionPerformed(evt);
                }
            });
        frWidth1 = new javax.swing.JSpinner();
            // Width spinners start at 0 and step by 1 from 0 to 99; the transparency spinners
            // further down step by 5.
            frWidth1.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            frWidth1.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    frWidth1StateChanged(evt);
                }
            });
        frWidth2 = new javax.swing.JSpinner();
            frWidth2.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            frWidth2.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    frWidth2StateChanged(evt);
                }
            });
        frWidth3 = new javax.swing.JSpinner();
            frWidth3.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            frWidth3.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    frWidth3StateChanged(evt);
                }
            });
        frWidth4 = new javax.swing.JSpinner();
            frWidth4.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            frWidth4.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    frWidth4StateChanged(evt);
                }
            });
        boWidth1 = new javax.swing.JSpinner();
            boWidth1.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            boWidth1.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boWidth1StateChanged(evt);
                }
            });
        boWidth2 = new javax.swing.JSpinner();
            boWidth2.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            boWidth2.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boWidth2StateChanged(evt);
                }
            });
        boWidth3 = new javax.swing.JSpinner();
            boWidth3.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            boWidth3.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boWidth3StateChanged(evt);
                }
            });
        boWidth4 = new javax.swing.JSpinner();
            boWidth4.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            boWidth4.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boWidth4StateChanged(evt);
                }
            });
        frTrans = new javax.swing.JSpinner();
            frTrans.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 5));
            frTrans.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    frTransStateChanged(evt);
                }
            });
        boTrans = new javax.swing.JSpinner();
            // Border transparency starts at 50, but updateFields replaces this with the loaded
            // value before the window is shown.
            boTrans.setModel(new javax.swing.SpinnerNumberModel(50, 0, 99, 5));
            boTrans.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boTransStateChanged(evt);
                }
            });
        frBlend = new javax.swing.JCheckBox();
            frBlend.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    frBlendActionPerformed(evt);
                }
            });
        boBlend = new javax.swing.JCheckBox();
            boBlend.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    boBlendActionPerformed(evt);
                }
            });
        clip = new javax.swing.JSpinner();
            // Clip values can go up to 9999 and the bracket sizes up to 999.
            clip.setModel(new javax.swing.SpinnerNumberModel(0, 0, 9999, 1));
            clip.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    clipStateChanged(evt);
                }
            });
        boClip = new javax.swing.JSpinner();
            boClip.setModel(new javax.swing.SpinnerNumberModel(0, 0, 9999, 1));
            boClip.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boClipStateChanged(evt);
                }
            });
        boMargin = new javax.swing.JSpinner();
            boMargin.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            boMargin.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    boMarginStateChanged(evt);
                }
            });
        brCol = new JSmartColorSelector();
            brCol.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    brColActionPerformed(evt);
                }
            });
        shCol = new JSmartColorSelector();
            shCol.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    shColActionPerformed(evt);
                }
            });
        brStyle = new javax.swing.JComboBox();
            // These item strings are what updateFields selects by and what the listener stores in
            // xbfProps, so they must match the values used in defaults, recipes and saved filters.
            brStyle.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "NONE","NORMAL", "HORIZONTAL", "VERTICAL" }));
            brStyle.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    brStyleActionPerformed(evt);
                }
            });
        shDir = new javax.swing.JComboBox();
            shDir.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "NORTH_EAST","NORTH_WEST","SOUTH_EAST","SOUTH_WEST" }));
            shDir.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    shDirActionPerformed(evt);
                }
            });
        brThick = new javax.swing.JSpinner();
            brThick.setModel(new javax.swing.SpinnerNumberModel(1, 0, 99, 1));
            brThick.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    brThickStateChanged(evt);
                }
            });
        brX = new javax.swing.JSpinner();
            brX.setModel(new javax.swing.SpinnerNumberModel(0, 0, 999, 1));
            brX.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    brXStateChanged(evt);
                }
            });
        brY = new javax.swing.JSpinner();
            brY.setModel(new javax.swing.SpinnerNumberModel(0, 0, 999, 1));
            brY.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    brYStateChanged(evt);
                }
            });
        shDrop = new javax.swing.JComboBox();
            shDrop.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "SOFT", "NORM", "HARD" }));
            shDrop.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    shDropActionPerformed(evt);
                }
            });
        shWidth = new javax.swing.JSpinner();
            shWidth.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 1));
            shWidth.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    shWidthStateChanged(evt);
                }
            });
        shTrans = new javax.swing.JSpinner();
            shTrans.setModel(new javax.swing.SpinnerNumberModel(0, 0, 99, 5));
            shTrans.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    shTransStateChanged(evt);
                }
            });
        thumbnails = new javax.swing.JCheckBox();
            thumbnails.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    thumbnailsActionPerformed(evt);
                }
            });
        closeups = new javax.swing.JCheckBox();
            closeups.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    closeupsActionPerformed(evt);
                }
            });
        prescale = new javax.swing.JCheckBox();
            prescale.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    prescaleActionPerformed(evt);
                }
            });
        saveButton = new javax.swing.JButton("Save");
            saveButton.setToolTipText("Save filter to jalbum user variables");
            saveButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    saveButtonActionPerformed(evt);
                }
            });
        resetButton = new javax.swing.JButton("Reset!");
            resetButton.setToolTipText("Reset all xbf settings to default");
            resetButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    resetButtonActionPerformed(evt);
                }
            });
        closeButton = new javax.swing.JButton("Close");
            closeButton.setToolTipText("Close SimpleXBF");
            closeButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    closeButtonActionPerformed(evt);
                }
            });
        bgColTF = new JSmartTextField();
            bgColTF.setColumns(6);
            bgColTF.setHorizontalAlignment(javax.swing.JTextField.CENTER);
            bgColTF.setToolTipText("press ENTER to execute");
            bgColTF.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    bgColTFActionPerformed(evt);
                }
            });
        bgCol = new JColorSelector();
            // Links the text field to the selector; both handlers then store the colour read from
            // bgCol.
            bgCol.setTextComponent(bgColTF);
            bgCol.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    bgColActionPerformed(evt);
                }
            });
        // The toggle starts selected, so autoSize is on unless loadINI reads a stored false.
        autoSize = new javax.swing.JToggleButton("",true);
            autoSize.setSize(25,25);
            autoSize.setIcon(new ImageIcon(getClass().getResource("OFF.png")));
            autoSize.setSelected(true);
            autoSize.setBorder(null);
            autoSize.setContentAreaFilled(false);
            autoSize.setFocusPainted(false);
            // The selected icon marks autoSize as on and the plain icon marks it as off.
            autoSize.setSelectedIcon(new ImageIcon(getClass().getResource("ON.png")));
            autoSize.setToolTipText("autoSize");
            autoSize.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    autoSizeActionPerformed(evt);
                }
            });
        String aboutText = "<html>SimpleXBF<br>version: "+version+"<br>author: Sam<br>Click to visit SimpleXBF homepage!</html>";
        // This link label is the whole content of the About dialog.
        aboutLabel = new JLinkLabel("http://sxbf-home.example/SimpleXBF project/",aboutText);
        aboutButton = new javax.swing.JButton();
            aboutButton.setSize(25,25);
            aboutButton.setIcon(new ImageIcon(getClass().getResource("question.png")));
            aboutButton.setPressedIcon(new ImageIcon(getClass().getResource("questionPressed.png")));
            aboutButton.setSelected(true);
            aboutButton.setBorder(null);
            aboutButton.setContentAreaFilled(false);
            aboutButton.setFocusPainted(false);
            aboutButton.setToolTipText("about");
            aboutButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    aboutButtonActionPerformed(evt);
                }
            });

        // The panels are built last because each one adds the widgets created above when it is
        // constructed, so those widgets must already exist.
        createBasePanel(); // create base panel
        // "Center" is the BorderLayout position in the content pane.
        getContentPane().add(basePanel,"Center");    // let all other components come forth from this panel
        // pack gives the frame its first size; loadINI then applies a stored size, or 1000 by 620
        // when there is no ini file.
        pack();
    }



    /**
     * Creates panelA with image panel in it
     */
    private void createPanelA()
    {
        // The double-brace initializer adds photoLabel while panelA is being built, so photoLabel
        // has to exist by then.
        panelA = new JPanel() {
            {
                setLayout(new MigLayout());
                add(photoLabel);
            }
        };
    }



    /**
     * Creates panelB1-panelB4
     * Places them in panelB
     */
    private void createPanelB()
    {
        // In MigLayout, split keeps the next component in the same cell and wrap starts a new row,
        // so each colour selector sits beside its width spinner.
        panelB1 = new JPanel() {
            {
                setLayout(new MigLayout());
                setBorder(BorderFactory.createEtchedBorder());
                add(new javax.swing.JLabel("<html><i>frames:</i></html>"), "wrap");
                add(frCol1, "split");
                add(frWidth1, "wrap");
                add(frCol2, "split");
                add(frWidth2, "wrap");
                add(frCol3, "split");
                add(frWidth3, "wrap");
                add(frCol4, "split");
                add(frWidth4, "wrap");
                add(frTrans, "split");
                add(new javax.swing.JLabel("transparent"), "wrap");
                add(frBlend, "split");
                add(new javax.swing.JLabel("blend"), "wrap");
                add(clip, "split");
                add(new javax.swing.JLabel("clip"));
            }
        };
        panelB2 = new JPanel() {
            {
                setLayout(new MigLayout());
                setBorder(BorderFactory.createEtchedBorder());
                add(new javax.swing.JLabel("<html><i>borders:</i></html>"), "wrap");
                add(boCol1, "split");
                add(boWidth1, "wrap");
                add(boCol2, "split");
                add(boWidth2, "wrap");
                add(boCol3, "split");
                add(boWidth3, "wrap");
                add(boCol4, "split");
                add(boWidth4, "wrap");
                add(boTrans, "split");
                add(new javax.swing.JLabel("transparent"), "wrap");
                add(boBlend, "split");
                add(new javax.swing.JLabel("blend"), "wrap");
                add(boClip, "split");
                add(new javax.swing.JLabel("clip"), "wrap");
                add(boMargin, "split");
                add(new javax.swing.JLabel("margin"));
            }
        };
        panelB3 = new JPanel() {
            {
                // "wrap 2" starts a new row after every two cells, and span lets the heading take
                // a whole row.
                setLayout(new MigLayout("wrap 2","",""));
                setBorder(BorderFactory.createEtchedBorder());
                add(new javax.swing.JLabel("<html><i>brackets:</i></html>"), "span,wrap");
                add(brStyle, "wrap");
                add(new javax.swing.JLabel("color:"), "split");
                add(brCol, "wrap");
                add(brThick, "split");
                add(new javax.swing.JLabel("thickness"), "wrap");
                add(brX, "split");
                add(new javax.swing.JLabel("Xsize"), "wrap");
                add(brY, "split");
                add(new javax.swing.JLabel("Ysize"));
            }
        };
        panelB4 = new JPanel() {
            {
                setLayout(new MigLayout("wrap 2","",""));
                setBorder(BorderFactory.createEtchedBorder());
                add(new javax.swing.JLabel("<html><i>shadows:</i></html>"), "span,wrap");
                add(shDir, "wrap");
                add(new javax.swing.JLabel("color:"), "split");
                add(shCol, "wrap");
                add(shDrop, "wrap");
                add(shTrans, "split");
                add(new javax.swing.JLabel("transparent"), "wrap");
                add(shWidth, "split");
                add(new javax.swing.JLabel("width"));
            }
        };
        panelB = new JPanel() {
            {
                setLayout(new MigLayout());
                setBorder(BorderFactory.createLoweredBevelBorder());
                // sg 1 puts panelB1 and panelB2 in one size group so they get equal sizes; sg 2
                // does the same for the brackets and shadows panels, which also grow in width.
                add(panelB1,"sg 1");
                add(panelB2,"sg 1,wrap");
                add(panelB3,"sg 2,growx");
                add(panelB4,"sg 2,growx");
            }
        };
    }



    /**
     * Create panelC1 with BGcol stuff
     * Creates panelC2 with resetButton, saveButton and closeButton
     * Creates panelC with panelC1 stuff, panelC2 under
     */
    private void createPanelC()
    {
        panelC1 = new JPanel() {
            {
                setLayout(new MigLayout());
                add(new javax.swing.JLabel("background:"));
                add(bgCol);
                add(bgColTF);
                add(new javax.swing.JLabel("thumbnails:"));
                add(thumbnails);
                add(new javax.swing.JLabel("slides:"));
                add(closeups);
                add(new javax.swing.JLabel("prescale:"));
                add(prescale);
            }
        };
        panelC2 = new JPanel() {
            {
                setLayout(new MigLayout());
                add(autoSize);
                add(resetButton,"sg 3");
                add(saveButton,"sg 3");
                add(closeButton,"sg 3");
                add(aboutButton);
            }
        };
        panelC = new JPanel() {
            {
                // Two growing, right-aligned columns, with both subpanels centred and spanning the
                // full row.
                setLayout(new MigLayout("","[grow, right] [grow, right]"));
                setBorder(BorderFactory.createLoweredBevelBorder());
                add(panelC1, "align center,span,wrap");
                add(panelC2, "align center,span");
            }
        };
    }



    /**
     * Creates basePanel, important panel containing all other items in layout:
     * 1: left: panelB containing panelB1-4
     * 2: right: panelA containing photoLabel
     * 3: bottom: panelC containing panelC1 and 2, and their items
     */
    private void createBasePanel()
    {
        createPanelA(); // create the 3 micro parts of basePanel
        createPanelB();
        createPanelC();
        basePanel = new JPanel() {
            {
                // panelB docks to the west edge and panelC to the south, while panelA sits in the
                // growing right column and spans two rows.
                setLayout(new MigLayout("", "[grow][grow, right]","[grow]"));
                add(panelB, "align left, dock west");
                add(panelA, "align right,span 1 2");
                add(panelC, "span,dock south");
            }
        };
    }



    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The cast holds because only the Open Filter items from populateMenu2 register the frame
        // as their listener.
        JMenuItem source = (JMenuItem) e.getSource();
        String key = source.getText();
        // The key is the text before the first "=": "filter2=thumbnails true || ..." gives
        // "filter2".
        key = key.substring(0,key.indexOf("="));
        Map userVars = context.getEngine().getUserVariables();
        String params = (String) userVars.get(key);
        // The parsed set replaces xbfProps outright instead of merging with the defaults, so
        // updateFields sees only the keys stored in that filter.
        xbfProps = paramsToProps(params);
		// The key is set before populateMenu2, so Remove Filter becomes enabled in the rebuilt
		// menu.
		currentSelectedFilter = key;
        updateFields(xbfProps);
        populateMenu2();
        setTitle("SimpleXBF  [ "+currentSelectedFilter+" ]");
    }



    private void menu2BActionPerformed(ActionEvent evt) {
        removeFilter();
    }



    private void menu1BActionPerformed(ActionEvent evt) {
       loadPropsFromDisk();
    }



    private void menu1AActionPerformed(ActionEvent evt) {
        savePropsToDisk();
    }



    private void aboutButtonActionPerformed(ActionEvent evt) {
            // The dialog is centred on the frame's root pane.
            JOptionPane.showMessageDialog(
                    rootPane, aboutLabel);
    }



    /**
     * ON/OFF toggle button that determines if the window is at it's preset size or
     * auto-sized.
     * @param evt
     */
    private void autoSizeActionPerformed(ActionEvent evt) {
        // Called both by a click and by loadINI, which is why the event is never read.
        if (autoSize.isSelected())
        {
            autoSize.setToolTipText("autoSize=On");
            pack();
        }
        else
        {
            autoSize.setToolTipText("autoSize=Off");
            try {
                // When autoSize is off, the window returns to the width and height from the ini
                // file; if iniProps lacks them, Integer.valueOf(null) throws
                // NumberFormatException, which is caught so the size stays.
                setSize(Integer.valueOf(iniProps.getProperty("width")), Integer.valueOf(iniProps.getProperty("height")));
            } catch (NumberFormatException nfe) {
                // no stored size available, keep the current size
            }
        }
    }



    private void bgColActionPerformed(ActionEvent evt) {
        // The selector's HTML colour string is stored under bgCol; the preview background itself
        // is updated from the widget in updatePhotoLabel.
        xbfProps.setProperty("bgCol",bgCol.getHTMLColor());
        processFilter();
    }



    private void bgColTFActionPerformed(ActionEvent evt) {
        // Pressing Enter in the text field stores the colour as the selector reports it, the same
        // as a selector change.
        xbfProps.setProperty("bgCol",bgCol.getHTMLColor());
        processFilter();
    }



    private void resetButtonActionPerformed(ActionEvent evt) {
        // Replaces xbfProps with the bundled defaults and pushes them into every widget.
        // currentSelectedFilter is left as it was, so a following Save still offers to overwrite
        // the open filter.
        loadDefaultSettings();
        updateFields(xbfProps);
    }



    private void closeButtonActionPerformed(ActionEvent evt) {
        // Saves window settings before disposing, just as the title-bar close does.
        saveINI();
        dispose(); // close frame
    }



    private void saveButtonActionPerformed(ActionEvent evt) {
        // In standalone mode no jAlbum filter list is updated; the parameters go to a recipe file
        // instead.
        if (standalone)
            savePropsToDisk(); // instead of finding free filter number and autosave, ask to write to disk
            else
        {
            if (!currentSelectedFilter.equals("")) // a filter is currently loaded
            {
                Object[] options = {"Overwrite", "New filter", "Cancel"};
                // The returned index follows the options array: 0 overwrites, 1 stores under a
                // free key and 2 cancels. Closing the dialog returns -1, which matches no branch,
                // so nothing is stored but the menu and ini are still refreshed.
                int n = JOptionPane.showOptionDialog(this,
                        currentSelectedFilter + " exists,\nmake your choice:",
                        "Saving filter params",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[2]);
                if (n == 0) // overwrite
                    appendToUserVars(currentSelectedFilter, propsToParams(xbfProps));
                if (n == 1) // new filter
                    appendToUserVars(findFreeFilter(), propsToParams(xbfProps));
                if (n == 2) // cancel
                    return;
            }
            else
            {
                int n = JOptionPane.showConfirmDialog(this, "Would you like to save a new filter?", "new filter", JOptionPane.YES_NO_OPTION);
                // Only an explicit Yes stores the new filter; a No or a closed dialog stores
                // nothing.
                if (n == JOptionPane.YES_OPTION)
                    appendToUserVars(findFreeFilter(), propsToParams(xbfProps));
            }
            // refresh menu2
            populateMenu2();
        }
        // Runs after every Save in both modes, not only when the window closes.
        saveINI();
        // Shows the key that appendToUserVars set, or empty brackets when nothing has been stored
        // yet.
        setTitle("SimpleXBF  [ "+currentSelectedFilter+" ]");
    }



    private void prescaleActionPerformed(ActionEvent evt) {
        // The three flag handlers only update xbfProps and do not rerun the filter; the values go
        // out with the saved parameters.
        xbfProps.setProperty("prescale",String.valueOf(prescale.isSelected()));
    }



    private void closeupsActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("closeups",String.valueOf(closeups.isSelected()));
    }



    private void thumbnailsActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("thumbnails",String.valueOf(thumbnails.isSelected()));
    }



    private void shTransStateChanged(ChangeEvent evt) {
        // Each spinner and combo box handler from here on writes its single key into xbfProps as
        // text and reruns the filter, keeping the preview in step with the widget.
        xbfProps.setProperty("shTrans",String.valueOf(shTrans.getValue()));
        processFilter();
    }



    private void shWidthStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("shWidth",String.valueOf(shWidth.getValue()));
        processFilter();
    }



    private void shDropActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("shDrop", shDrop.getSelectedItem().toString());
        processFilter();
    }



    private void brYStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("brY",String.valueOf(brY.getValue()));
        processFilter();
    }



    private void brXStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("brX",String.valueOf(brX.getValue()));
        processFilter();
    }



    private void brThickStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("brThick",String.valueOf(brThick.getValue()));
        processFilter();
    }



    private void shDirActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("shDir", shDir.getSelectedItem().toString());
        processFilter();
    }



    private void brStyleActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("brStyle", brStyle.getSelectedItem().toString());
        processFilter();
    }



    private void shColActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("shCol", shCol.getHTMLColor());
        processFilter();
    }



    private void brColActionPerformed(ActionEvent evt) {
        // The bracket colour is stored using the selector's toString, as concatenateFrCols does
        // for frame colours, while the shadow colour uses getHTMLColor.
        xbfProps.setProperty("brCol", brCol.toString());
        processFilter();
    }



    private void boMarginStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("boMargin",String.valueOf(boMargin.getValue()));
        processFilter();
    }



    private void boClipStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("boClip",String.valueOf(boClip.getValue()));
        processFilter();
    }



    private void clipStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("clip",String.valueOf(clip.getValue()));
        processFilter();
    }



    private void boBlendActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("boBlend", String.valueOf(boBlend.isSelected()));
        processFilter();
    }



    private void frBlendActionPerformed(ActionEvent evt) {
        xbfProps.setProperty("frBlend", String.valueOf(frBlend.isSelected()));
        processFilter();
    }



    private void boTransStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("boTrans", String.valueOf(boTrans.getValue()));
        processFilter();
    }



    private void frTransStateChanged(ChangeEvent evt) {
        xbfProps.setProperty("frTrans", String.valueOf(frTrans.getValue()));
        processFilter();
    }



    private void boWidth4StateChanged(ChangeEvent evt) {
        // Frame and border widths share one key per group, so a change to any spinner rebuilds the
        // whole four-entry list before filtering.
        concatenateBoWidths();
        processFilter();
    }



    private void boWidth3StateChanged(ChangeEvent evt) {
        concatenateBoWidths();
        processFilter();
    }



    private void boWidth2StateChanged(ChangeEvent evt) {
        concatenateBoWidths();
        processFilter();
    }



    private void boWidth1StateChanged(ChangeEvent evt) {
        concatenateBoWidths();
        processFilter();
    }



    private void frWidth4StateChanged(ChangeEvent evt) {
        concatenateFrameWidths();
        processFilter();
    }



    private void frWidth3StateChanged(ChangeEvent evt) {
        concatenateFrameWidths();
        processFilter();
    }



    private void frWidth2StateChanged(ChangeEvent evt) {
        concatenateFrameWidths();
        processFilter();
    }



    private void frWidth1StateChanged(ChangeEvent evt) {
            concatenateFrameWidths();
            processFilter();
    }



    private void boCol4ActionPerformed(ActionEvent evt) {
            // Colour handlers do the same for their group's comma list, whichever selector of the
            // four changed.
            concatenateBoCols();
            processFilter();
    }



    private void boCol3ActionPerformed(ActionEvent evt) {
            concatenateBoCols();
            processFilter();
    }



    private void boCol2ActionPerformed(ActionEvent evt) {
            concatenateBoCols();
            processFilter();
    }



    private void boCol1ActionPerformed(ActionEvent evt) {
            concatenateBoCols();
            processFilter();
    }



    private void frCol4ActionPerformed(ActionEvent evt) {
            concatenateFrCols();
            processFilter();
    }



    private void frCol3ActionPerformed(ActionEvent evt) {
            concatenateFrCols();
            processFilter();
    }



    private void frCol2ActionPerformed(ActionEvent evt) {
            concatenateFrCols();
            processFilter();
    }



    private void frCol1ActionPerformed(ActionEvent evt) {
            concatenateFrCols();
            processFilter();
    }



    /**
    * @param args the command line argument (currently unused).
    */
    public static void main(String args[])
    {
        // invokeLater builds and shows the window on the event dispatch thread, as Swing expects.
        // true selects standalone mode, where Save writes a recipe file and the Filter menu stays
        // empty.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                    new SimpleXBF(true).setVisible(true);
            }
        });
    }

}
