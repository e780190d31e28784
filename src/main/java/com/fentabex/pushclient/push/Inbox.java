/*
 * Keeps total and unread counts for each of the eight folders, indexed by the CPushMessage FOLDER_
 * values, and saves them in a DataMap.
 */
package com.fentabex.pushclient.push;

import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

/**
 * Holds summary of different inbox
 */
public class Inbox implements Persistable2
{
  protected static final int FOLDER_COUNT = 8;
  public int[] total = new int[FOLDER_COUNT];
  public int[] unread = new int[FOLDER_COUNT];

  public void readObject (DataMap data) throws IOException
  {
    for (int i = 0; i < FOLDER_COUNT; i++)
    {
      // Folder i uses key i*100+1 for its total and i*100+2 for its unread count, so folder 3 uses
      // keys 301 and 302; missing keys read as 0.
      int key = i * 100 + 1;
      total[i] = data.get (key, 0);
      key = i * 100 + 2;
      unread[i] = data.get (key, 0);
    }
  }

  public void writeObject (DataMap data) throws IOException
  {
    for (int i = 0; i < FOLDER_COUNT; i++)
    {
      int key = i * 100 + 1;
      data.set (key, total[i]);
      key = i * 100 + 2;
      data.set (key, unread[i]);
    }
  }

  /**
   * Sums unread over all folders; the total array is not read here.
   */
  public int get_total()
  {
    int return_total = 0;

    for (int i=0;i<unread.length;i++)
    {
        return_total = return_total + unread[i];
    }
    return return_total;
  }
}
