/*
 * Encodes a 12-digit code (a number-system digit, ten data digits and a check digit) as a
 * six-digit UPC-E bar pattern. encode can append or verify the check digit through
 * augmentWithChecksum, then checks the length and compresses the ten data digits with
 * convertToUPCE. It then builds the element list: a margin, the left guard, six digits whose odd
 * or even table is chosen per position from NS_0 or NS_1 by the check digit, the right guard and a
 * margin. elements turns each '0'/'1' module string into runs of bar and space elements, and the
 * three labels come from the full and compressed codes.
 */
package com.alvator.barcode.strategy;

import com.dragontechnology.barcode.BarcodeElement;
import com.dragontechnology.barcode.BarcodeException;
import com.dragontechnology.barcode.BarcodeStrategy;
import com.dragontechnology.barcode.EncodedBarcode;
import com.alvator.arch.ElxLoggerJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UPCE implements BarcodeStrategy, Serializable {
    
    public int requiresChecksum() {
        return 1;
    }

    /**
     * Accepts 11 characters, appending the computed check digit, or 12, verifying the last one;
     * any other length throws. The checksum is computed before the length test and reads only the
     * first 11 characters, so encode rejects anything shorter before calling this.
     */
    protected String augmentWithChecksum(String contents)
            throws BarcodeException {
        int checksum = checksum(contents);
        int length = contents.length();
        int codeLength = getCodeLength();
        if (length == codeLength - 1) {
            // Generate a new check digit
            contents = contents + checksum;
        } else if (length == codeLength) {
            // Check the existing check digit
            int checkDigit = contents.charAt(length - 1) - '0';
            // A 12th character that isn't a digit gives a value outside 0 to 9, so it never
            // matches and is rejected here.
            if (checksum != checkDigit) {
				m_Log.warn("Invalid check digit: " + checkDigit);
                throw new BarcodeException("Invalid check digit: " + checkDigit);
            }
        } else {
			m_Log.warn("Invalid length: " + length );
            throw new BarcodeException("Invalid length: " + length );
        }
        return contents;
    }
    
    /**
     * Modulo-10 check over the first 11 characters, walking from index 10 down to 0 and weighting
     * indexes 10, 8, ... 0 by three and the rest by one; characters past index 10 are ignored and
     * non-digits throw. Example 03600029145: the weighted digits 0,6,0,2,1,5 sum to 14, giving 42,
     * and the others 3,0,0,9,4 give 16, for a total of 58; 58 % 10 = 8, so the result is 10 - 8 =
     * 2.
     */
    public int checksum(String contents) throws BarcodeException {
        int codeLength = getCodeLength();
        char[] chars = contents.toCharArray();
        int product = 0;
        boolean even = true;
        for (int i = codeLength - 2; i >= 0; i--) {
            char c = chars[i];
            if (c < '0' || c > '9') {
				m_Log.warn("Invalid character: '" +
                                      c + "'");
                throw new BarcodeException("Invalid character: '" +
                                      c + "'");
            }
            int digit = c - '0';
            product += digit;
            if (even) {
                // Every other digit, starting from the rightmost, is weighted by three.
                product = product + digit + digit;
            }
            even = !even;
        }
        int trunc = product % 10;
        // A total already divisible by ten gives 0 rather than 10, so the result stays a single
        // digit.
        return (trunc == 0) ? 0 : 10 - trunc;
    }
    
    /**
     * Width of the quiet zone, emitted as one space element on each side of the symbol.
     */
    protected byte getMarginWidth() {
        return 11;
    }

    /**
     * Drops the leading character of the core content.
     */
    protected String getBarcodeLabelText(String coreContent) {
        return coreContent.substring(1);
    }


    /**
     * Requires exactly 12 characters; unlike augmentWithChecksum it does not test the check digit.
     */
    protected void checkLength(String contents)
        throws BarcodeException {
        if (contents.length() != getCodeLength()) { // + number system, + check digit
			m_Log.warn("Invalid length: " + contents.length() );
            throw new BarcodeException("Invalid length: " +
                                  contents.length() );
        }
    }


    protected int getCodeLength() {
        return 12;
    }

    public EncodedBarcode encode(String contents, boolean sendChecksum) throws BarcodeException {
        int length = contents.length();
        // Shorter input is rejected here without logging. With sendChecksum false the string must
        // already have 12 characters, and its check digit is taken as given because checkLength
        // tests only the length.
        if (length < getCodeLength() - 1) { // + number system, + check digit
            throw new BarcodeException("Invalid length: " +
                                  length );
        }
        if ( sendChecksum ) {
            contents = augmentWithChecksum(contents);
        }
        checkLength(contents);
        // convertToUPCE throws for number systems above 1 and for codes that can't be compressed.
        String coreContent = convertToUPCE(contents);
		int numberSystem = contents.charAt(0) - '0';
		int checkDigit = contents.charAt(11) - '0';
		// The check digit picks the parity pattern and the number system picks its table; the
		// check digit is not drawn as a digit of its own and is carried only by these parities.
		String patterns = numberSystem == 0 ? NS_0[checkDigit] : NS_1[checkDigit];
		List l = new ArrayList();
		// Leading quiet margin as a single space element.
		l.add( be( getMarginWidth(), false ) );
		BarcodeElement[] leftGuard = getLeftGuard();
		for ( int i = 0; i < leftGuard.length; ++i ) {
			l.add( leftGuard[i] );
		}
		BarcodeElement[] left = getLeft( coreContent, patterns );
		for ( int i = 0; i < left.length; ++i ) {
			l.add( left[i] );
		}
		BarcodeElement[] rightGuard = getRightGuard();
		for ( int i = 0; i < rightGuard.length; ++i ) {
			l.add( rightGuard[i] );
		}
        // Trailing quiet margin, matching the leading one.
        l.add( be( getMarginWidth(), false ) );
        
        BarcodeElement[] combined = new BarcodeElement[l.size()];
        l.toArray(combined);
        String leftText = getLeftLabel(contents, coreContent);
        String centerText = getCenterLabel(contents, coreContent);
        String rightText = getRightLabel(contents, coreContent);
        return new EncodedBarcode(combined, leftText, centerText, rightText);
    }
    
    protected BarcodeElement[] getLeftGuard() {
        return elements( "101" );
    }
    
    /**
     * Appends one seven-character module string per compressed digit, using LEFT_EVEN where the
     * pattern has 'E' and LEFT_ODD otherwise, then merges the result into runs. Example: number
     * system 0 with check digit 2 gives EEOOEO, so positions 0, 1 and 4 use the even table.
     */
    protected BarcodeElement[] getLeft( String coreContent, String patterns ) {
		StringBuffer b = new StringBuffer();
		for ( int i = 0 ; i < 6; ++i ) {
			int digit = coreContent.charAt(i) - '0';
			if ( patterns.charAt(i) == 'E' ) {
				b.append(LEFT_EVEN[digit]);
			} else {
				b.append(LEFT_ODD[digit]);
			}
		}
		return elements( b.toString() );
    }

    protected BarcodeElement[] getRightGuard() {
        return elements("010101");
    }
    
	/**
	 * Number-system digit of the full code.
	 */
	protected String getLeftLabel( String contents, String upcE) {
		return contents.substring(0, 1);
	}

	/**
	 * The six compressed digits.
	 */
	protected String getCenterLabel( String contents, String upcE) {
		return upcE;
	}

    /**
     * Returns the check digit of the full code.
     */
    protected String getRightLabel( String contents, String upcE) {
        return contents.substring(11, 12);
    }


    /**
     * Run-length encodes a profile in which '1' is bar and any other character is space. Each
     * change of character starts a new element of width 1 and each repeat widens the current one,
     * so 0011001 becomes space 2, bar 2, space 2, bar 1. An empty profile yields no elements.
     */
    protected BarcodeElement[] elements(String profile) {
		int size = profile.length();
		if ( size == 0 ) {
			return new BarcodeElement[0];
		} else {
			List l = new ArrayList();
			BarcodeElement e = be( ( byte ) 1, profile.charAt( 0 ) == '1' );
			l.add( e );
			for ( int i = 1; i < size; ++i ) {
				boolean newBar = profile.charAt( i ) == '1';
				if ( newBar == e.bar ) {
					// Changes the element already in the list, so the run grows in place.
					++e.width;
				} else {
					e = be((byte) 1, newBar );
					l.add(e);
				}
			}
			BarcodeElement[] barcodeElements = new BarcodeElement[l.size()];
			l.toArray(barcodeElements);
			return barcodeElements;
		}
	}

	protected BarcodeElement be( byte width, boolean isBar ) {
		BarcodeElement e = new BarcodeElement();
		e.width = width;
		e.bar = isBar;
		return e;
	}

	/**
	 * Compresses the ten data digits, where mid is characters 1 to 5 and end is characters 6 to
	 * 10. The tests run in order, so a mid ending in 000 with an end starting 000 takes the first
	 * form.
	 */
	protected String convertToUPCE( String contents ) throws BarcodeException {
		int numberSystem = contents.charAt( 0 ) - '0';
		if ( numberSystem > 1 ) throw new BarcodeException( "Number system not supported" );
		String mid = contents.substring( 1, 6 );
		String end = contents.substring( 6, 11 );
		String upcE;
		if ( ( mid.endsWith( "000" ) || mid.endsWith( "100" ) || mid.endsWith( "200" ) ) && end.startsWith( "00" ) ) {
			// Example: mid 12000 with end 00345 gives 12 + 345 + 0 = 123450; the last digit
			// records the third mid digit, which is 0, 1 or 2.
			upcE = mid.substring( 0, 2 ) + end.substring ( 2, 5 ) + mid.substring( 2, 3 );
		} else if ( mid.endsWith( "00" ) && end.startsWith( "000" ) ) {
			// Example: mid 12300 with end 00045 gives 123 + 45 + 3 = 123453.
			upcE = mid.substring( 0, 3 ) + end.substring ( 3, 5 ) + "3";
		} else if ( mid.endsWith( "0" ) && end.startsWith( "0000" ) ) {
			// Example: mid 12340 with end 00005 gives 1234 + 5 + 4 = 123454.
			upcE = mid.substring( 0, 4 ) + end.charAt( 4 ) + "4";
		} else if ( ( !mid.endsWith( "0" ) ) && end.startsWith( "0000" ) ) {
			int digit = end.charAt(4) - '0';
			// Only a final digit from 5 to 9 can stand alone, since 0 to 4 already mark the other
			// forms; mid 12345 with end 00007 gives 123457.
			if ( digit >= 5 && digit <= 9 ) {
				upcE = mid + digit;
			} else {
				throw new BarcodeException( contents + " can't be represented in UPCE" );
			}
		} else {
			throw new BarcodeException( contents + " can't be represented in UPCE" );
		}
		return upcE;
	}

    /**
     * Unlike checksum, this weights from the last character of the whole string and does not
     * validate digits, so it expects a code given without its check digit.
     */
    public static int testChecksum(String contents) {
        char[] chars = contents.toCharArray();
        int product = 0;
        boolean even = true;
        for (int i = chars.length - 1; i >= 0; i--) {
            int digit = chars[i] - '0';
            product += digit;
            if (even) {
                // Every other digit, starting from the rightmost, is weighted by three.
                product = product + digit + digit;
            }
            even = !even;
        }
        int trunc = product % 10;
        return (trunc == 0) ? 0 : 10 - trunc;
    }

    /**
     * Parity patterns for number system 0, indexed by check digit; each NS_1 entry is the same
     * pattern with E and O swapped.
     */
    static public final String [] NS_0 = { "EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO", "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE" };

	static public final String [] NS_1 = { "OOOEEE", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE", "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO" };

	/**
	 * Seven-module digit strings indexed by digit value, which getLeft passes to elements.
	 */
	static public final String [] LEFT_ODD = { "0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011" };

	static public final String [] LEFT_EVEN = { "0100111", "0110011", "0011011", "0100001", "0011101", "0111001", "0000101", "0010001", "0001001", "0010111" };

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(UPCE.class);
}
