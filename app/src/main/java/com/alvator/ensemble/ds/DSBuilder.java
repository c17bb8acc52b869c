/*
 * Builds the runtime data sources of a composite data source from the nodes of its diagram, with
 * the whole build driven by the constructor. Chains of nodes are built on demand through the
 * private BuildContext. Its addGO passes each node to a builder for that node kind and skips any
 * node the composite already holds. Every built source is recorded twice: on the composite, keyed
 * by node, and in m_DataSources, keyed by name. Names are resolved through m_DSM, which checks
 * that map before the global DataSourceManager.
 */
package com.alvator.ensemble.ds;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.corego.Diagram;
import com.alvator.canvas.corego.GO;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.datasource.NamedDataSource;
import com.alvator.data2.datasource.RefDataSource;
import com.alvator.data2.datasource.composite.CompositeDataSource;
import com.alvator.data2.datasource.composite.DataDropDataSource;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreRegistry;
import com.alvator.data2.datasource.discard.DiscardDataSource;
import com.alvator.ensemble.canvas.CacheGO;
import com.alvator.ensemble.canvas.ConcatGO;
import com.alvator.ensemble.canvas.CubeGO;
import com.alvator.ensemble.canvas.DataDropGO;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.DataSourceGO;
import com.alvator.ensemble.canvas.DataStoreGO;
import com.alvator.ensemble.canvas.DerivativeGO;
import com.alvator.ensemble.canvas.FilterGO;
import com.alvator.ensemble.canvas.GOUtil;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.JoinGO;
import com.alvator.ensemble.canvas.ParameterNode;
import com.alvator.ensemble.canvas.ParametersGO;
import com.alvator.ensemble.canvas.ProcessorGO;
import com.alvator.ensemble.canvas.ResultGO;
import com.alvator.ensemble.canvas.SortGO;
import com.alvator.ensemble.canvas.sub.InputGO;
import com.alvator.ensemble.canvas.sub.OutputGO;
import com.alvator.ensemble.canvas.sub.SubCompositeDiagram;
import com.alvator.ensemble.canvas.sub.SubGO;
import com.alvator.ensemble.ds.builders.BuildContext;
import com.alvator.ensemble.ds.builders.CacheBuilder;
import com.alvator.ensemble.ds.builders.ConcatBuilder;
import com.alvator.ensemble.ds.builders.CubeBuilder;
import com.alvator.ensemble.ds.builders.DerivativeBuilder;
import com.alvator.ensemble.ds.builders.FilterBuilder;
import com.alvator.ensemble.ds.builders.InputBuilder;
import com.alvator.ensemble.ds.builders.JoinBuilder;
import com.alvator.ensemble.ds.builders.OutputBuilder;
import com.alvator.ensemble.ds.builders.ParametersBuilder;
import com.alvator.ensemble.ds.builders.ProcessorBuilder;
import com.alvator.ensemble.ds.builders.SortBuilder;
import com.alvator.ensemble.ds.builders.SubFlowBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a composite's diagram into data sources: plain sources first, then the result chain, then
 * data stores, including those nested in sub diagrams.
 */
public class DSBuilder implements Data2Constants {

    /**
     * The composite that receives every built source, data store, result reference and parameter
     * list.
     */
    CompositeDataSource m_Composite;
    /**
     * Taken once from the composite and may be null; the build steps then register nothing from
     * the diagram, and getNodeId returns null.
     */
    Diagram m_Diagram;

    /**
     * Java runs all instance field initialisers of this class, including the maps, m_DSM,
     * m_BuildContext and the builders, before this body, so each build step called here can use
     * them.
     */
    public DSBuilder(CompositeDataSource composite) {
        m_Composite = composite;
        m_Diagram = composite.getDiagram();
        // Initialised before any build step, because every step registers data sources on the
        // composite.
        m_Composite.init();
        // Plain sources are registered before the result is built, so references to them by node
        // id resolve through m_DSM.
        buildChildDataSources();
        // Built after the plain sources and before the stores, so a node shared with a store's
        // generator chain is already on the composite and addGO skips it later.
        buildResult();
        if (m_Diagram != null) {
            // Stores come last, so their generator chains can reuse every source built so far.
            buildChildDataStores(m_Diagram);
        }
    }

    /**
     * Builds the chain that feeds startGO, unless the composite already has a data source for it.
     */
    public void buildSpecial(InOutGO startGO) {
        // If the composite already holds a source for startGO, addGO returns at once and nothing
        // is rebuilt.
        m_BuildContext.addGO(startGO);
    }

