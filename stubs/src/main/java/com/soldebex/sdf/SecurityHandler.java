// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the permissions that
// the opened document grants.
package com.soldebex.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

public class SecurityHandler
{
	public static final int e_owner = 1;
	public static final int e_doc_open = 2;
	public static final int e_doc_modify = 3;
	public static final int e_print = 4;
	public static final int e_print_high = 5;
	public static final int e_extract_content = 6;
	public static final int e_mod_annot = 7;
	public static final int e_fill_forms = 8;
	public static final int e_access_support = 9;
	public static final int e_assemble_doc = 10;

	private final AccessPermission permission;

	public SecurityHandler(AccessPermission permission)
	{
		this.permission = permission;
	}

	public boolean getPermission(int p)
	{
		switch (p)
		{
			case e_owner: return permission.isOwnerPermission();
			case e_doc_open: return true;
			case e_doc_modify: return permission.canModify();
			case e_print: return permission.canPrint();
			case e_print_high: return permission.canPrintFaithful();
			case e_extract_content: return permission.canExtractContent();
			case e_mod_annot: return permission.canModifyAnnotations();
			case e_fill_forms: return permission.canFillInForm();
			case e_access_support: return permission.canExtractForAccessibility();
			case e_assemble_doc: return permission.canAssembleDocument();
			default: return false;
		}
	}
}
