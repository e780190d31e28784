/*
 * Holds one static factory that create delegates to for new XmlPullParser instances; set_factory
 * must run before create, or create throws NullPointerException.
 */
package com.fentabex.pushclient.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class IXmlParserFactory {
   static IXmlParserFactory factory;
   
   public static void set_factory(IXmlParserFactory f) {
      factory=f;
   }

   public static XmlPullParser create() throws XmlPullParserException {
      return factory.newInstance();
   }
   
   protected abstract XmlPullParser newInstance() throws XmlPullParserException;
}