    /**
     * Looks only at the diagram's direct children; DataSourceGO nodes inside sub diagrams are not
     * registered by this pass.
     */
    protected void buildChildDataSources() {
        if (m_Diagram != null) {
            for (GO subgo : m_Diagram.getChildGOs()) {
                if (subgo instanceof DataSourceGO) {
                    addDataSource((DataSourceGO) subgo);
                }
            }
        }
    }

    /**
     * Recurses into each sub diagram so that stores at any nesting depth are found.
     */
    protected void buildChildDataStores(Diagram diagram) {
        // A DataDropGO goes through addGO, which skips it when the composite already holds it as a
        // source; a plain DataStoreGO is built directly.
        for (GO subgo : diagram.getChildGOs()) {
            if (subgo instanceof DataDropGO) {
                m_BuildContext.addGO((InOutGO) subgo);
            } else if (subgo instanceof DataStoreGO) {
                addDataStore((DataStoreGO) subgo);
            } else if (subgo instanceof SubGO) {
                // A SubGO without a sub diagram is skipped.
                SubCompositeDiagram scd = ((SubGO) subgo).getSubDiagram();
                if (scd != null) {
                    buildChildDataStores(scd);
                }
            }
        }
    }

    /**
     * Only the first ResultGO is used; any others are ignored.
     */
    protected void buildResult() {
        if (m_Diagram != null) {
            // With no ResultGO among the children, or no diagram, the composite gets no result and
            // no parameters.
            Iterator iterator = m_Diagram.getChildGOs().iterator();
            while (iterator.hasNext()) {
                GO subgo = (GO) iterator.next();
                if (!(subgo instanceof ResultGO)) {
                    continue;
                }
                addResult((ResultGO) subgo);
                return;
            }
        }
    }


    /**
     * Registers a scoped reference under the node id. When columns are discarded, the reference
     * points at a node id + "_discard" wrapper instead of the named source.
     */
    protected void addDataSource(DataSourceGO dataSourceGO) {
        // The DataSource user property names the source to reference, and the node id becomes the
        // name this flow registers it under.
        String dataSourceName = dataSourceGO.getUserProperty("DataSource");
        String systemName = m_BuildContext.getNodeId(dataSourceGO);
        Set discardSet = GOUtil.getDiscardSet(dataSourceGO, "DataSource_Discard");
        // Example: node id n3 referencing source S with discards gives a DiscardDataSource named
        // n3_discard over S, and the RefDataSource n3 then points at n3_discard rather than S.
        if (discardSet.size() > 0) {
            IDataSource nestedDS = null;
            try {
                // The lookup goes through m_DSM, so a name already built in this flow takes
                // precedence over one from the global manager.
                nestedDS = m_DSM.getDataSource(m_DSM, dataSourceName);
                dataSourceName = systemName + "_discard";
                DiscardDataSource discardDS = new DiscardDataSource(dataSourceName, nestedDS);
                discardDS.setDiscardSet(discardSet);
                m_DataSources.put(dataSourceName, discardDS);
            } catch (RuntimeException cause) {
                // The failure is logged and rethrown, so it escapes the DSBuilder constructor and
                // the build stops.
                m_Log.error("Can't add datasource " + dataSourceName);
                throw cause;
            }
        }
        RefDataSource refDS = new RefDataSource(systemName, m_DSM, dataSourceName);
        refDS.setScoped(true);
        // Each parameter node becomes a named argument on the reference, in index order.
        int count = dataSourceGO.getParameterCount();
        for (int i = 0; i < count; i++) {
            ParameterNode parameterNode = dataSourceGO.getParameter(i);
            refDS.addArgument(parameterNode.getName(), parameterNode.getValue());
        }
        // Registered by name for m_DSM lookups and on the composite by node, so later addGO calls
        // skip this node.
        m_DataSources.put(systemName, refDS);
        m_Composite.addDataSource(dataSourceGO, refDS);
    }

