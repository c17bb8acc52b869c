package com.alvator.js;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IServer;
import com.alvator.arch.ServerImpl;
import com.alvator.arch.TerminateException;
import com.alvator.arch.util.URLUtil;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.SecurityController;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * This class provides access to the JavaScript interpreter. It is responsible for
 * initializing a new scope for script evaluation.
 * 
 * Evaluating scripts
 * <p>
 * Evaluation is the process of actually running a source script.
 * <p>
 * A script source text can either be passed as a String or be read from a file.
 * <p>
 * Multiple scripts can be evaluated within the same scoping level.
 * 
 */
public class JavaScriptEngine {

    /**
     * <p>
     * Constant property for convenience, the name of a Java system property
     * giving the optimization level.
     */
    public static final String OPTIMIZATION = "elixir.js.optimizationLevel";

    // URLs for the user code codesource.
    public static final String JAVASCRIPT_CODESOURCE_USER = "http://www.vendor.example/user/javascript";

    // URLs for the system code codesource.
    public static final String JAVASCRIPT_CODESOURCE_SYSTEM = "http://www.vendor.example/system/javascript";

    /**
     * Get an instance of <code>JavaScriptEngine</code> for the current
     * thread.
     *
     * @return the current engine instance
     */
    public static JavaScriptEngine getInstance() {
        JavaScriptEngine engine = m_ThreadEngine.get();
        if (engine == null) {
            engine = new JavaScriptEngine();
            m_ThreadEngine.set(engine);
        }
        return engine;
    }

    /**
     * Dispose of the current engine instance.
     */
    public static void disposeInstance() {
        JavaScriptEngine engine = m_ThreadEngine.get();
        if (engine != null) {
            m_ThreadEngine.set(null);
            Context.exit();
        }
    }

    /**
     * Constructor
     */
    protected JavaScriptEngine() {
        String slevel = System.getProperty(OPTIMIZATION);
        if (slevel != null && slevel.trim().length() > 0) {
            try {
                m_OptimizationLevel = Integer.parseInt(slevel);
            } catch (NumberFormatException nfex) {
            }
        }
        m_ScriptableCache = new HashMap<Object, Scriptable>();
        m_Context = Context.enter();
        try {
            m_Context.setSecurityController(m_SecurityController);
        } catch (SecurityException e) {
            // Already installed
        }
        try {
            m_Context.setClassShutter(m_ClassShutter);
        } catch (SecurityException e) {
            // Already installed
        }
        // Use the current thread's context class loader for application classes.
        m_Context.setApplicationClassLoader(Thread.currentThread().getContextClassLoader());
        m_UndefinedValue = Context.getUndefinedValue();
        m_Context.setOptimizationLevel(m_OptimizationLevel);
        m_Context.setErrorReporter(m_ErrorReporter);
        reset();
    }

    /**
     * Install an error reporter, for use during script evaluation / validation /compilation.
     * 
     * @param errorReporter
     */
    public void setErrorReporter(ErrorReporter errorReporter) {
        m_ErrorReporter = errorReporter;
        m_Context.setErrorReporter(m_ErrorReporter);
    }

    /**
     * Reset the scriptable cache and create a fresh global scope.
     */
    public void reset() {
        m_ScriptableCache.clear();
        m_Global = new Global(m_Context);
        m_Scope = m_Global;
        declareBean("Log", m_ExecLog);
        declareBean("Server", m_Server);
    }

    /**
     * Converts a Java object to a Scriptable one, caching the result.
     *
     * @param object the Java object to be mapped to a Scriptable
     * @return the converted Scriptable object
     */
    public Scriptable toScriptable(Object object) {
        Scriptable result = m_ScriptableCache.get(object);
        if (result == null) {
            Scriptable unwrapped = Context.toObject(object, m_Scope);
            Scriptable wrapped = m_Context.newObject(unwrapped);
            wrapped.setPrototype(unwrapped);
            wrapped.setParentScope(null);
            m_ScriptableCache.put(object, wrapped);
            result = wrapped;
        }
        return result;
    }

    public void pushScope() {
        Scriptable scope = new Environment();
        scope.setPrototype(m_Scope);
        pushScope(scope);
    }

