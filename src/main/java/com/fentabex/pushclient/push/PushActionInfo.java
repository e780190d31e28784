/*
 * A pending action on a string of message ids, tagged with an instance_id taken from a static
 * counter; that id alone decides equality. Only action, ids and type are persisted.
 */
package com.fentabex.pushclient.push;

import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

/**
 * Pending push action.
 */
public class PushActionInfo implements Persistable2
{
  public static int instance_id_gen = 0;
  public static final int EKEY_ACTION = 1;
  public static final int EKEY_IDS = 2;
  public static final int EKEY_TYPE = 3;

  public static final int SEND_READ_STATUS = 1;
  public static final int SEND_UNREAD_STATUS = 2;
  public static final int SEND_DELETE = 3;
  public static final int SEND_SPAM = 4;
  public static final int SEND_SAVE = 5;

  public int action;
  public String ids = "";
  public boolean sending;
  public int type;
  public int instance_id;
  public int folder; //non persistable

  /**
   * Each construction, including one made just before readObject, takes the next id; instance_id
   * is never persisted, so a restored object gets a fresh one.
   */
  public PushActionInfo()
  {
    instance_id = instance_id_gen++;
  }

  /**
   * Because instance_id is copied, the copy is equal to its source; folder and sending are not
   * copied.
   */
  public void copy (PushActionInfo source)
  {
    action = source.action;
    ids = source.ids;
    instance_id = source.instance_id;
    type = source.type;
    // Marks the source, not this copy, as sending.
    source.sending = true;
  }

  /**
   * Compares only instance_id; an argument that is not a PushActionInfo throws ClassCastException.
   */
  public boolean equals (Object obj)
  {
    PushActionInfo pai = (PushActionInfo)obj;
    return pai.instance_id == this.instance_id;
  }

  public void readObject (DataMap data) throws IOException
  {
    // The current field values act as defaults, so a missing key leaves its field unchanged.
    action = data.get (EKEY_ACTION, action);
    ids = data.get (EKEY_IDS, ids);
    type = data.get (EKEY_TYPE, type);
  }

  public void writeObject (DataMap data) throws IOException
  {
    data.set (EKEY_ACTION, action);
    data.set (EKEY_IDS, ids);
    data.set (EKEY_TYPE, type);
  }
}
