package com.alvator.chore.model;

/**
 * Writes an Action as a plain task element under the action tag.
 */
public class ActionSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "action";
	}
}
