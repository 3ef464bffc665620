/*
 * Pads a photo with layered decoration and returns the larger result: a tiled background, a graded
 * drop shadow, a multi-step frame with optional corner brackets, and a border painted over the
 * photo's own edge. Setters only store raw strings or numbers and mark one layer stale.
 * interpretParams turns those values into per-step width lists, side sums, a background tile and
 * resolved shadow extents. refreshCache then rebuilds stale layers in dependency order, and filter
 * stacks them. getModifiedSize repeats filter's size formula, so the two must stay in step
 * whenever the output size changes.
 */
package nl.lordebex.simplexbf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

import se.datadosen.jalbum.JAFilter;
import se.datadosen.jalbum.ModifiesSize;
import se.datadosen.util.Colors;

/**
 * Output layout along x, from left to right: left shadow extent, west frame sum, the photo, east
 * frame sum, right shadow extent; y follows the same pattern with north and south. The border lies
 * inside the photo rectangle rather than adding to it.
 */
public class XBorderFilter implements JAFilter, ModifiesSize {

    // look & feel and directional values -----------------------------

    private final String versionString = "XBorderFilter V0.96 - 2005 M.Maker";

    /**
     * Shadow directions. interpretParams uses these to decide which side gets the full shadow
     * width and which side gets only the excess.
     */
    final private int SOUTH_EAST = 1;
    final private int SOUTH_WEST = 2;
    final private int NORTH_WEST = 3;
    final private int NORTH_EAST = 4;

    /**
     * Only the identity of these values matters; createShadowCache maps each one to an exponent
     * for the alpha ramp, and the numbers themselves are never used in arithmetic.
     */
    final private int DROP_HARD = 4;
    final private int DROP_NORM = 3;
    final private int DROP_SOFT = 2;

    /**
     * Bracket styles. Any style other than none makes createFrameCache draw four quarter arcs plus
     * straight runs along the middle of the frame.
     */
    final private int BRACKET_NONE = 0;
    final private int BRACKET_NORM = 1;
    final private int BRACKET_HORZ = 2;   // both ends are horizontal
    final private int BRACKET_VERT = 3;   // -"- vertical

    // image parameters -----------------------------------------------

    // background ...
    private boolean invBgCache = true;
    /**
     * Opaque layer the full size of the output, filled by tiling backgroundFragment; filter draws
     * it first.
     */
    private BufferedImage backgroundCache = null;

    /**
     * createBGCache subtracts this from every tile position, so the pattern shifts left or up by
     * this many pixels, and it adds the value to the tile count so the far edge is still covered.
     */
    private int bgOffsetX = 0;         // negative x-offset for a background pattern
    private int bgOffsetY = 0;         // negative y-offset for a background pattern

    private String bgFile = "";        // background image file or URL
    private Color bgColor = Color.white;  // background fill color if no image is available
    /**
     * One radius drives three things: the rounded clip of the photo in filter, the corner rounding
     * of the innermost frame ring and the hole cut in the frame, and the base radius of the
     * shadow.
     */
    private int clip = 0;              // corner radius of the image clip


    // borders ...
    private boolean invBoCache = true;
    /**
     * Transparent layer the size of the photo; filter draws it over the photo at the photo's
     * offset.
     */
    private BufferedImage borderCache = null;

    /**
     * General step widths. The four side vectors start as copies of this list, and the
     * side-specific strings then replace entries index by index, so an N entry overrides the
     * general width rather than adding to it.
     */
    private Vector borderWidth = new Vector();   // width of the "steps"
    private String borderWidths = "";            // ... comma separated list of borderwidth's
    private int borderWidthSum = 0;
    private Vector borderWidthN = new Vector();  // These are additions ...
    private String borderWidthsN = "";           // ... to every side of the border in general ...
    private int borderWidthSumN = 0;
    private Vector borderWidthE = new Vector();
    private String borderWidthsE = "";           // ... as well as using local values on top of it
    private int borderWidthSumE = 0;
    private Vector borderWidthS = new Vector();
    private String borderWidthsS = "";
    private int borderWidthSumS = 0;
    private Vector borderWidthW = new Vector();
    private String borderWidthsW = "";
    private int borderWidthSumW = 0;
    /**
     * Parsed colours, padded to borderParts + 1 entries so that blending can always read the
     * colour of the step after the last one.
     */
    private Vector borderColor = new Vector();   // Color of the separate ...
    private String borderColors = "white";       // ... "steps" within the border
    private Vector borderTrans = new Vector();   // Transparency of the separate ...
    private String borderTranss = "50";          // ... "steps" within the border
    /**
     * Inset of the outermost border ring from the photo edge; steps are drawn inward from there.
     */
    private int borderMargin = 0;        // margin between image edge and border
    private boolean borderBlend = false; // blend colors between the steps
    /**
     * Number of steps actually drawn: the shortest of the general and four side vectors. Entries
     * beyond the general list's length therefore never render.
     */
    private int borderParts = 0;         // number of tokens maximal considered ...
    /**
     * Starting corner radius for the border rings. The rings begin rounder than this and shrink
     * toward it, never below it.
     */
    private int borderClip = 0;          // border clipping


    // frames ...
    private boolean invFrCache = true;
    /**
     * Transparent layer covering the photo plus the frame sums, with a hole where the photo goes;
     * filter places it at the shadow excess offset.
     */
    private BufferedImage frameCache = null;

    private Vector frameWidth = new Vector();   // width of the "steps"
    private String frameWidths = "";            // ... comma separated list of framewidth's
    /**
     * Sum of the general list only. createShadowCache adds it to the shadow radius when clip is
     * set.
     */
    private int frameWidthSum = 0;
    private Vector frameWidthN = new Vector();  // These are additions ...
    private String frameWidthsN = "";           // ... to every side of the frame in general ...
    private int frameWidthSumN = 0;
    private Vector frameWidthE = new Vector();
    private String frameWidthsE = "";           // ... as well as using local values on top of it
    private int frameWidthSumE = 0;
    private Vector frameWidthS = new Vector();
    private String frameWidthsS = "";
    private int frameWidthSumS = 0;
    private Vector frameWidthW = new Vector();
    private String frameWidthsW = "";
    private int frameWidthSumW = 0;
    private Vector frameColor = new Vector();   // Color of the separate ...
    private String frameColors = "white";       // ... "steps" within the frame
    private Vector frameTrans = new Vector();   // Transparency of the separate ...
    private String frameTranss = "0";           // ... "steps" within the frame
    private int frameParts = 0;         // number of tokens maximal considered ...
    private boolean frameBlend = false; // Add more fine/graded mix of colors

    /**
     * The bracket fields are drawn into the frame layer, so each bracket setter marks the frame
     * cache stale.
     */
    private int bracketThick = 1;        // line width of bordering brackets
    /**
     * -1 (or any negative value) makes the horizontal bracket run 0.309 of the image width. A
     * non-negative value is used instead, capped at the image width.
     */
    private int bracketX = -1;            // length of bordering brackets
    private int bracketY = -1;            // length of bordering brackets
    private Color bracketColor = Color.black;  // ... and color of the brackets

