/*
 * Orders polygons for painting with a dependency graph. Each polygon gets a Dependency holding the
 * other polygons for which PolygonSorter.sort returns 1, and it is emitted once all of those are
 * already in the result. Passes repeat over the entries still waiting; when a pass emits nothing
 * the graph has a cycle, so the entry with the smallest mid-depth z is emitted anyway. isSatisfied
 * removes dependencies as the result grows, so each check also shrinks the stored set.
 */
package com.alvator.limn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class Dependency
{
	public static List<IndexingPolygon> orderIgnoreThisCode( List<IndexingPolygon> polygons )
	{
		IndexingPolygon[] input = new IndexingPolygon[polygons.size()];
		polygons.toArray(input);
		List<IndexingPolygon> result = new ArrayList<IndexingPolygon>();

		// Create the Dependencies
		List<Dependency> satisfied = new LinkedList<Dependency>();
		Map<IndexingPolygon,Dependency> dependencyMap = new HashMap<IndexingPolygon,Dependency>();
		// Each Dependency compares its polygon with every other one, so n polygons cost n*(n-1)
		// sort calls.
		for(int i=0;i<input.length;i++)
		{
			// Add this new Polygon to the list of those that need to be satisfied
			Dependency dep = new Dependency( dependencyMap, input[i], input);
			satisfied.add(dep);
		}

		while( satisfied.size() > 0 )
		{
			// One pass may emit several polygons, and those emitted earlier in a pass already
			// count for later entries in it.
			boolean progress = extractThoseSatisfied( result, satisfied );
			if( !progress )
			{
				// Cyclic graph must have occurred.
				// We should elide some dependencies.
				// Remove the most distant element by Z
				Dependency deepest = satisfied.get(0);
				double deepestZ = deepest.getZPos();
				// Smallest z wins, e.g. mid-depths -10 and -40 pick -40; ties keep the earlier
				// entry.
				for( Dependency d : satisfied )
				{
					double inputZ = d.getZPos();
					if( inputZ < deepestZ )
					{
						deepest = d;
						deepestZ = inputZ;
					}
				}
				result.add( deepest.m_Polygon );
				satisfied.remove( deepest );
			}
		}

		return result;
	}

	/**
	 * Linear search on toString; returns the first match, or null if none matches.
	 */
	public static IndexingPolygon getPolygon( IndexingPolygon[] polygons, String name )
	{
		for(int i=0;i<polygons.length;i++)
			if( name.equals( polygons[i].toString() ))
				return polygons[i];
		return null;
	}

	private static boolean extractThoseSatisfied( List<IndexingPolygon> result, List<Dependency> satisfied )
	{
		boolean progress = false;
		for( ListIterator<Dependency> i = satisfied.listIterator(); i.hasNext(); )
		{
			Dependency polygon = i.next();
			// Removal goes through the iterator, so the list can shrink during the pass.
			if( polygon.isSatisfied(result) )
			{
				// This one is satisfied!
				i.remove();
				result.add( polygon.m_Polygon );
				progress = true;
			}
		}
		return progress;
	}

	public Dependency(Map<IndexingPolygon,Dependency> dependencyMap, IndexingPolygon polygon, IndexingPolygon[] allPolygons)
	{
		m_Polygon = polygon;
		// Registers this entry in the caller's map, keyed by its polygon, before dependencies are
		// built.
		dependencyMap.put(m_Polygon,this);
		buildDependencies( allPolygons );
	}

	public IndexingPolygon getPolygon()
	{ return m_Polygon; }

	public double getZPos()
	{
		RangeD[] range = m_Polygon.getRange();
		// Midpoint of the third range, e.g. min -30 and max -10 give -20.
		return (range[2].max+range[2].min)/2.0;
	}

	private void buildDependencies(IndexingPolygon[] input)
	{
		for( int i = 0; i < input.length; i++ )
		{
			if( input[i]==m_Polygon )
				continue;	// We cannot depend on ourself!
			int depends = PolygonSorter.sort( m_Polygon, input[i] );
			// Only a result of 1 creates a dependency; any other value leaves the pair unlinked.
			if( depends == 1 )
			{
				m_Dependencies.add( input[i] );
			}
		}
	}

	public boolean isSatisfied( Collection<?> values )
	{
		// Drops every dependency already in values, so the set only shrinks and later checks have
		// less to test.
		m_Dependencies.removeAll(values);
		return m_Dependencies.isEmpty();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_Polygon);
		sb.append(" depends on [");
		for(Iterator i = m_Dependencies.iterator();i.hasNext();)
		{
			sb.append(i.next());
			if(i.hasNext())
				sb.append(", ");
		}
		sb.append("]");
		return sb.toString();

	}

	private IndexingPolygon m_Polygon;
	/**
	 * A set, so each polygon appears at most once.
	 */
	private Set<IndexingPolygon> m_Dependencies = new HashSet<IndexingPolygon>();

}
