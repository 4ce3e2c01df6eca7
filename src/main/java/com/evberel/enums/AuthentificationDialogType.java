package com.evberel.enums;

/**
 * Why the authentification dialog is shown.
 */
public enum AuthentificationDialogType
{
	/**
	 * Plain cases without data; only the constant tells the dialog apart.
	 */
	SessionAuthentification,
	AppSessionAuthentification,
	SignOnPhoneAuthentifcation
}
