/*
 * Renders a table element as a rectangle holding a header, body rows and a footer stacked
 * vertically, each drawn from the current row of a data cache. The cache is found in the context's
 * cache manager, wrapped from the main data when the table uses the main data source, or loaded
 * otherwise. The data range decides which rows the body repeats for. Afterwards the cache's
 * position is restored or the cache is removed. Each section may run RenderIf, OnRenderBegin and
 * OnRenderEnd scripts in its own script scope.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.report2.data.DataCache;
import com.alvator.report2.data.IDataCache;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.data.MasterDataCache;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalModelElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.Table;
import com.alvator.report2.raw.model.TableBody;
import com.alvator.report2.raw.model.TableFooter;
import com.alvator.report2.raw.model.TableHeader;
import com.alvator.report2.raw.model.TableSection;
import com.alvator.report2.script.ScriptEngine;

import java.util.Iterator;

public class TableRenderer extends BasicLogicalRenderer {

    /**
     * Errors are logged and not rethrown; on any error nothing is added to the context.
     */
    public void render(LogicalRenderContext context, RawModelElement element) {
        Table table = (Table) element;
        
        try {
            if (!table.isVisible()) {
                return;
            }            
            
            IDataCacheManager dataCacheMgr = context.getDataCacheManager();
        
            String tableDS = table.getCache();

            // The table's cache name is mapped through the manager, and isMasterCache records
            // whether that cache already existed.
            Object masterDS = dataCacheMgr.getCacheName(tableDS);
            boolean isMasterCache = dataCacheMgr.hasCache(masterDS);
            IDataCache table_cache = null;
            
            try {
                if (isMasterCache) {
                    table_cache = dataCacheMgr.getCache(masterDS);
                }
                
                if (table_cache == null) {
                    Data mainData = context.getData();
                    String mainDS = mainData.getDataSourceName();
                    // When the table reads the main data source, the main data table is wrapped at
                    // its current record and registered, so rows start where the main render is.
                    if (tableDS.equals(mainDS)) {
                        table_cache = new DataCache(mainDS, mainData.getDataTable());
                        table_cache.moveToRow(mainData.getRecordIndex());
                        dataCacheMgr.putCache(masterDS, table_cache);
                    } else {
                        DataHolder dataHolder = new DataHolder((String) masterDS);
                        table_cache = dataCacheMgr.loadCache((String) masterDS, dataHolder.getProperties());
                    }
                }
                
                // An empty cache adds no rectangle unless the table is set to show when empty.
                if (table_cache.getRecordCount() <= 0  && !table.isShowEmptyTable()) {
                    return;
                }

                // Saved so that a cache which is kept can be moved back to this row at the end.
                int pos = table_cache.getRecordIndex();

                String range = table.getDataRange();

                Rectangle parent = new Rectangle();
                parent.setRaw(table);
                parent.setKeepTogether(table.isKeepTogether());
                copyRectAttrs(table, parent);
                copyBackgroundAttrs(table, parent);
                copyBorderAttrs(table, parent);
        
                // Range "All" starts from the first row; other ranges start at the cache's current
                // row.
                if ("All".equals(range))
                    table_cache.moveToRow(0);

                // The first section sits below the table's top border and padding; each
                // renderElement call returns the offset for the next section.
                int offset = parent.getTop() + RenderUtil.getBorderTop(parent) + RenderUtil.getPaddingTop(parent);
        
                TableHeader header = table.getHeader();
                if (header != null) {                   
                    offset = renderElement(context, parent, offset, header);
                }
        
                // Compared after the body to tell whether any body rows were rendered.
                int bodyStart = table_cache.getRecordIndex();

                // Ensure that the body is only included if there
                // is at least one row to be shown.

                if (table_cache.hasNext()) {
        
                    TableBody body = table.getBody();
                    if (body != null) {
                        
                     if ("Group".equals(range)) {
                            // With a MasterDataCache, rows run up to the main data's group stop
                            // index, so current index 3 and stop 5 render rows 3, 4 and 5. Other
                            // caches render until the next row starts a group.
                            if(table_cache instanceof MasterDataCache){
                                // get the group for the main data stream
                                Data mainData = context.getData();
                                int groupStopIndex = mainData.getGroup().getStop();
                                
                                int i = table_cache.getRecordIndex();
                                
                                while (i <= groupStopIndex) {
                                    offset = renderElement(context, parent, offset, body);
                                    table_cache.next();
                                    i++;
                                }
                            }else{
                                while (table_cache.hasNext()) {
                                    offset = renderElement(context, parent, offset, body);
                                    table_cache.next();
                                    if (table_cache.isGroupStart()) {
                                        break;
                                    }
                                }
                            }
                            
                        } else {
                            // Range "Record" renders one row; any other range renders every
                            // remaining row.
                            while (table_cache.hasNext()) {
                                offset = renderElement(context, parent, offset, body);
                                table_cache.next();
                                if ("Record".equals(range)) {
                                    break;
                                }
                            }
                        }
        
                    }
                }                
                
                // When the body rendered rows, the cursor sits one past the last rendered row;
                // stepping back one makes the footer see that last row.
                if (table_cache.getRecordIndex() > bodyStart) {
                    table_cache.moveToRow(table_cache.getRecordIndex() - 1);
                }
                
                TableFooter footer = table.getFooter();
                if (footer != null) {
                    renderElement(context, parent, offset, footer);
                }
    
                // A cache made here that has parameters is removed; otherwise the cache is moved
                // back to the saved row for later users.
                if ((!isMasterCache) && table_cache.hasParameters()) {
                    dataCacheMgr.removeCache(masterDS);
                } else {
                    table_cache.moveToRow(pos);
                }
                
                RenderUtil.growShrinkRectangle(parent);                
                context.addElement(parent);                
            } catch (DataException e) {
                m_Log.error("Can't access data cache: " + masterDS + " : " + e);
            }           
        } catch (Exception e) {
            m_Log.error("Can't render table: " + e, e);
        }
    }

    /**
     * Returns the offset for the next section: unchanged when RenderIf evaluates to Boolean.FALSE,
     * otherwise offset plus the section's height after growing or shrinking. A script scope is
     * pushed only if at least one script exists, and it is popped in finally, including on the
     * early return.
     */
    protected int renderElement(LogicalRenderContext context, Rectangle parent, int offset, TableSection element) {
        Script scrRenderIf = element.getRenderIf();
        Script scrOnRenderBegin = element.getOnRenderBegin();
        Script scrOnRenderEnd = element.getOnRenderEnd();
        
        boolean pushedJSScope = (scrRenderIf != null || scrOnRenderBegin != null || scrOnRenderEnd != null);
        ScriptEngine se = null;
        
        if (pushedJSScope) {
            se = RenderStack.current().getScriptEngine();
            se.pushJSScope(element);
        }
        
        try {
            if (scrRenderIf != null) {
                assert se != null;
                if (se.evaluate(scrRenderIf) == Boolean.FALSE) {
                    return offset;
                }
            }
            
            if (scrOnRenderBegin != null) {
                assert se != null;
                se.evaluate(scrOnRenderBegin);
            }
            
            Rectangle rect = new Rectangle();
            rect.setRaw(element);
            rect.setLeft(parent.getLeft());
            rect.setTop(offset);
            rect.setWidth(parent.getWidth());
            rect.setHeight(element.getHeight());
                        
            context.renderChildren(element, rect);
    
            // Children are rendered at the section's design positions. Shifting them by offset
            // minus the element's top moves them to where the section now sits, so top 40 at
            // offset 120 moves them down 80.
            shiftChildrenDown(rect, offset - element.getTop());        
            
            RenderUtil.growShrinkRectangle(rect);
            
            parent.addLogicalElement(rect);        
            
            if (scrOnRenderEnd != null) {
                assert se != null;
                // The finished rectangle is exposed to the OnRenderEnd script as "result".
                se.define("javascript", "result", rect);
                se.evaluate(scrOnRenderEnd);
            }
            
            return offset + rect.getHeight();
        } finally {
            if (pushedJSScope) {
                assert se != null;
                se.popJSScope();
            }
        }
    }
    
    /**
     * Adds offset to every nested LogicalElement's top, recursing into holders so descendants move
     * with their parents.
     */
    protected void shiftChildrenDown(ILogicalElementHolder parent, int offset) {
        for (Iterator it = parent.getLogicalElementIterator(); it.hasNext();) {
            LogicalModelElement child = (LogicalModelElement) it.next();
            if (child instanceof LogicalElement) {
                LogicalElement leChild = (LogicalElement) child;
                leChild.setTop(leChild.getTop() + offset);
            }
            if (child instanceof ILogicalElementHolder) {
                shiftChildrenDown((ILogicalElementHolder) child, offset);
            }
        }
    }

    /**
     * Shared logger used for the error messages and returned by getLog.
     */
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TableRenderer.class);

    protected ElxLoggerJ getLog() {
        return m_Log;
    }

}
