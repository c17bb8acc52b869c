/*
 * Wraps a parent data source and re-pushes its records to a listener. The records can be regrouped
 * into a tree by a list of GroupDefinitions and trimmed to the top or bottom N records, or N
 * percent, of each group at one tree level. When the parent is a DataTable, its records and group
 * tree are used directly; otherwise a GroupBuilder collects the parent's push and calls proceed
 * when the data ends. Either path then runs pushFlat (no definitions, so extract only) or pushTree
 * (grouping, then extract, then a depth-first walk). m_Records and m_Root are shared state that
 * grouping and extraction rewrite, and each GroupNode holds an inclusive start/stop range into
 * m_Records.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GroupDataSource2 extends AbstractDataSource
{
	public GroupDataSource2(String name, IDataSource dataSource)
	{
		m_Name = name;
		m_DataSource = dataSource;
		// A DataTable parent's records and groups are available at once, so getGroups answers
		// before any push.
		if (m_DataSource instanceof DataTable) {
			DataTable parentTable = (DataTable) m_DataSource;
			m_Records = parentTable.getRecords();
			m_Root = parentTable.getGroups();
		}
	}

	public void group(GroupDefinition group)
	{
		m_GroupDefinitions.add(group);
	}

	public IDataSource getParent() {
		return m_DataSource;
	}

	public int getGroupCount() {
		return m_GroupDefinitions.size();
	}

	public GroupDefinition getGroup(int ix) {
		return m_GroupDefinitions.get(ix);
	}

	public GroupNode getGroups() {
		return m_Root;
	}

	@Override
	public List<Parameter> getParameters()
	{
		ArgumentMap parameterMap = new ArgumentMap();
		for (GroupDefinition group : m_GroupDefinitions) {
			group.buildParameters(parameterMap);
		}
		// Parameters come first from each definition's group-data, then from the extract string.
		parameterMap.extractParameters(m_Extract);
		return parameterMap.getParameters();
	}

	public void doGrouping(PushContext context) {
		assert m_Records != null : "doGrouping has no records available";
		DataSchema schema = getSchema();
		int ccount = schema.getColumnCount();
		int cparent = m_DataSource.getSchema().getColumnCount();
		// Derived fields add columns after the parent's, so records are widened before any
		// definition resolves a column index against the new schema.
		if (ccount > cparent) {
			resizeRecords(schema, cparent, ccount);
		}
		TreeBuilder treeBuilder = new TreeBuilder(m_Records);
		// Each definition is resolved against the widened schema and fed to the tree builder in
		// list order.
		for (GroupDefinition group : m_GroupDefinitions) {
			group.resolve(context, schema);
			treeBuilder.process(group);
		}
		m_Root = treeBuilder.getRoot();
	}

	public void doExtract(PushContext context) {
		if (StringUtil.notEmpty(m_Extract)) {
			String str = context.substitute(m_Extract);
			Matcher matcher = PATTERN.matcher(str);
			// For example, "Bottom 10% Level 2" gives top=false, count=10, percent=true and
			// level=2. The whole string must match; any other text is only logged and leaves
			// records and tree as they are.
			if (matcher.find()) {
				boolean top = matcher.group(1).equals("Top");
				int count = Integer.parseInt(matcher.group(2));
				boolean percent = matcher.group(3) != null;	// true if the '%' is present
				int level = Integer.parseInt(matcher.group(4));
				extract(top, count, percent, level);
			}
			else {
				m_Log.error("Can't parse extract string: " + str);
			}
		}
	}


	/**
	 * Gives each record a new array whose length is the second argument and copies in as many
	 * leading values as the first argument. doGrouping passes the parent's column count and then
	 * the widened count, so the derived columns start as null.
	 */
	protected void resizeRecords(DataSchema schema, int ccount, int cparent) {
		for (int i = 0; i < m_Records.length; i++) {
			Object[] data = new Object[cparent];
			System.arraycopy(m_Records[i].getData(), 0, data, 0, ccount);
			m_Records[i].setData(schema, data);
		}
	}

	protected void extract(boolean top, int count, boolean percent, int level) {
		// One hundred percent keeps every record, so nothing changes.
		if (count == 100 && percent) {
			return;
		}
		if (count > 0) {
			int[] groups = getGroups(level);
			if (groups.length > 0) {
				Worker worker = new Worker(top, count, percent);
				// groups holds start/stop pairs. The worker compacts the kept records of each pair
				// to the front of m_Records, and the prefix of length writePos becomes the new
				// record array.
				for (int i = 0; i < groups.length; i+=2) {
					extract(groups[i], groups[i+1], worker);
				}
				// Now build new m_Records and m_Root
				DataRecord[] records = new DataRecord[worker.writePos];
				System.arraycopy(m_Records, 0, records, 0, worker.writePos);
				m_Records = records;
				List<GroupNode> nodes = new ArrayList<GroupNode>();
				// Every node, root included, then has each removed block cut out of its range.
				getGroups(m_Root, nodes);
				for (GroupNode node : nodes) {
					for (Range range : worker.removedRanges) {
						removeFromGroups(node, range.start, range.stop);
					}
				}
			}
		}
		else {
			// A count of zero empties the result, leaving no records and a bare root whose stop is
			// -1.
			m_Records = new DataRecord[0];
			m_Root = new GroupNode();
			m_Root.setStart(0);
			m_Root.setStop(-1);
			m_Root.setName("");
		}
	}

	/**
	 * Flattens the nodes at the given depth into start, stop pairs; two nodes 0..4 and 5..9 give
	 * {0, 4, 5, 9}. Level 0 is the root alone.
	 */
	protected int[] getGroups(int level) {
		List<GroupNode> nodes = new ArrayList<GroupNode>();
		buildChildren(m_Root, level, nodes);
		int[] groups = new int[nodes.size() * 2];
		int ix = 0;
		for (GroupNode node : nodes) {
			groups[ix++] = node.getStart();
			groups[ix++] = node.getStop();
		}
		return groups;
	}

	protected void getGroups(GroupNode node, List<GroupNode> nodes) {
		nodes.add(node);
		if (node.hasChildren()) {
			Iterator children = node.getChildIterator();
			while (children.hasNext()) {
				getGroups((GroupNode) children.next(), nodes);
			}
		}
	}

	/**
	 * A node that runs out of children above the requested depth adds nothing, so a level deeper
	 * than the tree gives an empty list.
	 */
	protected void buildChildren(GroupNode node, int level, List<GroupNode> nodes) {
		if (level == 0) {
			nodes.add(node);
		}
		else if (node.hasChildren()) {
			Iterator children = node.getChildIterator();
			while (children.hasNext()) {
				buildChildren((GroupNode) children.next(), level - 1, nodes);
			}
		}
	}

	protected void extract(int start, int stop, Worker worker) {
		int count = stop - start + 1;	// Records in this subgroup
		if (count <= 0) {
			return;
		}
		int amount = worker.amount;
		if (worker.percent) {
			// Percent amounts round down but never fall below one. For example, 20% of 7 records
			// is 140/100 = 1, and 20% of 3 is 60/100 = 0, raised to 1.
			amount = Math.max(1, (amount * count) / 100);
		}
		if (count <= amount) {	// nothing to extract
			// The copy stays within m_Records. Groups must arrive in ascending order so that
			// writePos never passes start and no unread record is overwritten.
			System.arraycopy(m_Records, start, m_Records, worker.writePos, count);
			worker.writePos += count;
		}
		else {					// need to extract from top or bottom
			int extractStart = 0;
			int extractEnd = 0;
			// With start 10, stop 19 and amount 3, Top keeps 10..12 and removes 13..19. Bottom
			// computes from = 17, keeps 17..19 and removes 10..16.
			if (worker.top) {
				extractStart = start;
				int from = extractStart;
				System.arraycopy(m_Records, from, m_Records, worker.writePos, amount);
				extractStart = from + amount;
				extractEnd = stop;
			}
			else {
				extractEnd = stop;
				int from = extractEnd - amount + 1;
				System.arraycopy(m_Records, from, m_Records, worker.writePos, amount);
				extractStart = start;
				extractEnd = from - 1;
			}
			// Add Range so that we can remove recods from the GroupNode tree
			worker.removedRanges.add(0, new Range(extractStart, extractEnd));
			worker.writePos += amount;
		}

	}

	/**
	 * Shifts or trims one node's inclusive range for the removed block start..stop, or detaches
	 * the node when the block covers all of it.
	 */
	protected void removeFromGroups(GroupNode node, int start, int stop) {
		if (node.getStop() < start) {					// group completely before removed block
			return;
		}
		if (node.getStart() > stop) {					// group completely after removed block
			int delta = stop - start + 1;
			node.setStart(node.getStart() - delta);
			node.setStop(node.getStop() - delta);
		}
		else if (node.getStart() >= start && node.getStop() <= stop) {
			node.getParent().removeGroup(node);
		}
		else if (node.getStart() <= start) {
			int delta = Math.min(node.getStop(), stop) - start + 1;
			node.setStop(node.getStop() - delta);

		}
		else if (node.getStop() >= stop) {
			int delta = stop - start + 1;
			node.setStart(start);
			node.setStop(node.getStop() - delta);
		}
		else {
			m_Log.warn("Should never happen: removeFromGroups(" + start + "," + stop + ") where node start = " + node.getStart() + " stop = " + node.getStop());
		}
	}

	@Override
	public String getName()
	{
		return m_Name;
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}

	@Override
	public String getType() {
		return "Group";
	}

	public void setExtract(String extract) {
		m_Extract = extract;
	}

	public String getExtract() {
		return m_Extract;
	}

	/**
	 * The schema is the parent's columns followed by one derived column for each definition that
	 * names a derived field and whose source column exists. GrouperFactory picks each column's
	 * type from the group-on setting.
	 */
	@Override
	public DataSchema getSchema()
	{
		DataSchema original = m_DataSource.getSchema();
		SchemaBuilder builder = new SchemaBuilder(original);
		for (GroupDefinition group : m_GroupDefinitions) {
			String derived = group.getDerivedFieldName();
			if (StringUtil.notEmpty(derived)) {
				int index = original.getColumnIndex(group.getName());
				if (index >= 0) {
					DataType type = original.getColumnType(index);
					DataType groupType = GrouperFactory.getGroupType(group.getGroupOn(), type);
					builder.add(derived, groupType, new DataAttributes());
				}
			}
		}
		return builder.getSchema();
	}

	@Override
	public void pushTo(PushContext context, DataListener listener)
	{
		if (m_DataSource instanceof DataTable) {
			DataTable parentTable = (DataTable) m_DataSource;
			m_Records = parentTable.getRecords();
			m_Root = parentTable.getGroups();
			if (m_GroupDefinitions.size() == 0) {
				pushFlat(context, listener);
			}
			else {
				pushTree(context, listener);
			}
		}
		else {
			// Other parents push into a GroupBuilder, which stores their output and calls proceed
			// from its endData. The push to the listener therefore happens when the parent's data
			// ends.
			GroupBuilder groupBuilder = new GroupBuilder(this, context, listener);
			m_DataSource.pushTo(context, groupBuilder); 
		}
	}
	
	protected void pushFlat(PushContext context, DataListener listener) {
		doExtract(context);
		
		listener.startData(this);
		for (int i = 0; i < m_Records.length; i++) {
			if (!listener.processRecord(m_Records[i])) {
				break;
			}
		}
		listener.endData(this);
	}
	
	protected void pushTree(PushContext context, DataListener listener) {
		// Grouping must run before extraction, because extract measures its levels on the tree
		// that grouping builds.
		doGrouping(context);
		doExtract(context);
		listener.startData(this);
		if (m_Root.hasChildren()) {
			Iterator children = m_Root.getChildIterator();
			while (children.hasNext()) {
				if (!processNode((GroupNode) children.next(), listener)) {
					break;
				}
			}
		}
		else {			// No groups on which to sort: do a flat push
			// The root's own range is not consulted here; every record is pushed in array order.
			for (int i = 0; i < m_Records.length; i++) {
				if (!listener.processRecord(m_Records[i])) {
					break;
				}
			}
		}
		listener.endData(this);
	}

	protected void proceed(GroupBuilder builder) {
		DataTable table = builder.getTable();
		m_Records = table.getRecords();
		m_Root = table.getGroups();
		PushContext context = builder.getPushContext();
		DataListener listener = builder.getDataListener();
		if (m_GroupDefinitions.size() == 0) {
			pushFlat(context, listener);
		}
		else {
			pushTree(context, listener);
		}
	}

	/**
	 * Walks the tree depth-first and pushes records only from leaves, over each leaf's inclusive
	 * start..stop. startGroup and endGroup stay paired even when the listener stops early, and the
	 * method returns false so each enclosing call stops too.
	 */
	protected boolean processNode(GroupNode node, DataListener listener) {
		boolean processMore = true;
		listener.startGroup(node);
		if (node.hasChildren()) {
			Iterator children = node.getChildIterator();
			while (children.hasNext()) {
				if (!processNode((GroupNode) children.next(), listener)) {
					processMore = false;
					break;
				}
			}
		}
		else {			// Leaf Node
			int start = node.getStart();
			int stop = node.getStop();
			for (int i = start; i <= stop; i++) {
				if (!listener.processRecord(m_Records[i])) {
					processMore = false;
					break;
				}
			}
		}
		listener.endGroup(node);
		return processMore;
	}

	private List<GroupDefinition> m_GroupDefinitions =
			new ArrayList<GroupDefinition>();

	/**
	 * Carries extraction settings and progress across groups. writePos is the next free slot in
	 * the compacted m_Records, amount is the requested count or percentage, and removedRanges
	 * holds the dropped blocks in descending order.
	 */
	private static class Worker {
		public int writePos;
		public boolean top;
		public int amount;
		public boolean percent;

		public Worker(boolean top, int count, boolean percent) {
			this.top = top;
			this.amount = count;
			this.percent = percent;
		}

		public List<Range>	removedRanges = new ArrayList<Range>();
	}

	private static class Range {
		public int start;
		public int stop;

		public Range(int start, int stop) {
			this.start = start;
			this.stop = stop;
		}
	}

	/**
	 * Compiles the extract pattern; if compilation fails, it logs an error and returns null.
	 */
	static Pattern buildPattern(String pattern) {
		try {
    		return Pattern.compile(EXTRACT);
        } catch (PatternSyntaxException ex) {
			m_Log.error("Can't initialize extract pattern");
			return null;
		}
	}
	
	private IDataSource m_DataSource;
	private String m_Extract;
	private String m_Name;
	private String m_Description;
	private DataRecord[] m_Records;
	private GroupNode m_Root;

	private final static ElxLoggerJ m_Log	= ElxLoggerJ.getLogger(GroupDataSource2.class);
	/**
	 * Captures direction, count, optional percent sign and tree level, as in "Top 5 Level 1".
	 */
	private static final String EXTRACT = "^(Top|Bottom) ([0-9]+)(%)? Level ([0-9]+)$";
	private static final Pattern PATTERN = buildPattern(EXTRACT);
}
