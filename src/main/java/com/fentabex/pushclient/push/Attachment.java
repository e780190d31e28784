/*
 * Describes one attachment of a push item and builds the full list from the item's raw attachment
 * field. parse splits that field into tab-separated entries of bar-separated fields, decodes the
 * Base64 name, scales the size from KB and numbers the entries from 0 in order. get_type maps a
 * MIME type to one of the REGION_ codes. Each parsed Attachment keeps a reference back to its
 * PushItem.
 */
package com.fentabex.pushclient.push;

import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.TextFormat;

import java.io.IOException;
import java.util.Vector;

/**
 * Attachment of a push item.
 */
public class Attachment
{
  /**
   * Bit flags for attachment_flag; ATF_DOWNLOAD is zero and so sets no bit.
   */
  public static final int ATF_DOWNLOAD = 0;
  public static final int ATF_PREVIEW = 1;
  public static final int ATF_SLIDESHOW = 1<<1;
  public static final int ATF_SAVE_TO_ORGANIZER = 1<<2;
  public static final int ATF_PROCESS_CALENDAR = 1<<3;
  public static final int ATF_CALENDAR_INVITATION = 1<<4;

  public static final int ATS_FINISHED = 1;
  public static final int ATS_NEXT_PAGE = 100; //for multi-page (HTML/TXT) attachment

  public String name;
  public String type;
  public String size_str;
  public int attachment_flag;
  public int size;
  public String url_download;
  public int id;
  public int state;
  public int slide_index;
  public PushItem item;

  /**
   * These are the values get_type returns; REGION_UNKNOWN is the fallback for any type that
   * matches nothing.
   */
  public static final int REGION_PDF = 0;
  public static final int REGION_HTML = 1;
  public static final int REGION_IMAGE = 2;
  public static final int REGION_XLS = 3;
  public static final int REGION_DOC = 4;
  public static final int REGION_PPT = 5;
  public static final int REGION_RTF = 6;
  public static final int REGION_TXT = 7;
  public static final int REGION_UNKNOWN = 8;
  public static final int REGION_VCF = 9;
  public static final int REGION_ICS = 10;
  public static final int REGION_APP = 11;
  public static final int REGION_ZIP = 12;
  public static final int REGION_EML = 13;

  public Attachment()
  {

  }
  /**
   * Takes size in bytes and passes it unscaled to makeSize, whereas parse multiplies its KB value
   * by 1024; a size or id that is not a number throws NumberFormatException.
   */
  public Attachment (String name, String type, String size, String id)
  {
    this.name = name;
    this.type = type;
    this.size = Integer.valueOf(size).intValue();
    this.size_str = TextFormat.makeSize(this.size);
    this.id = Integer.valueOf(id).intValue();
  }

  /**
   * Matches whole MIME strings case-sensitively, except that any type starting with "image/"
   * counts as an image. A null type passes the equals checks and then throws NullPointerException
   * at startsWith.
   */
  public static int get_type (String type)
  {
    if ("application/msword".equals (type) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals (type))
    {
      return REGION_DOC;
    }
    else if ("application/vnd.ms-excel".equals (type) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals (type))
    {
      return REGION_XLS;
    }
    else if ("application/vnd.ms-powerpoint".equals (type) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals (type))
    {
      return REGION_PPT;
    }
    else if ("application/pdf".equals (type))
    {
      return REGION_PDF;
    }
    else if ("text/html".equals (type))
    {
      return REGION_HTML;
    }
    else if ("text/rtf".equals (type))
    {
      return REGION_RTF;
    }
    else if ("text/plain".equals (type))
    {
      return REGION_TXT;
    }
    else if (type.startsWith ("image/"))
    {
      return REGION_IMAGE;
    }
    else if ("text/x-vcard".equals (type))
    {
      return REGION_VCF;
    }
    else if ("text/calendar".equals (type))
    {
      return REGION_ICS;
    }
    else if ("application/octet-stream".equals (type))
    {
      return REGION_APP;
    }
    else if ("application/x-zip-compressed".equals (type))
    {
      return REGION_ZIP;
    }
    else if ("message/rfc822".equals (type))
    {
      return REGION_EML;
    }
    return REGION_UNKNOWN;
  }

  /**
   * Parses the tab separated attachment list; each entry is
   * base64 name|type|size in KB|download url|flags.
   */
  public static Attachment[] parse (PushItem item)
  {
    String atts = item.get (PushItem.EKEY_MAIL_ATTACHMENT, "");
    Attachment[] attachments;
    if ((atts == null) || "".equals (atts))
      attachments = new Attachment[0];
    else
    {
      try
      {
        int start = 0;
        int last = start;
        int p;
        int end = atts.length ();
        Vector v = new Vector();

          int counter = 0;

          // A field holding only "0" means there are no attachments.
          if (atts.equals("0"))
              attachments = new Attachment[0];
          else
          {
                // For B|text/plain|3|u1|0, a tab, then B|image/png|10|u2|1, with each B a Base64
                // name, parse yields id 0 with size 3 shown as makeSize(3072) and id 1 with flag
                // 1. A trailing tab ends the loop, because start then equals end.
                while (start < end)
                {
                  // p marks the end of this entry; the last entry runs to the end of the string.
                  p = atts.indexOf ("\t", start);
                  if (p == -1)
                    p = end;
                  last = start;
                  Attachment obj_atts = new Attachment ();
                  obj_atts.item = item;
                  obj_atts.id = counter;

                  // Each entry must hold four bars before its tab, because these bar searches are
                  // not bounded by p and run on into later entries.
                  int p_cher = atts.indexOf ("|", last);
                  String temp = atts.substring (last, p_cher);
                  try
                    {
                        obj_atts.name = System2.createString(Base64.decode(temp),"UTF-8");
                    }
                    catch (java.io.IOException ex)
                    {
                        obj_atts.name = System2.createString(Base64.decode(temp), "");
                    }

                  last = p_cher + 1;
                  p_cher = atts.indexOf ("|", last);
                  obj_atts.type = atts.substring (last, p_cher);
                  last = p_cher + 1;
                  p_cher = atts.indexOf ("|", last);
                  obj_atts.size = Integer.parseInt (atts.substring (last, p_cher));
                  obj_atts.size_str = TextFormat.makeSize (obj_atts.size * 1024);
                  last = p_cher + 1;
                  p_cher = atts.indexOf ("|", last);
                  obj_atts.url_download = atts.substring (last, p_cher);
                  last = p_cher + 1;
                  // The flags field runs from the last bar to the tab and is parsed with a default
                  // of 0.
                  obj_atts.attachment_flag = System2.parseInt (atts.substring (last, p), 0);

                start = p + 1;

                v.addElement(obj_atts);
                counter = counter + 1;
              }

              attachments = new Attachment[v.size()];
              v.copyInto(attachments);
          }
      }
      catch (Exception e)
      {
                    // Any exception in any entry throws away every entry parsed so far and returns
                    // an empty array.
                    attachments = new Attachment[0];
                }
    }
    return attachments;
  }
}
