/*
 * Renders a single section into a LogicalReport, either streamed by render or paginated by
 * renderPaged. Both methods follow the same order. If the given provider differs from the
 * section's raw report, the section is pointed at a ResourceProviderStack that searches the given
 * provider first. The section's own provider and a new render context are pushed on the
 * RenderStack. The renderer runs between startReport and endReport, and the finally block restores
 * the raw report and pops the stack.
 */
package com.alvator.report2.engine;

import com.alvator.data2.DataException;
import com.alvator.report2.RenderException;
import com.alvator.report2.engine.pl.LogicalReportPageListener;
import com.alvator.report2.logical.AcrossThenDownStreamedSectionRenderer;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.PagedLogicalRenderContext;
import com.alvator.report2.logical.PagedSectionRenderer;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.StreamedRenderContext;
import com.alvator.report2.logical.StreamedSectionRenderer;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Section;

public class SectionEngine {
	public LogicalReport render(IResourceProvider provider, Section section, DataHolder dataHolder) throws RenderException, DataException {
		RenderStack stack = RenderStack.current();
		LogicalReportPageListener eyePageListener = new LogicalReportPageListener();
		LogicalRenderContext renderContext = new StreamedRenderContext(eyePageListener, null);
		IResourceProvider resourceProvider = section.getRawReport();
		// Wrapping only when the providers differ also keeps ResourceProviderStack's rule that its
		// two providers are distinct.
		if (resourceProvider != provider) {
			section.setRawReport(new ResourceProviderStack(provider, resourceProvider));
			section.loaded();
		}
		stack.push(resourceProvider, renderContext);
		try {
			dataHolder.resolve();
			LogicalReport report = new LogicalReport();
			renderContext.startReport();
			PageSetup pageSetup = section.getRawReport().getPageSetup(section.getPageSetup());
			StreamedSectionRenderer renderer;
			// A column count of 2 with layout "Across Then Down" picks the across-then-down
			// renderer. One column, or any other layout, uses the plain streamed renderer.
			if (pageSetup.getColumnCount() > 1 && "Across Then Down".equals(pageSetup.getColumnLayout())) {
				renderer = new AcrossThenDownStreamedSectionRenderer(report);
			} else {
				renderer = new StreamedSectionRenderer(report);
			}
			renderer.process(provider, section, dataHolder);
			renderContext.endReport();
			// Pages reach the LogicalReportPageListener through the render context, and the report
			// that listener assembled is the one returned.
			return eyePageListener.getLogicalReport();
		} finally {
			// Because this runs in finally, a render or data failure still leaves the section on
			// its own raw report and the stack balanced.
			if (resourceProvider != provider) {
				section.setRawReport(resourceProvider);
			}
			stack.pop();
		}
	}

	public LogicalReport renderPaged(IResourceProvider provider, Section section, DataHolder dataHolder) throws RenderException, DataException {
		RenderStack stack = RenderStack.current();
		LogicalReport report = new LogicalReport();
		LogicalReportPageListener eyePageListener = new LogicalReportPageListener();
		LogicalRenderContext renderContext = new PagedLogicalRenderContext(eyePageListener, null);
		IResourceProvider resourceProvider = section.getRawReport();
		if (resourceProvider != provider) {
			section.setRawReport(new ResourceProviderStack(provider, resourceProvider));
			section.loaded();
		}
		stack.push(resourceProvider, renderContext);
		try {
			PagedSectionRenderer pagedRenderer = new PagedSectionRenderer(report);
			pagedRenderer.setShowPaginatorProgress(false);
			renderContext.startReport();
			pagedRenderer.process(provider, section, dataHolder);
			renderContext.endReport();
			return eyePageListener.getLogicalReport();
		} finally {
			if (resourceProvider != provider) {
				section.setRawReport(resourceProvider);
			}
			stack.pop();
		}
	}
}
