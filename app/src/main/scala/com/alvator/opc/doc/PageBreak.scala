package com.alvator.opc.doc

class PageBreak extends XMLHolder {
  def xml() =
    <w:p xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:pPr>
        <w:pageBreakBefore/>
      </w:pPr>
    </w:p>
}
