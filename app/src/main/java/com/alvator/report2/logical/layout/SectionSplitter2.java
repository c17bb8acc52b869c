/*
 * Splits a body part at a fixed position into an above and a below copy, after rejecting positions
 * at or below 0 and body parts no taller than the position. Each top-level element goes whole to
 * the above copy if it ends at or before the split, or whole to the below copy if it starts at or
 * after it. Otherwise shallow copies go to both sides and its children are partitioned into them
 * by the same rule, recursing through getSplit and the static partition. Finally the above part is
 * cut to the split height, and every element in the below part, with all its descendants, moves up
 * by the split position.
 */
package com.alvator.report2.logical.layout;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;

import java.util.Iterator;

public class SectionSplitter2
{
	public SectionSplitter2(BodyPart bodyPart, int splitPos)
	throws RenderException
	{
		// A position of 0 would leave the above part empty.
		if(splitPos <= 0) {
			throw new RenderException("Split value to small: " + splitPos);
		}
		
		if(bodyPart.getHeight() <= splitPos) {
			throw new RenderException("BodyPart doesn't need splitting");
		}
		m_BodyPart = bodyPart;
		m_SplitPos = splitPos;
		try {
			m_Above = (BodyPart)m_BodyPart.shallowCopy();
			m_Below = (BodyPart)m_BodyPart.shallowCopy();
			partition();
			adjustAbove();
			adjustBelow();
		} catch(InstantiationException e) {
			throw new RenderException("Can't clone " + m_BodyPart);
		} catch(IllegalAccessException e) {
			throw new RenderException("Can't clone " + m_BodyPart);
		}
	}
	
	public int getSplitPos()
	{
		return m_SplitPos;
	}
	
	public BodyPart getAbove()
	{
		return m_Above;
	}
	
	public BodyPart getBelow()
	{
		return m_Below;
	}
	
	/**
	 * Only the top-level elements are visited here; nesting is handled through getSplit.
	 */
	private void partition()
	throws RenderException
	{
		int minSplit = m_SplitPos;
		Iterator i = m_BodyPart.getLogicalElementIterator();
		while(i.hasNext()) {
			LogicalElement e = (LogicalElement)i.next();
			minSplit = Math.min(minSplit, partition(m_Above, m_Below, e, m_SplitPos));
		}
	}
	
	private void adjustAbove() 
	{
		m_Above.setHeight(m_SplitPos);
	}

	/**
	 * E.g. height 500 and split 300 give a below height of 200, and an element at top 350 moves to
	 * 50.
	 */
	private void adjustBelow()
	{
		m_Below.setHeight(m_BodyPart.getHeight() - m_SplitPos);
		Iterator i = m_Below.getLogicalElementIterator();
		while(i.hasNext()) {
			LogicalElement e = (LogicalElement)i.next();
			moveUp(e, m_SplitPos);
		}
	}
	
	/** partitions a single element into above and below logical element holders (bodyparts in our case);
	 * 	some parts get moved, some parts get split.
	 * @param above
	 * @param below
	 * @param e
	 * @param splitPos
	 * @throws RenderException
	 */
	protected static int partition(ILogicalElementHolder above, ILogicalElementHolder below, LogicalElement e, int splitPos)
	throws RenderException
	{
		int minSplitPos = splitPos;
		if(isCompletelyAbove(e, splitPos)) {
			above.addLogicalElement(e);
		} else if(isCompletelyBelow(e, splitPos)) {
			below.addLogicalElement(e);
		} else {	// split e
			Split split = getSplit(e, splitPos);
			if(split.hasAbove()) {
				above.addLogicalElement(split.getAbove());
			}
			if(split.hasBelow()) {
				below.addLogicalElement(split.getBelow());
			}
			minSplitPos = split.getSplitPos();
		}
		return minSplitPos;
	}
	
	protected static boolean isCompletelyAbove(LogicalElement e, int splitPos)
	{
		// An element ending exactly at splitPos fits wholly above and is not split.
		return (e.getTop() + e.getHeight()) <= splitPos ;
	}
	
	/**
	 * Checked after isCompletelyAbove, so a zero-height element exactly at splitPos goes above.
	 */
	protected static boolean isCompletelyBelow(LogicalElement e, int splitPos)
	{
		return e.getTop() >= splitPos;
	}
	
	/**
	 * Both pieces are always shallow copies, so every Split built here has both sides. Children
	 * are partitioned with afterElement as the above holder and beforeElement as the below holder.
	 */
	protected static Split getSplit(LogicalElement e, int splitPos)
	throws RenderException
	{
		try {
			int minSplitPos = splitPos;
			LogicalElement afterElement = (LogicalElement)e.shallowCopy();
			LogicalElement beforeElement = (LogicalElement)e.shallowCopy();
			if(e instanceof ILogicalElementHolder) {
				Iterator i = ((ILogicalElementHolder)e).getLogicalElementIterator();
				while(i.hasNext()) {
					minSplitPos = Math.min(minSplitPos, partition((ILogicalElementHolder)afterElement,
						(ILogicalElementHolder)beforeElement, (LogicalElement)i.next(), splitPos));
				}
			}
			return new Split(minSplitPos, afterElement, beforeElement);
		} catch(InstantiationException e2) {
			throw new RenderException("Can't clone " + e);
		} catch(IllegalAccessException e2) {
			throw new RenderException("Can't clone " + e);
		}
	}
	
	/**
	 * Subtracts hmove from e and from every descendant.
	 */
	private static void moveUp(LogicalElement e, int hmove)
	{
		e.setTop(e.getTop() - hmove);
		if(e instanceof ILogicalElementHolder) {
			Iterator i = ((ILogicalElementHolder)e).getLogicalElementIterator();
			while(i.hasNext()) {
				moveUp((LogicalElement)i.next(), hmove);
			}
		}
	}
	
	private BodyPart m_BodyPart;
	private int m_SplitPos;
	private BodyPart m_Above;
	private BodyPart m_Below;
}
