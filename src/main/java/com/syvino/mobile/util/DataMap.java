/*
 * Stores int-keyed entries whose values are held as strings alongside a one-byte type tag, and
 * converts them to byte, int, long, char or boolean on access. The typed set overloads record the
 * tag, the get overloads parse the stored string and fall back to a caller default, and the
 * writeObject/readObject pairs move the whole table through a binary stream in which the tag
 * decides how each value is encoded. The table fields they read and write (threshold, loadFactor,
 * table, size) come from FastMap.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.System2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

public class DataMap extends FastMap implements Persistable {
  /**
   * Reserved keys at the top of the int range; explain prints them by name and toString reads the
   * value under EKEY_TOSTRING.
   */
  public static final int EKEY_DIRTY = Integer.MAX_VALUE-1;
  public static final int EKEY_INDEX = Integer.MAX_VALUE-2;
  public static final int EKEY_TOSTRING = Integer.MAX_VALUE;

  /*
     Datatype int:
          0 string
          1 byte
          2 int
          3 long
          4 boolean
      */
  public static final int DATATYPE_STRING = 0;
  /**
   * Tags written with each entry; the stream methods switch on these same numbers and treat any
   * other tag like DATATYPE_STRING.
   */
  public static final byte DATATYPE_BYTE = 1;
  public static final byte DATATYPE_INTEGER = 2;
  public static final byte DATATYPE_LONG = 3;
  public static final byte DATATYPE_BOOLEAN = 4;

  /**
   * Builds one "name = value" line per entry. A key is named by the reserved constants first, then
   * by the first public field of cl whose static int value equals it (as SimpleName.field), and
   * otherwise printed as a number.
   */
  public String explain(Class cl) {
    StringBuffer buffer = new StringBuffer();
    HashIterator itr;
    Entry entry;
    Field fields[] = cl.getFields();
    boolean nicename;
    Field field;
    itr = itr();
    while(itr.hasNext()) {
      entry = itr.next();
      nicename = false;
      switch(entry.key) {
        case EKEY_TOSTRING:
          buffer.append("DataMap.EKEY_TOSTRING");
          nicename = true;
          break;
        case EKEY_INDEX:
          buffer.append("DataMap.EKEY_INDEX");
          nicename = true;
          break;
        case EKEY_DIRTY:
          buffer.append("DataMap.EKEY_DIRTY");
          nicename = true;
          break;
        default:
          break;
      }

      if (!nicename) {
        for(int j = 0; j < fields.length; j++) {
          try {
            field = fields[j];
            if (entry.key == field.getInt(null)) {
              buffer.append(cl.getSimpleName()).append(".").append(field.getName());
              nicename = true;
              break;
            }
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
        }
      }

      if (!nicename) {
        buffer.append(entry.key);
      }

      buffer.append(" = ").append(entry.value).append("\n");

    }

    return buffer.toString();
  }

  public String toString() {
      return get(Integer.MAX_VALUE,"");
  }

  public void set(int key, byte value) {
    set(DATATYPE_BYTE, key,String.valueOf(value));
  }

  public void set(int key, int value) {
    set(DATATYPE_INTEGER, key,String.valueOf(value));
  }

  public void set(int key, long value) {
    set(DATATYPE_LONG, key,String.valueOf(value));
  }

  /**
   * Booleans are stored as "1" or "0", which get(int, boolean) reads back as an int.
   */
  public void set(int key, boolean value) {
    set(DATATYPE_BOOLEAN, key,String.valueOf((value ? 1 : 0)));
  }

  public String gets(int key) {
    return (String)get(key);
  }

  /**
   * The parsed int is narrowed to a byte, so a stored "300" comes back as 44.
   */
  public byte get(int key, byte default_value) {
    return (byte)System2.parseInt((String)get(key), default_value);
  }

  public int get(int key, int default_value) {
    return (int)System2.parseInt((String)get(key), default_value);
  }

  public char get(int key, char default_value) {
    String s = (String)get(key);
    return ((s!=null && s.length()>0) ? s.charAt(0) : default_value);
  }

  public long get(int key, long default_value) {
    return System2.parseLong((String)get(key), default_value);
  }

  /**
   * Reads through get(key, -1): a stored 1 gives true, any other number gives false, and whenever
   * the parse returns -1, including a stored -1, the caller's default is used.
   */
  public boolean get(int key, boolean default_value) {
    int value = get(key,-1);
    boolean flag;
    if (value!=-1) {
      flag = ( (value == 1) ? true: false);
    } else {
      flag = default_value;
    }
    return flag;
  }

  public String get(int key, String default_value) {
    String value = (String)get(key);
    if (value==null) {
      value = default_value;
    }

    return value;
  }

  public String remove(int key) {
    return (String)delete(key);
  }

  /**
   * Delegates to System2.notEmpty, so presence depends on that check of the value, not only on the
   * key being mapped.
   */
  public boolean contains(int key) {
    String property = (String)get(key);
    return System2.notEmpty(property);
  }

  /**
   * Writes four header ints (threshold, loadFactor, bucket count, size), so an empty map is
   * exactly 16 bytes; then each entry as key, tag and a payload chosen by tag. Numeric tags parse
   * the stored string with 0 passed as the default.
   */
  public void writeObject(DataOutputStream out) throws IOException {
      HashIterator iterator;
      Entry e;
      String value;

      iterator = null;
      if (size > 0) {
        iterator = new HashIterator();
      }

      out.writeInt(threshold);
      out.writeInt(loadFactor);
      out.writeInt(table.length);
      out.writeInt(size);
      if (iterator!=null) {
        while (iterator.hasNext()) {
          e = iterator.next();
          out.writeInt(e.key);
          out.writeByte(e.type);
          value = (String)e.value;
          switch(e.type) {
            case 0:
              out.writeUTF(value);
              break;
            case 1:
              // writeByte keeps only the low eight bits of the parsed int.
              out.writeByte(System2.parseInt(value,0));
              break;
            case 2:
              out.writeInt(System2.parseInt(value,0));
              break;
            case 3:
              out.writeLong(System2.parseLong(value,0L));
              break;
            case 4:
              out.writeBoolean(System2.parseBoolean(value));
              break;
            default:
              out.writeUTF(value);
          }
        }
      }
    }

  /**
   * Reads the DataOutputStream layout in the same order and rebuilds each entry through
   * putForCreate with its tag; numeric payloads become decimal strings and booleans become "1" or
   * "0".
   */
  public void readObject(DataInputStream in) throws IOException {
       int n;
       byte type;
       String s;

       threshold = in.readInt();
       loadFactor = in.readInt();

       // A non-positive threshold replaces both the threshold and the stored load factor with
       // fixed defaults.
       if (threshold <= 0) {
         loadFactor = 75;
         threshold = 1200;
       }

        int numBuckets = in.readInt();
        int size  = in.readInt();
        // Example: 10 buckets with 20 entries gives 20; 0 buckets with 3 entries gives 16.
        if (numBuckets <= size)
           numBuckets = Math.max(size, 16);
        table = new Entry[numBuckets];
        for(int i=0; i<size; i++) {
            int key = in.readInt();
            type = in.readByte();
            switch (type) {
              case 0:
                s = in.readUTF();
                break;
              case 1:
                // readByte sign-extends, so a byte written from 200 reads back as -56.
                n = in.readByte();
                s = String.valueOf(n);
                break;
              case 2:
                n = in.readInt();
                s = String.valueOf(n);
                break;
              case 3:
                long l = in.readLong();
                s = String.valueOf(l);
                break;
              case 4:
                boolean b = in.readBoolean();
                s = (b ? "1" : "0");
                break;
              default:
                s = in.readUTF();
            }
            putForCreate(type, key, s);
        }
    }

   public void writeObject(ObjectOutputStream out) throws IOException {
        HashIterator iterator;
        Entry e;
        String value;

        iterator = null;
        if (size > 0) {
          iterator = new HashIterator();
        }

        out.writeInt(threshold);
        out.writeInt(loadFactor);
        out.writeInt(table.length);
        out.writeInt(size);
        if (iterator!=null) {
          while (iterator.hasNext()) {
            e = iterator.next();
            out.writeInt(e.key);
            out.writeByte(e.type);
            value = (String)e.value;
            switch(e.type) {
              case 0:
                out.writeUTF(value);
                break;
              case 1:
                out.writeByte(System2.parseInt(value,0));
                break;
              case 2:
                out.writeInt(System2.parseInt(value,0));
                break;
              case 3:
                out.writeLong(System2.parseLong(value,0L));
                break;
              case 4:
                out.writeBoolean(System2.parseBoolean(value));
                break;
              default:
                out.writeUTF(value);
            }
          }
        }
    }

    /**
     * Reads the same layout but keeps the stored threshold, load factor and bucket count as they
     * are, without the defaults applied in the DataInputStream variant.
     */
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n;
        byte type;
        String s;

        threshold = in.readInt();
        loadFactor = in.readInt();
        int numBuckets = in.readInt();

        table = new Entry[numBuckets];
        int size  = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            type = in.readByte();
            switch (type) {
              case 0:
                s = in.readUTF();
                break;
              case 1:
                n = in.readByte();
                s = String.valueOf(n);
                break;
              case 2:
                n = in.readInt();
                s = String.valueOf(n);
                break;
              case 3:
                long l = in.readLong();
                s = String.valueOf(l);
                break;
              case 4:
                boolean b = in.readBoolean();
                s = (b ? "1" : "0");
                break;
              default:
                s = in.readUTF();
            }
            putForCreate(type, key, s);
        }
    }
}
