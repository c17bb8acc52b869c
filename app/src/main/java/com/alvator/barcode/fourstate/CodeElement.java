package com.alvator.barcode.fourstate;

/**
 * The four bar states of a four-state code: ascender only, descender only, full bar, or the
 * short tracker.
 */
public enum CodeElement
{
  ASC, DESC, BAR, TRACK
}
