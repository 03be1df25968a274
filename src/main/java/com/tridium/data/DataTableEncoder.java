/*
 * Writes a BIDataTable in the DataCodec layout: start marker, optional table facets, column
 * headers, rows in chunks, and end marker. Rows are streamed from the table's cursor into a buffer
 * and flushed every 200 rows with the count in front, so the total row count is written as -1.
 * writeRow converts each cell according to its column's data type symbol.
 */
package com.tridium.data;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.DataTypes;
import javax.baja.io.BIEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

/**
 * DataTableEncoder encodes the binary representation of a BIDataTable.
 */
public class DataTableEncoder implements DataCodec
{
  public static void encode(BIDataTable<? extends BIObject> table, DataOutput out, Context cx)
    throws IOException
  {
    out.writeInt(START);

    // write table facets
    BFacets tableFacets = table.getTableFacets();
    // Null or null-valued facets are written as a single false, which the decoder reads as no
    // facets.
    if (tableFacets != null && !tableFacets.isNull())
    {
      out.writeBoolean(true);
      tableFacets.encode(out);
    }
    else
    {
      out.writeBoolean(false);
    }

    // write column information
    Column[] columns = table.getColumns().list();
    int colCount = columns.length;
    out.writeInt(colCount);
    for (int i=0; i<colCount; i++)
    {
      Column c = columns[i];
      out.writeUTF(c.getName());
      out.writeUTF(c.getDisplayName(cx));
      out.writeInt(c.getType().getDataTypeSymbol());
      out.writeInt(c.getFlags());

      BFacets colFacets = c.getFacets();
      if (colFacets != null && !colFacets.isNull())
      {
        out.writeBoolean(true);
        colFacets.encode(out);
      }
      else
      {
        out.writeBoolean(false);
      }
    }

    // write rows in chunks
    out.writeInt(-1);
    int chunkRows=0;
    ByteBuffer buf = new ByteBuffer(CHUNK_SIZE*32);
    // The cursor is closed by try-with-resources even if a write fails.
    try (TableCursor<? extends BIObject> cursor = table.cursor())
    {
      while (cursor.next())
      {
        writeRow(buf, cursor, columns);
        chunkRows++;
        // For 450 rows, chunks of 200 and 200 are flushed here, the remaining 50 after the loop,
        // and a zero count then ends the rows.
        if (chunkRows == CHUNK_SIZE)
        {
          out.writeInt(CHUNK_SIZE);
          buf.writeTo(out);
          // Clearing the buffer keeps a flushed chunk from being written again.
          buf.reset();
          chunkRows=0;
        }
      }
    }
    if (chunkRows != 0)
    {
      out.writeInt(chunkRows);
      buf.writeTo(out);
    }
    out.writeInt(0);

    out.writeInt(END);
  }

  private static void writeRow(DataOutput out, TableCursor<?> cursor, Column[] columns)
    throws IOException
  {
    for (Column column : columns)
    {
      int colType = column.getType().getDataTypeSymbol();
      BIObject cell = cursor.cell(column);
      switch (colType)
      {
        case 'd':
          out.writeDouble(DataTypes.otod(cell)); break;
        case 'f':
          out.writeFloat(DataTypes.otof(cell)); break;
        case 'b':
          out.writeBoolean(DataTypes.otob(cell)); break;
        case 's':
          out.writeUTF(DataTypes.otos(cell)); break;
        case 'i':
          out.writeInt(DataTypes.otoi(cell)); break;
        case 'l':
          out.writeLong(DataTypes.otol(cell)); break;
        default:
          // Columns of other types require the cell to be BIEncodable; its encode output is what
          // the decoder reads back through an instance of the column type.
          BIEncodable encodable = cell.as(BIEncodable.class);
          encodable.encode(out);
          break;
      }
    }
  }

  private static final int CHUNK_SIZE=200;
}
