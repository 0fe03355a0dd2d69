package tallaro.user;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import tallaro.Job;

/** Provides properties for the table display of job information. */
public class JobTableModel implements TableModel
{
    /** The jobs in this table. */
    private Job jobs[];

    /** Installed listeners. */
    private Set<TableModelListener> listeners = new HashSet<TableModelListener>();

    /**
     * Create a new JobTableModel.
     * @param jobs  The table content.
     */
    public JobTableModel(Job[] jobs)
    {this.jobs = jobs;}

    /**
     * Update the data set of this job table.
     * @param jobs The jobs suitable for display.
     */
    public synchronized void updateJobList(Job[] jobs)
    {
        // The array is not copied; changes a caller makes to it later are shown without any event.
        this.jobs = jobs;
        // An event with only a source tells listeners all rows changed, so they requery the row
        // count and every value.
        TableModelEvent evt = new TableModelEvent(this);
        // Listeners run on the calling thread while this model's monitor is held.
        for (TableModelListener l : listeners)
            l.tableChanged(evt);
    }

    /**
     * Returns the number of the columns in the job table.
     * @return The number of the columns.
     */
    public int getColumnCount()
    {return 3;}

    /**
     * Map a column index to a name description.
     * @param columnIndex   The column index.
     * @return The name description string.
     */
    public String getColumnName(int columnIndex)
    {
        // Indices 0 to 2 match getColumnCount; any other index has no name.
        switch (columnIndex)
        {
            case 0: return "ID";
            case 1: return "Description";
            case 2: return "Processors";
            default: return null;
        }
    }

    /**
     * Get the data type of a column.
     * @param columnIndex   The column index.
     * @return The jobs' ID is a Long, the description a String, the processor count an Integer.
     */
    public Class<?> getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            // These classes must match the types returned by getValueAt for the same column, so
            // renderers and sorters handle the values correctly.
            case 0: return Long.class;
            case 1: return String.class;
            case 2: return Integer.class;
            default: return null;
        }
    }

    /**
     * Number of rows in this table.
     * @return The number of jobs that will be displayed.
     */
    public synchronized int getRowCount()
    {return jobs.length;}

    /**
     * Rows can not be edited by the user.
     * This forces the table to be read-only.
     * @param rowIndex The row.
     * @param columnIndex The column,
     * @return 'false' ... no user edit.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {return false;}

    /**
     * This is a read-only table.
     * @param rowIndex The row.
     * @param columnIndex The column.
     * @return The jobs' field to be displayed.
     */
    public synchronized Object getValueAt(int rowIndex, int columnIndex)
    {
        // A view still holding the old row count after updateJobList shrank the list gets null
        // rather than an exception.
        if (rowIndex >= jobs.length) return null;
        Job j = jobs[rowIndex];
        switch (columnIndex)
        {
            // Column order here must match getColumnName and getColumnClass.
            case 0: return j.getId();
            case 1: return j.getDescription();
            case 2: return j.getNumberOfProcessors();
            default: return null;
        }
    }

    /**
     * Read-only, values are ignored.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {}

    /**
     * Add the given table model listener to this table.
     * @param l The listener to be added.
     */
    public synchronized void addTableModelListener(TableModelListener l)
    {listeners.add(l);}

    /**
     * Remove the given table model listener from this table.
     * @param l The listener to be removed.
     */
    public synchronized void removeTableModelListener(TableModelListener l)
    {listeners.remove(l);}
}
