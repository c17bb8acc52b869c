package com.alvator.data2.output;

//------------------------------------------------------------------------------

public class DataStoreDefinition
 {
 	/**
 	 * The wizard page array is kept as given, not copied, and getWizardPageNames returns that same
 	 * array.
 	 */
 	public DataStoreDefinition (String name, String prefix, String dataListener, String[] wizardPages)
	{
		m_Name = name;
		m_Prefix = prefix;
		m_DataListener = dataListener;
		m_WizardPages = wizardPages;
	}

	/**
	  * Returns the display name of the DataStore
	 */
	
	public String getName () {return (m_Name);}

	/**
	  * Returns a character string that is prepended to the output URL to indicate the format.
	 */
	
	public String getPrefix () {return (m_Prefix);}

	/**
	  * Returns the full name of the DataListener class that performs the data write
	 */
	
	public String getDataListener () {return (m_DataListener);}

	/**
	  * Returns a list of short names identifying the wizard pages necessary for configuring
	  * the DataStore.  These names may be used to obtain a Wizard page instance from
	  * an {@ref IWizardPageFactory} instance.
	 */
	
	public String[] getWizardPageNames () {return (m_WizardPages);}

	private String m_Name;
	private String m_Prefix;
	private String m_DataListener;
	private String[] m_WizardPages;
 }
