/*
 * A data listener that also carries a name, accepts a push context, and reports the parameters its
 * configuration refers to.
 */
package com.alvator.data2.output;

import com.alvator.data2.DataListener2;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.List;

//------------------------------------------------------------------------------

public interface IDataStore extends DataListener2
{
	public String getName ();

	public void setName (String name);

	public void setContext (PushContext context);

	public List<Parameter> getParameters ();
}
