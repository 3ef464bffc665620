/*
 * Checks XBorderFilter's sizes and painting on a plain 100 by 80 image, with bean properties set
 * from string maps through BeanBinder. Each case compares the size getModifiedSize reports with
 * the image filter returns, then samples pixels at points worked out from the frame, shadow and
 * border widths.
 */
package nl.lordebex.simplexbf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.datadosen.util.BeanBinder;

/** XBorderFilter set up as the editor and the host set it up: bean properties from text. */
class XBorderFilterTest {

    static BufferedImage plain(Color c) {
        // Every size and pixel place in the tests is worked out from this 100 by 80 size.
        BufferedImage bi = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 100, 80);
        g.dispose();
        return bi;
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        // Keys and values alternate, so an odd count runs past the array on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        return p;
    }

    static XBorderFilter xbf(Map<String, String> p) {
        XBorderFilter f = new XBorderFilter();
        BeanBinder.setProperties(f, p);
        return f;
    }

    /** Filters a red image and checks the reported size, the size made and where the image sits. */
    static void assertLaidOut(Map<String, String> p, int w, int h, int x, int y) {
        // Separate filters are built for the size and the image, so the reported size can't depend
        // on an earlier filter call.
        Dimension reported = xbf(p).getModifiedSize(new Dimension(100, 80), p);
        BufferedImage out = xbf(p).filter(plain(Color.red), p);
        assertEquals(new Dimension(w, h), reported, p.toString());
        assertEquals(reported, new Dimension(out.getWidth(), out.getHeight()), p.toString());
        // The image's top-left corner must be at (x, y): red there, but not red one pixel to the
        // left or one above.
        assertEquals(Color.red.getRGB(), out.getRGB(x, y), p.toString());
        assertNotEquals(Color.red.getRGB(), out.getRGB(x - 1, y), p.toString());
        assertNotEquals(Color.red.getRGB(), out.getRGB(x, y - 1), p.toString());
    }

    @Test
    void outputGrowsByTheFrameSumsAndTheShadowAsReported() {
        // Widths 5 and 3 add 8 per side, giving 116 by 96, and the 6-pixel shadow adds 6 on each
        // axis, giving 122 by 102. SOUTH_EAST leaves the image at 8,8, a west shadow moves it to
        // 14 across, and a north shadow moves it to 14 down.
        assertLaidOut(params("frWidth", "5,3", "shWidth", "6", "shDir", "SOUTH_EAST"), 122, 102, 8, 8);
        assertLaidOut(params("frWidth", "5,3", "shWidth", "6", "shDir", "SOUTH_WEST"), 122, 102, 14, 8);
        assertLaidOut(params("frWidth", "5,3", "shWidth", "6", "shDir", "NORTH_WEST"), 122, 102, 14, 14);
        assertLaidOut(params("frWidth", "5,3", "shWidth", "6", "shDir", "NORTH_EAST"), 122, 102, 8, 14);
        // a per-side list replaces the base widths on that side only
        assertLaidOut(params("frWidth", "5,3", "frWidthN", "1", "frWidthW", "2,2"), 112, 92, 4, 4);
    }

    @Test
    void widerFrameOnTheSameFilterAndImageSizeRepaintsTheWholeBackground() {
        // The second run uses the same filter object and the same input size as the first, so it
        // must not reuse the 104 by 84 background from the first. frTrans 100 lets the red
        // background show through the frame.
        Map<String, String> p = params("frWidth", "2", "frTrans", "100", "bgCol", "ff0000");
        XBorderFilter f = xbf(p);
        f.filter(plain(Color.white), p);
        f.setFrWidth("6");
        BufferedImage out = f.filter(plain(Color.white), p);
        assertEquals(112, out.getWidth());
        // (109, 89) lies in the outer part of the 6-pixel frame, outside anything the 2-pixel run
        // painted.
        SwingSupport.assertColour(Color.red, out.getRGB(109, 89));
    }

    @Test
    void borderLiesInsideTheImageMarginInFromItsEdge() {
        // The 2-pixel border is drawn 3 pixels in from each edge, over the image, and the size
        // stays 100. x 3 and row 76 are border, while x 0 and x 6 are image.
        Map<String, String> p = params("boWidth", "2", "boCol", "ff0000", "boTrans", "0", "boMargin", "3");
        BufferedImage out = xbf(p).filter(plain(Color.white), p);
        assertEquals(100, out.getWidth());
        SwingSupport.assertColour(Color.red, out.getRGB(3, 40));
        SwingSupport.assertColour(Color.red, out.getRGB(50, 76));
        SwingSupport.assertColour(Color.white, out.getRGB(0, 40));
        SwingSupport.assertColour(Color.white, out.getRGB(6, 40));
        SwingSupport.assertColour(Color.white, out.getRGB(50, 40));
    }

    @Test
    void shortColourAndTransparencyListsArePaddedWithTheirLastValue() {
        // Three 4-pixel steps but two colours and two transparencies, so the third step takes red
        // and 0 from the last entries. x 1 is the clear first step over blue, x 5 the second step
        // and x 9 the third.
        Map<String, String> p = params("frWidth", "4,4,4", "frCol", "00ff00,ff0000", "frTrans", "100,0",
                "bgCol", "0000ff");
        BufferedImage out = xbf(p).filter(plain(Color.white), p);
        SwingSupport.assertColour(Color.blue, out.getRGB(1, 50));
        SwingSupport.assertColour(Color.red, out.getRGB(5, 50));
        SwingSupport.assertColour(Color.red, out.getRGB(9, 50));
    }

    @Test
    void blendMixesTowardsTheNextStepsColour() {
        Map<String, String> p = params("frWidth", "10,10", "frCol", "000000,ffffff");
        // Steps 0 to 9 are black and 10 to 19 white, so without blend x 8 is pure black.
        assertEquals(0, new Color(xbf(p).filter(plain(Color.white), p).getRGB(8, 50)).getRed());
        p.put("frBlend", "true");
        BufferedImage out = xbf(p).filter(plain(Color.white), p);
        // With blend, the first step runs from near black at x 0 towards the next step's white,
        // and is well past halfway at x 8.
        assertTrue(new Color(out.getRGB(0, 50)).getRed() < 60);
        assertTrue(new Color(out.getRGB(8, 50)).getRed() > 150);
    }

    @Test
    void unreadableBackgroundFileFallsBackToTheBackgroundColour() {
        Map<String, String> p = params("frWidth", "4", "frTrans", "100", "bgFile", "/no/such/background.png",
                "bgCol", "ff0000");
        // The missing file must not stop filter, and the red background colour shows through the
        // clear frame at (1, 40).
        SwingSupport.assertColour(Color.red, xbf(p).filter(plain(Color.white), p).getRGB(1, 40));
    }

    @Test
    void widthListWithASpaceIsRefused() {
        Map<String, String> p = params("frWidth", "4, 2");
        // The space in "4, 2" makes the width parse in getModifiedSize throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> xbf(p).getModifiedSize(new Dimension(100, 80), p));
    }
}
