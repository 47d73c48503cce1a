/*
 * Declares one method through which implementors return a long value named getGekAdlerSum.
 */
package com.cyroro.act;

public  interface AdlerSum {
	
	public long getGekAdlerSum();

}
