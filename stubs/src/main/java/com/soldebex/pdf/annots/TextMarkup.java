// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a text markup
// annotation; the code calls only its type constant and the obfuscator's helper u.
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.sdf.Obj;

import java.lang.reflect.Field;

public class TextMarkup extends Annot
{
	public TextMarkup(Obj d) throws PDFNetException
	{
		super(d);
	}

	/**
	 * Obfuscator helper: the decode loops of the callers keep their index in the state and leave this step
	 * to advance it; it decodes nothing. No PDFBox counterpart.
	 */
	public static void u(Object state, Object same)
	{
		step(state, "cursorY", "index");
	}

	/** Adds one to each of the named int fields that the state object has. */
	public static void step(Object state, String... names)
	{
		if (state == null)
		{
			return;
		}
		for (String name : names)
		{
			try
			{
				Field f = state.getClass().getField(name);
				if (f.getType() == int.class)
				{
					f.setInt(state, f.getInt(state) + 1);
				}
			}
			catch (ReflectiveOperationException ignored)
			{
				// the state has no such counter
			}
		}
	}
}
