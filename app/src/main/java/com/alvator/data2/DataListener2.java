package com.alvator.data2;

import com.alvator.arch.IAdaptable;

/**
 * A DataListener2 is itself, by definition, adaptable.
 *
 */
public interface DataListener2
	extends DataListener, IAdaptable
{

}