    public void pushScope(Scriptable scope) {
        scope.setParentScope(m_Scope);
        m_Scope = scope;
    }

    public void popScope() {
        m_Scope = m_Scope.getParentScope();
    }

    public Scriptable getScope() {
        return m_Scope;
    }

    /**
     * Simply tell the engine to use this bean.
     *
     * @param key    the name by which this bean will be known to the engine
     * @param bean   the bean to use
     */
    public void declareBean(String key, Object bean) {
        Object value = null;
        if (bean == null) {
            value = m_UndefinedValue;
        } else if (bean instanceof Scriptable) {
            value = bean;
        } else {
            value = Context.toObject(bean, m_Scope);
        }
        m_Global.put(key, m_Global, value);
    }

    /**
     * Simply tell the engine to use this bean.
     *
     * @param key    the name by which this bean will be known to the engine
     * @param bean   the bean to use
     * @param type   the type used to decide on and build a privileged proxy
     */
    public void declareBean(String key, Object bean, Class<?> type) {
        Object value = null;
        if (bean == null || !PrivilegedJavaProxy.shouldWrapWithDoPrivileged(type)) {
            declareBean(key, bean);
        } else {
            value = PrivilegedJavaProxy.getProxy(type, bean);
            declareBean(key, value);
        }
    }

    /**
     * Undeclare a previously declared bean.
     *
     * @param key    the name of the bean
     */
    public void undeclareBean(String key) {
        m_Global.delete(key);
    }

    /**
     * Compile the given script.
     *
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     * @return the compiled script in a <code>CompiledScript</code> wrapper
     */
    public CompiledScript compile(String scriptName, String scriptSource) {
        return new CompiledScript(m_Context, m_Context.compileString(scriptSource, scriptName,
                1, m_UserCodeSource));
    }

    /**
     * Validate the given script; throw an exception on syntax error.
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     */
    public void validate(String scriptName, String scriptSource) {
        m_Context.compileString(scriptSource, scriptName, 1, m_UserCodeSource);
    }

    /**
     * Call a JS function.
     *
     * @param functionName the name of the function
     * @param thisObj context of the function
     * @param args an array of the arguments
     * @return the return value or <code>null</code>
     */
    public Object call(String functionName, Object thisObj, Object[] args) throws ScriptException {
        try {
            Scriptable jsThis = null;
            if (thisObj instanceof Scriptable) {
                jsThis = (Scriptable) thisObj;
            } else {
                jsThis = Context.toObject(thisObj, m_Scope);
            }
            Function f = (Function) m_Scope.get(functionName, m_Scope);
            Object result = f.call(m_Context, m_Scope, jsThis, args);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            return result;
        } catch (Exception t) {
            throw new ScriptException("call error", t);
        }
    }

    /**
     * Execute script text in the current scope.
     *
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     * @throws ScriptException if the source can't be evaluated for some reason
     */
    public void execute(String scriptName, String scriptSource) throws ScriptException {
        execute(scriptName, scriptSource, m_UserCodeSource);
    }

    /**
     * Execute script text in the current scope, with a supplied code source.
     *
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     * @throws ScriptException if the source can't be evaluated for some reason
     */
    public void execute(String scriptName, String scriptSource, CodeSource codeSource)
            throws ScriptException {
        try {
            m_Context.evaluateString(m_Scope, scriptSource, scriptName, 1, codeSource);
        } catch (WrappedException wex) {
            Throwable cex = wex.getCause();
            if (cex instanceof JavaScriptException) {
                throw new ScriptException("Wrapped execute error", cex);
            } else if (cex instanceof RuntimeException) {
                throw (RuntimeException) cex;
            } else {
                throw new ScriptException("Wrapped execute error", wex);
            }
        } catch (JavaScriptException jsex) {
            throw new ScriptException("Execute error", jsex);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new ScriptException("Execute error", t);
        }
    }

    /**
     * Evaluate script text in the current scope.
     *
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     * @return the evaluated value
     * @throws ScriptException if the source can't be evaluated for some reason
     */
    public Object evaluate(String scriptName, String scriptSource) throws ScriptException {
        return evaluate(scriptName, scriptSource, m_UserCodeSource);
    }

