/*
 * Renders a subreport element into a rectangle: it finds the referenced section, runs it through a
 * SectionEngine and copies the first page's body parts into that rectangle. The section comes from
 * the subreport's own resource provider, or from a report file found through the current
 * RenderStack when a report name is given. Data comes from an existing cache of the data source
 * when there is one; otherwise a new DataHolder is built and any cache under that name is removed
 * after rendering. Body parts are placed inside the rectangle's padding and borders, with Columns
 * flattened recursively and every logical element shifted into the rectangle's coordinates.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.i18n.Name;
import com.alvator.property.IStyle;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.engine.SectionEngine;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.RMLUtil;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.IStyledElement;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.Style;
import com.alvator.report2.raw.model.SubReport;
import com.alvator.repository.RMLFileObject;

import java.util.Iterator;
import java.util.List;

public class SubReportRenderer extends BasicLogicalRenderer {

    /**
     * Adds nothing for an invisible subreport. RenderExceptions pass through unchanged; any other
     * Throwable is printed and wrapped in a RenderException.
     */
    public void render(LogicalRenderContext context, RawModelElement element) throws RenderException {
        
        try {
            SubReport sr = (SubReport) element;
    
            if (!sr.isVisible()) {
                return;
            }
            
            Rectangle rect = buildRect(sr);
            rect.setCurvedClip(true);

            RenderStack stack = RenderStack.current();
            RawReport subReport = null;
            Section section = null;            
            IResourceProvider resProvider = sr.getResourceProvider();
            String rptName = sr.getReportName();
            // With no report name, the section is looked up in the subreport's own resource
            // provider; otherwise the named report file is read and the section is taken from it.
            if (StringUtil.isEmpty(rptName)) {
                section = resProvider.getSection(sr.getSectionName());
            } else {
                RMLFileObject reportFile = stack.getFile(rptName);
                if (reportFile == null) {
                    throw new RenderException("Unable to locate subreport: " + rptName);                
                }
                subReport = RMLUtil.readRML(reportFile);
                if (subReport != null) {
                    // The section is taken from the result of RMLUtil.deepCopy rather than from
                    // the object readRML returned. If readRML yields null, section stays null and
                    // the check below throws.
                    subReport = RMLUtil.deepCopy(subReport);
                    section = subReport.getSection(sr.getSectionName());
                }                
            }
            
            if (section == null) {
                throw new RenderException("Report " + rptName + " has no section named " +  sr.getSectionName());
            }

            // An explicit data source on the subreport overrides the one named by the section.
            String dataSourceName = sr.getDataSourceName();
            if (StringUtil.isEmpty(dataSourceName)) {
                dataSourceName = section.getDataSource();
            }
        
            Object master = null;
            LogicalReport subLogicalReport = null;
            IDataCacheManager dataCacheMan = context.getDataCacheManager();
            boolean masterCache = false;
            
            DataHolder dataHolder = null;
    
            // masterCache records whether the cache existed before this render, which decides in
            // the finally block below whether it is removed.
            if (dataCacheMan.hasCache(dataSourceName)) {
                masterCache = true;
                dataHolder = new DataHolder(dataCacheMan.getCache(dataSourceName));
            } else {
                dataHolder = new DataHolder(dataSourceName);
            }
            
            try {
                // The adapter gives the section engine the subreport's resource provider and style
                // chain.
                subLogicalReport = new SectionEngine().render(new SubReportAdapter(sr), section, dataHolder);
            } finally {
                // Runs even when rendering fails. A cache that existed beforehand is left in
                // place; otherwise any cache under this data source name is removed so it does not
                // outlive this subreport.
                dispose(subReport, section);
            
                if (!masterCache) {
                    dataCacheMan.removeCache(dataSourceName);
                }
            }
        
            if (subLogicalReport != null) {
                // The content area starts inside the padding and then inside any enabled border.
                // Example: left 10, width 200, padding 5 on each side and border width 1 on left
                // and right give left 16, right 204 and width 188. Bottom padding and border are
                // not used here.
                int left = rect.getLeft() + sr.getPaddingLeft();
                int right = rect.getLeft() + rect.getWidth() - sr.getPaddingRight();
                int top = rect.getTop() + sr.getPaddingTop();
                
                int bw = RenderUtil.getBorderWidth(sr);
                if (sr.isBorderLeft()) {
                    left += bw;
                }
                if (sr.isBorderRight()) {
                    right -= bw;
                }
                if (sr.isBorderTop()) {
                    top += bw;
                }
                
                int width = right - left;
                Page page = null;
                
                // Only the first page of the first page sequence is used; any further pages of the
                // sub-render are not copied.
                if (subLogicalReport.getPageSequenceCount() > 0) {
                    PageSequence ps = subLogicalReport.getPageSequence(0);
                    if (ps.getPageCount() > 0) {
                        page = ps.getPage(0);
                    }
                }        
    
                if (page != null) {
                    Body body = page.getBody();
                    if (body != null) {
                        for (Iterator iter = body.getBodyPartIterator(); iter.hasNext();) {
                            BodyPart bp = (BodyPart) iter.next();
                            if (bp instanceof ITOCElement) {
                                ITOCElement itoce = (ITOCElement) bp;
                                // TOC levels from the sub-render are made relative to the current
                                // context level, so level 1 inside a context at level 2 becomes 3.
                                itoce.setTOCLevel(context.getTOCLevel() + itoce.getTOCLevel());
                            }
                            addBodyPart(sr, rect, bp, left, top, width);
                            // Parts stack vertically with no space-after gap; for Columns the
                            // advance is the height of the tallest column.
                            top += getHeight(bp);
                        }
                    } else {
                        m_Log.warn("Body is null");
                    }
                }
                
                // Runs after all parts are added, so the rectangle is sized against its final
                // content.
                RenderUtil.growShrinkRectangle(rect);
            }
    
            context.addElement(rect);
        } catch (RenderException re) {
            throw re;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RenderException("Unable to render subreport: " + e);
        }
    }

    /**
     * A Columns part is as tall as its tallest column; any other part reports its own height.
     */
    private int getHeight(BodyPart bp) {
        if (bp instanceof Columns) {
            int ht = 0;
            Columns cols = (Columns) bp;
            for (int i = 0, n = cols.getColumnCount(); i < n; i++) {
                ht = Math.max(ht, getHeight(cols.getColumn(i)));
            }
            return ht;
        }
        
        return bp.getHeight();
    }

    /**
     * A column's height is the sum of each part's height plus its space after, so parts of 20 and
     * 30 with space after 5 each give 60.
     */
    private int getHeight(Column column) {
        List parts = column.getBodyPartList();
        int ht = 0;
        for (Iterator it = parts.iterator(); it.hasNext();) {
            BodyPart bp = (BodyPart) it.next();
            ht += bp.getHeight() + bp.getSpaceAfter();
        }
        return ht;
    }


    /**
     * Only a section taken from a loaded report file is detached from its report; a section from
     * the resource provider is left untouched.
     */
    private void dispose(RawReport subReport, Section section) {
        if (subReport != null) {
            section.setRawReport(null);
        }
    }

    /**
     * Columns are flattened recursively, so only non-column parts become rectangles in parent.
     * Each such rectangle takes the part's height, background, keep-together flag and TOC
     * settings, and holds the part's logical elements shifted by left and top.
     */
    protected void addBodyPart(SubReport sr, Rectangle parent, BodyPart bp, int left, int top, int width) {
        if (bp instanceof Columns) {
            Columns cols = (Columns) bp;
            int n = cols.getColumnCount();
            int y = top;
            for (int i = 0; i < n; i++) {
                Column col = cols.getColumn(i);
                Iterator iter = col.getBodyPartIterator();
                // Each column restarts at the same top.
                y = top;
                // Parts in a column are stacked from the top, each below the previous one plus its
                // space after.
                while (iter.hasNext()) {
                    BodyPart bpt = (BodyPart) iter.next();
                    // Column i's x offset uses the current column's width and space after, so
                    // width 100 and space 10 put column 2 at left + 220. The width passed on is
                    // the column width, not the width argument.
                    int x = left + i * (col.getWidth() + col.getSpaceAfter());
                    addBodyPart(sr, parent, bpt, x, y, col.getWidth());
                    y += bpt.getHeight() + bpt.getSpaceAfter();
                }
            }             
        } else {
            Rectangle sect = new Rectangle();
            sect.setRaw(sr);
            sect.setLeft(left);
            sect.setTop(top);
            sect.setWidth(width);
            sect.setHeight(bp.getHeight());
            sect.setBackgroundColor(bp.getBackgroundColor());
            sect.setKeepTogether(bp.isKeepTogether());
            if (bp instanceof ITOCElement) {
                ITOCElement itoce = (ITOCElement) bp;
                if (itoce.isTableOfContents()) {
                    sect.setTableOfContents(true);
                    sect.setTOCTitle(itoce.getTOCTitle());
                    sect.setTOCLevel(itoce.getTOCLevel());
                }
            }
            
            for (Iterator it = bp.getLogicalElementIterator(); it.hasNext();) {
                LogicalElement le = (LogicalElement) it.next();            
                shift(le, left, top);                
                sect.addLogicalElement(le);
            }
            parent.addLogicalElement(sect);
        }
    }
    
    /**
     * Moves the element and every nested element by the same amount, so positions inside holders
     * stay aligned with the holder.
     */
    protected void shift(LogicalElement le, int x, int y) {
        le.setTop(le.getTop() + y);
        le.setLeft(le.getLeft() + x);
        if (le instanceof ILogicalElementHolder) {
            ILogicalElementHolder h = (ILogicalElementHolder) le;
            for (Iterator it = h.getLogicalElementIterator(); it.hasNext();) {
                LogicalElement cle = (LogicalElement) it.next();                
                shift(cle, x, y);
            }
        }
    }

    /**
     * Serves as the parent element for SectionEngine. Resource lookups go to the subreport's
     * resource provider, captured once at construction, while style and property lookups go to the
     * subreport itself.
     */
    private static class SubReportAdapter implements IResourceProvider, IStyledElement {
        private SubReport m_SubReport;
        private IResourceProvider m_ResourceProvider;
        
        public SubReportAdapter(SubReport rpt) {
            m_SubReport = rpt;
            m_ResourceProvider = m_SubReport.getResourceProvider();
        }
        
        public DataSource getDataSource(String name) {
            return m_ResourceProvider.getDataSource(name);
        }

        public Style getStyle(String name) {
            return m_ResourceProvider.getStyle(name);
        }

        public PageSetup getPageSetup(String name) {
            return m_ResourceProvider.getPageSetup(name);
        }

        public RMLFileObject getFile(String name) {
            return m_ResourceProvider.getFile(name);
        }

        public Section getSection(String name) {
            return m_ResourceProvider.getSection(name);
        }

        public String getProperty(String name) {
            return m_ResourceProvider.getProperty(name);
        }
        
        public String resolveRepositoryURL(String src) {
            return m_ResourceProvider.resolveRepositoryURL(src);
        }
        
        public String getRelativeRepositoryURL(String src) {
            return m_ResourceProvider.getRelativeRepositoryURL(src);
        }
        
        public IStyle getStyle() {
            return m_SubReport.getStyle();
        }

        public IResourceProvider getResourceProvider() {
            return m_ResourceProvider;
        }

        public IStyledElement getParentStyledElement() {
            return m_SubReport.getParentStyledElement();
        }

        public Object getPropertyValue(Name propertyName) {
            return m_SubReport.getPropertyValue(propertyName);
        }
        
    }
    
    protected ElxLoggerJ getLog() {
        return m_Log;
    }

    /**
     * Shared by all instances and returned by getLog.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SubReportRenderer.class);

}