    /**
     * Builds a data store only when it has a schema and exactly one incoming "save" flow;
     * otherwise it does nothing.
     */
    protected void addDataStore(DataStoreGO dataStoreGO) {
        if (dataStoreGO.getSchema() != null) {
            // If the "save" input has zero or several incoming flows, nothing is registered, so a
            // later addGO on the same drop tries again.
            List generatorFlows = dataStoreGO.getFlowGOs(dataStoreGO.getIn("save"));
            if (generatorFlows.size() != 1) {
                return;
            }
            // The start of the single flow is the node that produces the rows to save.
            InOutGO generatorGO = (InOutGO) ((DataFlowGO) generatorFlows.get(0)).getStartGO();
            // The generator chain is built first, so that its data source can be looked up on the
            // next line.
            m_BuildContext.addGO(generatorGO);
            IDataSource dataSource = m_BuildContext.getDataSource(generatorGO);
            String storeType = dataStoreGO.getType();
            // The prefix for the store type decides, in copy, which user properties reach the
            // store.
            String propertyPrefix = DataStoreRegistry.getPrefix(storeType);
            DataStore dataStore = new DataStore(storeType);
            dataStore.setName(dataStoreGO.getText());
            copy(dataStoreGO, dataStore, propertyPrefix);
            ArgumentMap argumentMap = new ArgumentMap();
            // The node's parameters are gathered into an ArgumentMap and then added to the store
            // one by one.
            dataStoreGO.buildParameters(argumentMap);
            for (Parameter p : argumentMap.getParameters()) {
                dataStore.addParameter(p);
            }
            m_Composite.addDataStore(dataStoreGO, dataStore);
            // A data drop is itself registered as a source under its node id, so downstream nodes
            // can read from it.
            if (dataStoreGO instanceof DataDropGO) {
                // For a drop, discards and column order go into the DataDropDataSource itself
                // rather than a separate wrapper, and the store reads through that same source.
                Set discards = GOUtil.getDiscardSet(dataStoreGO, "DataStore_Discard");
                List order = GOUtil.getOrderList(dataStoreGO, "DataStore_Order");
                String dataSingleStoreName = m_BuildContext.getNodeId(dataStoreGO);
                DataDropDataSource dataDropDataSource = new DataDropDataSource(dataSingleStoreName, dataSource,
                        dataStore, discards, order);
                m_DataSources.put(dataSingleStoreName, dataDropDataSource);
                m_Composite.addDataSource(dataStoreGO, dataDropDataSource);
                dataStore.setDataSource(dataDropDataSource);
            } else {
                Set discards = GOUtil.getDiscardSet(dataStoreGO, "DataStore_Discard");
                List order = GOUtil.getOrderList(dataStoreGO, "DataStore_Order");
                // The discard wrapper is added only when it has work to do; otherwise the store
                // reads the generator directly.
                if (!discards.isEmpty() || !order.isEmpty()) {
                    // Example: a store with node id n5 and any discard or order entry reads
                    // through n5_discard, which wraps the generator's source.
                    String discardName = m_BuildContext.getNodeId(dataStoreGO) + "_discard";
                    DiscardDataSource discardDataSource = new DiscardDataSource(discardName, dataSource);
                    discardDataSource.setDiscardSet(discards);
                    discardDataSource.setOrderList(order);
                    m_DataSources.put(discardName, discardDataSource);
                    dataSource = discardDataSource;
                }
                dataStore.setDataSource(dataSource);
            }
        }
    }

    /**
     * Copies only the user properties whose keys start with the store type's prefix.
     */
    protected void copy(DataStoreGO dataStoreGO, DataStore dataStore, String propertyPrefix) {
        // Each key and value is cast to String, so an entry of another type throws
        // ClassCastException. Example: with prefix P_, key P_file is copied and Q_file is not.
        Map userProperties = dataStoreGO.getUserProperties();
        for (Object key : userProperties.keySet()) {
            String propertyKey = (String) key;
            if (propertyKey.startsWith(propertyPrefix)) {
                dataStore.setProperty(propertyKey, (String) userProperties.get(key));
            }
        }
    }

    /**
     * Assumes at least one incoming "result" flow exists when a schema is set; an empty list
     * throws here.
     */
    protected void addResult(ResultGO resultGO) {
        if (resultGO.getSchema() != null) {
            // Only the first incoming "result" flow is followed, and its start node is built
            // through addGO.
            List resultFlows = resultGO.getFlowGOs(resultGO.getIn("result"));
            InOutGO resultGenerator = (InOutGO) ((DataFlowGO) resultFlows.get(0)).getStartGO();
            m_BuildContext.addGO(resultGenerator);
            // The generator's node id is the name the result refers to unless a discard wrapper
            // replaces it below.
            String dataSourceName = m_BuildContext.getNodeId(resultGenerator);
            Set discards = GOUtil.getDiscardSet(resultGO, "Result_Discard");
            // The discard wrapper is layered over the generator's source, and the result reference
            // is pointed at the wrapper.
            if (discards.size() > 0) {
                String discardName = dataSourceName + "_discard";
                // Depends on the generator's source being in m_DataSources under its node id.
                // Example: generator n7 with discards yields wrapper n7_discard, and the result
                // reference points there.
                DiscardDataSource nestedDS = new DiscardDataSource(discardName, m_DataSources.get(dataSourceName));
                nestedDS.setDiscardSet(discards);
                m_DataSources.put(discardName, nestedDS);
                dataSourceName = discardName;
            }
            String systemName = m_BuildContext.getNodeId(resultGO);
            // The result reference is named after the ResultGO's own node id and is given m_DSM to
            // resolve its target name.
            RefDataSource refDataSource = new RefDataSource(systemName, m_DSM, dataSourceName);
            m_Composite.setResult(refDataSource);
            //Parameters
            ArgumentMap argumentMap = new ArgumentMap();
            // The result node's parameters become the composite's parameter list; without a
            // schema, neither result nor parameters are set.
            resultGO.buildParameters(argumentMap);
            List parameterList = argumentMap.getParameters();
            m_Composite.setParameters(parameterList);
        }
    }

