/*
 * Receives dispatched calls through invoke and answers every one with 0; case 0 takes no action,
 * and invoke does not read the ui field.
 */
package com.fentabex.pushclient.facade;

import com.syvino.mobile.lang.DispatchableImpl;
import com.syvino.mobile.lang.IDispatchable;

public class LoginFacade extends DispatchableImpl{
    IDispatchable ui;
    
    public int invoke(
            int what,
            int arg1,
            int arg2,
            int arg3,
            Object context,
            Object sender,
            Object data){
        
        switch (what){
        case 0:
            
            break;
        }
        
        return 0;
    }
}
