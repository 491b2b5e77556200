/*
 * Gathers device contacts as parallel arrays of names and either e-mail addresses or phone numbers
 * for callers to read after a search. SetActivity must be called first, since each search queries
 * the activity's ContentResolver. FindEmailContacts and FindPhoneContacts each reset all stored
 * results, read matching rows into a TreeMap keyed by display name, then copy its keys and values
 * into lists that the Get*Array methods turn into arrays. All state is static; the s_instance
 * created when the class loads runs the constructor, which initialises the lists.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class iglContactManager 
{        
	/**
	 * Must be set by SetActivity before either search runs.
	 */
	private static iglActivity s_activity = null;

	private static List<String> m_contactNames ;
	private static List<String> m_contactEmails ;
	private static List<String> m_contactPhones ;
	/**
	 * Keyed by display name in String natural order, so each name appears once and the arrays
	 * follow that order rather than the query's.
	 */
	private static Map<String, String> m_contacts;
			
	
	public static void SetActivity( iglActivity activity )
	{
		s_activity = activity;
	}
	
	
	public static iglContactManager s_instance = new iglContactManager( );
	
	private iglContactManager()
	{
		ClearJavaContacts();
	}


	@SuppressLint("InlinedApi")
	static public boolean FindEmailContacts()
	{		
		// Resetting also empties the phone list, so after this call GetContactPhoneArray returns
		// an empty array.
		ClearJavaContacts();
		
        ContentResolver cr = s_activity.getContentResolver();
        String[] PROJECTION = new String[] 
        {
        	ContactsContract.CommonDataKinds.Email._ID,
        	ContactsContract.Contacts.DISPLAY_NAME,
        	ContactsContract.Contacts.PHOTO_ID,
        	ContactsContract.CommonDataKinds.Email.DATA,
        	ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };
        // Rows whose name has no '@' come first, then rows are ordered by name, then by address
        // ignoring case.
        String order = "CASE WHEN " 
        	+ ContactsContract.Contacts.DISPLAY_NAME 
        	+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, " 
        	+ ContactsContract.Contacts.DISPLAY_NAME 
        	+ ", " 
        	+ ContactsContract.CommonDataKinds.Email.DATA 
        	+ " COLLATE NOCASE";
        // Excludes rows whose address is empty or null.
        String filter = ContactsContract.CommonDataKinds.Email.DATA 
        	+ " NOT LIKE ''";

        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
                PROJECTION, filter, null, order);
        if(cur == null)
        {
        	// False only when the query gives no cursor; an empty result still returns true with
        	// empty arrays.
        	return false;
        }
        
        if(cur.getCount() > 0) 
        {
            while(cur.moveToNext()) 
            {
	        	String name = "";
	        	if (Build.VERSION.SDK_INT >= 11)
	        	{
	        		name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
	        	}else
	        	{
	        		name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        	}
	            String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

	            // Addresses shorter than 3 characters are skipped, as are rows without a name and rows
	            // whose name equals the address.
	            if(email != null && email.length() >= 3 && name != null && name.compareTo(email) != 0)
	            {
	            	// A later row with the same name replaces the earlier one, so the last address
	            	// in query order is kept; Bob with a@x and b@x keeps b@x.
	            	m_contacts.put(name, email);
	            }
            }
        }
        cur.close();
        
        // A TreeMap's keySet and values iterate in the same key order, so index i of the names
        // list matches index i of the e-mail list.
        Iterator iter = m_contacts.keySet().iterator();
        while(iter.hasNext()) 
        {
            String key = (String) iter.next();
            m_contactNames.add(key);
        }
        
        Iterator iter2 = m_contacts.values().iterator();
        while(iter2.hasNext()) 
        {
            String key = (String) iter2.next();
            m_contactEmails.add(key);
        }
        
        return true;
	}
	
	@SuppressLint("InlinedApi")
	static public boolean FindPhoneContacts()
	{		
		// Also empties the e-mail list, so results of the two kinds never exist together.
		ClearJavaContacts();
		
        ContentResolver cr = s_activity.getContentResolver();
        String[] PROJECTION = new String[] 
        {
        	ContactsContract.CommonDataKinds.Phone._ID,
        	ContactsContract.Contacts.DISPLAY_NAME,
        	ContactsContract.Contacts.PHOTO_ID,
        	ContactsContract.CommonDataKinds.Phone.DATA,
        	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        	ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        String order = "CASE WHEN " 
        	+ ContactsContract.Contacts.DISPLAY_NAME 
        	+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, " 
        	+ ContactsContract.Contacts.DISPLAY_NAME 
        	+ ", " 
        	+ ContactsContract.CommonDataKinds.Phone.NUMBER 
        	+ " COLLATE NOCASE";
        String filter = ContactsContract.CommonDataKinds.Phone.NUMBER 
        	+ " NOT LIKE ''";

        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                PROJECTION, filter, null, order);
        if(cur == null)
        {
        	return false;
        }
        
        if(cur.getCount() > 0) 
        {
            while(cur.moveToNext()) 
            {
	        	String name = "";
	        	if (Build.VERSION.SDK_INT >= 11)
	        	{
	        		name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
	        	}else
	        	{
	        		name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        	}
	            String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

	            // Numbers shorter than 9 characters are skipped, as are rows without a name.
	            if(phoneNumber != null && phoneNumber.length() >= 9 && name != null && name.compareTo(phoneNumber) != 0)
	            {
	            	// Same-name rows keep the last number in query order, as in FindEmailContacts.
	            	m_contacts.put(name, phoneNumber);
	            }
            }
        }
        cur.close();
        
        Iterator iter = m_contacts.keySet().iterator();
        while(iter.hasNext()) 
        {
            String key = (String) iter.next();
            m_contactNames.add(key);
        }
        
        // Filled in key order, so it lines up index by index with m_contactNames.
        Iterator iter2 = m_contacts.values().iterator();
        while(iter2.hasNext()) 
        {
            String key = (String) iter2.next();
            m_contactPhones.add(key);
        }
        
        return true;
	}
	
	/**
	 * Returns a new array on each call, empty before any search or after a search of the other
	 * kind.
	 */
	static public String[] GetContactNameArray( )
	{
		return m_contactNames.toArray(new String[m_contactNames.size()]);
	}
	
	static public String[] GetContactEmailArray( )
	{
		return m_contactEmails.toArray(new String[m_contactEmails.size()]);
	}
	
	static public String[] GetContactPhoneArray( )
	{
		return m_contactPhones.toArray(new String[m_contactPhones.size()]);
	}

	/**
	 * Replaces the containers with new empty ones rather than clearing the old ones.
	 */
	private static void ClearJavaContacts( )
	{
		m_contactNames = new ArrayList<String>();
		m_contactEmails = new ArrayList<String>();
		m_contactPhones = new ArrayList<String>();
		m_contacts = new TreeMap<String, String>();
	}
}