    private int bracketStyle = BRACKET_NONE;   // and last but not least the style

    // shadows ...
    private boolean invShCache = true;
    /**
     * ARGB layer the full size of the output. filter draws it over the background; the frame and
     * photo then cover its middle.
     */
    private BufferedImage shadowCache = null;

    private int shadowWidth = 0;                // width of the shadow in pixels (deprecated by ...)
    private int shadowWidthX = 0;               // ... using the 2 following parameters
    private int shadowWidthY = 0;               //
    /**
     * -1 means "use shadowWidth for this axis". Any other value replaces it, and negative values
     * later clamp to zero.
     */
    private int shadowWidthX_ = -1;               // the following parameters will affect the shadow
    private int shadowWidthY_ = -1;               // width using edited coordinates
    /**
     * The _W fields are the resolved extents after clamping and the direction swap. X_W and Y_W
     * give the trailing sides, and the excess fields give the leading sides, left and top.
     */
    private int shadowWidthX_W = 0;
    private int shadowWidthY_W = 0;
    private int shadowExcessX = 0;
    private int shadowExcessY = 0;
    private int shadowExcessX_W = 0;
    private int shadowExcessY_W = 0;

    private Color shadowColor = Color.gray;       // color of the shadow
    private int shadowTrans = 0;                  // desired transparency of the shadow
    private int shadowDir = SOUTH_EAST;           // direction of lighting and shadow
    private int shadowDrop = DROP_NORM;           // soft shadow vs. hard

    // main allocated images ---------------------------------------------
    private BufferedImage newImage = null;
    /**
     * Background tile. It is either the loaded image or a 100x100 square of bgColor, and
     * createBGCache requires it to be non-null.
     */
    private BufferedImage backgroundFragment = null;
    /**
     * Image size the caches were built for. A different width or height on the next call makes
     * every layer stale.
     */
    private int lastCacheW = 0;
    private int lastCacheH = 0;

    // internal status and controll values -------------------------------
    private int shadowParts = 0;     // 1 if a shadow is drawn
    private int shadowClip = 0;      // last corner radius used while drawing the frame


    /** Prints diagnostic messages to the console if true */
    private boolean debug = false;
    
    
    /** Creates a new instance of XBorderFilter */
    public XBorderFilter() {
        // Flags all four layers, so the first interpretParams call loads backgroundFragment and
        // parses every list before refreshCache needs them.
        invalidateCache();
    }

    // -- declaration as modifying filter ------------------------------------------------

    public String getName() {
        return "eXtended Border filter";
    }

    public String getDescription() {
        return "Add a variety of borders to images";
    }

    /**
     * The size is image plus the frame sums on both sides plus the shadow width and excess, clamped
     * as filter clamps them. interpretParams runs first so the sums match the latest setters.
     * Example: 400 wide, frame "5,3", shadow 6, excess 2 gives 400 + 16 + 8 = 424.
     */
    public Dimension getModifiedSize( Dimension originalSize, Map vars ) {
        interpretParams();
        // Uses the _W values after the direction swap. Changing the direction only moves the
        // shadow padding between sides and never changes the total.
        int nW = originalSize.width + frameWidthSumE + frameWidthSumW + shadowWidthX_W + shadowExcessX_W;
        int nH = originalSize.height + frameWidthSumN + frameWidthSumS + shadowWidthY_W + shadowExcessY_W;
        return new Dimension(nW, nH);
    }

    // -- set parameters using the jalbum set properties in the GUI ------------------------

    public void setBoWidth( String s ) {
        // The setters never parse their input. A malformed list only fails later, inside
        // interpretParams, when filter or getModifiedSize runs.
        borderWidths = s;
        invBoCache = true;
    }
    public void setBoWidthN( String s ) {
        borderWidthsN = s;
        invBoCache = true;
    }
    public void setBoWidthE( String s ) {
        borderWidthsE = s;
        invBoCache = true;
    }
    public void setBoWidthS( String s ) {
        borderWidthsS = s;
        invBoCache = true;
    }
    public void setBoWidthW( String s ) {
        borderWidthsW = s;
        invBoCache = true;
    }
    public void setBoTrans( String s ) {
        borderTranss = s;
        invBoCache = true;
    }
    public void setBoCol( String s ) {
        borderColors = s;
        invBoCache = true;
    }
    public void setBoBlend( boolean b ) {
        borderBlend = b;
        invBoCache = true;
    }
    /**
     * The margin and clip change only the border layer, so only that layer is rebuilt; the output
     * size does not change.
     */
    public void setBoMargin( int i ) {
        borderMargin = i;
        invBoCache = true;
    }
    public void setBoClip( int i ) {
        borderClip = i;
        invBoCache = true;
    }

    /**
     * Frame widths change the output size, so refreshCache cascades a frame change into both the
     * background and the shadow rebuild.
     */
    public void setFrWidth( String s ) {
        frameWidths = s;
        invFrCache = true;
    }
    public void setFrWidthN( String s ) {
        frameWidthsN = s;
        invFrCache = true;
    }
    public void setFrWidthE( String s ) {
        frameWidthsE = s;
        invFrCache = true;
    }
    public void setFrWidthS( String s ) {
        frameWidthsS = s;
        invFrCache = true;
    }
    public void setFrWidthW( String s ) {
        frameWidthsW = s;
        invFrCache = true;
    }
    public void setFrTrans( String s ) {
        frameTranss = s;
        invFrCache = true;
    }
    public void setFrCol( String s ) {
        frameColors = s;
        invFrCache = true;
    }
    public void setFrBlend( boolean b ) {
        frameBlend = b;
        invFrCache = true;
    }

    public void setBrThick( int i ) {
        bracketThick = i;
        invFrCache = true;
    }
    public void setBrX( int i ) {
        bracketX = i;
        invFrCache = true;
    }
    public void setBrY( int i ) {
        bracketY = i;
        invFrCache = true;
    }
    public void setBrCol( String s ) {
        // The colour is converted once, at set time, through Colors.getHTMLColor; the original
        // text is not kept.
        bracketColor = Colors.getHTMLColor(s);
        invFrCache = true;
    }
    /**
     * Any unrecognised text, including the "NO_BRACKET" that getBrStyle returns, leaves the style
     * at none. A null argument throws NullPointerException from equalsIgnoreCase.
     */
    public void setBrStyle( String s ) {
        bracketStyle = BRACKET_NONE;

        if( s.equalsIgnoreCase("NORMAL") )
            bracketStyle = BRACKET_NORM;

        if( s.equalsIgnoreCase("HORIZONTAL") )
            bracketStyle = BRACKET_HORZ;

        if( s.equalsIgnoreCase("VERTICAL") )
            bracketStyle = BRACKET_VERT;

        invFrCache = true;
    }

