package com.alvator.report2.util;

import com.alvator.arch.StringUtil;
import com.alvator.arch.param.Substitution;
import com.alvator.arch.util.StringStepper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces ${name} tokens with values from the map; unknown names stay as written.
 */
public class VariableSubstitution {
	public VariableSubstitution() {
		setMap(new HashMap<String, String>());
	}
	
	public VariableSubstitution(Map<String, String> map) {
		setMap(map);
	}
	
	public Map<String, String> getMap() {
		return m_Map;
	}
	
	/**
	 * The map is kept by reference; later changes to it affect substitution.
	 */
	public void setMap(Map<String, String> map) {
		this.m_Map = map;
	}	
	
	public String substitute(String text) {
		if (text == null)
			return null;

		// strip comments
		String input = Substitution.stripComments(text);
		
		// shortcut if there are no $ in the text
		if (input.indexOf('$') < 0)
			return input;

		// find all the tokens from input
		String[] tokens = findParameters(input);
		
		// done if there are no tokens
		if (tokens.length == 0)
			return input;
		
		// build the result by replacing all the parameters
		return buildResult(input, tokens);
	}
	
	private String getSetting(String key) {
		return m_Map.get(key);
	}
	
	/**
	 * Returns each complete ${...} token in order, duplicates included; an unclosed ${ yields
	 * nothing.
	 */
	private String [] findParameters(String input) {
		StringStepper stepper = new StringStepper(input);
		List<String> toks = new ArrayList<String>();

		// scan the input 
		while (true) {
			char ch = stepper.getChar();
			if (ch == '\0') {
				break;			
			} else if (ch == '\\') {
				// skip the backslash and the escaped character
				stepper.advance();
				// Two advances skip the backslash and the escaped character, so \$ never starts a
				// token.
				stepper.advance();
			} else if (ch == '$') {
				// found $, see if next is {
				stepper.advance();
				if (stepper.getChar() == '{') {
					stepper.advance();
					int aIndex = stepper.getIndex();
					
					while (true) {
						char ch2 = stepper.getChar();
						if (ch2 == '}') {
							// found token
							toks.add(input.substring(aIndex -2, stepper.getIndex() +1));
							break;
						}

						if (ch2 == '\0')
							break;
						
						// A backslash inside a token skips the next character, so an escaped }
						// does not end the token.
						if (ch2 == '\\') {
							stepper.advance();
						}
						stepper.advance();
					}
				}
			} else {
				stepper.advance();
			}
		}				
		
		// move the list to the array
		String [] array = new String[toks.size()];
		toks.toArray(array);
		return array;
	}
	
	private String buildResult(String input, String[] tokens) {
		String out = input;
		for (int i = 0; i < tokens.length; i++) {
			// Removes "${" and "}"; e.g. "${x}" gives the key "x".
			String param = tokens[i].substring(2, tokens[i].length() - 1);
			String value = getSetting(param);
			if (value != null) {					
				// Replaces every occurrence, so duplicate tokens are already handled by the first
				// pass.
				out = StringUtil.findAndReplace(out, tokens[i], value);
			}
		}
		return out;
	}
	private Map<String, String> m_Map;
}
