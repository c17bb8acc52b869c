package com.alvator.data2;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds declared parameters keyed by name, plus the argument values set for them, and expands
 * ${...} placeholders in templates.
 */
public class ArgumentMapJ
{
    /**
     * Type marker for parameters added by addLegacyParameter; isLegacy tests a parameter's type
     * against it.
     */
    public static final String LEGACY = "legacy-param";

    /**
     * Interface to get argument values.
     */
    public static interface ICallback
    {
        /**
         * A null return means "no value", so the caller falls back to its own defaults.
         */
        String getValue(String name, String type);
    }

    /**
     * Adapts a plain map to ICallback; the type argument is ignored and lookups go by name only.
     */
    public static class MapWrapper implements ICallback
    {
        private Map<String, String> m_Map;

        public MapWrapper(Map<String, String> map)
        {
            m_Map = map;
        }

        @Override
        public String getValue(String name, String type)
        {
            return m_Map.get(name);
        }
    }

    /**
     * A map that is itself a callback, so values can be put straight into it; the type argument is
     * ignored.
     */
    public static class CallbackMap extends HashMap<String, String> implements ICallback
    {
        @Override
        public String getValue(String name, String type)
        {
            return get(name);
        }
    }

    /**
     * Expands each placeholder through the callback. Returns null for a null template, and the
     * template itself when it holds no "${".
     */
    public static String substitute(String template, ICallback callback)
    {
        String result = null;
        if (template != null) {
            if (template.indexOf("${") < 0) {
                return template;
            }
            StringBuilder buf = new StringBuilder();
            int last = 0;
            ParamMatcher m = new ParamMatcher(template);
            while (m.find()) {
                // A name written as name<dep1,dep2> is looked up as just "name".
                String name = ignoreDependencies(m.getName());
                // A name starting with "=" is a script. The callback is asked first with the full
                // "=..." name and type "script"; only if it returns null is the text after "=" run
                // as JavaScript.
                if (name.startsWith("=")) {
                    buf.append(template.substring(last, m.getStart()));
                    String value = callback.getValue(name, "script");
                    if (value == null) {
                        value = evaluate(name.substring(1));
                    }
                    // A placeholder that yields no value is dropped from the output, not left as
                    // literal text.
                    if (value != null) {
                        buf.append(String.valueOf(value));
                    }
                    last = m.getEnd();
                    continue;
                }
                String type = m.getType();
                String defaultValue = m.getDefault();
                // Value order: callback first, then the placeholder's own default, then a JVM
                // system property of the same name.
                String value = callback.getValue(name, type);
                if (value == null) {
                    value = defaultValue;
                }
                if (value == null) {
                    value = System.getProperty(name);
                }
                buf.append(template.substring(last, m.getStart()));
                if (value != null) {
                    buf.append(String.valueOf(value));
                }
                last = m.getEnd();
            }
            // Copies the text after the last placeholder; with no matches this is the whole
            // template.
            buf.append(template.substring(last));
            result = buf.toString();
        }
        return result;
    }