    public void setShWidth( int i ) {
        shadowWidth = i;
        invShCache = true;
    }
    /**
     * The raw value goes into shadowWidthX_, and getShWidthX later reports the resolved
     * shadowWidthX, so a set followed by a get is equal only after interpretParams has run.
     */
    public void setShWidthX( int i ) {
        shadowWidthX_ = i;
        invShCache = true;
    }
    public void setShWidthY( int i ) {
        shadowWidthY_ = i;
        invShCache = true;
    }
    public void setShExX( int i ) {
        shadowExcessX = i;
        invShCache = true;
    }
    public void setShExY( int i ) {
        shadowExcessY = i;
        invShCache = true;
    }
    public void setShCol( String s ) {
        shadowColor = Colors.getHTMLColor(s);
        invShCache = true;
    }
    public void setShTrans( int i ) {
        shadowTrans = i;
        invShCache = true;
    }
    /**
     * Three spellings are accepted for each direction. Every other string, "SOUTH_EAST" included,
     * falls through to the south-east default.
     */
    public void setShDir( String s ) {
        shadowDir = SOUTH_EAST;

        if( s.equalsIgnoreCase("SOUTH_WEST") )
            shadowDir = SOUTH_WEST;
        if( s.equalsIgnoreCase("SOUTHWEST") )
            shadowDir = SOUTH_WEST;
        if( s.equalsIgnoreCase("SW") )
            shadowDir = SOUTH_WEST;

        if( s.equalsIgnoreCase("NORTH_WEST") )
            shadowDir = NORTH_WEST;
        if( s.equalsIgnoreCase("NORTHWEST") )
            shadowDir = NORTH_WEST;
        if( s.equalsIgnoreCase("NW") )
            shadowDir = NORTH_WEST;

        if( s.equalsIgnoreCase("NORTH_EAST") )
            shadowDir = NORTH_EAST;
        if( s.equalsIgnoreCase("NORTHEAST") )
            shadowDir = NORTH_EAST;
        if( s.equalsIgnoreCase("NE") )
            shadowDir = NORTH_EAST;

        invShCache = true;
    }
    /**
     * Unrecognised text gives SOFT, whereas a fresh instance starts at NORM.
     */
    public void setShDrop( String s ) {
        shadowDrop = DROP_SOFT;

        if( s.equalsIgnoreCase("SOFT") )
            shadowDrop = DROP_SOFT;
        if( s.equalsIgnoreCase("NORM") )
            shadowDrop = DROP_NORM;
        if( s.equalsIgnoreCase("HARD") )
            shadowDrop = DROP_HARD;

        invShCache = true;
    }

    /**
     * The file is not read here. interpretParams loads it on the next call, because this flag
     * stays set until refreshCache clears it.
     */
    public void setBgFile( String s ) {
        bgFile = s;
        invBgCache = true;
    }
    public void setBgOffX( int x ) {
        bgOffsetX = x;
        invBgCache = true;
    }
    public void setBgOffY( int y ) {
        bgOffsetY = y;
        invBgCache = true;
    }
    public void setBgCol( String s ) {
        bgColor = Colors.getHTMLColor(s);
        invBgCache = true;
    }
    /**
     * Marks the background stale, and refreshCache's cascade then rebuilds the frame and shadow
     * too, because all three use clip.
     */
    public void setClip( int i ) {
        clip = i;
        invBgCache = true;
    }
    /**
     * Changes only logging, so no layer is invalidated.
     */
    public void setDebug( boolean d ) {
        debug = d;
    }

    // -- get parameter values (either internal default to edit or those set by GUI) -----

    public String getBoWidth() {
        return borderWidths;
    }
    public String getBoWidthN() {
        return borderWidthsN;
    }
    public String getBoWidthE() {
        return borderWidthsE;
    }
    public String getBoWidthS() {
        return borderWidthsS;
    }
    public String getBoWidthW() {
        return borderWidthsW;
    }
    public String getBoTrans() {
        return borderTranss;
    }
    public String getBoCol() {
        return borderColors;
    }
    public boolean getBoBlend() {
        return borderBlend;
    }
    public int getBoMargin() {
        return borderMargin;
    }
    public int getBoClip() {
        return borderClip;
    }

    public String getFrWidth() {
        return frameWidths;
    }
    public String getFrWidthN() {
        return frameWidthsN;
    }
    public String getFrWidthE() {
        return frameWidthsE;
    }
    public String getFrWidthS() {
        return frameWidthsS;
    }
    public String getFrWidthW() {
        return frameWidthsW;
    }
    public String getFrTrans() {
        return frameTranss;
    }
    public String getFrCol() {
        return frameColors;
    }
    public boolean getFrBlend() {
        return frameBlend;
    }

    /**
     * Returns java.awt.Color's own text form, such as java.awt.Color[r=0,g=0,b=0], rather than the
     * HTML notation that setBrCol reads.
     */
    public String getBrCol() {
        return bracketColor.toString();
    }
    public int getBrThick() {
        return bracketThick;
    }
    public int getBrX() {
        return bracketX;
    }
    public int getBrY() {
        return bracketY;
    }
    public String getBrStyle() {
        if (bracketStyle == BRACKET_NORM)
            return "NORMAL";
        if (bracketStyle == BRACKET_HORZ)
            return "HORIZONTAL";
        if (bracketStyle == BRACKET_VERT)
            return "VERTICAL";
        return "NO_BRACKET";
    }

    public int getShWidth() {
        return shadowWidth;
    }
    /**
     * Reports the resolved value, which is shadowWidth unless setShWidthX gave something other
     * than -1.
     */
    public int getShWidthX() {
        return shadowWidthX;
    }
    public int getShWidthY() {
        return shadowWidthY;
    }
    public int getShExX() {
        return shadowExcessX;
    }
    public int getShExY() {
        return shadowExcessY;
    }
    public String getShCol() {
        return shadowColor.toString();
    }
    public int getShTrans() {
        return shadowTrans;
    }
    public String getShDir() {
        if( shadowDir == SOUTH_WEST )
            return "SOUTH_WEST";
        if( shadowDir == NORTH_WEST )
            return "NORTH_WEST";
        if( shadowDir == NORTH_EAST )
            return "NORTH_EAST";
        return "SOUTH_EAST";
    }
    public String getShDrop() {
        if( shadowDrop == DROP_NORM )
            return "NORM";
        if( shadowDrop == DROP_HARD )
            return "HARD";
        return "SOFT";
    }

    public String getBgFile() {
        return bgFile;
    }
    public int getBgOffX() {
        return bgOffsetX;
    }
    public int getBgOffY() {
        return bgOffsetY;
    }
    public String getBgCol() {
        return bgColor.toString();
    }
    public int getClip() {
        return clip;
    }
    public boolean getDebug() {
        return debug;
    }


    // -- the methods for filtering the BufferedImage -----------------------------------

