package com.cyroro.act;

import com.google.appengine.api.datastore.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Extends Serializable, so every implementing class and all its fields must be serializable for
 * instances to be written out.
 */
public interface Item extends Serializable {

	public int getGekIdPref();

	public int getGekMaxId();

	public int getGekOwner();

	public int getGekDupSeq();

	public int getGekIndex();

	/**
	 * Returns an Item so setter calls can be chained, unlike setGekID and setGekReadOnly.
	 */
	public Item setGekIndex(int iIndex);

	public Date getGekCreateTS();

	public Date getGekUpdateTS();

	public long getGekRawUTS();

	public Item setGekCreateTS(Date oCreateDate);

	public Item setGekUpdateTS(Date oUpdateDate);

	public void setGekID(int iID);

	public int getGekID();

	public String getGekKeyField();

	public String getGekKeyValue();

	/**
	 * Declared to throw any Exception, so callers must catch or propagate it.
	 */
	public int formatGekSeq() throws Exception;

	public boolean isGekReadOnly();

	public void setGekReadOnly(boolean bGekReadOnly);

	public String getGekDesc();

	/**
	 * Initialises the values in this object from the same type of the  object passed in as both objects have been built from the
	 * Entity (Datastore that inherits from Map)
	 * 
	 * @param oItem
	 */
	public void gekUpdateValues(Item oItem);

	/**
	 * populate the Item object from an Entity.
	 * 
	 * @param oEntity
	 */
	public Item populateItem(Entity oEntity);

	/**
	 * Populate Key fields from an Entity
	 * 
	 * @param oEntity
	* @return updated Items object
	 */
	public Item populateItemKeys(Entity oEntity);

	public Entity populateEntity();

	public long getGekAdlerSum();

}
