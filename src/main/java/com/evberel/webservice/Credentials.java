/*
 * Holds a user name and a password as plain strings, set and read through getters and setters;
 * both start out null.
 */
package com.evberel.webservice;

public class Credentials
{
	private String mUsername;
	private String mPassword;

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}
}
