/*
 * Rebuilds a BDataTable from the DataCodec layout, reading fields in the order the encoder writes
 * them. The column headers fix a type symbol per column, and each row cell is read with the
 * matching DataInput method or, for other types, decoded by an instance of the column type. Rows
 * arrive in count-prefixed chunks until a zero count, and then the end marker is checked.
 */
package com.tridium.data;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

/**
 * DataTableDecoder decodes the binary representation of BIDataTable.
 */
public class DataTableDecoder implements DataCodec
{
  public static BIDataTable<?> decode(DataInput in)
    throws IOException
  {
    BDataTable table = new BDataTable();

    int start = in.readInt();
    if (start != START)
       throw new IOException("Invalid start of binary table encoding.");

    // read table facets
    boolean hasTableFacets = in.readBoolean();
    if (hasTableFacets)
      table.setTableFacets((BFacets)BFacets.DEFAULT.decode(in));

    // read column information
    int colCount = in.readInt();
    if (colCount < 0)
      throw new IOException("Invalid column count in binary table encoding.");
    List<Integer> symbolList = new ArrayList<>();
    List<Type> typeList = new ArrayList<>();
    for (int i=0; i<colCount; i++)
    {
      String name = in.readUTF();
      String displayName = in.readUTF();
      int symbol = in.readInt();
      // The column type is looked up from the symbol, and both are kept so the row loop can pick a
      // reader for each cell by index.
      Type colType = DataTypes.getBySymbol((char)symbol);
      symbolList.add(symbol);
      typeList.add(colType);
      int flags = in.readInt();

      BFacets facets = null;
      boolean hasColumnFacets = in.readBoolean();
      if (hasColumnFacets)
        facets = (BFacets)BFacets.DEFAULT.decode(in);

      table.addColumn(name, displayName, colType, flags, facets);
    }
    int[] typeSymbols = new int[colCount];
    Type[] colTypes = new Type[colCount];
    for (int i=0; i<colCount; i++)
    {
      typeSymbols[i] = symbolList.get(i);
      colTypes[i] = typeList.get(i);
    }
    // This check runs only after all column headers have been read, and throws
    // IllegalStateException rather than IOException.
    if (colCount == 0)
      throw new IllegalStateException("Table contains no columns.");

    // read rows
    // the row count is only a hint; row buffers grow as rows are read
    int rowCount = in.readInt();
    // -1 means the count is unknown, which is what DataTableEncoder always writes; any lower value
    // is rejected.
    if (rowCount < -1)
      throw new IOException("Invalid row count in binary table encoding.");
    // Starts with the default buffer of 32 rows.
    table.startRows();

    int chunkRows=in.readInt();
    // A negative chunk count reads no rows, and the loop goes on to the next count.
    while (chunkRows != 0)
    {
      for (int row = 0; row < chunkRows; row++)
      {
        table.startRow();
        for (int col = 0; col < colCount; col++)
        {
          switch (typeSymbols[col])
          {
            case 'd':
              table.set(in.readDouble(), null);
              break;
            case 'f':
              table.set(in.readFloat(), null);
              break;
            case 'b':
              table.set(in.readBoolean(), null);
              break;
            case 's':
              table.set(in.readUTF(), null);
              break;
            case 'i':
              table.set(in.readInt(), null);
              break;
            case 'l':
              table.set(in.readLong(), null);
              break;
            default:
            {
              // A fresh instance of the column type acts as the decoder, and the value its decode
              // returns is what gets stored.
              BIDataValue di = (BIDataValue) colTypes[col].getInstance();
              table.set((BIDataValue) di.decode(in), null);
            }
            break;
          }
        }
        table.endRow();
      }
      chunkRows=in.readInt();
    }

    table.endRows();

    int end = in.readInt();
    if (end != END)
      throw new IOException("Invalid end of binary table encoding.");

    return table;
  }
}
