/*
 * Runs script evaluations and tasks on one dedicated thread, created by the manager itself as the
 * executor's ThreadFactory. Each evaluate call and run call submits its work to the single-thread
 * executor and blocks until it finishes, so submitted scripts run one at a time in submission
 * order. evaluateLocal skips the executor and runs on the caller's thread. Failures are wrapped in
 * ScriptException.
 */
package com.alvator.js;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.Scriptable;

public class ScriptManager implements ThreadFactory {
    public ScriptManager(String threadName) {
        m_Name = threadName;
        // The executor asks this object for its worker thread, so every submitted task runs on a
        // thread named m_Name.
        m_Executor = Executors.newSingleThreadExecutor(this);
    }

    /*
     * Evaluates the script with no scopes on the script thread.
     */
    public Object evaluate(String source, String fileName) throws ScriptException {
        List<Scriptable> scopes = Collections.emptyList();

        final ScriptRunner runner = new ScriptRunner(scopes, source, fileName);

        try {
            // Blocks the caller until the script thread returns the script's result. A failure
            // inside the script arrives as an ExecutionException, and that wrapper becomes the
            // cause of the ScriptException.
            return m_Executor.submit(runner).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by get, so callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + e, e);
        } catch (ExecutionException e) {
            throw new ScriptException("ScriptManager: " + e, e);
        }
    }

    /*
     * Evaluates the script with a single scope.
     */
    public Object evaluate(Scriptable scriptable, String source, String fileName)
            throws ScriptException {
        return evaluate(Collections.singletonList(scriptable), source, fileName);
    }

    /*
     * Evaluates the script with the given scopes on the script thread.
     */
    public Object evaluate(List<Scriptable> scopes, String source, String fileName)
            throws ScriptException {
        final ScriptRunner runner = new ScriptRunner(scopes, source, fileName);

        try {
            return m_Executor.submit(runner).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + e, e);
        } catch (ExecutionException e) {
            throw new ScriptException("ScriptManager: " + e, e);
        }
    }

    /*
     * Evaluates the script with the given scopes on the calling thread.
     */
    public Object evaluateLocal(List<Scriptable> scopes, String source, String fileName)
            throws ScriptException {

        final ScriptRunner runner = new ScriptRunner(scopes, source, fileName);

        try {
            // Here the cause of the ScriptException is the script's own exception, not an
            // ExecutionException as in the executor-based methods.
            return runner.call();
        } catch (Exception e) {
            throw new ScriptException("ScriptManager: " + e, e);
        }
    }

    /*
     * Runs the task on the script thread and waits for it to finish.
     */
    public void run(Runnable runner) throws ScriptException {
        try {
            // Runnable has no result, so get only waits for completion and surfaces failures.
            m_Executor.submit(runner).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + e, e);
        } catch (ExecutionException e) {
            throw new ScriptException("ScriptManager: " + e, e);
        }
    }

    public Thread newThread(Runnable runner) {
        return new Thread(runner, m_Name);
    }

    private String m_Name;
    private ExecutorService m_Executor;
}
