/*
 * Serves as the Rhino top-level scope for the engine, combining ImporterTopLevel's standard
 * objects with a set of static Java methods exposed as global script functions and a JavaScript
 * prelude read once from the bundled BasicFunctions.js resource. The constructor stores the
 * instance under PRIVATE_NAME so that the static functions, which receive only the calling scope,
 * can recover it through getInstance and reach its replaceable in, out and err streams. Script
 * loading in load, importScript and the two load methods is handed to JavaScriptEngine's static
 * helpers, which log evaluation errors rather than throw them. ExtensionFunctions.js is evaluated
 * only when loadExtensionFunctions is called.
 */
package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

public class Global extends ImporterTopLevel {
    /**
     * Constructor
     */
    @SuppressWarnings("deprecation")
    public Global(Context context) {
        // ImporterTopLevel sets up the standard JavaScript objects before any of the properties
        // below are added.
        super(context);
        // Each name in NAMES is bound to the public static method of that name in this class;
        // DONTENUM keeps these functions out of for-in enumeration.
        defineFunctionProperties(NAMES, Global.class, ScriptableObject.DONTENUM);
        // getInstance reads this property back, so it must be defined before any script can call
        // print or println.
        defineProperty(PRIVATE_NAME, this, ScriptableObject.DONTENUM);
        Environment.defineClass(this);
        defineProperty("environment", new Environment(this), ScriptableObject.DONTENUM);
        // The prelude runs last, so code it executes at load time already sees the functions, the
        // private property and the environment object.
        loadBasicFunctions(context);
    }

    /**
     * Load the basic functions from BasicFunctions.js.
     */
    public void loadBasicFunctions(Context context) {
        try {
            // The prelude runs with the system code source, not the user one, and evaluateReader
            // logs script errors itself and closes the reader. If the static initializer failed,
            // m_BasicFunctions is null, the StringReader constructor throws, and the exception is
            // logged here.
            JavaScriptEngine.evaluateReader(context, this, new StringReader(m_BasicFunctions),
                    "BasicFunctions.js", 1, JavaScriptEngine.getSystemCodeSource());
        } catch (Exception e) {
            m_Log.error("Can't initialize BasicFunctions.js");
        }
    }

    /**
     * Load additional extension functions from ExtensionFunctions.js.
     */
    public void loadExtensionFunctions(Context context) {
        InputStreamReader reader = null;
        try {
            m_Log.debug("Loading ExtensionFunctions.js");
            // The resource is looked up relative to this class's package and decoded as UTF-8.
            reader = new InputStreamReader(Global.class.getResourceAsStream("ExtensionFunctions.js"),
                    "UTF-8");
            JavaScriptEngine.evaluateReader(context, this, reader, "ExtensionFunctions.js", 1,
                    JavaScriptEngine.getSystemCodeSource());
            m_Log.debug("Finished loading ExtensionFunctions.js");
        } catch (Exception e) {
            m_Log.error("Can't initialize ExtensionFunctions.js");
        } finally {
            try {
                // evaluateReader has already closed this reader, and closing a Reader a second
                // time has no effect.
                reader.close();
            } catch (Exception ex) {
                m_Log.error("Error closing extensions: " + ex);
            }
        }
    }

    /**
     * Each entry must match a public static method below that takes (Context, Scriptable,
     * Object[], Function).
     */
    private static final String[] NAMES = { "print", "println", "version", "load", "loadClass",
            "defineClass", "serialize", "importScript", "exists"
    };

    // define functions

