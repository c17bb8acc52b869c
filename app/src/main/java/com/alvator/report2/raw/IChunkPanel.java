/*
 * Declares what a panel showing one chunk of a report must offer: body repainting, size updates,
 * its title and width, and horizontal and vertical ruler positions.
 */
package com.alvator.report2.raw;

/*******************************************************************************
*** RAW
*** Interface to chunk panel
***
******************************************************************************* */

public interface IChunkPanel {

   public void repaintBody();

   public boolean isRulersEnabled();

   public String getChunkTitle();

   public int getChunkWidth();

   public void updateSize();

   public int[] getHRulers();
   public int[] getVRulers();
}
