/*
 * Defines seven conversion types between report model values and their text form, and registers
 * each with BeanUtil under a name when the class is first initialised. Each nested class passes a
 * numeric code and a name to its PropertyType constructor and implements toString(Object) and
 * toType(String). ControlSource, Script and Locale build objects from text, while FilePath,
 * Wizard, Format and StringSyntax keep the text itself. The static block must stay below the
 * instance fields, because Java runs static initialisers in textual order.
 */
package com.alvator.report2.raw.property;

import com.alvator.arch.StringUtil;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.Script;
import com.alvator.sax.BeanUtil;

import java.util.Locale;

/**
 * Report-specific property types, registered with BeanUtil by name.
 */
public final class PropertyTypes {

	/**
	 * Codes run consecutively from 200 to 206, and each one is handed to exactly one nested type's
	 * constructor.
	 */
	public static final int TYPE_CONTROL_SOURCE = 200;
	public static final int TYPE_LOCALE = 201;
	public static final int TYPE_SCRIPT = 202;
    public static final int TYPE_FILE_PATH = 203;
    public static final int TYPE_WIZARD = 204;
    public static final int TYPE_FORMAT = 205;
    public static final int TYPE_STRING_SYNTAX = 206;
	
	public static final PropertyType CONTROL_SOURCE = new ControlSourcePropertyType();
	public static final PropertyType LOCALE = new LocalePropertyType();
	public static final PropertyType SCRIPT = new ScriptPropertyType();
    public static final PropertyType FILE_PATH = new FilePathPropertyType();
    public static final PropertyType WIZARD = new WizardPropertyType();
    public static final PropertyType FORMAT = new FormatPropertyType();
    public static final PropertyType STRING_SYNTAX = new StringSyntaxPropertyType();
	
	static {
		// Each registered name is the same name that type passes to its own constructor, for
		// example "Locale" for LOCALE.
		register("ControlSource", CONTROL_SOURCE);
		register("Locale", LOCALE);
		register("Script", SCRIPT);
		register("FilePath", FILE_PATH);
		register("Wizard", WIZARD);
		register("Format", FORMAT);
		register("StringSyntax", STRING_SYNTAX);
	}
	
	private static void register(final String typeName, final PropertyType type) {
		BeanUtil.registerType(typeName, type);
	}
	
	private static class ControlSourcePropertyType extends PropertyType {

		public ControlSourcePropertyType() {
			super(TYPE_CONTROL_SOURCE, "ControlSource");
		}

		public String toString(final Object obj) {
			// The argument is cast without a check, so it must be a ControlSource.
			return ((ControlSource)obj).getText();
		}

		public Object toType(final String text) {
			return new ControlSource(text);
		}
	}
	
	private static class ScriptPropertyType extends PropertyType {

		public ScriptPropertyType() {
			super(TYPE_SCRIPT, "Script");
		}

		public String toString(final Object obj) {
			// A missing script is written as an empty string instead of failing on the cast.
			if (obj == null) return "";
			return ((Script)obj).getText();
		}

		public Object toType(final String text) {
			// Every script read from text gets the language "javascript"; the text itself never
			// selects a language.
			return new Script("javascript", text);
		}
	}

    private static class LocalePropertyType extends PropertyType {

        public LocalePropertyType() {
            super(TYPE_LOCALE, "Locale");
        }

        public String toString(final Object obj) {
            if (obj == null) return "";
            return ((Locale)obj).toString();
        }

        public Object toType(final String text) {
            // Null, empty or all-blank text yields the JVM's default locale.
            if(text==null || text.trim().length()==0) return Locale.getDefault();
            final String[] subs = StringUtil.arrayOfSubstrings(text, '_');
			Locale value;
			// Example: "en" gives new Locale("en"), "en_US" gives language en and country US, and
			// "ja_JP_JP" adds the variant JP; any pieces after the third are ignored.
			if(subs.length==1) {
				value = new Locale(subs[0]);
			} else if(subs.length==2){
				value = new Locale(subs[0], subs[1]);
			} else {
				value = new Locale(subs[0], subs[1], subs[2]);
			}
			return value;
        }
    }

    private static class FilePathPropertyType extends PropertyType {

        public FilePathPropertyType() {
            super(TYPE_FILE_PATH, "FilePath");
        }

        public String toString(final Object obj) {
			// File paths stay plain strings in both directions; the cast means a non-String value
			// fails with ClassCastException.
			return (String) obj;
		}

        public Object toType(final String value) {
			return value;
		}
    }

    private static class WizardPropertyType extends PropertyType {

        public WizardPropertyType() {
            super(TYPE_WIZARD, "Wizard");
        }

        public String toString(final Object obj) {
			return (String) obj;
		}

        public Object toType(final String value) {
			return value;
		}
    }

    private static class FormatPropertyType extends PropertyType {

        public FormatPropertyType() {
            super(TYPE_FORMAT, "Format");
        }

        public String toString(final Object obj) {
			// A String here is what toType produced; a Format object is written as its type name.
			if (obj instanceof String) return (String) obj;
			return ((Format) obj).getType();
		}

        /**
         * The text is handed back as a String, not as a Format; toString accepts either, so
         * values round-trip.
         */
        public Object toType(final String value) {
			return value;
		}
    }

    private static class StringSyntaxPropertyType extends PropertyType {

        public StringSyntaxPropertyType() {
            super(TYPE_STRING_SYNTAX, "StringSyntax");
        }

        public String toString(final Object obj) {
            // String values are written as they are; Format values are written by their type.
            if (obj instanceof String) return (String) obj;
            return ((Format) obj).getType();
        }

        /**
         * As with Format, the text comes back unchanged as a String, which the String branch of
         * toString writes back as it is.
         */
        public Object toType(final String value) {
            return value;
        }
    }
}
