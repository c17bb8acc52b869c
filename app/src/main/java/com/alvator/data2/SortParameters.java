package com.alvator.data2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Orders parameters so that each one comes after every parameter it depends on. Within those
 * constraints, input order is kept.
 */
public class SortParameters
{
	// sort parameters into dependency order and throw exception on failure
	public static List<Parameter> sort (List<Parameter> from)
	{
		SortParameters sort = new SortParameters(from);
		if (sort.getDeferredCount() > 0)
		{
			SortError error = sort.getSortError();
			throw new RuntimeException(error.getError());
		}
		else return sort.getParameters();
	}

	SortParameters()
	{
	}

	SortParameters(List<Parameter> params)
	{
		for (Parameter param : params)
			addParameter(param);
	}

	List<Parameter> getParameters()
	{
		return Collections.unmodifiableList(m_Parameters);
	}

	private SortError getSortError()
	{
		Set<String> names = new TreeSet<String>();
		Set<String> deps = new TreeSet<String>();
		for (Parameter param : m_Deferred)
		{
			names.add(param.getName());

			String[] array = param.getDependencies();
			for (int i = 0; i < array.length; i++)
				if (!m_Names.contains(array[i]))
					deps.add(array[i]);
		}

		// When every unsorted dependency named by the deferred parameters is itself deferred, they can only
		// be waiting on each other, so this is reported as a cycle. Otherwise the unknown names
		// are reported instead.
		if (names.containsAll(deps))
			return new CyclicError(names);
		else
		{
			deps.removeAll(names);
			return new DependencyError(deps);
		}
	}

	int getDeferredCount()
	{
		return m_Deferred.size();
	}

	void addParameter(Parameter param)
	{
		// A parameter with unmet dependencies waits in the deferred list. Each new addition can
		// release waiting ones in cascade.
		if (satisfied(param))
		{
			// sort the parameter - if any deferred parameters become
			// satisfied then sort them as well before exiting
			doAdd(param);
			checkDeferred();
		}
		else m_Deferred.add(param);
	}

	void doAdd(Parameter param)
	{
		// add the parameter and its name to list of names
		m_Names.add(param.getName());
		m_Parameters.add(param);
	}

	void checkDeferred()
	{
		boolean sort = false;

		Iterator<Parameter> iter = m_Deferred.iterator();
		while (iter.hasNext())
		{
			Parameter param = iter.next();
			if (satisfied(param))
			{
				iter.remove();
				doAdd(param);
				sort = true;
			}
		}

		// if we've had a new match then we need to scan again!
		if (sort)
			checkDeferred();
	}

	boolean satisfied(Parameter param)
	{
		// for each dependency check it's been satisfied
		String[] array = param.getDependencies();
		// A parameter naming itself as a dependency is never satisfied and ends up reported as
		// cyclic.
		for (int i = 0; i < array.length; i++)
			if (!m_Names.contains(array[i]))
				return false;
		return true;
	}

	private Set<String> m_Names = new HashSet<String>();
	private List<Parameter> m_Parameters = new ArrayList<Parameter>();
	private List<Parameter> m_Deferred = new ArrayList<Parameter>();

	private static abstract class SortError
	{
		public SortError(Set<String> names)
		{
			m_Names = names;
		}

		public abstract String getType();

		public String getError()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(getType() + ": ");

			Iterator<String> iter = m_Names.iterator();
			while (iter.hasNext())
			{
				String name = iter.next();
				buffer.append(name);

				if (iter.hasNext())
					buffer.append(", ");
			}

			return buffer.toString();
		}

		protected Set<String> m_Names;
	}

	private static class CyclicError extends SortError
	{
		public CyclicError(Set<String> names)
		{
			super(names);
		}

		public String getType()
		{
			return "Cyclic Error";
		}
	}

	private static class DependencyError extends SortError
	{
		public DependencyError(Set<String> names)
		{
			super(names);
		}

		public String getType()
		{
			return "Dependency Error";
		}
	}
}
