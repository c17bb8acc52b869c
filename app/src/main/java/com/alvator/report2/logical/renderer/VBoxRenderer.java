/*
 * Renders a vertical box of cells into one logical rectangle. Cells whose render-if script
 * evaluates to FALSE are laid out with weight zero and skipped. Each visible cell's raw elements
 * take the cell's bounds and render as children of the rectangle. The children are then grown or
 * shrunk and restacked top to bottom, the rectangle itself is fitted, and it is added to the
 * context.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.Cell;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.VBox;
import com.alvator.report2.script.ScriptEngine;

import java.util.ArrayList;
import java.util.List;

public class VBoxRenderer extends BasicLogicalRenderer {
  @Override
  public void render(LogicalRenderContext context, RawModelElement element) {
    VBox vbox = (VBox) element;
    if (!vbox.isVisible()) {
      return;
    }
    Rectangle rect = new Rectangle();
    rect.setRaw(vbox);
    rect.setLeft(vbox.getLeft());
    rect.setTop(vbox.getTop());
    rect.setWidth(vbox.getWidth());
    rect.setHeight(vbox.getHeight());
    rect.setKeepTogether(vbox.isKeepTogether());
    rect.setNoClip(true);

    ScriptEngine scriptEngine = RenderStack.current().getScriptEngine();
    List<Cell> hiddenCells = new ArrayList<Cell>();
    for (Cell cell : vbox.getCellList()) {
      Script renderIf = cell.getRenderIf();
      // Only an explicit Boolean FALSE hides a cell; a null, true or non-Boolean result keeps it.
      if (Script.notEmpty(renderIf) && Boolean.FALSE.equals(scriptEngine.evaluate(renderIf))) {
        hiddenCells.add(cell);
      }
    }
    List<Cell> cells = new ArrayList<Cell>(vbox.getCellList());
    if (!hiddenCells.isEmpty()) {
      // Lay out again with the hidden cells weighted zero, then restore their weights
      int weights[] = new int[hiddenCells.size()];
      // Weights are saved in hiddenCells order so the restore loop gives each cell back its own
      // value. The zero weight lasts only for layoutCells, so the shared model is unchanged for
      // later renders.
      for (int i = 0; i < weights.length; i++) {
        Cell hiddenCell = hiddenCells.get(i);
        weights[i] = hiddenCell.getWeight();
        hiddenCell.setWeight(0);
      }
      vbox.layoutCells();
      for (int i = 0; i < weights.length; i++) {
        hiddenCells.get(i).setWeight(weights[i]);
      }
      cells.removeAll(hiddenCells);
    } else {
      vbox.layoutCells();
    }
    for (Cell cell : cells) {
      List<RawModelElement> elementList = cell.getRawElementList();
      for (RawModelElement obj : elementList) {
        // Each element's own position and size are overwritten with its cell's.
        obj.setLeft(cell.getLeft());
        obj.setTop(cell.getTop());
        obj.setWidth(cell.getWidth());
        obj.setHeight(cell.getHeight());
        context.renderChild(obj, rect);
      }
    }
    // Children are stacked so each one starts where the previous one ends. For example, with top
    // 100 and a first child of height 50, a child rendered at 170 moves up by 20 to 150.
    int top = rect.getTop();
    for (LogicalElement elem : rect.getLogicalElementList()) {
      if (elem instanceof Rectangle) {
        RenderUtil.growShrinkRectangle((Rectangle) elem);
      }
      int topDiff = top - elem.getTop();
      if (topDiff != 0) {
        moveTop(elem, topDiff);
      }
      top += elem.getHeight();
    }
    // Once its children are restacked, the box itself is fitted to them.
    RenderUtil.growShrinkRectangle(rect);
    context.addElement(rect);
  }

  /**
   * The move recurses into element holders, so nested children keep their place relative to their
   * parent.
   */
  protected static void moveTop(LogicalElement element, int delta) {
    if (delta == 0) {
      return;
    }
    element.setTop(element.getTop() + delta);
    if (element instanceof ILogicalElementHolder) {
      ILogicalElementHolder holder = (ILogicalElementHolder) element;
      for (LogicalElement child : holder.getLogicalElementList()) {
        moveTop(child, delta);
      }
    }
  }

  @Override
  protected ElxLoggerJ getLog() {
    return m_Log;
  }

  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(VBoxRenderer.class);
}
