package obvavex.integration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvavex.datacollecting.DataSourceDescription;
import obvavex.datacollecting.Record;

/**
 * Reads the records of a data source from the raw-data database
 * (tables DataRecord and Statement).
 */
public class RecordReader
{
    private Connection rawData;
    private PreparedStatement recordQuery;
    private PreparedStatement statementQuery;
    private ResultSet records;
    private String sourceID;

    public RecordReader(Connection rawData) throws SQLException
    {
        this.rawData = rawData;
        recordQuery = rawData.prepareStatement("SELECT id, integratedTo FROM DataRecord WHERE source=?");
        statementQuery = rawData.prepareStatement("SELECT name, value FROM Statement WHERE record=? AND source=?");
    }

    /**
     * Selects the records of the given source; nextRecord() then returns them one by one.
     */
    public void getRecords(DataSourceDescription source) throws SQLException
    {
        if (records != null) records.close();
        sourceID = source.getId();
        recordQuery.setString(1, sourceID);
        records = recordQuery.executeQuery();
    }

    /**
     * @return the next record of the selected source, or null after the last one
     */
    public Record nextRecord() throws SQLException
    {
        if (records == null || !records.next()) return null;

        Record r = new Record(records.getString("id"));
        r.setIntegratedTo(records.getString("integratedTo"));
        statementQuery.setString(1, r.getID());
        statementQuery.setString(2, sourceID);
        ResultSet fields = statementQuery.executeQuery();
        try
        {
            while (fields.next())
            {
                r.setField(fields.getString("name"), fields.getString("value"));
            }
        }
        finally
        {
            fields.close();
        }
        return r;
    }

    public void close() throws SQLException
    {
        if (records != null) records.close();
        recordQuery.close();
        statementQuery.close();
    }
}
