/*
 * Mutable holder of five public contact strings, each null until assigned.
 */
package com.hp.hpsa.Customers;

public class Customer {

	public String FirstName;
	public String LastName;
	public String Email;
	public String CountryCode;
	public String Phone;
}