    public static Object print(Context context, Scriptable thisObj, Object[] args, Function funObj) {
        PrintStream out = getInstance(thisObj).getOut();
        // Arguments are joined by single spaces and no newline is written, so print("a", 1) writes
        // "a 1".
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                out.print(" ");
            }
            // Convert the arbitrary JavaScript value into a string form.
            String s = Context.toString(args[i]);
            out.print(s);
        }
        return Context.getUndefinedValue();
    }

    public static Object println(Context context, Scriptable thisObj, Object[] args, Function funObj) {
        PrintStream out = getInstance(thisObj).getOut();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                out.print(" ");
            }
            // Convert the arbitrary JavaScript value into a string form.
            String s = Context.toString(args[i]);
            out.print(s);
        }
        // Unlike print, this always ends with a line break, even when there are no arguments.
        out.println();
        return Context.getUndefinedValue();
    }

    public static double version(Context context, Scriptable thisObj, Object[] args, Function funObj) {
        // The version in effect before the call is returned, so a caller can restore it later.
        double result = context.getLanguageVersion();
        if (args.length > 0) {
            double d = Context.toNumber(args[0]);
            // A fractional argument is truncated toward zero by the int cast.
            context.setLanguageVersion((int) d);
        }
        return result;
    }

    public static void load(Context context, Scriptable thisObj, Object[] args, Function funObj) {
        for (int i = 0; i < args.length; i++) {
            // Each argument is read as a URL or a file path; a failure is logged and skipped, and
            // the remaining arguments are still loaded.
            JavaScriptEngine.processFile(context, thisObj, Context.toString(args[i]));
        }
    }

    /**
     * Define a JavaScript class.
     * <p>Use this method only with trusted Java.
     * The method will not enforce any security checks
     * or restrictions.
     * <p>
     * Call syntax: defineClass(className).
     *
     * @param args the arguments for the call: className.
     */
    public static void defineClass(Context context, Scriptable thisObj, Object[] args, Function funObj)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // getClass has already ensured the class is Scriptable, so Rhino can build its constructor
        // and prototype in thisObj.
        Class<?> clazz = getClass(args);
        ScriptableObject.defineClass(thisObj, clazz.asSubclass(Scriptable.class));
    }

    /**
     * Load a Java class implementing Script and execute it.
     * <p>Use this method only with trusted Java.
     * The method will not enforce any security restrictions.
     * <p>
     * Call syntax: loadClass(className).
     *
     * @param args the arguments for the call: className.
     */
    public static void loadClass(Context context, Scriptable thisObj, Object[] args, Function funObj)
            throws IllegalAccessException, InstantiationException, InvocationTargetException,
            JavaScriptException {
        Class<?> clazz = getClass(args);
        // The class has to be both Scriptable, as getClass checks, and a Script.
        if (!Script.class.isAssignableFrom(clazz)) {
            throw Context.reportRuntimeError("Class " + clazz.getName()
                    + " must implement Script");
        }
        // newInstance needs an accessible no-argument constructor.
        Script s = (Script) clazz.newInstance();
        s.exec(context, thisObj);
    }

    public static Object exists(Context context, Scriptable thisObj, Object[] args, Function funObj) {
        if (args.length > 0) {
            // String.valueOf uses Java's toString rather than JavaScript's conversion, and get
            // checks the named property on thisObj itself.
            return thisObj.get(String.valueOf(args[0]), thisObj) == Scriptable.NOT_FOUND ? Boolean.FALSE
                    : Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private static Class<? extends Scriptable> getClass(Object[] args)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (args.length == 0) {
            throw Context.reportRuntimeError("A string argument was expected");
        }
        String className = Context.toString(args[0]);
        Class<?> clazz;
        try {
            // The class is loaded by the loader that defined Global, not by the context's
            // application class loader.
            clazz = Class.forName(className);
            // This runtime error is not a ClassNotFoundException, so it passes straight through
            // the catch below.
            if (!Scriptable.class.isAssignableFrom(clazz)) {
                throw Context.reportRuntimeError("Class " + className + " is not a kind of Scriptable");
            }
        } catch (ClassNotFoundException e) {
            throw Context.reportRuntimeError("Class " + className + " not found");
        }
        return clazz.asSubclass(Scriptable.class);
    }

    public static void serialize(Context context, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException {
        if (args.length < 2) {
            throw Context.reportRuntimeError("Usage: serialize(object,filename)");
        }
        Object obj = args[0];
        String filename = Context.toString(args[1]);
        FileOutputStream fs = new FileOutputStream(filename);
        try {
            // Passing the top-level scope makes the stream write the scope's standard objects as
            // references instead of copying them.
            Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
            ScriptableOutputStream out = new ScriptableOutputStream(fs, scope);
            out.writeObject(obj);
            out.close();
        } finally {
            // This closes the file when writeObject throws; after a normal close it has no further
            // effect.
            fs.close();
        }
    }

    public static void importScript(Context context, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException {
        for (int i = 0; i < args.length; i++) {
            // Each name goes to the engine's resolver, which looks it up in the repository.
            String scriptName = args[i].toString();
            Reader reader = null;
            try {
                reader = JavaScriptEngine.resolveScript(scriptName);
                if (reader == null) {
                    // When a name cannot be resolved, an IOException is thrown and the names after
                    // it are not imported.
                    throw new IOException("Cannot locate script " + scriptName);
                }
                // This uses the user code source, unlike the two bundled scripts.
                JavaScriptEngine.evaluateReader(context, thisObj, reader, scriptName, 1);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    public InputStream getIn() {
        // A null field falls back to the process stream, so passing null to a setter restores the
        // default.
        return (inStream == null) ? System.in : inStream;
    }

    public void setIn(InputStream in) {
        this.inStream = in;
    }

    public PrintStream getOut() {
        return (outStream == null) ? System.out : outStream;
    }

    public void setOut(PrintStream out) {
        this.outStream = out;
    }

    public PrintStream getErr() {
        return (errStream == null) ? System.err : errStream;
    }

    public void setErr(PrintStream err) {
        this.errStream = err;
    }

    public static Global getInstance(Scriptable scope) {
        // getProperty also searches the prototype chain of scope; null is returned when no Global
        // is found there.
        Object g = ScriptableObject.getProperty(scope, PRIVATE_NAME);
        return ((g instanceof Global) ? (Global) g : null);
    }

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Global.class);
    private static String m_BasicFunctions;

    static {
        StringWriter sw = new StringWriter();
        Reader reader = null;
        try {
            reader = new InputStreamReader(Global.class.getResourceAsStream("BasicFunctions.js"),
                    "UTF-8");
            char[] buf = new char[1024];
            // The resource is copied in chunks of 1024 characters until read signals end of
            // stream.
            for (int n; (n = reader.read(buf)) > 0;) {
                sw.write(buf, 0, n);
            }
            m_BasicFunctions = sw.toString();
        } catch (IOException e) {
            m_Log.error("Can't load basic functions");
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                m_Log.error("Error closing extensions");
            }
        }
    }

    private static final long serialVersionUID = 1L;
    static final String PRIVATE_NAME = "com.alvator.js.Global private";
    /**
     * The streams are transient, so a deserialized Global uses the System streams until new ones
     * are set.
     */
    public transient InputStream inStream;
    public transient PrintStream outStream;
    public transient PrintStream errStream;
}
