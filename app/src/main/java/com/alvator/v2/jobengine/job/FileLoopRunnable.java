/*
 * Runs the nested tasks once for each file found under a folder path, after variable substitution
 * on the path. run resolves the folder and then either walks its whole tree (recurse) or looks
 * only at its direct children (process). Each candidate file goes through processFile, which
 * checks every configured criterion and, on a match, stores the file path in the named property
 * before running all child tasks in order. One ScopedJobContext is reused for every file, so each
 * match sets the property on that same context.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;
import ambience.etl.chore.ChoreRepository;

import com.alvator.arch.StringUtil;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.FileCriteria;
import com.alvator.chore.model.FileLoop;

import java.util.Iterator;

public class FileLoopRunnable
	extends CompositeRunnable
{
	public void run(JobContext context)
		throws TaskException
	{
		context.debug(TYPE, "begin");
		
		FileLoop m_Task = (FileLoop) this.m_Task;
		
		String folder = context.substitute(m_Task.getFolder());
		ChoreFileObject fo = ChoreRepository.getFileJ(folder);

		// A missing folder stops the job with a NonRecoverableException, so JobRunnable will not
		// retry it.
		if (fo != null) {
			ScopedJobContext ljc = new ScopedJobContext(context);
			if (m_Task.isRecursive()) {
				recurse(ljc, fo);
			} else {
				process(ljc, fo);
			}
		} else {
			String errmsg = "Folder not found: " + folder;
			context.info(TYPE, errmsg);
			throw new NonRecoverableException(errmsg);
		}
		
		context.debug(TYPE, "end");
	}

	private void recurse(ScopedJobContext ljc, ChoreFileObject fo)
		throws TaskException
	{
		// Descends into every subfolder depth-first. Only non-folder entries reach processFile, so
		// a folder never runs the loop itself.
		if (fo.isFolder()) {
			ChoreFileObject[] children = fo.getChildrenJ();
			for (int i = 0; i < children.length; i++) {
				recurse(ljc, children[i]);
			}
		} else {
			processFile(ljc, fo);
		}
	}

	private void process(ScopedJobContext ljc, ChoreFileObject fo)
		throws TaskException
	{
		if (fo.isFolder()) {
			ChoreFileObject[] children = fo.getChildrenJ();
			for (int i = 0; i < children.length; i++) {
				// Non-recursive mode skips any direct child whose isData is false, so subfolders
				// are not entered.
				if (children[i].isData()) {
					processFile(ljc, children[i]);
				}
			}
		} else {
			// When the path names a single file, the loop runs at most once, for that file.
			processFile(ljc, fo);
		}
	}
	
	private void processFile(ScopedJobContext ljc, ChoreFileObject fo)
		throws TaskException
	{
		if (meetsCriteria(ljc, fo)) {
			String varName = ((FileLoop) m_Task).getParameterName();
			String path = fo.getPathString();
			// With no parameter name the children still run, but they cannot see which file
			// matched.
			if (StringUtil.notEmpty(varName)) {
				ljc.setProperty(varName, path);
			}
			runLoop(ljc);
		}
	}
	
	private boolean meetsCriteria(ScopedJobContext ljc, ChoreFileObject fo)
	{
		// Criteria are ANDed: the first failing one ends the check, and an empty criteria list
		// matches every file.
		Iterator it = ((FileLoop) m_Task).getCriteriaIterator();
		while (it.hasNext()) {
			if (!meetsCriteria(ljc, fo, (FileCriteria) it.next())) {
				return false;
			}
		}
		return true;
	}

	private boolean meetsCriteria(ScopedJobContext ljc,
			ChoreFileObject fo, FileCriteria fc)
	{
		String test = fc.getTest();
		String when = fc.getWhen();
		// Only the comparison value is substituted; the file attribute is read as is.
		String value = ljc.substitute(fc.getValue());
		Object testValue = null;
		if ("Name".equals(test)) {
			testValue = fo.getName();
		} else if ("Extension".equals(test)) {
			testValue = fo.getExtension();
		} else if ("Path".equals(test)) {
			testValue = fo.getPath();
		} else if ("LastModified".equals(test)) {
			testValue = fo.lastModified();
		} else {
			return true;
		}
		WhenProcessor wp = WhenProcessor.get(when);
		if (wp != null) {
			return wp.matches(testValue, value);
		} else {
			return true;
		}
	}

	private void runLoop(ScopedJobContext ljc)
		throws TaskException
	{
		Iterator it = m_Run.iterator();
		while (it.hasNext()) {
			TaskRunnable tr = (TaskRunnable) it.next();
			tr.run(ljc);
		}
	}

	public static final String TYPE = "FileLoop";
}
