package com.galmelio.fot2pdf.tools;

// a single from/to mapping pair
class MappingEntry {
  public String from;
  public String to;
  public MappingEntry (String inFrom, String inTo) {
    from=inFrom;
    to=inTo;
  }
}
