/*
 * Adapts an array of files to a Swing table, so a JTable can show them either one per row or
 * spread across a grid whose column count is fixed when the model is built.
 */
package com.radinks.sftp;

import java.io.File;

import javax.swing.table.AbstractTableModel;

/**
 * A table of files: in list view (any view type but 1) one file a row; in grid view (view type 1)
 * the files fill the cells row by row.
 */
public class FileTableModel extends AbstractTableModel
{
    private File[] files;
    private int viewType;
    private int columns;

    public FileTableModel(File[] files, int viewType, int columns)
    {
        this.files = files;
        this.viewType = viewType;
        this.columns = columns;
    }

    public int getViewType()
    {
        return viewType;
    }

    /** the file at that place in the list, null past its end */
    public Object getElementAt(int index)
    {
        return index < files.length ? files[index] : null;
    }

    public int getRowCount()
    {
        // Grid rows round up. For example, 5 files in 2 columns give (5 + 2 - 1) / 2 = 3 rows, and
        // the last row has one empty cell.
        return viewType == 1 ? (files.length + columns - 1) / columns : files.length;
    }

    public int getColumnCount()
    {
        return columns;
    }

    public Object getValueAt(int row, int column)
    {
        // In grid view, row 2, column 1 with 2 columns maps to index 5. An index past the end of
        // the array yields null from getElementAt.
        return getElementAt(viewType == 1 ? row * columns + column : row);
    }
}
