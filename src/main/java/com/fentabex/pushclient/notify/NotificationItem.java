package com.fentabex.pushclient.notify;

/**
 * Tally of pending alerts for one notification type; id holds that type, not a unique item number.
 */
public class NotificationItem {
    public int count;
    public int id;
    // for now, it only provides user[0] - Object[] { from, subject }
    public Object[] users;
    public String reference; // id
    public int type;
    
    public String toString(){
        return count + "reference";
    }
}
