package com.alvator.data2.output;

import com.alvator.data2.datasource.composite.DataStore;

//------------------------------------------------------------------------------

public interface IDataStore2 extends IDataStore
 {
	/**
	  * Returns a reference to the wrapping {@ref DataStore} instance or null
	  * if no wrapper exists.
	 */
	
	public DataStore getDataStore ();

	/**
	  * Sets the reference to the wrapping {@ref DataStore} object.
	 */
	
	public void setDataStore (DataStore dataStore);
}
