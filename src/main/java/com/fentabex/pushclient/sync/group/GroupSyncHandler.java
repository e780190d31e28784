/*
 * Declares an empty class with no fields or methods.
 */
package com.fentabex.pushclient.sync.group;

public class GroupSyncHandler {

}
