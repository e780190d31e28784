package com.fentabex.pushclient;

import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.util.DataMap;

/**
 * system space
 */
public class SystemSpace {
	/**
	 * create
	 *
	 */
	public static void initialize()
	{
		IRecordStore store=ApplicationContext.createStore();
		try
		{
			store.move("sys");
			// Slots are created only on an empty store, so twenty fixed indexes exist from then on
			// and later loads and saves can address them directly.
			if(store.size()==0)
			{
				DataMap map=new DataMap();
				for(int i=0;i<20;i++)
				{
					// Passing -1 appends a new record, giving the "sys" store twenty empty maps.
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
			// Failures are only printed, so the caller gets an empty or partly filled map instead
			// of an exception.
			if(to==null)to=new DataMap();
			store.move("sys");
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
			store.move("sys");
			// The index must be an existing slot created by initialize.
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
