/*
 * Turns a spec such as "gradient2(red|blue)" into a configured colouring algorithm. The text
 * before the parenthesis picks a registered class, a new instance is made, and the text inside is
 * passed to setConfig. Failures return null and are logged, except for a null spec.
 */
package com.alvator.map.coloring;

import com.alvator.arch.ElxLoggerJ;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory to build {@link IColoringAlgorithm} implementations.
 */
public class ColoringAlgorithmFactory {

    public static IColoringAlgorithm build(String spec) {
        // Basic syntax check:  FUNC(ARGLIST)
        if (spec == null) {
            return null;
        }
        int pos = spec.indexOf('(');
        // A result of -1 means there is no '(' and 0 means an empty name; both are rejected.
        if (pos <= 0) {
            m_Log.warn("Invalid algorithm syntax: " + spec);
            return null;
        }

        // Look for class
        String name = spec.substring(0, pos);
        Class<? extends IColoringAlgorithm> cls = MAP.get(name);
        if (cls == null) {
            m_Log.warn("Unknown algorithm: " + name);
            return null;
        }

        // Get arguments
        String args = spec.substring(pos + 1);
        // Only a trailing ')' is stripped, so "array(red" is still accepted, with args "red".
        if (args.endsWith(")")) {
            args = args.substring(0, args.length() - 1);
        }

        // Instantiate class and pass arguments
        try {
            IColoringAlgorithm obj = cls.newInstance();
            obj.setConfig(args);
            return obj;
        } catch(Exception ex) {
            m_Log.warn("Error instantiating algorithm: " + ex, ex);
            return null;
        }
    }

    public static void register(String name, Class<? extends IColoringAlgorithm> cls) {
        MAP.put(name, cls);
    }

    private static final Map<String, Class<? extends IColoringAlgorithm>> MAP = new HashMap<String, Class<? extends IColoringAlgorithm>>();
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ColoringAlgorithmFactory.class);

    static {
        register("array", ArrayColoringAlgorithm.class);
        register("gradient2", Gradient2ColoringAlgorithm.class);
        register("gradient3", Gradient3ColoringAlgorithm.class);
        register("image", ImageColoringAlgorithm.class);
        register("lookup", LookupColoringAlgorithm.class);
    }

}
