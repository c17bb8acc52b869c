package com.alvator.report2.data.util;

import com.alvator.arch.ElxLoggerJ;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class Resource {

    /**
     * Replaces any bundle already cached under this name; a missing bundle throws
     * MissingResourceException and nothing is cached.
     */
    public static void loadBundle(String name, Locale locale) {
        m_Log.info("loading " + name);
        ResourceBundle bundle = ResourceBundle.getBundle(name, locale, Thread.currentThread().getContextClassLoader()); // Throws a missing resource exception if we can't get it
    
        m_Bundles.put(name, bundle);
    }

    public static void removeBundle(String name) {
        m_Log.debug("removing " + name);
        m_Bundles.remove(name);
    }

    public static void clearAllBundles()
    {
	m_Log.debug("clearing all bundles");
	m_Bundles.clear();
    }

    /**
     * Looks up a key in a cached bundle, loading it on first use; a missing key is logged and
     * yields an error string rather than an exception.
     */
    public static String getText(String name, String key) {
        ResourceBundle bundle = m_Bundles.get(name);
        if (bundle != null) {
            try {
                return bundle.getString(key);
            }
            catch (Exception e) {
                m_Log.error("getText(): " + e, e);
            }
        }
        else {
            // Loads with m_Locale, then retries once; loadBundle either caches the bundle or
            // throws, so the recursion goes only one level deep.
            loadBundle(name, m_Locale);
	    return getText(name, key);
        }
        return "Error: getText(" + name + "," + key + ")";
    }

    /**
     * To load resource with different locale. The bundle is not cached.
     * @param resource name of resource bundle
     * @param key key of the property
     * @param locale locale to load the bundle for
     * @return text of property
     */
    public static String getLocaleBasedText(String resource, String key, Locale locale) {
	// getBundle throws rather than returning null when no bundle is found, so that case does not
	// reach the error string below.
	ResourceBundle bundle = ResourceBundle.getBundle(resource, locale, Thread.currentThread().getContextClassLoader());
	if (bundle != null) {
	    try {
		return bundle.getString(key);
	    }
	    catch (Exception e) {
		m_Log.error("getLocaleBasedText(): " + e, e);
	    }
	}
	return "Error getLocaleBasedText(" + resource + "," + key + ")";
    }

    /**
     * Bundles cached by name; a plain HashMap shared by all callers with no locking.
     */
    private static HashMap<String, ResourceBundle> m_Bundles = new HashMap<>(1);

    private static Locale m_Locale = Locale.getDefault();

    private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Resource.class);

}