    /**
     * Build a parameter, splitting off any dependencies given in the form
     * name&lt;dependency1,dependency2&gt;.
     */
    public static Parameter buildParameter(String arg, String type, String defaultValue)
    {
        // Without a match for name<deps> the whole arg, angle brackets included, becomes the name.
        // For example, "a<b,c>" yields name "a" and dependencies ["b", "c"].
        if (arg.indexOf("<") >= 0) {
            String[] dependencies = StringUtil.EMPTY_ARRAY;
            Matcher m = NAME_PATTERN.matcher(arg);
            if (m.find()) {
                String name = m.group(1);
                String depends = m.group(2);
                // Split on bare commas, so "a<b, c>" gives the dependency " c" with its leading
                // space.
                dependencies = depends.split(",");
                return new Parameter(name, type, defaultValue, dependencies);
            }
        }
        return new Parameter(arg, type, defaultValue);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The result of the JavaScript expression, or null if problem.
     */
    private static String evaluate(String expression)
    {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        // Each evaluation runs in its own scope, popped in finally so that a script error does not
        // leave a scope behind.
        engine.pushScope();
        try {
            Object result = engine.evaluate("PushContext", expression);
            return result == null ? null : String.valueOf(result);
        } catch (ScriptException ex) {
            m_JSLog.error("Script error in getValue(" + expression + "): " + ex, ex);
        } finally {
            engine.popScope();
        }
        return null;
    }

    /**
     * Given a name that may contain dependencies in the form name<dependency1, dependency2>,
     * return name without the trailing dependencies.
     *
     * @return the name without dependencies
     */
    private static String ignoreDependencies(String name)
    {
        if (name.indexOf('<') >= 0) {
            Matcher m = NAME_PATTERN.matcher(name);
            if (m.find()) {
                name = m.group(1);
            }
        }
        return name;
    }

    /**
     * Extract the default value from a string containing argument placeholders.
     *
     * @return string with default arguments
     */
    public static String getDefaultString(String string)
    {
        String result = null;
        if (string != null) {
            StringBuilder buf = new StringBuilder();
            int last = 0;
            ParamMatcher m = new ParamMatcher(string);
            while (m.find()) {
                String defaultValue = m.getDefault();
                buf.append(string.substring(last, m.getStart()));
                if (defaultValue != null) {
                    buf.append(String.valueOf(defaultValue));
                }
                last = m.getEnd();
            }
            buf.append(string.substring(last));
            result = buf.toString();
        }
        return result;
    }

    /**
     * Reset the set of parameters.
     */
    public void resetParameters()
    {
        m_Parameters.clear();
    }

    /**
     * Extract the list of parameters.
     */
    public static List<Parameter> extractListofParameters(String string)
    {
        List<Parameter> parameters = new ArrayList<>();
        if (string != null) {
            ParamMatcher m = new ParamMatcher(string);
            while (m.find()) {
                String arg = m.getName();
                if (arg.startsWith("=")) {
                    // Ignore a script parameter
                    continue;
                }
                String type = m.getType();
                String defaultValue = m.getDefault();
                if (type == null) {
                    type = "";
                }
                if (defaultValue == null) {
                    defaultValue = "";
                }
                parameters.add(ArgumentMapJ.buildParameter(arg, type, defaultValue));
            }
        }
        return parameters;
    }

    /**
     * Extract the map of parameters
     *
     * @return true if at least one parameter is added.
     */
    public boolean extractParameters(String string)
    {
        boolean added = false;
        if (string != null) {
            ParamMatcher m = new ParamMatcher(string);
            while (m.find()) {
                String arg = m.getName();
                if (arg.startsWith("=")) {
                    // Ignore a script parameter
                    continue;
                }
                String type = m.getType();
                String defaultValue = m.getDefault();
                if (type == null) {
                    type = "";
                }
                if (defaultValue == null) {
                    defaultValue = "";
                }
                m_Parameters.put(ignoreDependencies(arg), buildParameter(arg, type, defaultValue));
                added = true;
            }
        }
        return added;
    }

    /**
     * Add a legacy parameter.
     *
     * @param arg the parameter
     */
    public void addLegacyParameter(String arg)
    {
        m_Parameters.put(arg, new Parameter(arg, LEGACY, ""));
    }

    /**
     * Remove a parameter from the map.
     *
     * @param arg the parameter
     */
    public void removeParameter(String arg)
    {
        m_Parameters.remove(arg);
    }

    /**
     * Add a list of parameters to the map
     *
     * @param list the parameters
     */
    public void addParameters(List<Parameter> list)
    {
        for (Parameter p : list) {
            m_Parameters.put(p.getName(), p);
        }
    }

    /**
     * Add a parameter to the map
     *
     * @param param the parameter
     */
    public void addParameter(Parameter param)
    {
        m_Parameters.put(param.getName(), param);
    }

    /**
     * Does the map define this parameter?
     *
     * @param arg the parameter
     * @return true if defined in the map, false otherwise
     */
    public boolean contains(String arg)
    {
        return m_Parameters.containsKey(arg);
    }

    /**
     * Does the map define this as a legacy argument?
     *
     * @param arg the parameter
     * @return true if legacy, false otherwise
     */
    public boolean isLegacy(String arg)
    {
        Parameter p = m_Parameters.get(arg);
        return p != null && LEGACY.equals(p.getType());
    }

    /**
     * @return A copy of parameters sorted alphabetically.
     */
    public List<Parameter> getParameters()
    {
        List<Parameter> list = new ArrayList<>();
        list.addAll(m_Parameters.values());
        return list;
    }

    /**
     * @param string a template that may contain arguments
     * @return string with arguments substituted / null if string is null;
     */
    public String getString(String string)
    {
        String result = null;
        if (string != null) {
            if (string.indexOf("${") < 0) {
                return string;
            }
            StringBuilder buf = new StringBuilder();
            int last = 0;
            ParamMatcher m = new ParamMatcher(string);
            while (m.find()) {
                // Unlike substitute, script placeholders get no special handling and no
                // system-property fallback; the argument value comes first, then the default.
                String name = ignoreDependencies(m.getName());
                String defaultValue = m.getDefault();
                Object value = m_Arguments.get(name);
                if (value == null) {
                    value = defaultValue;
                }
                buf.append(string.substring(last, m.getStart()));
                if (value != null) {
                    buf.append(String.valueOf(value));
                }
                last = m.getEnd();
            }
            buf.append(string.substring(last));
            result = buf.toString();
        }
        return result;
    }

    /**
     * Store an argument value.
     *
     * @param arg the argument
     * @param value the value
     */
    public void setArgument(String arg, Object value)
    {
        if (!m_Parameters.containsKey(arg)) {
            throw new IllegalArgumentException("Unknown parameter " + arg);
        }
        if (value != null) {
            m_Arguments.put(arg, value);
        } else if (arg != null) {
            m_Arguments.remove(arg);
        }
    }

    /**
     * Retrieve an argument value.
     *
     * @param arg the parameter
     * @return the value or null.
     */
    public Object getArgument(String arg)
    {
        return m_Arguments.get(arg);
    }

    private Map<String, Object> m_Arguments = new HashMap<>();
    private Map<String, Parameter> m_Parameters = new TreeMap<>();
    /**
     * Group 1 is the name before "<", group 2 the comma list inside the first "<...>"; anything
     * after the ">" is ignored.
     */
    private static final String NAME_REGEXP = "([^<]+)<([^>]+)>(.*)";
    public static final Pattern NAME_PATTERN = Pattern.compile(NAME_REGEXP);
    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
