/*
 * A free-text note shape on the canvas that gets no ports and produces no data schema.
 */
package com.alvator.ensemble.canvas;

import com.alvator.data2.DataSchema;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NoteGO extends InOutGO {

    private static final int FOLD = 10;

    public NoteGO() {
        m_Text = InitialText.NoteGO();
    }

    /**
     * Always null, because a note carries no data.
     */
    @Override
    public DataSchema getSchema() {
        return null;
    }

    /**
     * Menu action that calls showProperties on the enclosing note.
     */
    protected class ShowGOPropertiesListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            showProperties();
        }
    }

}
