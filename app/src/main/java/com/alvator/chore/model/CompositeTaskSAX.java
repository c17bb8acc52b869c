/*
 * Parses the child elements of a composite task. Each known task tag starts a delegate parser of
 * the matching type, and when that tag closes, the finished task is appended to the CompositeTask.
 * Tags it does not know fall through to TaskSAX. A subclass has to supply the CompositeTask
 * through setCompositeTask before parsing, because nothing here creates one.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * CompositeTaskSAX.java
 *
 */


public class CompositeTaskSAX extends TaskSAX
{
	private String m_Tag;
	protected CompositeTask m_CompositeTask;

	protected void setCompositeTask(CompositeTask compositeTask)
	{
		m_CompositeTask = compositeTask;
		// Sharing the object with TaskSAX lets the inherited handlers fill in its Task fields.
		setTask(m_CompositeTask);
	}

	public Object getObject()
	{
		return m_CompositeTask;
	}

	protected void doStart(String name, Attributes attrs)
	{
		// Once m_AttributesInitialized is true, a nested element with the composite's own name,
		// such as a parallel inside a parallel, reaches the branches below and gets its own
		// delegate.
		if (!m_AttributesInitialized && name.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (name.equals("action"))
		{
			// Each tag here needs a matching branch in doEnd that casts the delegate's object to
			// the same type, so adding a task type means adding both.
			m_Delegate = new ActionSAX("action");
		}
		else if (name.equals("ant"))
		{
			m_Delegate = new AntSAX("ant");
		}
		else if (name.equals("call-job"))
		{
			m_Delegate = new CallJobSAX("call-job");
		}
		else if (name.equals("command"))
		{
			m_Delegate = new CommandSAX("command");
		}
		else if (name.equals("data-loop"))
		{
			m_Delegate = new DataLoopSAX("data-loop");
		}
		else if (name.equals("echo"))
		{
			m_Delegate = new EchoSAX("echo");
		}
		else if (name.equals("file-loop"))
		{
			m_Delegate = new FileLoopSAX("file-loop");
		}
		else if (name.equals("generate-data"))
		{
			m_Delegate = new GenerateDataSAX("generate-data");
		}
		else if (name.equals("loop"))
		{
			m_Delegate = new LoopSAX("loop");
		}
		else if (name.equals("parallel"))
		{
			m_Delegate = new ParallelSAX("parallel");
		}
		else if (name.equals("render-report"))
		{
			m_Delegate = new RenderReportSAX("render-report");
		}
		else if (name.equals("script"))
		{
			m_Delegate = new ScriptSAX("script");
		}
		else if (name.equals("on-failure"))
		{
			m_Delegate = new OnFailureSAX("on-failure");
		}
		else if (name.equals("send-mail"))
		{
			m_Delegate = new SendMailSAX("send-mail");
		}
		else if (name.equals("xml"))
		{
			m_Delegate = new XMLSAX("xml");
		}
		else super.doStart(name,attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		// The delegate read in each branch is the one doStart created for the same tag name.
		if (name.equals("action"))
		{
			Action object = (Action)m_Delegate.getObject();
			// addTask appends, so children keep the order they had in the document.
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("ant"))
		{
			Ant object = (Ant)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("call-job"))
		{
			CallJob object = (CallJob)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("command"))
		{
			Command object = (Command)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("data-loop"))
		{
			DataLoop object = (DataLoop)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("echo"))
		{
			Echo object = (Echo)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("file-loop"))
		{
			FileLoop object = (FileLoop)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("generate-data"))
		{
			GenerateData object = (GenerateData)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("loop"))
		{
			Loop object = (Loop)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("parallel"))
		{
			Parallel object = (Parallel)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("render-report"))
		{
			RenderReport object = (RenderReport)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("script"))
		{
			Script object = (Script)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("on-failure"))
		{
			OnFailure object = (OnFailure)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("send-mail"))
		{
			SendMail object = (SendMail)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else if (name.equals("xml"))
		{
			XML object = (XML)m_Delegate.getObject();
			m_CompositeTask.addTask(object);
		}
		else super.doEnd(name);
	}

}
