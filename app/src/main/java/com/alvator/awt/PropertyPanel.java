/*
 * Abstract base for a fixed-size Swing settings panel. Subclasses supply its name, apply its
 * values, and may reject them through verify. The add helpers put labels in column 0, anchored
 * top-right, and input components in column 1 spanning the rest of the row, each placed relative
 * to the previous row. These constraints take effect only when the panel's layout is a
 * GridBagLayout.
 */
package com.alvator.awt;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public abstract class PropertyPanel extends JPanel
{
    public static final int PANEL_WIDTH  = 360;
    public static final int PANEL_HEIGHT = 220;

    /**
     * Preferred and minimum sizes are both fixed at 360 by 220 pixels.
     */
    @Override
	public Dimension getPreferredSize() {
	return new Dimension(PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
	public Dimension getMinimumSize() {
	return new Dimension(PANEL_WIDTH, PANEL_HEIGHT);
    }

    public abstract String getPanelName();

    public abstract void apply();

    /**
     * Accepts by default.
     */
    public boolean verify() { return true; }

    protected JLabel addLabel(String text) {
	GridBagConstraints con = new GridBagConstraints();
	con.gridx   = 0;
	con.gridy   = GridBagConstraints.RELATIVE;
	con.anchor  = GridBagConstraints.NORTHEAST;
	con.ipadx   = 5;

	JLabel lbl = new JLabel(text);
	add(lbl, con);

	return lbl;
    }

    /**
     * Returns the text area rather than the scroll pane that is actually added. Wrapping breaks
     * lines at words and turns off the horizontal scroll bar.
     */
    protected JTextArea addTextArea(int rows, boolean wrap) {
	JTextArea ta = new JTextArea(rows, 16);
	if(wrap) {
	    ta.setLineWrap(true);
	    ta.setWrapStyleWord(true);
	}

	JScrollPane pane = new JScrollPane(ta,
					   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					   (wrap ?
					    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER :
					    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
	addComponent(pane);

	return ta;
    }

    protected JTextField addTextField() {
	JTextField field = new JTextField(16);
	addComponent(field);

	return field;
    }

    protected void addComponent(JComponent comp) {
	GridBagConstraints con = new GridBagConstraints();
	con.gridx   = 1;
	con.gridy   = GridBagConstraints.RELATIVE;
	con.gridwidth = GridBagConstraints.REMAINDER;
	con.weightx = 1.0f;
	// Combo boxes get no vertical weight, so they keep their natural height while other components
	// share the spare height.
	con.weighty = (comp instanceof JComboBox ? 0.0f : 1.0f);
	con.fill    = GridBagConstraints.BOTH;
	add(comp, con);
    }

    protected void addComponent(JComponent comp, double weighty) {
	GridBagConstraints con = new GridBagConstraints();
	con.gridx   = 1;
	con.gridy   = GridBagConstraints.RELATIVE;
	con.gridwidth = GridBagConstraints.REMAINDER;
	con.weightx = 1.0f;
	con.weighty = weighty;
	con.fill    = GridBagConstraints.BOTH;
	add(comp, con);
    }
}
