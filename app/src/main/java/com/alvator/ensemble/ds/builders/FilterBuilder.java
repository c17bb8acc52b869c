/*
 * Builds a filtered data source for a filter node from the one flow on its "filter" port. Each
 * filter row becomes a condition filter, optionally negated, and rows are grouped by their set id:
 * rows in one set are combined with AND, and the sets are combined with OR. An optional whole-node
 * script filter from the "Filter_JavaScript" property is added after that OR group. buildFilter
 * maps one condition kind to its filter class and turns construction errors into
 * IllegalArgumentException.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.filter.AndFilter;
import com.alvator.data2.datasource.filter.EqualsFilter;
import com.alvator.data2.datasource.filter.Filter;
import com.alvator.data2.datasource.filter.FilteredDataSource;
import com.alvator.data2.datasource.filter.InDataSetFilter;
import com.alvator.data2.datasource.filter.InRangeFilter;
import com.alvator.data2.datasource.filter.JavaScriptFilter;
import com.alvator.data2.datasource.filter.LessThanFilter;
import com.alvator.data2.datasource.filter.MoreThanFilter;
import com.alvator.data2.datasource.filter.NotWrapper;
import com.alvator.data2.datasource.filter.NullFilter;
import com.alvator.data2.datasource.filter.OrFilter;
import com.alvator.data2.datasource.filter.RegExpFilter;
import com.alvator.data2.datasource.filter.When;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.FilterGO;
import com.alvator.ensemble.canvas.FilterNode;
import com.alvator.ensemble.canvas.InOutGO;

import java.util.List;

public class FilterBuilder {
    /**
     * Logger used only to record filter construction failures before they are rethrown.
     */
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(FilterBuilder.class);

    public void build(BuildContext context, InOutGO diagramGO) {
        FilterGO filterGO = (FilterGO)diagramGO;
        List flowList = filterGO.getFlowGOs(filterGO.getIn("filter"));
        // Anything other than exactly one incoming flow leaves the node without a data source.
        if (flowList.size() != 1)
            return;
        DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
        InOutGO parentGO = (InOutGO)dataFlowGO.getStartGO();
        context.addGO(parentGO);
        String parentKeyType = context.getNodeId(parentGO);
        DataSchema parentSchema = dataFlowGO.getSchema();
        // A null parent id or a flow without a schema also ends the build with nothing registered.
        if (parentKeyType == null || parentSchema == null)
            return;
        String keyType = context.getNodeId(filterGO);
        FilteredDataSource filteredDataSource = new FilteredDataSource(keyType, context.getDataSource(parentKeyType));
        OrFilter orFilter = new OrFilter();
        // One AND group per set id, so set ids must lie in 0 to 2; a set stays null until its
        // first usable condition arrives.
        AndFilter[] andFilters = new AndFilter[3];
        int filterCount = filterGO.getFilterCount();
        for (int index = 0; index < filterCount; ++index) {
            FilterNode filterNode = filterGO.getFilter(index);
            int setId = filterNode.getSetId();
            When when = filterNode.getWhen();
            // Negation is carried in the condition name: the four-character "Not " prefix is
            // stripped and the rest is looked up again, so "Not X" builds the filter for X and
            // then wraps it in NotWrapper.
            boolean isNot = when.getName().startsWith("Not ");
            if (isNot) {
                when = When.getInstance(when.getName().substring(4));
            }
            Filter filter = buildFilter(filterGO, filterNode, when);
            // Conditions that are NONE or unknown give null and are skipped, not added to any
            // set.
            if (filter != null) {
                if (isNot) {
                    filter = new NotWrapper(filter);
                }
                if (andFilters[setId] == null) {
                    andFilters[setId] = new AndFilter();
                }
                andFilters[setId].addFilter(filter);
            }
        }
        // Sets join the OR in set-id order and empty ones are skipped; rows A and B in set 0 and C
        // in set 2 give OR(AND(A, B), AND(C)).
        for (int i = 0; i < andFilters.length; ++i) {
            if (andFilters[i] != null) {
                orFilter.addFilter(andFilters[i]);
            }
        }        
        // The OR filter is added only if at least one set got a filter, so a node whose rows are
        // all NONE adds no condition filter.
        if (orFilter.getFilters().hasNext()) {
            filteredDataSource.addFilter(orFilter);
        }
        String javaFilter = filterGO.getUserProperty("Filter_JavaScript");
        // StringUtil.notEmpty decides whether the script is used; it becomes its own filter entry
        // after the OR filter.
        if (StringUtil.notEmpty(javaFilter)) {
            filteredDataSource.addFilter(new JavaScriptFilter(javaFilter));
        }
        // Registered under the filter node's own id.
        context.addDataSource(filterGO, keyType, filteredDataSource);
    }

    /**
     * Returns null for NONE and for unhandled conditions; when construction throws, the error is
     * logged with the node text and rethrown.
     */
    private static Filter buildFilter(FilterGO filterGO, FilterNode filterNode, When when) {
        Filter filter = null;
        try {
            // NONE returns before any filter is made; a kind not matched below falls through the
            // chain and leaves filter null.
            if (when.equals(When.NONE))
                return null;
            // Every kind but NULL and SCRIPT uses the row's column name and value text; NULL uses
            // only the name and SCRIPT only the value, as the script.
            if (when.equals(When.EQUALS)) {
                filter = new EqualsFilter(filterNode.getName(), filterNode.getValue());
            } else if (when.equals(When.LESS_THAN)) {
                filter = new LessThanFilter(filterNode.getName(), filterNode.getValue());
            } else if (when.equals(When.MORE_THAN)) {
                filter = new MoreThanFilter(filterNode.getName(), filterNode.getValue());
            } else if (when.equals(When.IN_DATASET)) {
                filter = new InDataSetFilter(filterNode.getName(), filterNode.getValue());
            } else if (when.equals(When.IN_RANGE)) {
                filter = new InRangeFilter(filterNode.getName(), filterNode.getValue());
            } else if (when.equals(When.NULL)) {
                filter = new NullFilter(filterNode.getName());
            } else if (when.equals(When.MATCHES)) {
                String regex = filterNode.getValue();
                filter = new RegExpFilter(filterNode.getName(), regex);
            } else if (when.equals(When.SCRIPT)) {
                String script = filterNode.getValue();
                filter = new JavaScriptFilter(script);
            } 
        } catch (Exception ex) {
            // Any exception in the block is caught, logged with the filter node's text and
            // rethrown with the cause kept.
            m_Log.error("Data error while processing Filter " + filterGO.getText(), ex);
            throw new IllegalArgumentException("Data error while processing Filter " + filterGO.getText(), ex);
        }
        return filter;
    }

    

}
