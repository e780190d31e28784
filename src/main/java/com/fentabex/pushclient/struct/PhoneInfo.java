/*
 * Holds a contact's name and phone, or a named group, and persists it as phone text, name text and
 * a group flag. readObject and writeObject must keep that field order; null fields are written as
 * empty strings, and empty strings read back as null.
 */
package com.fentabex.pushclient.struct;

import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhoneInfo implements Persistable 
{
    public String name;
    public String phone;
    
    public boolean group;
    
    public PhoneInfo(){ }
    
    public PhoneInfo(String name,String phone)
    {
        this.name = name;
        this.phone = phone;
    }
    
    /**
     * Two groups match by name, and a null name on either side never matches; two non-groups match
     * by phone; a group never equals a non-group.
     */
    public boolean equals(Object o)
    {
        boolean flag = false;
        if(o instanceof PhoneInfo) {
            com.fentabex.pushclient.struct.PhoneInfo info =
                (com.fentabex.pushclient.struct.PhoneInfo)o;
            
            if(info.group && group) {
                 if(info.name != null && name != null) {
                     flag = info.name.equals(name);
                 }
            }
            else if (!(info.group ^ group)) {
                // A missing phone on info never matches.
                flag = info.phone != null && info.phone.equals(phone);
            }
        }
        
        return flag;
    }
    
    public void readObject(DataInputStream in) throws IOException
    {
        name = phone = null;
        String s;
        
        s = in.readUTF();
        if(System2.not_empty(s)) 
            phone = s;
        
        s = in.readUTF();
        if(System2.not_empty(s))
            name = s;
        
        group = in.readBoolean();
    }
    public void writeObject(DataOutputStream out) throws IOException
    {
        out.writeUTF(phone == null ? "" : phone);
        out.writeUTF(name == null ? "" : name);
        out.writeBoolean(group);
    }
}
