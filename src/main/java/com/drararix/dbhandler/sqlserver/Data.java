/*
 * Turns the rows of a source table into delimited text, one value per column, and streams it
 * through a pipe into a LargeBufferInputStream, one buffer-sized batch per call. getTableData
 * keeps its open result set and statement between calls, using hasMoreData and lastTable to know
 * whether to resume or start afresh. A caller repeats the call for one table until it returns
 * null. Each value is read by its column's data type; SQL NULL and binary columns are written as
 * \N, and text is escaped so that newlines, carriage returns and optionally tabs cannot break a
 * row.
 */
package com.drararix.dbhandler.sqlserver;

import com.drararix.MigrationToolkit;
import com.drararix.common.IMTKConnection;
import com.drararix.common.MTKConstants;
import com.drararix.common.MTKData;
import com.drararix.schema.metadata.Column;
import com.drararix.schema.metadata.LargeBufferInputStream;
import com.drararix.schema.metadata.Table;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.sql.SQLException;

public class Data extends MTKData
{
    private IMTKConnection conn = null;
    private MTKConstants.DATABASE_TYPE sourceDBType; 
    
    /**
     * Constructor for Data
     */
    public Data(IMTKConnection conn, int bufferSize, MTKConstants.DATABASE_TYPE sourceDBType)
    {
        this.conn = conn;
        this.dbConn = conn.getConnection();
        if (bufferSize != 0)
        {
            // bufferSize is given in megabytes, so 8 becomes 8 * 1048576 = 8388608 bytes; with 0
            // the inherited MaxBufferSize is left as it is.
            MaxBufferSize = bufferSize * (1024 * 1024); //Convert the bufferSize to bytes
        }
        this.sourceDBType = sourceDBType;
    }
    
    /**
     * Function to setTableData
     * @param sql
     * @param pis
     * @param copyDelimiterChar
     * @throws Exception
     */
    @Override
    public void setTableData(String sql, InputStream pis, char copyDelimiterChar) throws Exception {
    }
        
