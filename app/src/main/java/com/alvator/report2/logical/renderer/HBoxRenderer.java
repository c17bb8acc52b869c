package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.Cell;
import com.alvator.report2.raw.model.HBox;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.VBox;
import com.alvator.report2.script.ScriptEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out an HBox's cells side by side, drops cells whose render-if is false, and stretches
 * children to one common height.
 */
public class HBoxRenderer extends BasicLogicalRenderer {
  
  public void render(LogicalRenderContext aContext, RawModelElement aRaw) {
    HBox rawHBox = (HBox) aRaw;

    if (rawHBox.isVisible()) {
      Rectangle rect = new Rectangle();
      rect.setRaw(rawHBox);

      rect.setLeft(rawHBox.getLeft());
      rect.setTop(rawHBox.getTop());
      rect.setWidth(rawHBox.getWidth());
      rect.setHeight(rawHBox.getHeight());
      rect.setKeepTogether(rawHBox.isKeepTogether());
      rect.setNoClip(true); //TODO: check if we need rectangle clipping

      //adjust cell widths in accordance with IF clauses
      ScriptEngine engine = RenderStack.current().getScriptEngine();
      List cellsToZeroize = new ArrayList();
      for (Cell cell : rawHBox.getCellList()) {
        Script renderIf = cell.getRenderIf();
        if (Script.notEmpty(renderIf)) {
          Object condition = engine.evaluate(renderIf);
          // Only an explicit Boolean.FALSE hides a cell; null or any other result keeps it.
          if (Boolean.FALSE.equals(condition))
            cellsToZeroize.add(cell);
        }
      }
      
      // This copy is filtered instead of the raw cell list, so the design model keeps its hidden
      // cells.
      List cells = new ArrayList(rawHBox.getCellList());      
      if (!cellsToZeroize.isEmpty()) {
        // Hidden cells get weight 0 just for layoutCells and then get their weights back, so their
        // width goes to the visible cells but the design stays unchanged for the next evaluation.
        int[] widths = new int[cellsToZeroize.size()];
        for (int i = 0; i < widths.length; i++) {
          Cell sCell = (Cell) cellsToZeroize.get(i);
          widths[i] = sCell.getWeight();
          sCell.setWeight(0);
        }
        rawHBox.layoutCells();
        for (int i = 0; i < widths.length; i++) {
          Cell sCell = (Cell) cellsToZeroize.get(i);
          sCell.setWeight(widths[i]);
        }
        cells.removeAll(cellsToZeroize);
      } else {
        rawHBox.layoutCells();
      }
      
      for (Cell cell : (List<Cell>) cells) {
        for (RawModelElement elem : cell.getRawElementList()) {
          // Each element takes its cell's bounds, overwriting its own design position and size.
          elem.setLeft(cell.getLeft());
          elem.setTop(cell.getTop());
          elem.setWidth(cell.getWidth());
          elem.setHeight(cell.getHeight());
          
          aContext.renderChild(elem, rect);
        }
      }
      
      // Determine the vertical size of the HBox, given the vertical
      // sizes of its children.
      RenderUtil.growShrinkRectangle(rect);

      // TODO: We have a serious problem in an HBox handling model, since HBOx
      // can hold all kinds of stuff - VBox, text and so on.
      // It's extremely unlikely that after layout model became wider containing HBox vertical positions
      // of elements inside HBox are identical. The only proper way to deal with that is:
      // 1. measure HBox height on initial layout it can be done by simple grow shrink (Which is done above!)
      // 2. push final HBox width and height back to child elements
      // This way cells will have identical height.
      // For the moment just generic approach is to ensure consistent heights independent of the child type
      // It actually is OK for simple layout, so that's what we're doing.
      ensureConsistentHeights(rect, rect.getTop(), rect.getHeight());

      aContext.addElement(rect);
    }
  }

  /////// P R O T E C T E D ///////
  
  protected ElxLoggerJ getLog() { 
    return m_Log; 
  }
  
  /**
   * Gives every direct child the holder's top and height, recursing into nested boxes.
   */
  private void ensureConsistentHeights(ILogicalElementHolder holder, int top, int newHeight){
    // Once HBox top/height/bottom consistency is broken - start checking children.
    for (LogicalElement logEl : holder.getLogicalElementList()) {
      setPosition(logEl, top, newHeight);
    }
  }

  private void setPosition(LogicalElement element, int top, int newHeight){
    // Shifts the element and its contents by the difference, so a child 40 below the box top moves
    // up 40.
    VBoxRenderer.moveTop(element, top - element.getTop());
    element.setHeight(newHeight);
    // Empty elements have no raw model, so they stop here.
    if(element instanceof Empty)
      return;
    RawModelElement rawElement = element.getRaw();
    if(rawElement instanceof HBox && element instanceof ILogicalElementHolder){
      ensureConsistentHeights((ILogicalElementHolder)element, top, newHeight);
    }else if(rawElement instanceof VBox && element instanceof Rectangle){
      adjustVBoxHeight((Rectangle)element );
    }
  }

  /**
   * Shares the extra height of a stretched VBox rectangle among its first count children in
   * proportion to cell weight, then stacks them from the top.
   */
  private void adjustVBoxHeight(Rectangle element ){
    int top = element.getTop();
    int totalHeight = element.getHeight();
    VBox vBox = (VBox)element.getRaw();
    long weightTotal = 0;
    for (Cell cell : vBox.getCellList()) {
      weightTotal += cell.getWeight();
    }
    int heightSum = 0;
    // Cells and logical children can differ in number; only pairs present in both get spread.
    int count = Math.min(vBox.getCellCount(), element.getLogicalElementCount());
    for (int i=0; i < count; i++){
      heightSum += element.getLogicalElement(i).getHeight();
    }
    int addHeight = totalHeight-heightSum;
    assert addHeight >= 0;
    if(addHeight > 0){
      for (int i = 0;  i < count; i++){
        long currentWeight = vBox.getCell(i).getWeight();
        LogicalElement logEl = element.getLogicalElement(i);
        // Each share uses the remaining weight and height, so the last share takes whatever
        // rounding left. For weights 1,1,1 and 10 extra: 3, then 3, then 4. Once the remaining
        // weight is 0, a cell gets no addition.
        int cellAddition = weightTotal == 0 ? 0 : (int)(currentWeight * addHeight / weightTotal);
        setPosition(logEl, top, logEl.getHeight()+cellAddition);
        weightTotal -= currentWeight;
        addHeight -= cellAddition;
        // Read after setPosition, so this uses the element's new, grown height.
        top += logEl.getHeight();
      }
    }
  }

  /////// P R I V A T E ///////
  
  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HBoxRenderer.class);
}
