package com.alvator.js;

import java.io.Reader;

/**
 * Finds the text of a script by name.
 */
public interface IScriptResolver {
    /**
     * @return a reader of the script, or null if the name is not found
     */
    Reader getReader(String scriptName);
}
