/*
 * Drops repeated records from the parent's stream and forwards the first of each kind downstream.
 * pushTo wraps the downstream listener in one of two listeners: the sorted one compares each
 * record only with the last one kept, the unsorted one remembers the key columns of every kept
 * record in a hash set. Duplicates go to an optional discard listener built from the node's
 * DataStore_Type property. Settings are read from and written to a remove-duplicates XML element.
 */
package com.alvator.data2.datasource.processor.remdup;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreRegistry;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.data2.output.IDataStore;
import com.alvator.jdom.Element;
import com.alvator.util.BitSetIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoveDuplicatesProcessor extends BasicProcessor
{
	@Override
	public String getName()
	{
		return "RemoveDuplicates";
	}
	
	@Override
	public String getDescription()
	{
		return null;
	}
	
	@Override
	public String getType()
	{
		return "RemoveDuplicates";
	}
	
    @Override
    public void pushTo(PushContext context, DataListener listener)
    {
		// The sorted listener keeps one record in memory; the unsorted one keeps every distinct
		// record seen during the push.
		if (m_Node.isInputSorted())
		{
	        m_Parent.pushTo(context,new SortedDL2(context,listener));
		}
		else
		{
            m_Parent.pushTo(context,new UnsortedDL2(context,listener));
		}
    }

    /**
     * Gives this processor for both IAdaptable and IDataSource; any other class gives null.
     */
    @Override
	public <T> T getAdapter(Class<T> classz)
    {
        if (classz == IAdaptable.class)
        {
            return classz.cast(this);
        }
        if (classz == IDataSource.class)
        {
            return classz.cast(this);
        }
        return null;
    }    
    
	/**
	 * input-sorted is true only for the exact text "Yes". Blank test names are skipped. Property
	 * elements are applied after the node is built, so a key the constructor already set is
	 * replaced by the stored value.
	 */
	public void loadFrom(Element source) throws IOException
	{
		String type = source.getAttributeValue("type");
		if (!getType().equals(type))
		{
			throw new IOException("Type "+getType()+" expected. Got "+type);
		}
		Element child = source.getChild("remove-duplicates", Data2Constants.NS_DATASOURCE);
		boolean isSorted = ("Yes".equals(child.getAttributeValue("input-sorted")));
		List<Element> children = child.getChildren("test", Data2Constants.NS_DATASOURCE);
		List<String> tests = new ArrayList<>();
		for (Element elem : children)
		{
			String name = elem.getAttributeValue("name");
			if (StringUtil.notEmpty(name))
			{
				tests.add(name);
			}
		}
		String[] fields = new String[tests.size()];
		tests.toArray(fields);
		m_Node = new DuplicateNode(isSorted, fields);
		
		children = child.getChildren("property", Data2Constants.NS_DATASOURCE);
		for (Element prop : children)
		{
			String name = prop.getAttributeValue("key");
			String value = prop.getText();
			m_Node.setUserProperty(name,value);
		}
	}
	
	/**
	 * Writes input-sorted as Yes or No, one field element per non-empty test name, then each user
	 * property as a key-text pair.
	 */
	public void saveTo(Element parent)
	{
		parent.setAttribute("type",getType());
		Element child = new Element("remove-duplicates", Data2Constants.NS_DATASOURCE);
		if (m_Node != null)
		{
			child.setAttribute("input-sorted",m_Node.isInputSorted() ? "Yes" : "No");
			String[] tests = m_Node.getTests();
			for (int i=0; i<tests.length; ++i)
			{
				if (StringUtil.notEmpty(tests[i]))
				{
					Element field = new Element("field", Data2Constants.NS_DATASOURCE);
					field.setAttribute("name", tests[i]);
					child.addContent(field);
				}
			}

			Map<String,String> props = m_Node.getUserProperties();
			for (Map.Entry<String, String> entry : props.entrySet())
			{
				String name = entry.getKey();
				String value = entry.getValue();
                Element prop = new Element("property",Data2Constants.NS_DATASOURCE);
                prop.setAttribute("key",name);
                prop.setText(value);
                child.addContent(prop);
			}
		}
		parent.addContent(child);
	}

	@Override
	public void setProcessorNode(ProcessorNode node)
	{
		m_Node = (DuplicateNode)node;
	}
	
    @Override
	public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }
    
	/**
	 * Shared base of both listeners: forwards group and data bounds downstream and owns the
	 * optional discard listener.
	 */
	private abstract class BasicDL2 implements DataListener2
	{
		public BasicDL2(PushContext context, DataListener dl)
		{
			m_Context = context;
			m_DataListener = dl;
		}
		
		@Override
		public <T> T getAdapter(Class<T> classz)
		{
			if (classz == IAdaptable.class)
			{
				return classz.cast(this);
			}
			if (classz == IDataSource.class)
			{
				return classz.cast(RemoveDuplicatesProcessor.this.getOwner());
			}
			return null;
		}

		/**
		 * A discard listener is built only when DataStore_Type is non-empty and not "None"; when
		 * it is an IDataStore it gets the push context and this processor's name. Downstream is
		 * started before the discard listener, and both see this processor as the source.
		 */
		@Override
		public void startData(IDataSource dataSource)
		{
			String dsType = m_Node.getUserProperty("DataStore_Type");
			if (StringUtil.notEmpty(dsType) && !"None".equals(dsType))
			{
				DataStore ds = DataStoreRegistry.buildDataStore(m_Node);
				m_DiscardListener = DataStoreRegistry.getDataListener(m_Context, ds);
				if (m_DiscardListener instanceof IDataStore)
				{
					IDataStore dataStore = (IDataStore)m_DiscardListener;
					dataStore.setContext(m_Context);
					dataStore.setName(RemoveDuplicatesProcessor.this.getName());
				}
			}
			m_DataListener.startData(RemoveDuplicatesProcessor.this);
			if (m_DiscardListener != null)
			{
				m_DiscardListener.startData(RemoveDuplicatesProcessor.this);
			}
		}

		@Override
		public void startGroup(DataGroup info)
		{
			m_DataListener.startGroup(info);
		}

		@Override
		public void endGroup(DataGroup info)
		{
			m_DataListener.endGroup(info);
		}

		@Override
		public void endData(IDataSource dataSource)
		{	
			m_DataListener.endData(RemoveDuplicatesProcessor.this);
			if (m_DiscardListener != null)
			{
				m_DiscardListener.endData(RemoveDuplicatesProcessor.this);
			}
		}
		
		/**
		 * Without a discard listener a duplicate is simply dropped; the discard listener's return
		 * value is ignored.
		 */
		protected void discard(DataRecord rec)
		{
			if (m_DiscardListener != null)
			{
				m_DiscardListener.processRecord(rec);
			}
		}
		
		protected PushContext m_Context;
		protected DataListener m_DataListener;
		protected DataListener m_DiscardListener;
	}

	/**
	 * Finds duplicates only when equal keys arrive next to each other.
	 */
	private class SortedDL2 extends BasicDL2
	{
		public SortedDL2(PushContext context, DataListener dl)
		{
			super(context, dl);
		}
		
		public void startData(IDataSource dataSource)
		{
			// The comparator is built before forwarding startData, so column positions come from
			// the incoming schema.
			buildComparator(dataSource);
			super.startData(dataSource);
		}
		
    	@Override
        public boolean processRecord(DataRecord record)
    	{
    		// Keys A, A, B, A give A, B, A downstream: the second A matches the kept A, while the
    		// last A is compared only with B. Returning true for a duplicate keeps the parent
    		// pushing.
    		if ((m_LastRecord != null) && (m_Comparator.compare(m_LastRecord, record) == 0))
    		{
    			discard(record); // is duplicate
    			return true;
    		}
    		boolean valid = m_DataListener.processRecord(record);
    		// Only forwarded records become the comparison point, even when the downstream
    		// listener returned false.
    		m_LastRecord = record;
    		return valid;
    	}
    	
        /**
         * Unknown column names are logged and left out; if none remain, the comparator never
         * reports equality and no record is discarded.
         */
        private void buildComparator(IDataSource dataSource)
        {
        	DataSchema schema = dataSource.getSchema(); // parent is used to get input schema
        	String[] tests = m_Node.getTests();
        	BitSet bits = new BitSet();
        	for (int i=0; i<tests.length; ++i)
        	{
        		if (StringUtil.notEmpty(tests[i]))
        		{
        			int index = schema.getColumnIndex(tests[i]);
        			if (index < 0)
        			{
        				m_Log.warn("Test Column not found: "+tests[i]);
        			}
        			else
        			{
        				bits.set(index);
        			}
        		}
        	}
       		m_Comparator = new RecordComparator(bits);
        }

        private DataRecord m_LastRecord;
        private Comparator<DataRecord> m_Comparator;
	}
	
	private class UnsortedDL2 extends BasicDL2
	{
		public UnsortedDL2(PushContext context, DataListener dl)
		{
			super(context, dl);
		}
			
		public void startData(IDataSource dataSource)
		{
			buildBits(dataSource);
        	// A fresh set per push stops records of an earlier push from counting as seen.
        	m_Records = new HashSet<RecordWrapper>();
			super.startData(dataSource);
		}
		
    	@Override
        public boolean processRecord(DataRecord record)
    	{
    		RecordWrapper wrapper = new RecordWrapper(record, m_Bits);
    		// A record whose selected columns match any earlier kept record is discarded, wherever
    		// it appears in the stream.
    		if (m_Records.contains(wrapper))
    		{
    			discard(record);
    			return true;
    		}
    		m_Records.add(wrapper);
    		return m_DataListener.processRecord(record);
    	}

    	/**
    	 * Same lookup as the sorted case, but an empty set here makes the wrapper compare whole
    	 * records instead of keeping everything.
    	 */
    	private void buildBits(IDataSource dataSource)
        {
        	DataSchema schema = dataSource.getSchema(); // parent is used to get input schema
        	String[] tests = m_Node.getTests();
        	m_Bits = new BitSet();
        	for (int i=0; i<tests.length; ++i)
        	{
        		if (StringUtil.notEmpty(tests[i]))
        		{
        			int index = schema.getColumnIndex(tests[i]);
        			if (index < 0)
        			{
        				m_Log.warn("Test Column not found: "+tests[i]);
        			}
        			else
        			{
        				m_Bits.set(index);
        			}
        		}
        	}
        }
    	
    	private Set<RecordWrapper> m_Records;
    	private BitSet m_Bits;
	}
	
	/**
	 * Gives a record equality and a hash code limited to the selected columns, so a hash set can
	 * find duplicates; every wrapper of one push shares the same BitSet.
	 */
	private static class RecordWrapper
	{
		public RecordWrapper(DataRecord r, BitSet b)
		{
			m_Record = r;
			m_Bits = b;
		}
		
		/**
		 * With no columns selected, whole records are compared by DataRecord.equals.
		 */
		public boolean equals(Object obj)
		{
			if (m_Bits.isEmpty())
			{
				// Here obj is the other wrapper, so its record is compared using DataRecord.equals.
				return (obj instanceof RecordWrapper) && m_Record.equals(((RecordWrapper)obj).m_Record); // all columns
			}
			if (obj instanceof RecordWrapper)
			{
				RecordWrapper rhs = (RecordWrapper)obj;
				for (BitSetIterator it = new BitSetIterator(m_Bits); it.hasNext(); )
				{
					int index = it.next();
					if (!equal(m_Record.getData(index), rhs.m_Record.getData(index)))
					{
						return false; // no equality
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Shifts the running value left one bit per selected column and ORs in that column's hash,
		 * a null adding nothing. For column hashes 3 and 5: 0 | 3 = 3, then (3 << 1) | 5 = 7.
		 * Records equal on those columns always get the same value.
		 */
		public int hashCode()
		{
			if (m_Bits.isEmpty())
			{
				return m_Record.hashCode(); // all columns
			}
			int bval = 0;
			
			for (BitSetIterator it = new BitSetIterator(m_Bits); it.hasNext(); )
			{
				int index = it.next();
				bval <<= 1;
				Object val = m_Record.getData(index);
				if (val != null)
				{
					bval |= val.hashCode();
				}
			}
			return bval;
		}
		
		/**
		 * Two nulls count as equal; a null never equals a non-null value.
		 */
		private boolean equal(Object lhs, Object rhs)
		{
			if (lhs == null)
			{
				return (rhs == null);
			}
			return lhs.equals(rhs);
		}

		private DataRecord m_Record;
		private BitSet m_Bits;
	}

	/**
	 * Shared by both listeners to report test columns missing from the input schema.
	 */
	static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RemoveDuplicatesProcessor.class);
	private DuplicateNode m_Node;
}
