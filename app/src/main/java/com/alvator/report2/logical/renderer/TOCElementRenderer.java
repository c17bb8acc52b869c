/*
 * Turns a TOC element's control source into display text, formatting the value with the element's
 * Format unless its type is "None".
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.FormatUtil;
import com.alvator.report2.raw.model.TOCElementHolder;

public abstract class TOCElementRenderer {
    
    /**
     * Returns the string "null" when there is no control source or its data is null. A formatter
     * is built only on first use, with the element's locale, and stored on the Format so later
     * calls reuse it. If none can be built, the raw value's string is returned.
     */
    public static String processControlSource(LogicalRenderContext context, TOCElementHolder rte) {
        Object val = null;
        
        ControlSource source = rte.getControlSource();
        if (source != null) {
            val = ControlSourceProcessor.getData(source);
            if (val != null) {
                Format format = rte.getFormat();
                if (format != null && !"None".equals(format.getType())) {
                    java.text.Format formatter = format.getFormatter();
                    if (formatter == null) {
                        formatter = FormatUtil.buildFormatter(format, rte.getLocale());
                        format.setFormatter(formatter);
                    }
                    if (formatter != null) {
                        val = formatter.format(val);
                    }
                }
            }            
        }
        
        return String.valueOf(val);
    }

    protected abstract ElxLoggerJ getLog();
}
