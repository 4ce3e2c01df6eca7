package com.evberel.enums;

/**
 * Types of pdf form fields.
 */
public enum PdfFormFieldType
{
	/**
	 * Names are lower camel case, unlike most enums in this package.
	 */
	textBox,
	checkBox,
	radioButton,
	listBox,
	comboBox
}
