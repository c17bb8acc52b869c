/*
 * Legend views receive legend settings and fill data before they are sized; HORIZONTAL and
 * VERTICAL are the direction codes their layouts compare against.
 */
package com.alvator.map.legend;

import com.alvator.map.FillData;
import com.alvator.map.model.Legend;
import com.alvator.map.view.IView;

public interface ILegendView extends IView {
    void setLegend(Legend legend);
    void setFillData(FillData fillData);
    
    static final int HORIZONTAL = 0x01;
    static final int VERTICAL   = 0x02;
}
