/*
 * Shows three horizontal sliders for x, y and z above a label, in a four-row grid in that order.
 * Any slider change rewrites the label and fires a "value" property change whose new value is an
 * int array of the three current values; the old value is null, so the event is not dropped as
 * unchanged.
 */
package com.alvator.limn;

import java.awt.GridLayout;
import java.awt.event.AdjustmentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AxesPanel extends JPanel implements ChangeListener
{

	private static final long serialVersionUID = 8959077427723505783L;

public AxesPanel( Range rx, Range ry, Range rz )
{
	setLayout( new GridLayout(4,1) );
	m_X = scroll("x", rx );
	m_Y = scroll("y", ry );
	m_Z = scroll("z", rz);
	m_Label = new JLabel( "(0,0,0)");
	add( m_Label );
}

/**
 * Goes through the sliders, so each slider whose value actually changes triggers stateChanged and
 * its own property event.
 */
public void setValues( int x, int y, int z )
{
	m_X.setValue(x);
	m_Y.setValue(y);
	m_Z.setValue(z);
}

public void stateChanged( ChangeEvent e )
{
	int x = m_X.getValue();
	int y = m_Y.getValue();
	int z = m_Z.getValue();
	m_Label.setText( "(" + x + "," + y + "," + z + ")");
	firePropertyChange( "value", null, new int[] { x, y, z } );
}

/**
 * Same label update and event as stateChanged, for adjustment events.
 */
public void adjustmentValueChanged(AdjustmentEvent e)
{
	int x = m_X.getValue();
	int y = m_Y.getValue();
	int z = m_Z.getValue();
	m_Label.setText( "(" + x + "," + y + "," + z + ")");
	firePropertyChange( "value", null, new int[] { x, y, z });
}

private JSlider scroll( String name, Range r)
{
	JSlider s = new JSlider( SwingConstants.HORIZONTAL );
	s.setName( name );
	s.setMinimum( r.min );
	s.setMaximum( r.max );
	// Starts at 0 to match the initial "(0,0,0)" label; the slider clamps 0 into the range if the
	// range excludes it.
	s.setValue( 0 );
	s.addChangeListener( this );
	add( s );
	return s;
}

private JSlider m_X;
private JSlider m_Y;
private JSlider m_Z;
private JLabel m_Label;
}
