/*
 * A pluggable codec for attachment objects ComposerInfo doesn't handle itself, turning them into
 * strings and back and reporting name and size.
 */
package com.fentabex.pushclient.struct;

import com.syvino.mobile.io.ByteBuffer;

public interface AttachmentSerializer 
{
    public String serialize(Object obj);
    public Object deserialize(String enc);
    public String get_name(Object obj);
    public int get_size(Object obj);
    public ByteBuffer open(Object obj);
    public void freeze(Object obj);
}
