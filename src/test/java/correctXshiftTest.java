/*
 * Runs the correctXshift_ plug-in inside a live ImageJ instance and checks what it does to small
 * 8-bit images. Each test builds an image with distinct pixels, shows it, and runs the plug-in by
 * class name. It then finds the plug-in's panel frame by its title and clicks buttons on the Swing
 * event thread. Pixels and titles are compared with a row shift the test computes itself. The
 * @After hook disposes the panel and closes every image, so each test starts with no windows open.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs correctXshift_ in real ImageJ (under Xvfb) and presses its buttons as a user does. */
public class correctXshiftTest {
  /**
   * With H = 4 the odd rows are 1 and 3; base 100 reaches 136, which wraps in the byte cast but
   * stays nonzero and distinct.
   */
  static final int W = 6, H = 4;

  @BeforeClass public static void startImageJ() {
    // Creates ImageJ only once per JVM; NO_SHOW hides the main window, but image windows and the
    // panel still need a display.
    if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
  }

  @After public void closeAll() {
    Frame f = panel();
    if (f != null) f.dispose();
    int[] ids = WindowManager.getIDList();
    if (ids != null) for (int id : ids) WindowManager.getImage(id).close();
  }

  /** A slice whose pixels are all different and not 0: base + 10 * row + column + 1. */
  static byte[] slice(int base) {
    byte[] p = new byte[W * H];
    // Example: base 0, i = 7 is row 1, column 1, giving 10 + 1 + 1 = 12.
    for (int i = 0; i < p.length; i++) p[i] = (byte) (base + 10 * (i / W) + i % W + 1);
    return p;
  }

  /** What the plug-in should give: odd rows moved right by off (left when off < 0), padded with 0. */
  static byte[] shifted(byte[] p, int off) {
    byte[] s = p.clone();
    for (int y = 1; y < H; y += 2)
      for (int x = 0; x < W; x++)
        s[y * W + x] = x - off >= 0 && x - off < W ? p[y * W + x - off] : 0;
    return s;
  }

  static byte[] pixels(ImagePlus imp) { return (byte[]) imp.getProcessor().getPixels(); }

  static ImagePlus image(byte[] p) { return new ImagePlus("rows.tif", new ByteProcessor(W, H, p.clone())); }

  /** Shows the image, runs the plug-in as ImageJ does and returns its output window's image. */
  static ImagePlus start(ImagePlus imp) {
    imp.show();
    IJ.runPlugIn("correctXshift_", "");
    // A null result means the plug-in opened no working copy under this title.
    ImagePlus out = WindowManager.getImage("Correct this image then click on Apply");
    assertNotNull(out);
    return out;
  }

  static Frame panel() {
    // The visibility check makes a disposed panel count as gone, which the Apply tests rely on.
    for (Frame f : Frame.getFrames()) if (f.isVisible() && "Correct X shift".equals(f.getTitle())) return f;
    return null;
  }

  static JButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
      // Searches nested containers depth first and returns the first match.
      JButton b = k instanceof Container ? button((Container) k, text) : null;
      if (b != null) return b;
    }
    return null;
  }

  static void press(String... texts) throws Exception {
    for (String t : texts) {
      JButton b = button(panel(), t);
      // invokeAndWait lets each click handler finish before the next press or assertion.
      SwingUtilities.invokeAndWait(b::doClick);
    }
  }

  @Test public void startOpensPanelAndCopyOfImage() {
    byte[] p = slice(0);
    ImagePlus out = start(image(p));
    for (String t : new String[] {"+", "-", "Reset", "Apply"}) assertNotNull(t, button(panel(), t));
    assertArrayEquals(p, pixels(out));
  }

  @Test public void plusAndMinusShiftOddRowsBySummedOffset() throws Exception {
    byte[] p = slice(0);
    ImagePlus out = start(image(p));
    press("+", "+");
    // The expected title starts with the source name without its extension.
    assertEquals("rows: Correction = 2 pixels", out.getTitle());
    assertArrayEquals(shifted(p, 2), pixels(out));
    press("-", "-", "-");
    assertEquals("rows: Correction = -1 pixels", out.getTitle());
    assertArrayEquals(shifted(p, -1), pixels(out));
  }

  @Test public void resetShowsUnshiftedImageAndStartsFromZero() throws Exception {
    byte[] p = slice(0);
    ImagePlus out = start(image(p));
    press("+", "+", "Reset");
    // After Reset the offset is zero, so one "-" gives -1, not 1.
    assertArrayEquals(p, pixels(out));
    press("-");
    assertEquals("rows: Correction = -1 pixels", out.getTitle());
    assertArrayEquals(shifted(p, -1), pixels(out));
  }

  @Test public void applyCorrectsImageAndClosesWindows() throws Exception {
    byte[] p = slice(0);
    ImagePlus imp = image(p);
    ImagePlus out = start(imp);
    press("-", "-", "Apply");
    // Apply writes into the original image, not into the copy.
    assertArrayEquals(shifted(p, -2), pixels(imp));
    assertNull(panel());
    assertNull(WindowManager.getImage(out.getID()));
    assertSame(imp, WindowManager.getCurrentImage());
  }

  @Test public void applyCorrectsEverySliceOfStackOnce() throws Exception {
    ImageStack stack = new ImageStack(W, H);
    for (int s = 0; s < 3; s++) stack.addSlice(new ByteProcessor(W, H, slice(50 * s)));
    ImagePlus imp = new ImagePlus("stack", stack);
    imp.setDimensions(1, 1, 3); // a time series: its images are frames, not z-slices
    imp.setSlice(2);
    ImagePlus out = start(imp);
    // The copy shows the current image, slice 2, whose base is 50.
    assertArrayEquals(slice(50), pixels(out));
    imp.setSlice(3); // the user looks at another image of the stack before Apply
    press("+", "Apply");
    // An exact shift of 1 on all three slices fails if any slice were shifted twice or skipped.
    for (int s = 0; s < 3; s++) assertArrayEquals(shifted(slice(50 * s), 1), (byte[]) imp.getStack().getPixels(s + 1));
    assertNull(panel());
    assertNull(WindowManager.getImage(out.getID()));
  }

  @Test public void rejectsNoImageAndNon8BitImage() {
    IJ.redirectErrorMessages();
    IJ.runPlugIn("correctXshift_", "");
    assertEquals("No image", IJ.getErrorMessage());
    new ImagePlus("deep", new ShortProcessor(W, H)).show();
    // Called again so the redirect also covers the second run.
    IJ.redirectErrorMessages();
    IJ.runPlugIn("correctXshift_", "");
    assertTrue(IJ.getLog().contains("Image type not supported"));
    assertNull(panel());
    // Only the 16-bit image remains; the plug-in opened no copy of it.
    assertEquals(1, WindowManager.getImageCount());
  }
}
