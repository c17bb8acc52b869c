package com.alvator.graphics.grid;

import com.alvator.graphics.GlyphOrientation;
import com.alvator.graphics.WritingMode;
import com.alvator.util.CharUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class creates strips for a GGrid.
 */
public class StripBuilder {

    /**
     * Build the strips.
     *
     * @param s The text to make strips of
     * @param mode The grid mode
     * @param writingMode The writing mode
     * @param glyphOrientation The glyph orientation
     */
    public static Strip[] buildStrips( final String s, final int mode,
                                       final WritingMode writingMode, final GlyphOrientation glyphOrientation ) {

        // Any mode other than GRID_MODE_IDEOGRAPH, including unset 0, is handled as GRID_MODE_ALL.
        if ( mode == GGrid.GRID_MODE_IDEOGRAPH )
            return StripBuilder.buildIdeographStrips( s, writingMode, glyphOrientation );
        else
            return StripBuilder.buildAllStrips( s, writingMode, glyphOrientation );
    }

    /**
     * Build ideograph strips.
     *
     * @param s The text to make strips of
     * @param writingMode The writing mode
     * @param go The glyph orientation
     */
    public static Strip[] buildIdeographStrips( final String s, final WritingMode writingMode, final GlyphOrientation go ) {

        // Every CJK character gets its own strip. Runs of other characters of one type are
        // grouped, except Latin in vertical upright layout, where each Latin character stands
        // alone.
        List strips = new ArrayList();

        boolean vertical = writingMode == WritingMode.TB_RL || writingMode == WritingMode.TB_LR;
        // Latin is kept as runs unless the layout is vertical with upright glyphs.
        boolean buildInlineStrips = ! vertical || go != GlyphOrientation.UPRIGHT;
        int prevType = 0;
        int len = s.length();
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < len; i++ ) {
            char c = s.charAt( i );

            int type = StripBuilder.charMode( c );
            if ( type == Strip.CJK ) {

                // Add previous string if it exists
                if ( buf.length() > 0 ) {
                    strips.add( new Strip( buf.toString(), prevType ) );
                    buf.setLength( 0 );
                }

                // Add CJK strip of 1 character
                strips.add( new Strip( String.valueOf( c ), type ) );
            }
            else {

                // A type change closes the current run. prevType is reset after CJK too, so a run
                // after CJK always starts fresh.
                if ( type != prevType && buf.length() > 0 ) {
                    // Add the current string and start a new one.
                    strips.add( new Strip( buf.toString(), prevType ) );
                    buf.setLength( 0 );
                }

                if ( type == Strip.LATIN ) {
                    if ( buildInlineStrips ) {
                        // Add character, and continue.
                        buf.append( c );
                    }
                    else {
                        // Add the character as a strip of its own.
                        strips.add( new Strip( String.valueOf( c ), type ) );
                    }
                }
                else {
                    // Add character, and continue.
                    buf.append( c );
                }
            }

            prevType = type;
        }

        // Flushes the last run; a string with no characters gives an empty array.
        if ( buf.length() > 0 ) {
            strips.add( new Strip( buf.toString(), prevType ) );
        }

        Strip[] sa = new Strip[ strips.size() ];
        strips.toArray( sa );

        return sa;
    }

    /**
     * Build all strips.
     *
     * @param s The text to make strips of
     * @param writingMode The writing mode
     * @param goOfLatin The glyph orientation of latin
     */
    public static Strip[] buildAllStrips( final String s, final WritingMode writingMode, final GlyphOrientation goOfLatin ) {

        List strips = new ArrayList();

        int len = s.length();
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < len; i++ ) {

            char c = s.charAt( i );
            int type = StripBuilder.charMode( c );
            if ( type == Strip.JOINED ) {

                // Add character to the current string, and continue.
                buf.append( c );
            }
            else {

                // Add the current string, and create a string for
                // the current separation character code.

                if ( buf.length() > 0 ) {
                    Strip strip = new Strip( buf.toString(), Strip.JOINED );
                    strips.add( strip );
                    buf.setLength( 0 );
                }

                Strip strip = new Strip( String.valueOf( c ), type );
                strips.add( strip );
            }
        }

        if ( buf.length() > 0 ) {
            Strip strip = new Strip( buf.toString(), Strip.JOINED );
            strips.add( strip );
        }

        Strip[] sa = new Strip[ strips.size() ];
        strips.toArray( sa );

        return sa;
    }

    /**
     * Get the char mode.
     *
     * @param c The character
     */
    private static int charMode( final char c ) {

        // CJK takes precedence over joined; anything neither CJK nor joined counts as Latin.
        int type;
        if ( CharUtil.isCJK( c ) ) {
            type = Strip.CJK;
        }
        else if ( CharUtil.isJoined( c ) ) {
            type = Strip.JOINED;
        }
        else {
            type = Strip.LATIN;
        }

        return type;
    }
}