    /**
     * Function to getTableData
     * @param sourceDBType
     * @param targetDBType
     * @param table
     * @param copyDelimiterChar
     * @return
     * @throws Exception
     */
    @Override
    public LargeBufferInputStream getTableData(MTKConstants.DATABASE_TYPE sourceDBType, MTKConstants.DATABASE_TYPE targetDBType,  Table table, char copyDelimiterChar, boolean escapeTabDelimiter)throws Exception
    {
        LargeBufferInputStream pis = new LargeBufferInputStream(MaxBufferSize);
        PipedOutputStream pos = new PipedOutputStream();
        
        String newLineSequence = "\\n";
        String carriageReturnSequence = "\\r";
        String columnTabDelimiter = "\\t";
        
        // Everything written to pos below ends up in pis, so the pipe must be connected before the
        // first write.
        pis.connect(pos);
        try
        {
//          Check to see where we are in the process of reading the table.
            if(!this.hasMoreData)
            {
//              If this table was already read completely then return null
                if(this.lastTable.compareToIgnoreCase(table.getFullName()) == 0)
                {
                    // The previous call already reached the end of this same table (names compared
                    // ignoring case), so null tells the caller there are no more batches.
                    return null;
                }
//              Otherwise create the resultset.
                this.stmt = this.dbConn.createStatement();
                
                // The fetch size is set only when it is positive; otherwise the driver's default
                // is used.
                if(MigrationToolkit.fetchSize > 0)
                {
                    this.stmt.setFetchSize(MigrationToolkit.fetchSize);
                }
                this.rs = stmt.executeQuery(table.getSelectSQL(sourceDBType));
                // The table name is remembered so that a later call, after this table is finished,
                // can return null instead of querying it again.
                this.lastTable = table.getFullName();
            }
            // When hasMoreData was true, this resumes the result set at the row after the last
            // batch.
            while(this.rs.next())
            {
                for(int ii = 0; ii < table.getColumns().size(); ii++)
                {
                    String lastField = null;
                    boolean largeObjFlag = false;
                    Column column = table.getColumns().get(ii);
                    switch(table.getColumns().get(ii).getDataType())
                    {
                        case BIT:
                            // Null is checked through getObject first, because getInt would give 0
                            // for a SQL NULL.
                            if(this.rs.getObject(ii + 1) != null)
                            {
                                lastField = String.valueOf(this.rs.getInt(ii + 1));
                            }
                            break;

                        case VARCHAR:
                        case TEXT:
                        case NVARCHAR:
                        case ROWID:
                        case NAME:
                            lastField = this.rs.getString(ii + 1);
                            if(lastField != null)
                            {
                                if (MigrationToolkit.replaceNullChar()) {
                                    // Embedded NUL characters are either replaced with the
                                    // configured character or removed, before any escaping.
                                    lastField = lastField.replaceAll("\0", String.valueOf(MigrationToolkit.nullReplacementChar())); 
                                }
                                else {
                                    lastField = lastField.replaceAll("\0", ""); // remove NULL chars from VARCHAR/TEXT data types
                                }
                                //Below sequence of replace operation is critical. change ONLY if the impact is understood

                                // Backslashes are doubled first, so a\n in the data stays a\\n and
                                // only the escapes written below are single.
                                lastField = lastField.replace("\\", "\\\\");
                                // A line feed becomes the two characters backslash and n, so "a" +
                                // LF + "b" is written as a\nb and cannot end the row early.
                                lastField = lastField.replace("\n", newLineSequence); 
                                lastField = lastField.replace("\r", carriageReturnSequence);
                                // Tabs are escaped only when escaping is requested and the
                                // delimiter is a tab; otherwise a raw tab would split the field.
                                if ((escapeTabDelimiter) && (copyDelimiterChar == '\t'))
                                    lastField = lastField.replace("\t", columnTabDelimiter);
								//	detect and extend columns
                                if (lastField.length() > column.getStorageSize()) {
                            		// The row-size estimate grows with longer data: with storage
                            		// size 10 and a 14-character value, the table's max row size
                            		// grows by 4 and the column becomes 14, so the buffer check
                            		// below reserves enough room.
                            		table.extendMaxRowSize(lastField.length() - column.getStorageSize());
                            		column.setStorageSize(lastField.length());
                                }
                            }
                            break;
                        case FLOAT:
                            if(this.rs.getObject(ii + 1) != null)
                            {
                                lastField = Double.toString(this.rs.getDouble(ii + 1));
                            }
                            break;
                        case INTEGER:
                        case NUMERIC:
                        case OID:
                        case MONEY:
                            if(this.rs.getObject(ii + 1) != null)
                            {
                                // Real columns are written as float text and double columns as
                                // double text; all others go through BigDecimal, which keeps the
                                // exact decimal digits.
                                if (column.isReal())
                                    lastField = Float.toString(this.rs.getFloat(ii + 1));
                                else if (column.isDouble())
                                    lastField = Double.toString(this.rs.getDouble(ii + 1));
                                else
                                    lastField = this.rs.getBigDecimal(ii + 1).toString();
                            }
                            break;
                        case TIME:
                            lastField = this.rs.getString(ii + 1);
                            break;
                        case DATE:
                            if(this.rs.getDate(ii + 1) != null)
                            {
                                lastField = this.rs.getDate(ii + 1).toString();
                            }
                            break;
                        case TIMESTAMP:
                            // DATETIMEOFFSET columns are taken in the driver's string form instead
                            // of through getTimestamp.
                            if (table.getColumns().get(ii).getDataTypeString().equalsIgnoreCase("DATETIMEOFFSET")) {
                                lastField = rs.getString(ii + 1);
                            }
                            else if(this.rs.getTimestamp(ii + 1) != null)
                            {
                                lastField = this.rs.getTimestamp(ii + 1).toString();
                            }
                            break;
                        case BYTEA:
                            // Binary columns are not read at all; the flag makes the value \N
                            // below.
                            largeObjFlag = true;
                            break;
                        case INTERVAL:
                        	if (this.rs.getString(ii + 1) != null) 
                        	{
                        		lastField = this.rs.getString(ii + 1);
                        	}
                        	break;
                        case GUID:
                        case XML:
                            lastField = this.rs.getString(ii + 1);
                            break;
                        default:
                            // For types with no case above, the driver's type name decides: CLOB
                            // and NCLOB stop the copy with an exception, SQL_VARIANT is read as a
                            // string, and anything else is rejected.
                            String colTypeName = this.rs.getMetaData().getColumnTypeName(ii + 1);
                            if (colTypeName.equalsIgnoreCase("CLOB") || colTypeName.equalsIgnoreCase("NCLOB"))
                            {
                                throw new Exception("This Table Contains CLOB data, Marked for Bulk Insert Loading");
                            }
                            else if (colTypeName.equalsIgnoreCase("SQL_VARIANT"))
                            {
                                lastField = this.rs.getString(ii + 1);
                            }
                            else
                            {
                                throw new Exception(colTypeName+" is Not Supported by COPY");
                            }

                    }

                    // wasNull reports on the last getter called for this column; \N is the null
                    // marker in the text output.
                    if(this.rs.wasNull() || largeObjFlag)
                    {
                        pos.write("\\N".getBytes());
                    }
                    else
                    {
                        // Values are encoded as UTF-8, so non-ASCII text can take several bytes
                        // per character.
                        pos.write(lastField.getBytes("UTF-8"));
                    }
                    // The delimiter goes only between columns, never after the last one.
                    if(ii < table.getColumns().size() - 1)
                    {
                        pos.write(copyDelimiterChar);
                    }
                }
                // Each row ends with a line feed, and the row count of the batch goes up by one.
                pos.write('\n');
                pis.addRowNum();
                
                // The batch ends once the free space is smaller than the largest possible row:
                // with an 8388608-byte buffer holding 8388000 bytes, 608 bytes are left, so a max
                // row size of 1000 ends it. hasMoreData stays true and the result set stays open
                // for the next call.
                if ((MaxBufferSize - pis.getLength()) <  table.getMaxRowSize())  // add buffer size check to make sure max single row can fit in single buffer
                {
                    pos.flush();
                    pos.close();
                    this.hasMoreData = true;
                    return pis;    
                }
            }
            // All rows have been read: the result set and statement are closed and hasMoreData is
            // cleared, so the next call for this table returns null.
            this.rs.close();
            this.stmt.close();
            this.hasMoreData = false;
            pos.flush();
            pos.close();
        }
        catch(Exception ex)
        {
            // The result set, statement and pipe are released, so the next call starts afresh.
            if(this.rs != null)
                this.rs.close();
            if(this.stmt != null)
                this.stmt.close();
            this.hasMoreData = false;
            pos.close();
            throw ex;
        }
        // Returns the final batch, which may be empty when the last full batch ended exactly at
        // the last row.
        return pis;
    }
	
	@Override
	public int setTableDataViaDBLinkOra(String tableName, String targetSchema, String targetTable, boolean truncate) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
