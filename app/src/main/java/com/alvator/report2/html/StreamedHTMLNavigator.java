package com.alvator.report2.html;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Streamed version of HTMLNavigator; does not support TOCs
 *
 */
public class StreamedHTMLNavigator extends HTMLNavigator
   {
   /**
    * Overrides render(), such that nothing is rendered
    * @param zipped
    * @param pageNumber
    * @param tocBuilder
    * @throws IOException
    */
   @Override
   public void render(final ZipOutputStream zipped, final int pageNumber, final TOCBuilder tocBuilder)
           throws IOException
      {
      }
   
   /**
    * With no separate pages, page-total scripts are not supported.
    */
   @Override
   public boolean supportsPageTotalScripts()
      {
      return false;
      }
   }