    /**
     * Each add method hands its node and the shared context to one builder. The builder can
     * register sources through the context's addDataSource and get inputs through
     * getDataSource(InOutGO), which builds an upstream node first when needed.
     */
    protected void addFilter(FilterGO filterGO) {
        m_FilterBuilder.build(m_BuildContext, filterGO);
    }

    protected void addJoin(JoinGO joinGO) {
        m_JoinBuilder.build(m_BuildContext, joinGO);
    }

    protected void addDerivative(DerivativeGO derivativeGO) {
        m_DerivativeBuilder.build(m_BuildContext, derivativeGO);
    }

    protected void addCube(CubeGO cubeGO) {
        m_CubeBuilder.build(m_BuildContext, cubeGO);
    }

    protected void addCache(CacheGO cacheGO) {
        m_CacheBuilder.build(m_BuildContext, cacheGO);
    }

    protected void addSort(SortGO sortGO) {
        m_SortBuilder.build(m_BuildContext, sortGO);
    }

    protected void addConcat(ConcatGO concatGO) {
        m_ConcatBuilder.build(m_BuildContext, concatGO);
    }

    protected void addParameters(ParametersGO parametersGO) {
        m_ParametersBuilder.build(m_BuildContext, parametersGO);
    }

    protected void addSubFlow(SubGO subGO) {
        m_SubFlowBuilder.build(m_BuildContext, subGO);
    }

    protected void addOutput(OutputGO outputGO) {
        m_OutputBuilder.build(m_BuildContext, outputGO);
    }

    protected void addInput(InputGO outputGO) {
        m_InputBuilder.build(m_BuildContext, outputGO);
    }

    protected void addProcessor(ProcessorGO processorGO) {
        m_ProcessorBuilder.build(m_BuildContext, processorGO);
    }

    Map<InOutGO, String> m_Names = new HashMap<InOutGO, String>();
    /**
     * Name-to-source registry for this flow, filled by addDataSource, addDataStore, addResult and
     * the context's addDataSource; a repeated name replaces the earlier entry.
     */
    Map<String, IDataSource> m_DataSources = new HashMap<String, IDataSource>();

    // Resolves names against this flow's data sources first, then the global manager
    private DataSourceManager m_DSM = new DataSourceManager() {
        // A local hit is returned as is; otherwise the global manager's source is wrapped in a
        // NamedDataSource carrying the requested name.
        public IDataSource getDataSource(DataSourceManager dataSourceManager, String datasourceName) {
            IDataSource dataSource = m_DataSources.get(datasourceName);
            if (dataSource != null) {
                return dataSource;
            }
            // The global manager is fetched again on every miss rather than held in a field.
            DataSourceManager dsm = Elixir.get(DataSourceManager.class);
            return new NamedDataSource(datasourceName, dsm.getDataSource(dataSourceManager, datasourceName));
        }
    };

