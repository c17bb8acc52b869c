package com.alvator.barcode;

import java.util.ResourceBundle;

/**
 * Barcode specific I18N resources
 *
 */
public class I18N
{
  /**
   * Resource bundle from core module
   */
  public final static ResourceBundle BARCODE = ResourceBundle
      .getBundle("i18n/barcode");
}
