/*
 * Keeps a per-thread stack of resource providers paired with logical render contexts, plus one
 * script engine whose scopes rise and fall with the stack. Building an instance installs it as the
 * thread's current stack, and frames are linked so each passes unanswered lookups to the frame
 * pushed after it. Resource lookups always start at the root frame, so the root provider wins and
 * pushed providers only fill gaps, while getContext answers from the newest frame. dispose or
 * release must run before another stack can be built on the same thread.
 */
package com.alvator.report2.logical;

import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.Style;
import com.alvator.report2.script.JSEngine;
import com.alvator.report2.script.ScriptEngine;
import com.alvator.repository.RMLFileObject;

import java.util.LinkedList;
import java.util.List;

public class RenderStack implements IResourceProvider
{
    //=============== static thread related stuff

    public static RenderStack current()
    {
        return m_Current.get();
    }
    public static void install(RenderStack stack)
    {
        // Refuses to replace an existing stack; release or dispose must clear the thread first.
        if (m_Current.get() != null)
        {
            throw new IllegalThreadStateException("This thread already has a RenderStack");
        }
        m_Current.set(stack);
    }

    public static void release()
    {
        m_Current.set(null);
    }

    //================= implemented bits

    public RenderStack(IResourceProvider root, LogicalRenderContext baseContext)
    {
        // Same rule as install: constructing a second stack on a thread that already has one
        // throws before any state is set.
        if (m_Current.get() != null)
        {
            throw new IllegalThreadStateException("This thread already has a RenderStack");
        }
        m_Current.set(this);
        m_Root = new RenderStackFrame(root, baseContext, null);
        m_Last = m_Root;
        m_Frames.add(m_Root);
        m_ScriptEngine = new ScriptEngine(new JSEngine());
        baseContext.setRenderStack(this);
    }

    public void push(IResourceProvider provider, LogicalRenderContext subContext)
    {
        // The new frame becomes the tail of the delegation chain, so the old tail now falls back
        // to it, and a script scope is opened that the matching pop closes.
        RenderStackFrame newFrame = new RenderStackFrame(provider, subContext, null);
        m_Last.setNext(newFrame);
        m_Last = newFrame;
        m_Frames.add(newFrame);
        m_ScriptEngine.pushScope();
        subContext.setRenderStack(this);
    }

    public void pop()
    {
        // Needs a pushed frame above the root: with only the root left, the root is removed and
        // get(size - 2) asks for index -1 and throws. Clearing the new tail's next stops lookups
        // reaching the dropped frame.
        int size = m_Frames.size();
        m_Frames.remove(size - 1);
        m_Last = m_Frames.get(size - 2);
        m_Last.setNext(null);
        m_ScriptEngine.popScope();
    }

    public ScriptEngine getScriptEngine()
    {
        return m_ScriptEngine;
    }

    //=============== IResourceProvider

    public DataSource getDataSource(String source)
    {
        // Starts at the root and walks the chain; e.g. if the root provider and a pushed provider
        // both define a data source of the same name, the root's is returned.
        return m_Root.getDataSource(source);
    }

    public Style getStyle(String style)
    {
        return m_Root.getStyle(style);
    }

    public PageSetup getPageSetup(String pageSetup)
    {
        return m_Root.getPageSetup(pageSetup);
    }

    public RMLFileObject getFile(String fileName)
    {
        return m_Root.getFile(fileName);
    }

    public Section getSection(String name)
    {
        return m_Root.getSection(name);
    }

    public String getProperty(String key)
    {
        return m_Root.getProperty(key);
    }

    public String resolveRepositoryURL(String url)
    {
        return m_Root.resolveRepositoryURL(url);
    }

    public String getRelativeRepositoryURL(String url)
    {
        return m_Root.getRelativeRepositoryURL(url);
    }

    /**
     * Answered by the newest frame, unlike the resource lookups above.
     */
    public LogicalRenderContext getContext()
    {
        return m_Last.getContext();
    }

    /**
     * Only clears the thread binding; frames and the script engine are not touched.
     */
    public void dispose()
    {
        m_Current.set(null);
    }

    //======== state

    private List<RenderStackFrame> m_Frames = new LinkedList<RenderStackFrame>();
    private RenderStackFrame m_Root;
    private RenderStackFrame m_Last;
    private final ScriptEngine m_ScriptEngine;

    /**
     * Holds at most one current stack per thread, set by install or the constructor.
     */
    private static ThreadLocal<RenderStack> m_Current = new ThreadLocal<RenderStack>();

}  // end-of-class