    /**
     * Shared with every builder; its methods read and write the same map and composite as
     * DSBuilder, so builders register sources the same way DSBuilder's own add methods do.
     */
    private BuildContext m_BuildContext = new BuildContext() {
        // Skips any node that already has a data source, so shared upstream nodes are built only
        // once.
        public void addGO(InOutGO generatorGO) {
            {
                IDataSource dataSource = m_Composite.getDataSource(generatorGO);
                if (dataSource != null) {
                    return;
                }
            }

            // The instanceof chain takes the first match in this order; a node matching none is
            // logged as a warning and left unbuilt.
            if (generatorGO instanceof FilterGO) {
                addFilter((FilterGO) generatorGO);
            } else if (generatorGO instanceof JoinGO) {
                addJoin((JoinGO) generatorGO);
            } else if (generatorGO instanceof DerivativeGO) {
                addDerivative((DerivativeGO) generatorGO);
            } else if (generatorGO instanceof CubeGO) {
                addCube((CubeGO) generatorGO);
            } else if (generatorGO instanceof CacheGO) {
                addCache((CacheGO) generatorGO);
            } else if (generatorGO instanceof SortGO) {
                addSort((SortGO) generatorGO);
            } else if (generatorGO instanceof ConcatGO) {
                addConcat((ConcatGO) generatorGO);
            } else if (generatorGO instanceof ParametersGO) {
                addParameters((ParametersGO) generatorGO);
            } else if (generatorGO instanceof SubGO) {
                addSubFlow((SubGO) generatorGO);
            } else if (generatorGO instanceof OutputGO) {
                addOutput((OutputGO) generatorGO);
            } else if (generatorGO instanceof InputGO) {
                addInput((InputGO) generatorGO);
            } else if (generatorGO instanceof DataDropGO) {
                // A DataDropGO reached from a chain is built as a data store, which also registers
                // it as a source.
                addDataStore((DataStoreGO) generatorGO);
            } else if (generatorGO instanceof ProcessorGO) {
                addProcessor((ProcessorGO) generatorGO);
            } else if (generatorGO instanceof DataSourceGO) {
                // Qualified with DSBuilder.this because this context's own three-argument
                // addDataSource hides the outer method of the same name.
                DSBuilder.this.addDataSource((DataSourceGO) generatorGO);
            } else {
               m_Log.warn("Not adding " + generatorGO.getClass().getName());
            }

        }

        public void addDataSource(InOutGO generatorGO, String datasourceName, IDataSource dataSource) {
            // Both registrations are needed: the map serves name lookups and references, and the
            // composite serves the skip check in addGO.
            m_DataSources.put(datasourceName, dataSource);
            m_Composite.addDataSource(generatorGO, dataSource);
        }

        // On a miss, logs the available names and returns null.
        public IDataSource getDataSource(String dataSourceName) {
            // Example: looking up n9 when only n1 and n2 exist logs "Can't find n9 choices: n1 n2
            // ", with the names in HashMap order.
            IDataSource ds = m_DataSources.get(dataSourceName);
            if (ds == null) {
                StringBuilder b = new StringBuilder();
                for (String key : m_DataSources.keySet()) {
                    b.append(key).append(" ");
                }
                m_Log.error("Can't find " + dataSourceName + " choices: " + b.toString());
            }
            return ds;
        }

        // Builds the node first if needed. For a DataSourceGO that the composite does not hold, it
        // falls back to the node's own data source.
        public IDataSource getDataSource(InOutGO generatorGO) {
            addGO(generatorGO);
            IDataSource ds = m_Composite.getDataSource(generatorGO);
            if (ds == null && generatorGO instanceof DataSourceGO) {
                DataSourceGO datagenerator = (DataSourceGO) generatorGO;
                ds = datagenerator.getDataSource();
            }
            return ds;
        }

        // Returns null when the composite has no diagram.
        public String getNodeId(InOutGO nodegenerator) {
            // Callers build names such as node id + "_discard" from this result, so with no
            // diagram those names begin with the text null.
            if (m_Diagram == null) {
                return null;
            }
            return m_Diagram.getNodeId(nodegenerator);
        }
    };


    /**
     * One builder per node kind, reused for every node of that kind that this DSBuilder handles.
     */
    private FilterBuilder m_FilterBuilder = new FilterBuilder();
    private DerivativeBuilder m_DerivativeBuilder = new DerivativeBuilder();
    private JoinBuilder m_JoinBuilder = new JoinBuilder();
    private CubeBuilder m_CubeBuilder = new CubeBuilder();
    private CacheBuilder m_CacheBuilder = new CacheBuilder();
    private SortBuilder m_SortBuilder = new SortBuilder();
    private ConcatBuilder m_ConcatBuilder = new ConcatBuilder();
    private ParametersBuilder m_ParametersBuilder = new ParametersBuilder();
    private SubFlowBuilder m_SubFlowBuilder = new SubFlowBuilder();
    private OutputBuilder m_OutputBuilder = new OutputBuilder();
    private InputBuilder m_InputBuilder = new InputBuilder();
    private ProcessorBuilder m_ProcessorBuilder = new ProcessorBuilder();
    /**
     * Static, so one logger serves all DSBuilder instances.
     */
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DSBuilder.class);
}