    public BufferedImage filter( BufferedImage bi, Map vars ) {
        // Must come before refreshCache: the cache builders read the parsed vectors, the sums, the
        // _W extents and backgroundFragment, all of which this call prepares.
        interpretParams();

        refreshCache( bi.getWidth(), bi.getHeight() );

        int nW = bi.getWidth() + frameWidthSumE + frameWidthSumW + shadowWidthX_W + shadowExcessX_W;
        int nH = bi.getHeight() + frameWidthSumN + frameWidthSumS + shadowWidthY_W + shadowExcessY_W;
        // Photo offset inside the output. For example, a west frame sum of 8 and a left shadow
        // extent of 2 put the photo's corner at x = 10.
        int dW = frameWidthSumW + shadowExcessX_W;
        int dH = frameWidthSumN + shadowExcessY_W;

        // The previous result is kept in newImage and flushed here, on the next call, before it is
        // replaced.
        if( newImage != null ) newImage.flush();
        // The output has no alpha; every pixel is set by the opaque background drawn first.
        newImage = new BufferedImage( nW, nH, BufferedImage.TYPE_INT_RGB );
        Graphics2D g2d = newImage.createGraphics();

        // updating background of full image with cached background images
        g2d.setComposite( AlphaComposite.SrcOver );
        g2d.drawRenderedImage( backgroundCache, AffineTransform.getTranslateInstance( 0, 0 ) );

        // adding shadow
        if( shadowParts > 0 )
            g2d.drawRenderedImage( shadowCache, AffineTransform.getTranslateInstance( 0, 0 ) );

        // adding frame
        if( frameParts > 0 )
            g2d.drawRenderedImage( frameCache, AffineTransform.getTranslateInstance( shadowExcessX_W, shadowExcessY_W ) );

        // clip main image using frame clip and add main image to rendering
        g2d.setClip( new RoundRectangle2D.Double( dW, dH, bi.getWidth(), bi.getHeight(), clip, clip ) );
        // Pixels outside the rounded clip keep whatever lies below, either the frame or the
        // background, which gives the photo its rounded corners.
        g2d.drawRenderedImage( bi, AffineTransform.getTranslateInstance( dW, dH ) );

        // adding border
        g2d.setClip( new Rectangle( 0, 0, nW, nH ) );
        if( borderParts > 0 )
            g2d.drawRenderedImage( borderCache, AffineTransform.getTranslateInstance( dW, dH ) );

        if( debug ) {
            System.err.print("Freemem: ");
            System.err.print(Runtime.getRuntime().freeMemory());
            System.err.print("  tot.mem: ");
            System.err.println(Runtime.getRuntime().totalMemory());
        }

        g2d.dispose();
        // Releases only cached resources of the caller's image; its pixels are still drawn from
        // above.
        bi.flush();
        newImage.flush();
        return newImage;
    }

    // -- invalidation of cached background, border and shadow layers ------------------

    private void invalidateCache() {
        // Every flag is raised, so the next interpretParams and refreshCache pair redoes all
        // parsing and all four layers.
        invBgCache = true;
        invBoCache = true;
        invFrCache = true;
        invShCache = true;
    }

    // -- cached background, border and shadow layer re-creation if necessary ------------

    private void refreshCache( int w, int h ) {

        // The shadow, background and frame are all sized from the image, and the border is the
        // image's size, so any size change rebuilds everything.
        if ( lastCacheW != w ) {
            lastCacheW = w;
            invBoCache = true;
            invBgCache = true;
            invShCache = true;
            invFrCache = true;
        }
        if ( lastCacheH != h ) {
            lastCacheH = h;
            invBoCache = true;
            invBgCache = true;
            invShCache = true;
            invFrCache = true;
        }
        // The background is sized from the frame sums and shadow widths as well.
        if( invFrCache || invShCache )
            invBgCache = true;

        // The border depends on nothing else, so it is built first and its rebuild cascades
        // nowhere.
        if( invBoCache ) {
            createBorderCache( w, h );
            invBoCache = false;
        }
        // A background rebuild forces the frame and the shadow, which means that once the
        // background is stale all four layers are regenerated in this call.
        if( invBgCache ) {
            createBGCache( w, h );
            invBgCache = false;
            invShCache = true;    // shadows need to be reRendered for each new front ...
            invFrCache = true;    // ... and the frame as well !
        }
        // Runs after the background step so that it also sees the flag that step may have raised.
        if( invFrCache ) {
            createFrameCache( w, h );
            invFrCache = false;
            invShCache = true;    // shadows need to be reRendered for each new frame size
        }
        // Always last, because every earlier step can raise this flag.
        if( invShCache ) {
            createShadowCache( w, h );
            invShCache = false;
        }
    }

    // -- caching background image(s) -------------------------------------------------

    private void createBGCache( int w, int h ) {
        // Same size formula as filter and getModifiedSize, so the background exactly covers the
        // output.
        int nW = w + frameWidthSumE + frameWidthSumW + shadowWidthX_W + shadowExcessX_W;
        int nH = h + frameWidthSumN + frameWidthSumS + shadowWidthY_W + shadowExcessY_W;
        
        if( backgroundCache != null )
            backgroundCache.flush();
        backgroundCache = new BufferedImage( nW, nH, BufferedImage.TYPE_INT_RGB );

        Graphics2D g2d = backgroundCache.createGraphics();
        g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );

        // tile the background fragment over the whole image, shifted by the offsets
        g2d.setComposite( AlphaComposite.Src );
        
        int wF = backgroundFragment.getWidth();
        int hF = backgroundFragment.getHeight();
        
