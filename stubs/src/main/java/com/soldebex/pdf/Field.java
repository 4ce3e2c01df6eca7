// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an interactive form
// field (or one widget of it), read from its dictionaries and written through PDFBox's PDField, which also
// makes the appearance.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Field
{
	public static final int e_button = 0;
	public static final int e_check = 1;
	public static final int e_radio = 2;
	public static final int e_text = 3;
	public static final int e_choice = 4;
	public static final int e_signature = 5;
	public static final int e_null = 6;

	public static final int e_read_only = 0;
	public static final int e_required = 1;
	public static final int e_no_export = 2;
	public static final int e_pushbutton_flag = 3;
	public static final int e_radio_flag = 4;
	public static final int e_toggle_to_off = 5;
	public static final int e_radios_in_unison = 6;
	public static final int e_multiline = 7;
	public static final int e_password = 8;
	public static final int e_file_select = 9;
	public static final int e_no_spellcheck = 10;
	public static final int e_no_scroll = 11;
	public static final int e_comb = 12;
	public static final int e_rich_text = 13;
	public static final int e_combo = 14;
	public static final int e_edit = 15;
	public static final int e_sort = 16;
	public static final int e_multiselect = 17;
	public static final int e_commit_on_sel_change = 18;

	/** The /Ff bit (1-based) of each flag above. */
	private static final int[] FF_BITS = { 1, 2, 3, 17, 16, 15, 26, 13, 14, 21, 23, 24, 25, 26, 18, 19, 20, 22, 27 };

	private final PDFDoc doc;
	private final COSDictionary d;

	public Field(Obj d) throws PDFNetException
	{
		this(d != null && d.owner() instanceof PDFDoc ? (PDFDoc) d.owner() : null, d == null ? null : d.dict());
	}

	Field(PDFDoc doc, COSDictionary d)
	{
		this.doc = doc;
		this.d = d;
	}

	static List<COSDictionary> widgetKids(COSDictionary f)
	{
		List<COSDictionary> out = new ArrayList<>();
		COSBase kids = Obj.resolve(f.getDictionaryObject(COSName.KIDS));
		if (kids instanceof COSArray)
		{
			for (COSBase k : (COSArray) kids)
			{
				COSBase kd = Obj.resolve(k);
				if (kd instanceof COSDictionary && !((COSDictionary) kd).containsKey(COSName.T))
				{
					out.add((COSDictionary) kd);
				}
			}
		}
		return out;
	}

	private COSBase inherited(COSName key)
	{
		int depth = 0;
		for (COSDictionary f = d; f != null && depth < 64; f = f.getCOSDictionary(COSName.PARENT), depth++)
		{
			COSBase v = Obj.resolve(f.getDictionaryObject(key));
			if (v != null)
			{
				return v;
			}
		}
		return null;
	}

	/** The field dictionary that holds the name (the widget itself when it is merged with its field). */
	private COSDictionary terminal()
	{
		if (d.containsKey(COSName.T))
		{
			return d;
		}
		COSDictionary p = d.getCOSDictionary(COSName.PARENT);
		return p != null ? p : d;
	}

	private PDField pdField() throws PDFNetException
	{
		String name = getName();
		PDAcroForm form = doc == null ? null : doc.acroForm(false);
		return name == null || form == null ? null : form.getField(name);
	}

	public boolean isValid() throws PDFNetException
	{
		return d != null;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(d, doc);
	}

	public Obj findInheritedAttribute(String key) throws PDFNetException
	{
		return Obj.wrap(inherited(COSName.getPDFName(key)), doc);
	}

	/** The fully qualified name (the /T entries up the /Parent chain, joined by dots), or null. */
	public String getName() throws PDFNetException
	{
		StringBuilder name = null;
		int depth = 0;
		for (COSDictionary f = d; f != null && depth < 64; f = f.getCOSDictionary(COSName.PARENT), depth++)
		{
			String t = f.getString(COSName.T);
			if (t != null)
			{
				name = name == null ? new StringBuilder(t) : name.insert(0, t + ".");
			}
		}
		return name == null ? null : name.toString();
	}

	public int getType() throws PDFNetException
	{
		COSBase ft = inherited(COSName.FT);
		String type = ft instanceof COSName ? ((COSName) ft).getName() : "";
		switch (type)
		{
			case "Tx": return e_text;
			case "Ch": return e_choice;
			case "Sig": return e_signature;
			case "Btn":
				if (getFlag(e_pushbutton_flag))
				{
					return e_button;
				}
				return getFlag(e_radio_flag) ? e_radio : e_check;
			default: return e_null;
		}
	}

	public boolean getFlag(int flag) throws PDFNetException
	{
		COSBase ff = inherited(COSName.FF);
		int bits = ff instanceof COSNumber ? ((COSNumber) ff).intValue() : 0;
		return flag >= 0 && flag < FF_BITS.length && (bits & (1 << (FF_BITS[flag] - 1))) != 0;
	}

	public void setFlag(int flag, boolean value) throws PDFNetException
	{
		COSDictionary t = terminal();
		int bits = t.getInt(COSName.FF, 0);
		int bit = 1 << (FF_BITS[flag] - 1);
		t.setInt(COSName.FF, value ? bits | bit : bits & ~bit);
	}

	public int getMaxLen() throws PDFNetException
	{
		COSBase m = inherited(COSName.MAX_LEN);
		return m instanceof COSNumber ? ((COSNumber) m).intValue() : -1;
	}

	private static String asString(COSBase v)
	{
		if (v instanceof COSString)
		{
			return ((COSString) v).getString();
		}
		if (v instanceof COSName)
		{
			return ((COSName) v).getName();
		}
		if (v instanceof COSBoolean)
		{
			return String.valueOf(((COSBoolean) v).getValue());
		}
		if (v instanceof COSNumber)
		{
			return String.valueOf(((COSNumber) v).floatValue());
		}
		if (v instanceof COSArray)
		{
			StringBuilder sb = new StringBuilder();
			for (COSBase item : (COSArray) v)
			{
				sb.append(sb.length() > 0 ? "," : "").append(asString(Obj.resolve(item)));
			}
			return sb.toString();
		}
		return "";
	}

	public String getValueAsString() throws PDFNetException
	{
		return asString(inherited(COSName.V));
	}

	public String getDefaultValueAsString() throws PDFNetException
	{
		return asString(inherited(COSName.DV));
	}

	/** For check boxes and radio widgets: whether this one is on. */
	public boolean getValueAsBool() throws PDFNetException
	{
		COSBase as = d.getDictionaryObject(COSName.AS);
		if (as instanceof COSName)
		{
			return !COSName.Off.equals(as);
		}
		COSBase v = inherited(COSName.V);
		if (v instanceof COSBoolean)
		{
			return ((COSBoolean) v).getValue();
		}
		return v instanceof COSName && !COSName.Off.equals(v);
	}

	public void setValue(String value) throws PDFNetException
	{
		PDField field = pdField();
		try
		{
			if (field != null)
			{
				field.setValue(value);
			}
			else
			{
				terminal().setItem(COSName.V, new COSString(value));
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot set the value of " + getName(), e);
		}
	}

	/** Several selected items of a list box (an array of strings). */
	public void setValue(Obj values) throws PDFNetException
	{
		PDField field = pdField();
		try
		{
			if (field instanceof PDChoice && values.isArray())
			{
				List<String> list = new ArrayList<>();
				for (int i = 0; i < values.size(); i++)
				{
					list.add(values.getAt(i).getAsPDFText());
				}
				((PDChoice) field).setValue(list);
			}
			else
			{
				terminal().setItem(COSName.V, values.cos());
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot set the value of " + getName(), e);
		}
	}

	/** Turns this check box, or this radio widget, on or off. */
	public void setValue(boolean on) throws PDFNetException
	{
		String onState = onState(d);
		COSDictionary t = terminal();
		COSName value = on && onState != null ? COSName.getPDFName(onState) : COSName.Off;
		t.setItem(COSName.V, value);
		List<COSDictionary> widgets = widgetKids(t);
		if (widgets.isEmpty())
		{
			widgets = Collections.singletonList(t);
		}
		boolean single = getType() == e_radio && !getFlag(e_radios_in_unison);
		for (COSDictionary w : widgets)
		{
			String state = onState(w);
			boolean wOn = on && state != null && (single ? w == d : state.equals(onState));
			w.setItem(COSName.AS, wOn ? COSName.getPDFName(state) : COSName.Off);
		}
	}

	/** The name of the "on" appearance state of a widget, or null. */
	private static String onState(COSDictionary widget)
	{
		COSDictionary ap = widget.getCOSDictionary(COSName.AP);
		if (ap == null)
		{
			return null;
		}
		COSBase n = Obj.resolve(ap.getDictionaryObject(COSName.N));
		if (n instanceof COSDictionary && !(n instanceof COSStream))
		{
			for (COSName key : ((COSDictionary) n).keySet())
			{
				if (!COSName.Off.equals(key))
				{
					return key.getName();
				}
			}
		}
		return null;
	}

	public void refreshAppearance() throws PDFNetException
	{
		PDField field = pdField();
		if (field == null)
		{
			return;
		}
		try
		{
			doc.acroForm(false).refreshAppearances(Collections.singletonList(field));
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot refresh the appearance of " + getName(), e);
		}
	}

	/** Gives the field a signature dictionary that the handler signs on the next save. */
	public Obj useSignatureHandler(long handlerId) throws PDFNetException
	{
		if (doc == null)
		{
			throw new PDFNetException("The field has no document");
		}
		COSDictionary sig = doc.signatureDictionary(handlerId);
		terminal().setItem(COSName.V, sig);
		return new Obj(sig, doc);
	}
}
