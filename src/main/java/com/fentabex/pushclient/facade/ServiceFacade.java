/*
 * Handles dispatched calls through invoke, where only what 900001 with arg1 1 does anything, by
 * taking the context object as a LoginInfo. Every call returns 0, and invoke does not touch the
 * stream or login fields.
 */
package com.fentabex.pushclient.facade;

import com.fentabex.pushclient.cli.Stream;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.syvino.mobile.lang.DispatchableImpl;

public class ServiceFacade extends DispatchableImpl {
    Stream stream;
    LoginFacade login;
    
    public static final int USER_SERVICE_START=1000;
 
    public int invoke(
            int what,
            int arg1,
            int arg2,
            int arg3,
            Object context,
            Object sender,
            Object data){
        
        switch (what){
        case 900001:
            switch(arg1){
            case 1:
                {
                // The cast throws ClassCastException when context is some other type, while a null
                // context passes through as null.
                LoginInfo info=(LoginInfo)context;
                
                }
                break;
            }
            break;
        }
                
        return 0;
    }
}
