/*
 * Thrown when recipient text fails to parse; info can carry the recipients that were still
 * recovered.
 */
package com.fentabex.pushclient.struct;

public class AddressException extends Throwable  {

    public RecipientInfo[] info;

    public AddressException() 
    {
        
    }
    public AddressException(RecipientInfo[] info)
    {
        this.info = info;
    }
    public AddressException(String msg)
    {   
    }
}