        // The bound adds the offset so that shifted tiles still reach the far edge. Example: cache
        // 250 wide, tile 100, offset 30 gives i = 0..2 and tiles at x = -30, 70 and 170, covering
        // up to 270.
        for( int i = 0; i <= (backgroundCache.getWidth()+bgOffsetX)/wF; i++ )
            for( int j = 0; j <= (backgroundCache.getHeight()+bgOffsetY)/hF; j++ )
                g2d.drawRenderedImage( backgroundFragment, 
                    AffineTransform.getTranslateInstance( i*wF-bgOffsetX, j*hF-bgOffsetY ) );
        g2d.dispose();
    }

    // -- caching shadow layers --------------------------------------------------------

    private void createShadowCache( int w, int h ) {
        // The shadow spans the whole output. Since the frame and photo sit at the leading extents,
        // the shadow shows only as the band between the frame and the output edge on each side.
        int nW = w + frameWidthSumE + frameWidthSumW + shadowWidthX_W + shadowExcessX_W;
        int nH = h + frameWidthSumN + frameWidthSumS + shadowWidthY_W + shadowExcessY_W;

        // The number of rings is the largest of the four extents, so the ramp reaches its full
        // strength on the widest side.
        int shWmax = max( shadowWidthX_W, shadowWidthY_W );
        shWmax = max( shadowExcessX_W, shWmax );
        shWmax = max( shadowExcessY_W, shWmax );

        // The radius starts large and drops by one per ring. With clip set it also includes the
        // general frame sum, so the shadow's inner rounding roughly follows the rounded frame.
        int r = clip + shWmax;
        if (clip > 0)
            r += frameWidthSum;

        if( shadowCache != null ) shadowCache.flush();
        shadowCache = new BufferedImage( nW, nH, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2d = shadowCache.createGraphics();

        g2d.setStroke( new BasicStroke( 2 ) );

        g2d.setComposite( AlphaComposite.Src );
        g2d.setColor( shadowColor );
        float fac = 0;
        // The exponent shapes the alpha ramp (i/shWmax)^fac. SOFT uses 1.5, so alpha stays low
        // longer near the outside; HARD uses 2/3, so it rises sooner.
        switch (shadowDrop) {
            case DROP_SOFT:
                fac = 1.5F;
                break;
            case DROP_NORM:
                fac = 1;
                break;
            case DROP_HARD:
                fac = 2F / 3F;
                break;
        }

        int i;
        int trans = 0;
        // Converts a percentage of transparency into an alpha value. For example, 25 gives 255 -
        // 63 = 192, and 0 gives fully opaque 255.
        int transMax = check(255 - 255 * shadowTrans / 100);

        // Concentric rounded rectangles are drawn one pixel further inward each pass. The alpha
        // used by ring i is the value computed at the end of pass i-1.
        for( i = 0; i < shWmax; i++ ) {
            Color c = new Color( shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), trans );
            g2d.setColor( c );
            g2d.drawRoundRect( i, i, nW-2*i, nH-2*i, r, r );

            // Trace with shWmax 4, fac 1 and transMax 255: the rings get alpha 0, 0, 64 and 128.
            // The loop ends with trans at 191, and that value fills the inside.
            trans = Math.round( (float)(transMax * Math.pow(1.0F * i / shWmax, fac)));

            if (r > 0) r--;
        }

        // This outline is still in the last ring's colour (alpha 128 in the trace above). The fill
        // that follows uses the final computed alpha.
        g2d.drawRoundRect( i, i, nW-2*i, nH-2*i, r, r );
        Color c = new Color( shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), trans );
        g2d.setColor( c );
        g2d.fillRoundRect( i, i, nW-2*i, nH-2*i, r, r );

        g2d.dispose();
    }

    // -- caching frame layer(s) ------------------------------------------------------

    private void createFrameCache( int w, int h ) {
        // Covers only the photo plus the frame sums, with no shadow padding; filter supplies that
        // offset.
        int nW = w + frameWidthSumW + frameWidthSumE;
        int nH = h + frameWidthSumN + frameWidthSumS;

        int r = clip;
        float dr=0;
        float drS=0;

        // A second image is needed because ConvolveOp rejects using the same image as both source
        // and destination.
        BufferedImage blurred = new BufferedImage(nW, nH, BufferedImage.TYPE_INT_ARGB);
        BufferedImage canvas = new BufferedImage(nW, nH, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = canvas.createGraphics();
        g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE );

        // Clearing to fully transparent is required because every ring below is drawn with Src,
        // which writes alpha instead of blending with what is underneath.
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR, 0 ) );
        g2d.fillRect( 0, 0, nW, nH );

        g2d.setStroke( new BasicStroke( 2 ) );

        g2d.setComposite( AlphaComposite.Src );
        
        // The outer rings start wider than clip by the smallest frame side sum, and the radius
        // shrinks by min/max per ring. Example: clip 10 and all sums 8 give r = 18 and dr = 1, so
        // after eight rings the radius is back at 10 at the inner edge.
        if (r > 0) {
            r +=min(frameWidthSumN,min(frameWidthSumE,min(frameWidthSumS,frameWidthSumW)));
            dr = 1F*min(frameWidthSumN,min(frameWidthSumE,min(frameWidthSumS,frameWidthSumW)))/max(frameWidthSumN,max(frameWidthSumE,max(frameWidthSumS,frameWidthSumW)));
            drS = r;
        }

        int n0 = 0;
        int e0 = 0;
        int s0 = 0;
        int w0 = 0;
        int tN = 0, tE = 0, tS = 0, tW = 0;
        shadowClip = 0;
        
        // Each step draws tMax one-pixel rings, and n0/e0/s0/w0 accumulate the step widths so each
        // step starts where the previous one ended.
        for( int i = 0; i < frameParts; i++ ) {
            tN = ((Integer)(frameWidthN.get(i))).intValue();
            tE = ((Integer)(frameWidthE.get(i))).intValue();
            tS = ((Integer)(frameWidthS.get(i))).intValue();
            tW = ((Integer)(frameWidthW.get(i))).intValue();
            int tMax = max( tN, max( tE, max( tS, tW ) ) );
            Color c1 = (Color)(frameColor.get(i));
            Color c2 = c1;
            int tr1 = check(255 - 255 * ((Integer)(frameTrans.get(i))).intValue() / 100);
            int tr2 = tr1;

            // Blending fades from this step's colour and alpha toward the next entry's. Padding in
            // interpretParams guarantees that index i + 1 exists.
            if( frameBlend ) {
                c2 = (Color)(frameColor.get(i+1));
                tr2 = check(255 - 255 * ((Integer)(frameTrans.get(i+1))).intValue() / 100);
            }

            // A single outline on the photo's edge in the first step's colour. The centre cut
            // below starts one pixel inside it, so it survives as a thin line around the photo.
            if( i == 0 ) { // fake thin frame _around_ the image as a sort of "bracket"
                g2d.setColor( new Color( c1.getRed(), c1.getGreen(), c1.getBlue(), tr1 ) );
                g2d.drawRoundRect( frameWidthSumW, frameWidthSumN, w-1, h-1, clip, clip );
            }

            for( int j = 0; j < tMax; j++ ) {
                // Linear mix with integer division. Example: red 200 fading to 100 over tMax 4
                // gives 200, 175, 150 and 125 for j = 0 to 3.
                int red = ((tMax - j) * c1.getRed()   / tMax) + (j * c2.getRed()   / tMax);
                int green= ((tMax - j) * c1.getGreen() / tMax) + (j * c2.getGreen() / tMax);
                int blue = ((tMax - j) * c1.getBlue()  / tMax) + (j * c2.getBlue()  / tMax);
                int trans = check(((tMax - j) * tr1 / tMax) + (j * tr2 / tMax));
                
                g2d.setColor( new Color( red, green, blue, trans ) );
                // Each side advances in proportion to its own width. With tW 8, tN 4 and tMax 8,
                // ring 2 sits 2 pixels in from the west edge of the step but only 1 from the north
                // edge.
                g2d.drawRoundRect( w0+j*tW/tMax, n0+j*tN/tMax, nW-w0-e0-j*(tW+tE)/tMax-1, nH-n0-s0-j*(tN+tS)/tMax-1, r, r );
                // Only shrinks while a rounded radius remains. With clip 0 the radius stays 0 and
                // all rings are square.
                if (r > 0) { drS-=dr; shadowClip=r; r=Math.round(drS); }
            }

            n0 += tN;
            e0 += tE;
            s0 += tS;
            w0 += tW;
        }

        // brackets (needs to be done after other frame rendering
        if (bracketStyle != BRACKET_NONE) {
            g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT );
            g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT );
            g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_DEFAULT );
            g2d.setStroke( new BasicStroke( bracketThick, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) );

            g2d.setColor( bracketColor );
            g2d.setComposite( AlphaComposite.Src );

            // With no explicit length, each bracket arm runs 0.309 of the image dimension. For
            // example, a 400-pixel-wide photo gives horizontal arms of 123 pixels.
            double gold = 0.309; // golden rectangle
            int brX = (int)(gold*w);
            int brY = (int)(gold*h);
            if (bracketX >= 0)
            	brX = min(w, bracketX);
            if (bracketY >= 0)
            	brY = min(h, bracketY);
            // Quarter arcs centred on each corner of the photo, with radius half the frame width.
            // They join the runs along the middle of the top or bottom frame band to the runs
            // along the middle of the side bands.
            g2d.drawArc(nW-3*frameWidthSumE/2,frameWidthSumN/2, frameWidthSumE, frameWidthSumN-1, 0, 90);
            g2d.drawArc(frameWidthSumW/2,frameWidthSumN/2, frameWidthSumW-1, frameWidthSumN-1, 90, 90);
            g2d.drawArc(frameWidthSumW/2,nH-3*frameWidthSumS/2, frameWidthSumW-1, frameWidthSumS, 180, 90);
            g2d.drawArc(nW-3*frameWidthSumE/2,nH-3*frameWidthSumS/2, frameWidthSumE, frameWidthSumS, 270, 90);

            // HORIZONTAL joins the top and bottom runs across the full width; every other style
            // draws four arms of brX inward from the corners.
            if (bracketStyle == BRACKET_HORZ) {
            	g2d.drawLine(frameWidthSumW, frameWidthSumN/2, nW-frameWidthSumE, frameWidthSumN/2);
            	g2d.drawLine(frameWidthSumW, nH-frameWidthSumS/2, nW-frameWidthSumE, nH-frameWidthSumS/2);
            }
            else {
            	g2d.drawLine(frameWidthSumW, frameWidthSumN/2, frameWidthSumW+brX, frameWidthSumN/2);
            	g2d.drawLine(nW-frameWidthSumE, frameWidthSumN/2, nW-frameWidthSumE-brX, frameWidthSumN/2);
            	g2d.drawLine(frameWidthSumW, nH-frameWidthSumS/2, frameWidthSumW+brX, nH-frameWidthSumS/2);
            	g2d.drawLine(nW-frameWidthSumE, nH-frameWidthSumS/2, nW-frameWidthSumE-brX, nH-frameWidthSumS/2);
        	}

            // VERTICAL joins the side runs down the full height; otherwise each corner gets an arm
            // of brY.
            if (bracketStyle == BRACKET_VERT) {
            	g2d.drawLine(frameWidthSumW/2, frameWidthSumN, frameWidthSumW/2, nH-frameWidthSumS);
            	g2d.drawLine(nW-frameWidthSumE/2, frameWidthSumN, nW-frameWidthSumE/2, nH-frameWidthSumS);
            }
            else {
            	g2d.drawLine(frameWidthSumW/2, frameWidthSumN, frameWidthSumW/2, frameWidthSumN+brY);
            	g2d.drawLine(nW-frameWidthSumE/2, frameWidthSumN, nW-frameWidthSumE/2, frameWidthSumN+brY);
            	g2d.drawLine(frameWidthSumW/2, nH-frameWidthSumS, frameWidthSumW/2, nH-frameWidthSumS-brY);
            	g2d.drawLine(nW-frameWidthSumE/2, nH-frameWidthSumS, nW-frameWidthSumE/2, nH-frameWidthSumS-brY);
        	}

            // Restores the quality hints, which the bracket section had switched to their
            // defaults.
            g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
            g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        }

        // clip the center of all these rectangles (to make room for the image) ...
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR, 0 ) );
        // Punches a transparent hole with the same rounding as the photo clip in filter, so the
        // photo shows through the frame layer.
        g2d.fillRoundRect( frameWidthSumW+1, frameWidthSumN+1, w-2, h-2, clip, clip );

        // softening center clipping with adequate clip width
        if (clip > 0) {
            // blurring kernel
            float[] blur = { 0.05f, 0.05f, 0.05f,
                             0.05f, 0.60f, 0.05f,
                             0.05f, 0.05f, 0.05f };
            Kernel kernel = new Kernel(3, 3, blur);
            ConvolveOp cop = new ConvolveOp(kernel,
                           ConvolveOp.EDGE_NO_OP,
                           null);

            cop.filter(canvas, blurred);
            canvas = blurred;            
        } 
        // Holds the blurred copy when clip is positive and the sharp canvas otherwise.
        frameCache = canvas;
        blurred.flush();
        canvas.flush();
        
        g2d.dispose();
    }

    // -- caching border layer(s) --------------------------------------------------------

    private void createBorderCache( int w, int h ) {

        if( borderCache != null )
            borderCache.flush();
        // The same size as the photo, because filter draws it directly over the photo.
        borderCache = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g2d = borderCache.createGraphics();

        int r = borderClip;
        float dr=0;
        float drS=0;

        g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );

        // Cleared first because the rings are written with Src, and untouched pixels must stay
        // transparent so the photo shows.
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR, 0 ) );
        g2d.fillRect( 0, 0, w, h );

        g2d.setStroke( new BasicStroke( 2 ) );

        g2d.setComposite( AlphaComposite.Src );

        // Starts at borderClip plus the smallest side sum and shrinks toward borderClip. Example:
        // borderClip 6 and sums of 4 give r = 10 and dr = 1, so the four rings use radii 10, 9, 8
        // and 7.
        if (r > 0) {
            r +=min(borderWidthSumN,min(borderWidthSumE,min(borderWidthSumS,borderWidthSumW)));
            dr = 1F*min(borderWidthSumN,min(borderWidthSumE,min(borderWidthSumS,borderWidthSumW)))/max(borderWidthSumN,max(borderWidthSumE,max(borderWidthSumS,borderWidthSumW)));
            drS = r;
        }

        // The first ring starts borderMargin pixels in from the photo edge on every side, and side
        // widths then accumulate inward exactly as in the frame.
        int n0 = borderMargin;
        int e0 = borderMargin;
        int s0 = borderMargin;
        int w0 = borderMargin;

        for( int i = 0; i < borderParts; i++ ) {
            int tN = ((Integer)(borderWidthN.get(i))).intValue();
            int tE = ((Integer)(borderWidthE.get(i))).intValue();
            int tS = ((Integer)(borderWidthS.get(i))).intValue();
            int tW = ((Integer)(borderWidthW.get(i))).intValue();
            int tMax = max( tN, max( tE, max( tS, tW ) ) );
            Color c1 = (Color)(borderColor.get(i));
            Color c2 = c1;
            int tr1 = check(255 - 255 * ((Integer)(borderTrans.get(i))).intValue() / 100);
            int tr2 = tr1;

            if( borderBlend ) {
                c2 = (Color)(borderColor.get(i+1));
                tr2 = check(255 - 255 * ((Integer)(borderTrans.get(i+1))).intValue() / 100);
            }

            for( int j = 0; j < tMax; j++ ) {
                // Same linear colour and alpha mix as the frame, with each channel clamped by
                // check.
                int red = check(((tMax - j) * c1.getRed()   / tMax) + (j * c2.getRed()   / tMax));
                int green= check(((tMax - j) * c1.getGreen() / tMax) + (j * c2.getGreen() / tMax));
                int blue = check(((tMax - j) * c1.getBlue()  / tMax) + (j * c2.getBlue()  / tMax));
                int trans = check(((tMax - j) * tr1 / tMax) + (j * tr2 / tMax));
                g2d.setColor( new Color( red, green, blue, trans ) );
                g2d.drawRoundRect( w0+j*tW/tMax, n0+j*tN/tMax, w-w0-e0-j*(tW+tE)/tMax-1, h-n0-s0-j*(tN+tS)/tMax-1, r, r );
                // The radius is only reduced while it is above borderClip, so it never drops below
                // that value. With borderClip 0 the corners stay square.
                if (r > borderClip) { 
                    drS-=dr; 
                    r=Math.round(drS); 
                }
            }

            n0 += tN;
            e0 += tE;
            s0 += tS;
            w0 += tW;
        }

        g2d.dispose();
    }


    // -- aux method to interpret & prepare various parameters ---------------------------

    private void interpretParams() {

        // border widths and colors

        if( invBoCache ) {
            // Rebuilt from scratch on every reparse so that earlier entries never carry over. The
            // sums restart at zero for the same reason.
            borderWidth  = new Vector();
            borderWidthN = new Vector();
            borderWidthE = new Vector();
            borderWidthS = new Vector();
            borderWidthW = new Vector();
            borderWidthSum = 0;
            borderWidthSumN = 0;
            borderWidthSumE = 0;
            borderWidthSumS = 0;
            borderWidthSumW = 0;
            // Tokens are not trimmed, so "5, 3" makes Integer.valueOf throw NumberFormatException
            // out of filter or getModifiedSize. An empty string gives no steps.
            StringTokenizer tok = new StringTokenizer(borderWidths, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                borderWidth.addElement( width );
                borderWidthN.addElement( width );
                borderWidthE.addElement( width );
                borderWidthS.addElement( width );
                borderWidthW.addElement( width );
                borderWidthSum  += width.intValue();
                borderWidthSumN += width.intValue();
                borderWidthSumE += width.intValue();
                borderWidthSumS += width.intValue();
                borderWidthSumW += width.intValue();
            }

            int i = 0;
            tok = new StringTokenizer(borderWidthsN, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (borderWidthN.size() <= i) borderWidthN.addElement( width );
                // set returns the old entry, so the sum moves by the difference. Example: general
                // "5,3" with N "8" gives N = [8,3] and sumN = 8 - (5 - 8) = 11. An entry appended
                // past the end is replaced by itself, adds nothing to the sum, and is never drawn.
                borderWidthSumN -= ((Integer)(borderWidthN.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(borderWidthsE, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (borderWidthE.size() <= i) borderWidthE.addElement( width );
                borderWidthSumE -= ((Integer)(borderWidthE.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(borderWidthsS, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (borderWidthS.size() <= i) borderWidthS.addElement( width );
                borderWidthSumS -= ((Integer)(borderWidthS.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(borderWidthsW, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (borderWidthW.size() <= i) borderWidthW.addElement( width );
                borderWidthSumW -= ((Integer)(borderWidthW.set(i,width))).intValue() - width.intValue();
                i++;
            }

            // Using the minimum keeps every get(i) in createBorderCache in range for all five
            // vectors.
            borderParts = borderWidth.size();
            borderParts = min(borderParts,borderWidthN.size());
            borderParts = min(borderParts,borderWidthE.size());
            borderParts = min(borderParts,borderWidthS.size());
            borderParts = min(borderParts,borderWidthW.size());


            // border colors
            borderColor = new Vector();
            // Starts as white so that an empty colour string still pads with white. After that,
            // missing entries repeat the last colour given.
            Color c = Color.white;
            tok = new StringTokenizer(borderColors, ",");
            while( tok.hasMoreTokens() ) {
                c = Colors.getHTMLColor(tok.nextToken());
                borderColor.addElement( c );
            }
            // Padding to parts + 1 entries lets blending read the entry after the final step.
            for (i = borderColor.size(); i < (borderParts+1); i++) {
                borderColor.addElement(c); // padd missing colors
            }

            // border transparencys
            borderTrans = new Vector();
            tok = new StringTokenizer(borderTranss, ",");
            // With no transparency tokens, the padding is 0 percent, which means fully opaque
            // rings.
            Integer trans = new Integer(0);
            while( tok.hasMoreTokens() ) {
                trans = Integer.valueOf(tok.nextToken());
                borderTrans.addElement( trans );
            }
            for (i = borderTrans.size(); i < (borderParts+1); i++) {
                borderTrans.addElement(trans); // padd missing transparency, uses last
            }
        }

        if( invFrCache ) {
            frameWidth  = new Vector();
            frameWidthN = new Vector();
            frameWidthE = new Vector();
            frameWidthS = new Vector();
            frameWidthW = new Vector();
            frameWidthSum = 0;
            frameWidthSumN = 0;
            frameWidthSumE = 0;
            frameWidthSumS = 0;
            frameWidthSumW = 0;
            // Frame parsing mirrors the border's: the same side replacement, the same sum
            // arithmetic and the same cap on parts from the general list.
            StringTokenizer tok = new StringTokenizer(frameWidths, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                frameWidth.addElement( width );
                frameWidthN.addElement( width );
                frameWidthE.addElement( width );
                frameWidthS.addElement( width );
                frameWidthW.addElement( width );
                frameWidthSum  += width.intValue();
                frameWidthSumN += width.intValue();
                frameWidthSumE += width.intValue();
                frameWidthSumS += width.intValue();
                frameWidthSumW += width.intValue();
            }

            int i = 0;
            tok = new StringTokenizer(frameWidthsN, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (frameWidthN.size() <= i) frameWidthN.addElement( width );
                frameWidthSumN -= ((Integer)(frameWidthN.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(frameWidthsE, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (frameWidthE.size() <= i) frameWidthE.addElement( width );
                frameWidthSumE -= ((Integer)(frameWidthE.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(frameWidthsS, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (frameWidthS.size() <= i) frameWidthS.addElement( width );
                frameWidthSumS -= ((Integer)(frameWidthS.set(i,width))).intValue() - width.intValue();
                i++;
            }

            i = 0;
            tok = new StringTokenizer(frameWidthsW, ",");
            while( tok.hasMoreTokens() ) {
                Integer width = Integer.valueOf( tok.nextToken() );
                if (frameWidthW.size() <= i) frameWidthW.addElement( width );
                frameWidthSumW -= ((Integer)(frameWidthW.set(i,width))).intValue() - width.intValue();
                i++;
            }

            // frameParts > 0 is also filter's test for drawing the frame layer at all.
            frameParts = frameWidth.size();
            frameParts = min(frameParts,frameWidthN.size());
            frameParts = min(frameParts,frameWidthE.size());
            frameParts = min(frameParts,frameWidthS.size());
            frameParts = min(frameParts,frameWidthW.size());

            // frame colors
            frameColor = new Vector();
            Color c = Color.white;
            tok = new StringTokenizer(frameColors, ",");
            while( tok.hasMoreTokens() ) {
                c = Colors.getHTMLColor(tok.nextToken());
                frameColor.addElement( c );
            }
            for (i = frameColor.size(); i < (frameParts+1); i++) {
                frameColor.addElement(c); // padd missing colors
            }

            // frame transparencys
            frameTrans = new Vector();
            tok = new StringTokenizer(frameTranss, ",");
            Integer trans = new Integer(0);
            while( tok.hasMoreTokens() ) {
                trans = Integer.valueOf(tok.nextToken());
                frameTrans.addElement( trans );
            }
            for (i = frameTrans.size(); i < (frameParts+1); i++) {
                frameTrans.addElement(trans); // padd missing transparency, uses last
            }
        }


        if( invBgCache ) {
            // generate/check master background image file

            File file = null;
            URL url = null;
            BufferedImage image = null;
            // A readable local path takes precedence. Any other text is tried as a URL, and a
            // malformed one leaves url null.
            if (!bgFile.equals(null) && !bgFile.equals("")) {
                try {
                    file = new File(bgFile);
                    if (file.canRead())
                        url = file.toURL();
                    else
                        url = new URL(bgFile);

                } catch( java.net.MalformedURLException mue ) {
                    if (debug) {
                        System.err.print("XBorderFilter was unable to read bgFile: ");
                        System.out.println(bgFile);
                    }
                }

                try {
                     // A null url makes ImageIO.read throw IllegalArgumentException, which the
                     // generic handler catches. If ImageIO has no reader for the format it returns
                     // null, and that also leads to the colour fallback below.
                     image = javax.imageio.ImageIO.read(url);
                } catch( java.io.IOException ioe ) {
                    if (debug) {
                        System.err.print("XBorderFilter was unable to read url: ");
                        System.out.println(url);
                    }
                } catch( java.lang.NoClassDefFoundError ncd ) {
                    // fall back to ImageIcon if ImageIO is not available
                    if (debug)
                        System.err.println("XBorderFilter fall back to ImageIcon ");
                    // Only reached when ImageIO's classes cannot be loaded; ImageIcon then loads
                    // the picture so it can be copied into an RGB image.
                    ImageIcon ii = null;
                    if (url!=null)
                            ii = new ImageIcon(url);
                    if (ii !=null) {
                        image = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_RGB);
                        image.createGraphics().drawImage(ii.getImage(), 0, 0, null);
                        ii.getImage().flush();
                    } else {
                        if (debug) {
                            System.err.print("XBorderFilter was unable to construct ImageIcon from: ");
                            System.out.println(url);
                        }
                    }
                } catch( java.lang.Exception ioe ) {
                    if (debug) {
                        System.err.print("XBorderFilter was unable to construct ImageIO from: ");
                        System.out.println(url);
                    }
                }
            }

            // Any failure ends here with a flat 100x100 tile in bgColor, so createBGCache always
            // has something to tile.
            if( image == null) { // fill image with a color if image failed to be read
                image = new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setComposite(AlphaComposite.SrcOver);
                g2d.setColor(bgColor);
                g2d.fillRect(0, 0, 100, 100);
            }

            int w = image.getWidth();
            int h = image.getHeight();
            if (backgroundFragment != null) backgroundFragment.flush();
            // The tile is copied into an opaque RGB image. Transparent areas of the source
            // therefore come out black, since the new image starts with all pixels zero.
            backgroundFragment = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = backgroundFragment.createGraphics();
            g2d.setComposite( AlphaComposite.SrcOver );
            g2d.drawRenderedImage(image, AffineTransform.getTranslateInstance(0,0));

            image.flush();
            g2d.dispose();
        }

        if( invShCache ) {
            // Resolves each axis from the general width unless an axis-specific value other than
            // -1 was set.
            shadowWidthX = shadowWidth;
            shadowWidthY = shadowWidth;
            if( shadowWidthX_ != -1 ) shadowWidthX = shadowWidthX_;
            if( shadowWidthY_ != -1 ) shadowWidthY = shadowWidthY_;
            shadowWidthX_W= max(shadowWidthX,0);
            shadowWidthY_W= max(shadowWidthY,0);
            // The excess is capped at the width. Example: south-east, width 6, excess 2 gives 6 px
            // of shadow on the right and bottom and 2 px on the left and top.
            shadowExcessX_W = min(shadowWidthX_W, shadowExcessX);
            shadowExcessY_W = min(shadowWidthY_W, shadowExcessY);
            // SOUTH_WEST swaps the horizontal pair, so the same numbers put 6 px on the left and 2
            // px on the right.
            if (shadowDir == SOUTH_WEST) {
                int x            = shadowWidthX_W;
                shadowWidthX_W   = shadowExcessX_W;
                shadowExcessX_W = x;
            }
            // NORTH_WEST swaps both pairs, moving the wide side to the left and the top.
            if (shadowDir == NORTH_WEST) {
                int x            = shadowWidthX_W;
                shadowWidthX_W   = shadowExcessX_W;
                shadowExcessX_W = x;
                int y            = shadowWidthY_W;
                shadowWidthY_W   = shadowExcessY_W;
                shadowExcessY_W = y;
            }
            if (shadowDir == NORTH_EAST) {
                int y            = shadowWidthY_W;
                shadowWidthY_W   = shadowExcessY_W;
                shadowExcessY_W = y;
            }
            // Any positive extent turns the shadow layer on; all zeros turn it off.
            if (shadowWidthX_W+shadowWidthY_W+shadowExcessX_W+shadowExcessY_W > 0)
                shadowParts = 1;
            else
                shadowParts = 0;
        }
    }

    int max(int a, int b) {
        return (a>b)?a:b;
    }

    int min(int a, int b) {
        return (a<b)?a:b;
    }

    void swap(int a, int b) {
        int x = a;
        a = b;
        b = x;
    }

    /**
     * Rounds and clamps a channel or alpha value to 0..255. For example, 300.4 becomes 255 and -2
     * becomes 0.
     */
    int check(float a) {
        return min(max(Math.round(a),0),255);
    }
}
