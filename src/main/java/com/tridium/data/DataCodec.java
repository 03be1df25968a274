package com.tridium.data;

/**
 * DataCodec defines constants used in binary encoding.
 */
public interface DataCodec
{
  // on-wire format for binary representation of BIDataTable
  //  - int            (start indicator: 0x1DADDE01)
  //  - boolean
  //    if (true) {
  //      - BFacets    (table facets)
  //    }
  //  - int            (col count)
  //  - for each col-count columns {
  //      - utf        (name)
  //      - utf        (display name)
  //      - int        (data type symbol)
  //      - int        (flags)
  //      - boolean    (has col specific facets)
  //      if (has col specific facets) {
  //        - BFacets  (col specific facets)
  //      }
  //  - int            (row count: total number of rows or -1 if not known)
  //  - int            (chunk size: number of rows in chunk - 0 indicates end)
  //  - for each chunk-size rows {
  //     - for each col-count values {
  //          - typed value defined by data type symbol
  //     }
  //    }
  //  - int            (end indicator: 0x2DADDE02)

  /** Indicates start of a binary encoding. */
  public static final int START = 0x1DADDE01;

  /** Indicates end of a binary encoding. */
  public static final int END = 0x2DADDE02;
}
