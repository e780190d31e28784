/*
 * Holds a type number, name and uuid for an attachment, which ComposerInfo stores tab-joined in
 * that order.
 */
package com.fentabex.pushclient.struct;

public class PIMAttachment 
{
    public int type;
    public String name;
    public String uuid;
    
    public PIMAttachment()
    {
        
    }
    public PIMAttachment(int type, String name, String uuid) {
        super();
        this.type = type;
        this.name = name;
        this.uuid = uuid;
    }
    
}
