/*
 * Replaces ${name} placeholders in a string with values from a callback, leaving a placeholder as
 * written when its value is null. A first scan collects the placeholder tokens; then each token's
 * inner name is looked up and replaced in the text.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.StringUtil;
import com.alvator.arch.util.StringStepper;

import java.util.ArrayList;
import java.util.List;

public class VariableSubstitution {
    
    public VariableSubstitution(ICallback callback) {
        m_Callback = callback;
    }

    public String substitute(String input) {
        // A string without any $ skips the scan entirely.
        if (input.indexOf('$') < 0) {
            return input;
        }
        String[] parameters = findParameters(input);
        if (parameters.length == 0) {
            return input;
        }
        return buildResult(input, parameters);
    }

    private String getSetting(String key) {
        return m_Callback.getValue(key);
    }

    private String[] findParameters(String input) {
        StringStepper stepper = new StringStepper(input);
        List matchList = new ArrayList();
        char ch;
        do {
            ch = stepper.getChar();
            if (ch == 0) {
                break;
            }
            // A backslash skips itself and the next character, so \${x} is not treated as a
            // placeholder.
            if (ch == '\\') {
                stepper.advance();
                stepper.advance();
                continue;
            }
            if (ch == '$') {
                stepper.advance();
                ch = stepper.getChar();
                if (ch != '{') {
                    continue;
                }
                stepper.advance();
                int startIndex = stepper.getIndex();
                // Inside braces a backslash also skips the next character, so \} does not end the
                // name. An unclosed ${ ends the scan and drops that token.
                while (stepper.getChar() != '}' && stepper.getChar() != 0) {
                    if (stepper.getChar() == '\\') {
                        stepper.advance();
                    }
                    stepper.advance();
                }
                if (stepper.getChar() == 0) {
                    break;
                }
                int endIndex = stepper.getIndex();
                // Example: in a${x}b the name starts at index 3 and } is at 4, so startIndex - 2
                // and endIndex + 1 give the token ${x}.
                String match = input.substring(startIndex - 2, endIndex + 1);
                matchList.add(match);
                continue;
            }
            stepper.advance();
        } while (true);
        String[] result = new String[matchList.size()];
        matchList.toArray(result);
        return result;
    }

    private String buildResult(String input, String[] parameters) {
        String result = input;
        for (int i = 0; i < parameters.length; ++i) {
            // The key is the token without ${ and }, so ${host=x} asks the callback for host=x.
            String setting = getSetting(parameters[i].substring(2, parameters[i].length() - 1));
            if (setting != null) {
                result = StringUtil.findAndReplace(result, parameters[i], setting);
            }
        }
        return result;
    }

    /** Substitutes the ${name} variables of input with the values the callback gives. */
    public static String substitute(String input, ICallback callback) {
        return new VariableSubstitution(callback).substitute(input);
    }

    public interface ICallback {
        String getValue(String name);
    }
    
    private ICallback m_Callback;
}
