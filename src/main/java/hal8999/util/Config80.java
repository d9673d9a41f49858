package hal8999.util;

/*****************************************************************************
 *  One setting with labelled choices or bit flags.
 *    flags  : Config80(labels, map, value)  an item is checked when its bit is 0
 *    label  : Config80(labels, value)       value = index of the chosen label
 *    number : Config80(values, prefix, suffix, value)  value is stored as given
 *****************************************************************************/
public final class Config80 {
  public static final int TYPE_FLAGS=0;
  public static final int TYPE_LABEL=1;
  public static final int TYPE_NUMBER=2;

  private final int type;
  private final String[] labels;
  private final int[] map;
  private final boolean[] disabled;
  private int value;

  public Config80(final String[] labels,final int[] map,final int value) {
    this(TYPE_FLAGS,labels,map,value);
  }

  public Config80(final String[] labels,final int value) {
    this(TYPE_LABEL,labels,null,value);
  }

  public Config80(final int[] values,final String prefix,final String suffix,final int value) {
    this(TYPE_NUMBER,new String[values.length],values,value);
    for(int i=0; i<values.length; i++) labels[i]=prefix+values[i]+suffix;
  }

  private Config80(final int type,final String[] labels,final int[] map,final int value) {
    this.type=type; this.labels=labels; this.map=map; this.value=value;
    disabled=new boolean[labels.length];
  }

  public int getValue() { return value; }

  public int setValue(final int v) { value=v; return v; }

  /** The entry can no longer be chosen; a value that chose it falls back to 0. */
  public void setDisabled(final int index) {
    disabled[index]=true;
    if(type==TYPE_LABEL && value==index) value=0;
  }

  public int getType() { return type; }
  public int size() { return labels.length; }
  /** null = no item at this index (a separator in a flag set when its bit is -2). */
  public String getLabel(final int i) { return labels[i]; }
  public boolean isDisabled(final int i) { return disabled[i]; }

  /** The bit of a flag item, the index of a label item, the number of a number item. */
  public int getItemValue(final int i) {
    return map==null ? i : map[i];
  }

  public boolean isSelected(final int i) {
    switch(type) {
      case TYPE_FLAGS: return (value & (1 << getItemValue(i)))==0;
      case TYPE_LABEL: return value==i;
      default: return Math.abs(value)==map[i];
    }
  }
}
