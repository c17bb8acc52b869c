/*
 * Turns a report `Barcode` model into a drawable barcode bean and paints it into an image stored
 * back on the model. `getBarcode` picks the bean by the model's type name: RM4SCC, QRCode, PDF417,
 * DataMatrix, Aztec and any RSS- type get dedicated beans, and every other type goes to a
 * `JBarcodeBean` whose symbology comes from the `BARCODE_STRATEGIES` map. The builders copy
 * settings such as angle, bar sizes, check digit, text display and background colour from the
 * model's `BarcodeBasic`. `render` sizes the image from the model box minus borders and padding,
 * in units of 20, and scales it up for resolutions above 72.
 */
package com.alvator.barcode;

import com.dragontechnology.barcode.BarcodeException;
import com.dragontechnology.barcode.BarcodeStrategy;
import com.dragontechnology.barcode.Code128;
import com.dragontechnology.barcode.Code39;
import com.dragontechnology.barcode.Code39_2to1;
import com.dragontechnology.barcode.Codebar;
import com.dragontechnology.barcode.ExtendedCode39;
import com.dragontechnology.barcode.ExtendedCode39_2to1;
import com.dragontechnology.barcode.Interleaved25;
import com.dragontechnology.barcode.Interleaved25_2to1;
import com.dragontechnology.barcode.JBarcodeBean;
import com.dragontechnology.barcode.MSI;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.barcode.strategy.EAN13;
import com.alvator.barcode.strategy.EAN8;
import com.alvator.barcode.strategy.UPCA;
import com.alvator.barcode.strategy.UPCE;
import com.alvator.report2.raw.model.AztecCode;
import com.alvator.report2.raw.model.Barcode;
import com.alvator.report2.raw.model.BarcodeBasic;
import com.alvator.report2.raw.model.DataMatrixCode;
import com.alvator.report2.raw.model.PDF417Code;
import com.alvator.report2.raw.model.QRCode;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class BasicBarcodeRenderer
{
  /**
   * Logger for strategy lookup failures and render diagnostics.
   */
  static ElxLoggerJ m_Logger = ElxLoggerJ.getLogger(BasicBarcodeRenderer.class);

  /**
   * Keys are the type names stored in the model; `getStrategy` creates a fresh instance of the
   * mapped class on each call.
   */
  public static Map<String, Class<? extends BarcodeStrategy>> BARCODE_STRATEGIES = new HashMap<>();

  static {
    BARCODE_STRATEGIES.put("Code39", Code39.class);
    BARCODE_STRATEGIES.put("Code39_2to1", Code39_2to1.class);
    BARCODE_STRATEGIES.put("EAN8", EAN8.class);
    BARCODE_STRATEGIES.put("EAN13", EAN13.class);
    BARCODE_STRATEGIES.put("ExtendedCode39", ExtendedCode39.class);
    BARCODE_STRATEGIES.put("ExtendedCode39_2to1", ExtendedCode39_2to1.class);
    BARCODE_STRATEGIES.put("Code128", Code128.class);
    BARCODE_STRATEGIES.put("Codebar", Codebar.class);
    BARCODE_STRATEGIES.put("InterleavedCode25", Interleaved25.class);
    BARCODE_STRATEGIES.put("InterleavedCode25_2to1", Interleaved25_2to1.class);
    BARCODE_STRATEGIES.put("MSI", MSI.class);
    BARCODE_STRATEGIES.put("UPC-A", UPCA.class);
    BARCODE_STRATEGIES.put("UPC-E", UPCE.class);

  } // End of static code section

  /**
   * A null or unmapped type yields a null class, so `newInstance` throws inside the try. The catch
   * then falls back to Code39, as it does for any failure constructing the strategy.
   */
  public static BarcodeStrategy getStrategy(final String barcodeType)
  {
    Class<? extends BarcodeStrategy> strategyClass = BARCODE_STRATEGIES
        .get(barcodeType);
    BarcodeStrategy strategy = null;
    try {
      strategy = strategyClass.newInstance();
    } catch (Exception e) {
      m_Logger.error(
          "Get Barcode Strategy exception, return code 39 as default ", e);
      strategy = new Code39();
    }
    return strategy;
  }

  public IBarcodeBean getBarcode(final Barcode barcode)
  {
    // Exact type names are tested before the RSS- prefix. A null type fails every test and reaches
    // `getDragonBarcode`, where `getStrategy` falls back to Code39.
    if ("RM4SCC".equals(barcode.getType())) {
      return getElixirBarcode(barcode);
    }

    if ("QRCode".equals(barcode.getType())) {
      return getQRCode(barcode);
    }

    if ("PDF417".equals(barcode.getType())) {
      return getPDF417Code(barcode);
    }

    if ("DataMatrix".equals(barcode.getType())) {
      return getDataMatrix(barcode);
    }

    if ("Aztec".equals(barcode.getType())) {
      return getAztech(barcode);
    }

    if (barcode.getType() != null && barcode.getType().startsWith("RSS-")) {
      return getDataBar(barcode);
    }

    return getDragonBarcode(barcode);
  } // End of getBarcode

  private IBarcodeBean getAztech(final Barcode barcode)
  {
    // The assert runs only with assertions enabled; otherwise a missing basic casts to null, and
    // the bean keeps its defaults after the warning.
    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic instanceof AztecCode;

    AztecCode aztecCode = (AztecCode) basic;

    AztecBean aztecBean = new AztecBean();

    if (aztecCode != null) {
      aztecBean.setLayers(aztecCode.getLayers());
    } else {
      m_Logger.warn("Unable able to get DataMatrix data.");
    }
    return aztecBean;
  }

  private IBarcodeBean getDataMatrix(final Barcode barcode)
  {
    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic instanceof DataMatrixCode;

    DataMatrixCode dataMatrixCode = (DataMatrixCode) basic;

    DataMatrixBean dataMatrixBean = new DataMatrixBean();

    if (dataMatrixCode != null) {
      dataMatrixBean.setSymbolShape(dataMatrixCode.getShape());
    } else {
      m_Logger.warn("Unable able to get DataMatrix data.");
    }

    return dataMatrixBean;
  }

  private IBarcodeBean getPDF417Code(final Barcode barcode)
  {

    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic instanceof PDF417Code;

    PDF417Code pDF417Code = (PDF417Code) basic;

    PDF417Bean pDF417Bean = new PDF417Bean();

    if (pDF417Code != null) {
      pDF417Bean.setCompaction(pDF417Code.isCompaction());
      pDF417Bean.setCompactMode(pDF417Code.getCompactMode());
    } else {
      m_Logger.warn("Unable able to get PDF417Code data.");
    }

    return pDF417Bean;
  }

  private IBarcodeBean getQRCode(final Barcode barcode)
  {
    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic instanceof QRCode;

    QRCode qrCode = (QRCode) basic;

    QRCodeBean qrCodeBean = new QRCodeBean();

    // Only the error correction level and character set are copied; angle, sizes and background
    // are not applied to this bean.
    qrCodeBean.setErrorCorrectionLevelValue(qrCode.getErrorCorrectionLevel());
    qrCodeBean.setCharacterSet(qrCode.getCharacterSet());

    return qrCodeBean;
  }

  private IBarcodeBean getDataBar(final Barcode barcode)
  {

    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic != null;

    DataBarBarCode result = new DataBarBarCode();
    result.setType(barcode.getType());

    Double angle = basic.getBarcodeAngle();
    if (angle != null) {
      result.setAngleDegrees(angle);
    }
    // Model sizes are divided by 20 into bar units: height 100 gives 5, height 20 gives 1, which
    // is raised to the minimum of 2, and width 10 gives 0, which is raised to 1. A null or zero
    // size leaves the bean's default.
    Integer h = basic.getHeight();
    if (h != null && h != 0) {
      result.setBarHeight(Math.max(2, h / 20));
    }
    Integer w = basic.getBarWidth();
    if (w != null && w != 0) {
      result.setBarWidth(Math.max(1, w / 20));
    }
    // A null show-text flag counts as false.
    result.setPaintText(basic.isShowText() != null && basic.isShowText());
    Color fillColor = null;
    // The colour name is resolved through `StandardColor`, with white when none is set; the RM4SCC
    // and default builders use the same rule.
    String backgroundColorStr = barcode.getBackgroundColor();
    if (StringUtil.notEmpty(backgroundColorStr)) {
      fillColor = StandardColor.lookup(backgroundColorStr);
    } else {
      fillColor = Color.WHITE;
    }
    result.setBackground(fillColor);
    return result;
  }

  private IBarcodeBean getElixirBarcode(final Barcode barcode)
  {
    BarcodeBean barcodeBean = new BarcodeBean();
    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic != null;

    Color fillColor = null;
    String str = barcode.getBackgroundColor();
    if (StringUtil.notEmpty(str)) {
      fillColor = StandardColor.lookup(str);
    } else {
      fillColor = Color.WHITE;
    }
    barcodeBean.setBackground(fillColor);
    // `BarcodeBean` snaps the angle down to a quarter turn after normalising it into 0 to 360, so
    // 100 degrees draws at 90 and -30 draws at 270; without an angle it draws at 0.
    if (basic.getBarcodeAngle() != null) {
      barcodeBean.setAngleDegrees(basic.getBarcodeAngle());
    }
    return barcodeBean;
  }

  private IBarcodeBean getDragonBarcode(final Barcode barcode)
  {
    JBarcodeBean dragonBean = new JBarcodeBean();

    // Unknown or null types become Code39 here.
    BarcodeStrategy strategy = getStrategy(barcode.getType());

    Color fillColor = null;
    String str = barcode.getBackgroundColor();
    if (StringUtil.notEmpty(str)) {
      fillColor = StandardColor.lookup(str);
    } else {
      fillColor = Color.WHITE;
    }
    dragonBean.setBarcodeBackground(fillColor);
    dragonBean.setBackground(fillColor);
    dragonBean.setCodeType(strategy);

    BarcodeBasic basic = barcode.getBarcodeBasic();
    assert basic != null;
    // As for DataBar, model sizes are 20 times bar units; an unset or zero value keeps the bean's
    // default, and the result is floored to a minimum of 2 for height and 1 for width.
    Integer h = basic.getHeight();
    if (h != null && h != 0) {
      dragonBean.setBarcodeHeight(Math.max(2, h / 20));
    }
    Integer w = basic.getBarWidth();
    if (w != null && w != 0) {
      dragonBean.setNarrowestBarWidth(Math.max(1, w / 20));
    }
    if (basic.getBarcodeAngle() != null) {
      dragonBean.setAngleDegrees(basic.getBarcodeAngle());
    }

    try {
      // 1: checksum always shown, 0: never shown, otherwise as configured
      int flag = strategy.requiresChecksum();
      // For flag 1 or 0 the model's own check-digit setting is ignored.
      if (flag == 1) {
        dragonBean.setCheckDigit(true);
      } else if (flag == 0) {
        dragonBean.setCheckDigit(false);
      } else {
        dragonBean.setCheckDigit(basic.isCheckDigit() != null && basic.isCheckDigit());
      }
    } catch (BarcodeException e1) {
      m_Log.error("setCheckDigit Barcode exception, check digit is set to true."
          + e1);
      // If the strategy cannot report its checksum rule, the check digit is forced on; a second
      // failure is ignored.
      try {
        dragonBean.setCheckDigit(true);
      } catch (BarcodeException ex) {
        // ignored
      }
    }
    dragonBean.setShowText(basic.isShowText() != null && basic.isShowText());
    return dragonBean;
  }

  public void render(final Barcode barcode, final String code)
  {
    IBarcodeBean barcodeBean = getBarcode(barcode);
    // The code must be set before `paint`, which encodes it while drawing.
    barcodeBean.setCode(code);

    // 20 model units per image pixel, the same divisor used for bar height and width.
    int widthUnit = 20;
    int heightUnit = 20;

    int height = barcode.getHeight();
    int width = barcode.getWidth();
    int borderWidth = barcode.getBorderWidth();
    String borderStyle = barcode.getBorderStyle();

    // A "None" style zeroes the border width, so the side flags then subtract nothing.
    if ("None".equals(borderStyle)) {
      borderWidth = 0;
    }
    if (barcode.isBorderTop()) {
      height -= borderWidth;
    }
    if (barcode.isBorderBottom()) {
      height -= borderWidth;
    }
    if (barcode.isBorderLeft()) {
      width -= borderWidth;
    }
    if (barcode.isBorderRight()) {
      width -= borderWidth;
    }
    // Example: height 200 with 10-wide top and bottom borders and padding of 5 and 5 gives 200 -
    // 20 - 10 = 170, which the division by 20 truncates to 8.
    width -= (barcode.getPaddingLeft() + barcode.getPaddingRight());
    height -= (barcode.getPaddingTop() + barcode.getPaddingBottom());

    width /= widthUnit;
    height /= heightUnit;

    // If either dimension drops to zero or below after the division, for example a box under 20
    // units, nothing is painted and the model's image is cleared.
    if (width > 0 && height > 0) {

      double resolution = barcode.getImageResolution();
      // Example: resolution 144 gives scale 2, so the image is twice as many pixels each way.
      // Because the graphics is scaled by 2, the bean still paints in its width by height
      // coordinate space.
      if (resolution > 72) {
        m_Logger.debug("Scale Barcode image resolution " + resolution);

        double scaleFactor = resolution / 72;
        BufferedImage image = new BufferedImage((int) (width * scaleFactor),
            (int) (height * scaleFactor), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.scale(scaleFactor, scaleFactor);
        // The size is set before `paint` because `BarcodeBean` centres its drawing using
        // `getSize`.
        barcodeBean.setSize(new Dimension(width, height));
        barcodeBean.paint(g2d);
        g2d.dispose();
        image.flush();
        barcode.setImage(image);
      } else {
        m_Logger.debug("Use default behaviour " + resolution);
        // At 72 or below the image matches the bean size one to one, and drawing is clipped to it.
        barcodeBean.setSize(new Dimension(width, height));
        BufferedImage image = new BufferedImage(width, height,
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.clipRect(0, 0, width, height);
        barcodeBean.paint(g2d);
        g2d.dispose();
        barcode.setImage(image);
      }
    } else {
      barcode.setImage(null);
    }
  }

  /**
   * Sample codes returned by `getSampleData`; `DEFAULTTEXT` covers a null type and every type
   * without its own entry.
   */
  private static String DEFAULTTEXT = "1234";
  private static String EAN8TEXT = "5512345";
  private static String EAN13TEXT = "007567816412";
  private static String UPCA = "05100003137";
  private static String UPCE = "025300000208";
  private static String RM4SCC = "SO316XY1A";
  private static String RSS = "0950110153000";
  private static String RSS_Limited = "1501234567890";
  private static String RSS_Expanded = "(01)90614141000015(3202)000150";

  /**
   * RSS-Limited and the RSS-Expanded prefix are tested before the generic RSS- prefix, which would
   * also match them.
   */
  public static String getSampleData(final Barcode barcode)
  {
    if (barcode.getType() == null) {
      return DEFAULTTEXT;
    } else if (barcode.getType().equals("EAN8")) {
      return EAN8TEXT;
    } else if (barcode.getType().equals("EAN13")) {
      return EAN13TEXT;
    } else if (barcode.getType().equals("UPC-A")) {
      return UPCA;
    } else if (barcode.getType().equals("UPC-E")) {
      return UPCE;
    } else if (barcode.getType().equals("RM4SCC")) {
      return RM4SCC;
    } else if (barcode.getType().equals("RSS-Limited")) {
      return RSS_Limited;
    } else if (barcode.getType().startsWith("RSS-Expanded")) {
      return RSS_Expanded;
    } else if (barcode.getType().startsWith("RSS-")) {
      return RSS;
    } else {
      return DEFAULTTEXT;
    }
  }

  /**
   * A second logger for this class; only the check-digit fallback in `getDragonBarcode` writes to
   * it.
   */
  public static ElxLoggerJ m_Log = ElxLoggerJ
      .getLogger(BasicBarcodeRenderer.class);

} // End of class BasicBarcodeRenderer
