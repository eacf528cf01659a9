/*
 * Splits an identifier of the form header//type::value[::name=number]... into its parts, parsing
 * it once in the constructor. The accessors then report whether the parse succeeded, whether the
 * input was empty, the three text parts, and numeric attributes stored as Doubles keyed by name.
 */
package com.galmelio.fot2pdf.tools;

import java.util.Hashtable;

/**
 * Analyzes public identifiers for FO:ElementExtension (Extensions)
 */
public class PublicID {
  
  public PublicID (String inData) {
    correct = parse(inData);
  }
  
  public boolean isCorrect () {
    return correct;
  }
  
  public boolean isEmpty () {
    return empty;
  }

  public String getHeader () {
    return id_header;
  }

  public String getType () {
    return id_type;
  }

  public String getValue () {
    return id_value;
  }

  public boolean hasAttribute (String inAttributeName) {
    return (id_attributes.get(inAttributeName)!=null);
  }
  
  /**
   * An absent attribute yields 0.0.
   */
  public double getAttributeValue (String inAttributeName) {
    if (hasAttribute(inAttributeName))
      return ((Double)(id_attributes.get(inAttributeName))).doubleValue();
    return 0.0;
  }
  
  private boolean parse (String inData) {
    // form: header//type::value[::name=number]... ; an empty string is empty and correct
    boolean correct=true;
    id_value="";
    id_type="";
    id_header="";
    id_attributes=new Hashtable();
    int length=inData.length();
    int pos,pos2;
    if (length==0) {
      empty=true;
      return true;
    }
    // Using lastIndexOf lets the header itself contain "//". For example,
    // "a//b//img::pic::scale=1.5" gives header "a//b", type "img", value "pic" and attribute
    // scale=1.5.
    pos=inData.lastIndexOf("//");
    if (pos==-1) return false;
    id_header=inData.substring(0,pos);
    pos2=inData.indexOf("::",pos+2);
    if (pos2==-1) return false;
    id_type=inData.substring(pos+2,pos2);
    pos=pos2;
    pos2=inData.indexOf("::",pos+2);
    if (pos2==-1) pos2=inData.length();
    id_value=inData.substring(pos+2,pos2);
    if (pos2==inData.length()) return true;
    // parse attributes:
    do {
      pos=pos2+2;
      pos2=inData.indexOf("::",pos);
      if (pos2==-1) pos2=inData.length();
      String this_attribute=inData.substring(pos,pos2);
      // An attribute without '=' is parsed whole as a number and stored under the key "".
      int pos3=this_attribute.lastIndexOf("=");
      Double thisvalue=new Double(0.0);
      try {
        thisvalue=new Double(Double.parseDouble(this_attribute.substring(pos3+1,this_attribute.length())));
      } catch (NumberFormatException e1) { return false; }
      id_attributes.put(this_attribute.substring(0,Math.max(pos3,0)),thisvalue);
    } while (pos2<inData.length());
    return correct;
  }
  
  /**
   * Field initializers run before the constructor body, so they cannot overwrite what parse sets.
   */
  private boolean correct=false;
  private boolean empty=false;
  private String id_header;
  private String id_type;
  private String id_value;
  private Hashtable id_attributes;
  
}
