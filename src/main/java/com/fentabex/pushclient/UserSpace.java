package com.fentabex.pushclient;

import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.util.DataMap;

public class UserSpace {
	/**
	 * create
	 *
	 */
	public static void initialize()
	{
		IRecordStore store=ApplicationContext.createStore();
		try
		{
			store.move("user");
			if(store.size()==0)
			{
				DataMap map=new DataMap();
				for(int i=0;i<20;i++)
				{
					// Twenty empty records are appended so the fixed RID slots below exist before
					// first use.
					store.save(-1L, map);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			store.close();
		}
	}
	
	/**
	 * load
	 * @param index
	 * @param to - pass in null to create a new one
	 * @return DataMap - or to if to is set
	 */
	public static DataMap load(int index, DataMap to)
	{
		IRecordStore store=ApplicationContext.createStore();
		try
		{
			if(to==null)to=new DataMap();
			// The "user" store is separate from the "sys" store, so the same index refers to
			// different records in each.
			store.move("user");
			store.open(index, to);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			store.close();
		}
		return to;
	}
	
	/**
	 * save
	 * @param index
	 * @param from
	 */
	public static void save(int index, DataMap from)
	{
		IRecordStore store=ApplicationContext.createStore();
		try
		{
			store.move("user");
			// Errors are printed and swallowed; the caller cannot tell whether the save succeeded.
			store.save(index, from);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			store.close();
		}
	}	

}
