/*
 * Converts raw values that a subclass supplies through loadDataValue into strings, string arrays
 * and boxed numeric or boolean types. Each typed getter loads the raw value once and returns the
 * default when it is null. A value that already has the target type is returned as is; any other
 * value is parsed from its toString form. A mismatched value such as "abc" for an int therefore
 * throws NumberFormatException instead of falling back to the default. The one-argument overloads
 * pass a null default.
 */
package framework.datatype;

public abstract class DataConvertBase {
  /**
   * This is the only method a subclass must supply. Returning null for a name marks it as absent,
   * and every getter then returns its default.
   */
  public abstract Object loadDataValue(String name);

  public String[] getAsArray(String name) {
    return getAsArray(name, null, ",");
  }

  public String[] getAsArray(String name, String defaultValue) {
    return getAsArray(name, defaultValue, ",");
  }

  public String[] getAsArray(String name, String defaultValue, String separator) {
    String v = this.getAsString(name, defaultValue);
    if (v == null) return null;
    // split treats the separator as a regular expression and drops trailing empty pieces, so
    // "a,b,," gives [a, b]. A separator such as "." or "|" must be escaped.
    return v.split(separator);
  }

  public String getAsString(String name) {
    return this.getAsString(name, null);
  }

  public String getAsString(String name, String defaultValue) {
    Object v = this.loadDataValue(name);

    if (v == null) return defaultValue;

    if (v instanceof String) {
      return (String)v;
    }

    return v.toString();
  }

  public Byte getAsByte(String name) {
    return this.getAsByte(name, null);
  }

  public Byte getAsByte(String name, Byte defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Byte) return (Byte)v;
    return Byte.parseByte(v.toString());
  }

  public Short getAsShort(String name) {
    return this.getAsShort(name, null);
  }

  public Short getAsShort(String name, Short defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Short) return (Short)v;
    return Short.parseShort(v.toString());
  }

  public Integer getAsInt(String name) {
    return this.getAsInt(name, null);
  }

  public Integer getAsInt(String name, Integer defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Integer) return (Integer)v;
    // A Long 5 is not an Integer, so it is parsed from "5" and gives 5. A Long outside the int
    // range throws instead.
    return Integer.parseInt(v.toString());
  }

  public Long getAsLong(String name) {
    return this.getAsLong(name, null);
  }

  public Long getAsLong(String name, Long defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Long) return (Long)v;
    return Long.parseLong(v.toString());
  }

  public Double getAsDouble(String name) {
    return this.getAsDouble(name, null);
  }

  public Double getAsDouble(String name, Double defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Double) return (Double)v;
    return Double.parseDouble(v.toString());
  }

  public Float getAsFloat(String name) {
    return this.getAsFloat(name, null);
  }

  public Float getAsFloat(String name, Float defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if (v instanceof Float) return (Float)v;
    return Float.parseFloat(v.toString());
  }

  public Boolean getAsBoolean(String name) {
    return this.getAsBoolean(name, null);
  }

  public Boolean getAsBoolean(String name, Boolean defaultValue) {
    Object v = this.loadDataValue(name);
    if (v == null) return defaultValue;

    if(v instanceof Boolean) return (Boolean)v;

    String s = v.toString();
    // "1" and "yes" count as true and are matched case-sensitively. parseBoolean then accepts only
    // "true", ignoring case, so "YES", "0" or "no" give false.
    if (s.equals("1")) return true;
    if (s.equals("yes")) return true;
    return Boolean.parseBoolean(s);
  }
}
