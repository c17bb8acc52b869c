package com.alvator.js;

import java.util.HashSet;

import org.mozilla.javascript.ClassShutter;

/**
 * The <code>RepertoireClassShutter</code> shuts a set of classes so
 * the classes are not visible to scripts.
 */
public class RepertoireClassShutter implements ClassShutter {

    /**
     * Add the name of a Java class to be hidden from scripts.
     *
     * @param name The name of the class.
     */
    public void hideClass(String name) {
        // Names must match the fully qualified class name exactly, as Rhino passes it to
        // visibleToScripts.
        m_HiddenClasses.add(name);
    }

    /**
     * @see org.mozilla.javascript.ClassShutter#visibleToScripts(String)
     */
    public boolean visibleToScripts(String fullClassName) {
        // Every class not explicitly hidden is visible, so this shutter is a deny list.
        return !m_HiddenClasses.contains(fullClassName);
    }

    private HashSet<String> m_HiddenClasses = new HashSet<String>();
}
