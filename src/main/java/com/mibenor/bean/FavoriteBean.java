/*
 * Holds five public favourite strings and has no logic of its own.
 */
package com.mibenor.bean;


public class FavoriteBean {

	public String favorite1;
	public String favorite2;
	public String favorite3;
	public String favorite4;
	public String favorite5;
}