    /**
     * Evaluate script text in the current scope, with a supplied code source.
     *
     * @param scriptName   A String representing the name of the script
     * @param scriptSource A String representing the script source text.
     * @return the evaluated value
     * @throws ScriptException if the source can't be evaluated for some reason
     */
    public Object evaluate(String scriptName, String scriptSource, CodeSource codeSource)
            throws ScriptException {
        try {
            Object result = m_Context.evaluateString(m_Scope, scriptSource, scriptName, 1,
                    codeSource);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            return result;
        } catch (JavaScriptException jsex) {
            throw new ScriptException("Evaluate error", jsex);
        } catch (WrappedException wex) {
            Throwable cex = wex.getWrappedException();
            if (cex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (cex instanceof TerminateException) {
                throw (TerminateException) cex;
            } else {
                throw new ScriptException("Evaluate error", cex);
            }
        } catch (TerminateException tex) {
            throw tex;
        } catch (Throwable t) {
            throw new ScriptException("Evaluate error", t);
        }
    }

    /**
     * Sets the application class loader used by the context.
     *
     * @param loader the new class loader
     */
    public void setApplicationClassLoader(ClassLoader loader) {
        m_Context.setApplicationClassLoader(loader);
    }

    /**
     * Clean up per-script resources.
     */
    public void dispose() {
        m_ScriptableCache.clear();
    }

    /**
     * Get the logger.
     *
     * @return the logger
     */
    public ElxLoggerJ getLog() {
        return m_Log;
    }

    /**
     * Read and evaluate a file.
     * @param context the rhino context
     * @param scope the scope to evaluate in
     * @param filename the file to be evaluated.
     */
    public static void processFile(Context context, Scriptable scope, String filename) {
        Reader in = null;

        String fullname = filename;
        if (URLUtil.isURL(fullname)) {
            try {
                URL url = new URL(fullname);
                InputStream ins = url.openStream();
                in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            } catch (IOException ex) {
                m_Log.error("processFile(" + fullname + ") exception: " + ex.toString());
                return;
            }
        }
        if (in == null) {
            try {
                in = new InputStreamReader(new FileInputStream(fullname), "UTF-8");
                fullname = new File(fullname).getCanonicalPath();
            } catch (IOException ex) {
                m_Log.error("processFile(" + fullname + ") exception: " + ex.toString());
                return;
            }
        }
        evaluateReader(context, scope, in, fullname, 1);
    }

    /**
     * Evaluate content from a reader.
     * 
     * @param context Context for JS evaluation.
     * @param scope Scope used for JS evaluation.
     * @param in Reader for script input.
     * @param sourceName Filename for script input.
     * @param lineno Line number in script text at which to start.
     * @return Return value from evaluation.
     */
    public static Object evaluateReader(Context context, Scriptable scope,
            Reader in, String sourceName, int lineno) {
        return evaluateReader(context, scope, in, sourceName, lineno, m_UserCodeSource);
    }

    /**
     * Evaluate content from a reader.
     * 
     * @param context Context for JS evaluation.
     * @param scope Scope used for JS evaluation.
     * @param in Reader for script input.
     * @param sourceName Filename for script input.
     * @param lineno Line number in script text at which to start.
     * @param codeSource Code source for the evaluated script.
     * @return Return value from evaluation.
     */
    public static Object evaluateReader(Context context, Scriptable scope,
            Reader in, String sourceName,
            int lineno, CodeSource codeSource)
            throws ThreadDeath {
        Object result = Context.getUndefinedValue();
        try {
            result = context.evaluateReader(scope, in, sourceName,
                    lineno, codeSource);
        } catch (EcmaError ee) {
            if (ee.sourceName() != null) {
                m_Log.error("Uncaught exception: " + ee.toString()
                        + " in " + ee.sourceName() + ":" + ee.lineNumber()
                        + ":" + ee.columnNumber() + " (" + ee.lineSource()
                        + ")");
            } else {
                m_Log.error("Uncaught exception: " + ee.toString());
            }
        } catch (Throwable ex) {
            if (ex instanceof ThreadDeath) {
                throw (ThreadDeath) ex;
            }
            m_Log.error("Exception: " + ex.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                m_Log.error(ex.toString());
            }
        }
        return result;
    }

    /**
     * Resolve a script in repository by name.
     * 
     * @param scriptName Name of script to be evaluated.
     * @return Reader for the script, or null if no resolution.
     */
    public static Reader resolveScript(final String scriptName) {
        if (m_Resolver != null) {
            return AccessController.doPrivileged(new PrivilegedAction<Reader>() {
                public Reader run() {
                    return m_Resolver.getReader(scriptName);
                }
            });
        }
        return null;
    }

    public static void setResolver(IScriptResolver resolver) {
        m_Resolver = resolver;
    }

    public static CodeSource getSystemCodeSource() {
        return m_SystemCodeSource;
    }

    public static CodeSource getUserCodeSource() {
        return m_UserCodeSource;
    }

    public static SecurityController getSecurityController() {
        return m_SecurityController;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Scopes: ");
        for (Scriptable p = m_Scope; p != null; p = p.getParentScope()) {
            sb.append(p);
        }
        return sb.toString();
    }

    private static class DefaultScriptResolver implements IScriptResolver {
        public Reader getReader(final String scriptName) {
            RMLRepository repository = Elixir.get(RMLRepository.class);
            if (repository != null) {
                RMLFileObject fobj = repository.getFileJ(scriptName);
                if (fobj != null) {
                    try {
                        return new InputStreamReader(
                            fobj.getInputStream(), "UTF-8");
                    } catch (IOException ioe) {
                        // Doesn't contribute to resolution, but ignored.
                    }
                }
            }
            return null;
        }
    }

    private static RepertoireClassShutter m_ClassShutter;
    private static RhinoSecurityController m_SecurityController = new RhinoSecurityController();
    private static CodeSource m_UserCodeSource, m_SystemCodeSource;
    private static ThreadLocal<JavaScriptEngine> m_ThreadEngine = new ThreadLocal<JavaScriptEngine>();
    private static IScriptResolver m_Resolver;
    private static IServer m_Server;
    private static ElxLoggerJ m_Log;
    private static ILogger m_ExecLog;

    // Build a privileged codesource for dispersal throughout the interpreter.
    static {
        try {
            m_UserCodeSource = new CodeSource(new URL(JavaScriptEngine.JAVASCRIPT_CODESOURCE_USER),
                    new Certificate[0]);
            m_SystemCodeSource = new CodeSource(new URL(JavaScriptEngine.JAVASCRIPT_CODESOURCE_SYSTEM),
                    new Certificate[0]);
        } catch (MalformedURLException ex) {
            // Nothing will happen; should not get here
        }
    }

    // Build a class Shutter for controlling what classes the Engine can see.
    static {
        m_ClassShutter = new RepertoireClassShutter();
        m_ClassShutter.hideClass("com.alvator.arch.license.ILicense");
        m_ClassShutter.hideClass("com.alvator.arch.license.License");
        m_ClassShutter.hideClass("com.alvator.repository.SecureRepository");
    }

    // Set up a default script resolver
    static {
        m_Resolver = new DefaultScriptResolver();
    }

    // Set up the default server interface
    static {
        m_Server = new ServerImpl();
    }

    // Set up the execution logger for use in scripts
    static {
        m_Log = ElxLoggerJ.getLogger(JavaScriptEngine.class);
        ElxLoggerJ elogger = ElxLoggerJ.getLogger("JavaScript.Execution");
        LoggerProxy lproxy = new LoggerProxy(elogger);
        m_ExecLog = PrivilegedJavaProxy.getProxy(ILogger.class, lproxy);
    }

    private int m_OptimizationLevel = -1;
    private Context m_Context;
    private Object m_UndefinedValue;
    private Scriptable m_Global;
    // Scope used for evaluation.
    private Scriptable m_Scope;
    // Cache for toScriptable().
    private Map<Object, Scriptable> m_ScriptableCache;
    private ErrorReporter m_ErrorReporter = new ErrorHandler();
}
