/*
 * Builds a tree of TreeNodes that splits the cube's records by each dimension in turn and exposes
 * the last layer as leaves. The constructor flattens every dimension's levels into m_Levels.
 * Starting from a root over all data, it replaces the list of partial groups with their
 * sub-groups, one dimension at a time, by intersecting indexes. With no dimensions the root is the
 * only leaf. getAugmentedLeafNodes walks the finished tree to add total-showing nodes either
 * before or after their children.
 */
package com.alvator.data2.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CubeGrouping
{
	public CubeGrouping(
		CubeData 				a_CubeData,
		IDimension[]			a_Dimensions,
		CubeGroupingOptions 	a_Options)
	{
		m_Dimensions = a_Dimensions;
		m_Options = a_Options;
		
		// With no dimensions there are zero levels and the root is the single leaf, so callers
		// still get one group covering all data.
		if (m_Dimensions.length > 0)
		{
			buildLevels();
			buildLeaves(a_CubeData);
		}
		else
		{
			m_Levels = new Level[0];
			m_Root = new RootTreeNode(this, a_CubeData.getAllDataSet());
			m_LeafNodes.add(m_Root);
		}
	}
	
	public List<TreeNode> getLeafNodes()
	{
		return Collections.unmodifiableList(m_LeafNodes);
	}
	
	/**
	 * Returns a new list on each call. Example: if the root shows totals and has leaf children A
	 * and B, children-first gives A, B, root; otherwise it gives root, A, B.
	 */
	public List<TreeNode> getAugmentedLeafNodes(boolean a_ChildrenFirst)
	{
		ArrayList<TreeNode>	l_Ret = new ArrayList<TreeNode>();
		buildNodes(m_Root, l_Ret, a_ChildrenFirst);
		return l_Ret;
	}

	// Collects leaves and total-showing nodes, either before or after their children
	private static void buildNodes(
		TreeNode		a_WorkingNode, 
		List<TreeNode>	a_Nodes,
		boolean			a_ChildrenFirst)
	{
		if(a_ChildrenFirst)
		{
			List<TreeNode>	l_Children = a_WorkingNode.getChildren();
			for(TreeNode l_Child : l_Children)
				buildNodes(l_Child, a_Nodes, a_ChildrenFirst);

			if(a_WorkingNode.isLeaf() || a_WorkingNode.isShowTotals())
				a_Nodes.add(a_WorkingNode);
		}
		else
		{
			if(a_WorkingNode.isLeaf() || a_WorkingNode.isShowTotals())
				a_Nodes.add(a_WorkingNode);
			
			List<TreeNode>	l_Children = a_WorkingNode.getChildren();
			for(TreeNode l_Child : l_Children)
				buildNodes(l_Child, a_Nodes, a_ChildrenFirst);
		}
	}
	
	/**
	 * Example: dimensions with 2 and 1 levels give three entries, the first dimension's levels
	 * first. getLevelCount and getDepth both report this length.
	 */
	private void buildLevels()
	{
		List<Level>		l_Levels = new ArrayList<Level>();
		
		for (int i=0; i<m_Dimensions.length; i++)
		{
			int		l_LevelCount = m_Dimensions[i].getLevelCount();

			for (int j=0; j<l_LevelCount; j++)
				l_Levels.add(m_Dimensions[i].getLevel(j));
		}
		
		m_Levels = new Level[l_Levels.size()];
		l_Levels.toArray(m_Levels);
	}

	/**
	 * Each pass turns the current layer of groups into the next one, so after the loop l_Groups
	 * holds the deepest layer.
	 */
	private void buildLeaves(CubeData a_CubeData)
	{
		m_Root = new RootTreeNode(this, a_CubeData.getAllDataSet());

		List<TreeNode>	l_Groups = new ArrayList<TreeNode>();
		
		l_Groups.add(m_Root);
		
		for (int j=0; j<m_Dimensions.length; j++)
			l_Groups = buildLeafGroups(a_CubeData, l_Groups, m_Dimensions[j]);

		m_LeafNodes.addAll(l_Groups);
	}

	/**
	 * m_Root is set in both constructor branches, so this works with or without dimensions.
	 */
	public void setTitle(String a_Title)
	{ m_Root.setName(a_Title); }
	
	public int getLevelCount()
	{ return(m_Levels.length); }
	
	public Level getLevel(int a_Index)
	{ return(m_Levels[a_Index]); }
	
	public int getDepth()
	{ return(m_Levels.length); }
	
	public CubeGroupingOptions getOptions()
	{ return(m_Options); }
	
	public RootTreeNode getRoot()
	{ return(m_Root); }
	
	/**
	 * Each partial group is intersected with every data set of the dimension. When remove-empty is
	 * set, empty intersections are skipped; otherwise a node is built even for an empty index.
	 * Example: 2 groups times 3 data sets, with one empty intersection, build 5 sub-groups. Each
	 * new node adds its leaves to l_Groups.
	 */
	private List<TreeNode> buildLeafGroups(
		CubeData 		a_CubeData, 
		List<TreeNode>	a_PartialGroups,
		IDimension 		a_Dimension)
	{
		DataSets		l_Sets = a_CubeData.getDataSets(a_Dimension);

		ArrayList<TreeNode> l_Groups = new ArrayList<TreeNode>();
		
		for(Iterator<TreeNode>	iterG = a_PartialGroups.iterator(); iterG.hasNext();)
		{
			TreeNode	l_Group = iterG.next();
			
			Index		l_GroupIndex = l_Group.getTreeIndex();
			
			IDataSet[]	l_Dataset = l_Sets.getDataSets();
		
			boolean	l_RemoveEmpty = m_Options.isRemoveEmpty();

			for (int k=0; k<l_Dataset.length; k++)
			{
				Index l_Index = l_GroupIndex.intersection(l_Dataset[k].getIndex());
				
				if(l_RemoveEmpty && l_Index.isEmpty())
					continue;
			
				TreeNode		l_SubGroup = l_Dataset[k].buildTreeNode(l_Group, l_Index);
	
				l_SubGroup.buildLeaves(l_Groups);
			}
		}
		
		return(l_Groups);
	}
	
	private final IDimension[]			m_Dimensions;
	
	private final List<TreeNode> 		m_LeafNodes = new ArrayList<TreeNode>();
	
	private final CubeGroupingOptions 	m_Options;
	private Level[]						m_Levels;
	private RootTreeNode				m_Root;
}
