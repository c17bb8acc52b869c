/*
 * Text helpers for splitting text into word pieces and trimming trailing whitespace.
 */
package com.alvator.report2.util;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class TextUtil {
	public static String [] breakIntoWords(String text) {
		List<String> lst = new ArrayList<String>();
		BreakIterator bi = BreakIterator.getWordInstance();
		String trimmed = text.trim();
		bi.setText(trimmed);
		int start = bi.first();
		// Spaces come out as their own pieces. A following comma, period, exclamation or question
		// mark is glued to the previous piece, so "Hi, there" gives "Hi,", " ", "there".
		for (int end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next()) {
			String word = trimmed.substring(start, end);
			if (word.equals(",") || word.equals(".") || word.equals("!") || word.equals("?")) {
				int csize = lst.size();
				if (csize == 0) {
					lst.add(word);
				} else {
					lst.set(csize - 1, lst.get(csize - 1) + word);
				}
			} else {
				lst.add(word);				
			}
		}
		String [] res = null;
		// A single piece is split into characters instead, and a one-character piece is padded
		// with a space. So "ab" gives "a", "b" and "A" gives "A", " ". Empty text yields an empty
		// array.
		if (lst.size() == 1) {
			String s = lst.get(0);
			if (s.length() == 1) {
				s = s + " ";
			}
			res = new String [s.length()];
			for (int i = 0; i < res.length; i++) {
				res[i] = s.substring(i,i+1);
			}
		} else {
			res = new String [lst.size()];
			lst.toArray(res);
		}
		return res;
	}
	public static String rightTrim(String text){
		
		StringBuffer buf = new StringBuffer( text );
		
		while( buf.length() > 0 ) {
			
			if ( Character.isWhitespace(buf.charAt(buf.length()-1) ) ){
				 		
				buf = buf.deleteCharAt( buf.length() - 1 );
				 
			}
			else {
				break;
			}
		}
		
		return buf.toString();
	}
}
