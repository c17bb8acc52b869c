/*
 * A streamed result carrying the PDF MIME type.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;

import java.io.OutputStream;

public class PDFResult extends StreamedResult {

    public PDFResult(OutputStream out) {
        super(out, MimeTypes.PDF());
    }
}
