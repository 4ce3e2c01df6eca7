/*
 * Parses XML into JDOM elements, serializes elements to pretty-printed text, and writes that text
 * as UTF-8 files. Every parse method builds its SAXBuilder through createSAXBuilder and returns
 * the root element, or null after printing the stack trace when JDOM or I/O fails, so callers must
 * check for null. File writes end in writeUTF8String2File, which needs the target directory to
 * exist; the public writers create it first. patchTemplateXml combines these steps: it copies a
 * template file, parses the copy, sets label, time-to-live and form field children from
 * FormFieldDefinition parcelables in a Bundle keyed by each field's id, and writes the document
 * back over the copy.
 */
package com.evberel.helper;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.template.FormFieldDefinition;
import com.evberel.webservice.FileContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class XmlHandling
{
	public static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	// External entities are never resolved, so a parsed document cannot pull in local files or remote content
	private static SAXBuilder createSAXBuilder()
	{
		SAXBuilder oSAXBuilder = new SAXBuilder();
		oSAXBuilder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Returning an empty source rather than null stops SAX from falling back to its
				// default lookup of the system id, so every external DTD or entity reads as empty
				// text.
				return new InputSource(new StringReader(""));
			}
		});
		return oSAXBuilder;
	}

	/**
	 * Builds the target directory under the external storage root, so folder "logs" gives the root
	 * path plus "/logs", creates it when missing and writes the string there as UTF-8. Without
	 * storage permission it only logs a warning and writes nothing.
	 */
	public static void stringToXmlFileWithFileName(String myString, String folder, String filename)
	{
		if(PermissionsHandler.sharedInstance().hasStoragePermission())
		{
			// Only write to external storage when the storage permission was granted
			//----------------------------------------------------------------------------------------------

			String path = Environment.getExternalStorageDirectory().toString() + File.separator + folder;

			SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, saving debug file to " + path);

			File dir = new File(path);
			if (!dir.exists())
			{
				// The mkdirs result is only logged; a failed creation is caught later by the
				// existence check in writeUTF8String2File, which then logs an error instead of
				// writing.
				boolean bMkdirsGing = dir.mkdirs();
				SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, mkdirs ging " + bMkdirsGing + " aus!");
			}

			writeUTF8String2File(dir, filename, myString);
		}
		else
			SIGNificantLog.w("XmlHandling has not saved the xml to a file, because the WRITE_EXTERNAL_STORAGE permission wasn't granted!");
	}

	public static void elementToXmlFileWithFileName(Element myElement, String path, String filename)
	{
		elementToString(myElement);
	}

	/**
	 * Pretty-prints the element, creates the directory given by the absolute path when missing,
	 * and writes the text as UTF-8 to that path and filename.
	 */
	public static void ElementToXmlFileWithAbsoultePathAndFileName(Element myElement, String path, String filename)
	{
		String sXml = elementToString(myElement);

		File dir = new File(path);
		if(!dir.exists())
		{
			boolean bMkdirsGing = dir.mkdirs();
			SIGNificantLog.d("XmlHandling, ElementToXmlFileWithAbsoultePathAndFileName, mkdirs ging " + bMkdirsGing + " aus!");
		}

		writeUTF8String2File(dir, filename, sXml);
	}

	private static void writeUTF8String2File(File dir, String filename, String myString)
	{
		//  Be graceful if the given dir does not exist
		//----------------------------------------------------------------------------------------------
		if (dir.exists())
		{
			try
			{
				File file = new File(dir, filename);
				// Encoding explicitly as UTF-8 keeps the file bytes independent of the platform
				// default charset. Every failure is logged and swallowed, so callers cannot tell
				// whether the write happened.
				FileHandler.writeFile(file, myString.getBytes("UTF-8"));

				SIGNificantLog.d("XmlHandling, writeUTF8String2File, habe datei " + file + " gespeichert!");

			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, FileNotFoundException " + dir + "/" + filename, e);

			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, UnsupportedEncodingException " + dir + "/" + filename, e);
			} catch (IOException e)
			{
				e.printStackTrace();
				SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, IOException " + dir + "/" + filename, e);
			}
		}
		else
		{
			//  Write log when creating the dir was unsuccessful and return
			//----------------------------------------------------------------------------------------------
			SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, unable to create directory " + dir.toString(), null);
		}
	}

	/**
	 * Appends a clone of each attribute in oAttribute2Add whose name, ignoring case, is not yet in
	 * oCompundAttributes. Example: existing [id] plus [ID, name] gives [id, name]. Since added
	 * clones join the list being checked, a later duplicate inside oAttribute2Add is also skipped.
	 */
	public static void mergeAttributes(List<Attribute> oCompundAttributes, List<Attribute> oAttribute2Add)
	{
		for( Attribute oLoopAttr : oAttribute2Add )
		{
			Attribute oAttr2Add = oLoopAttr.clone();
			boolean bAlreadyExists = false;
			for( Attribute oCheckAttr : oCompundAttributes )
				if( oCheckAttr.getName().equalsIgnoreCase(oAttr2Add.getName()) )
				{
					bAlreadyExists = true;
					break;
				}
			if( !bAlreadyExists )
				oCompundAttributes.add( oAttr2Add );
		}
	}

	/**
	 * Parses a complete XML text and passes the document to FromXmlDoc for the root check.
	 */
	public static Element FromXmlString(String getXml)
	{
		SAXBuilder oSAXBuilder = createSAXBuilder();
		try
		{
			return FromXmlDoc( oSAXBuilder.build(new StringReader(getXml)) );

		} catch (JDOMException e)
		{
			e.printStackTrace();
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Returns the document's root element or null; a null document, a document without root
	 * (JDOM2's getRootElement throws IllegalStateException) and the explicit exception below all
	 * end in the shared catch.
	 */
	public static Element FromXmlDoc(Document oDoc)
	{
		try
		{
			Element myRoot = oDoc.getRootElement();
			if(myRoot != null && myRoot.isRootElement())
			{
				return myRoot;
			}
			else
			{

				// Thrown only so the catch below turns this case into a null result like the
				// others.
				throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
			}
		} catch (Exception e)
		{
		    e.printStackTrace();

		}

		return null;
	}
	
	/**
	 * Unlike FromXmlString, this returns the root straight from the built document without going
	 * through FromXmlDoc.
	 */
	public static Element LoadXmlFromFile(StringReader xmlFileStream)
	{
		SAXBuilder oSAXBuilder = createSAXBuilder();

		try
		{
			return oSAXBuilder.build(xmlFileStream).getRootElement();

		} catch (JDOMException | IOException e)
		{
			e.printStackTrace();

		}

		return null;
	}

	public static Element LoadXmlFromFile(InputStream xmlFileStream)
	{

		return LoadXmlConfigFromFile(xmlFileStream);
	}
	
	public static Element LoadXmlConfigFromFile(InputStream xmlFileStream)
	{
		SAXBuilder oSAXBuilder = createSAXBuilder();
		
		try 
		{
			return oSAXBuilder.build(xmlFileStream).getRootElement();
			
		} catch (JDOMException | IOException e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static Element LoadXmlFromFilecontainer(FileContainer myContainer)
	{
		if(myContainer == null)
			return null;
		
		SAXBuilder oSAXBuilder = createSAXBuilder();

		try {
			// Handing the parser raw bytes lets it take the encoding from the XML declaration or
			// byte order mark.
			return FromXmlDoc( oSAXBuilder.build(new ByteArrayInputStream(myContainer.getSourceFileContent())) );

		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 *  Fuer jedes XML Element erst einmal eine String Representation erzeugen
 	 */
	public static String elementToString(Element myElement)
	{
		if( myElement == null )
			return null;

		// JDOM2's outputString for a single element emits only the element, without an XML
		// declaration.
		XMLOutputter oXmlOut = new XMLOutputter();
		oXmlOut.setFormat(Format.getPrettyFormat()); // XML formatiert ausgeben
		return oXmlOut.outputString(myElement);
	}

	/**
	 * The elements are written one after another with no enclosing root element.
	 */
	public static String elementsToString(ArrayList<Element> elemList)
	{
		if( elemList == null )
			return null;

		XMLOutputter oXmlOut = new XMLOutputter();
		oXmlOut.setFormat(Format.getPrettyFormat()); // XML formatiert ausgeben
		return oXmlOut.outputString(elemList);
	}

	/**
	 * Reads WorkstepTimeToLiveInMinutes from the config XML, falls back to the given default on any error.
	 */
	public static int getTimeToLiveFromConfigXML(InputStream xmlFileStream, int defaultTtl)
	{
		int iTtl = defaultTtl;
		try
		{
			Element myDoc = LoadXmlConfigFromFile(xmlFileStream);
			// A null root or missing WorkstepTimeToLiveInMinutes child throws NullPointerException
			// and non-numeric text throws NumberFormatException; both are caught and leave the
			// default. Example: text " 30 " trims to "30" and returns 30.
			iTtl = Integer.valueOf(myDoc.getChild("WorkstepTimeToLiveInMinutes").getTextTrim());
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "DocumentImage, getTimeToLiveFromConfigXML: Error reading file: " + e.toString(), e);
		}

		return iTtl;
	}

	/**
	 * Copies the template file to the destination, takes over title, default TTL and all form field
	 * values from the bundle into its XML and writes the result back to the destination file.
	 */
	// PatchTemplateXML
	public static void patchTemplateXml(Bundle bundle, ClassLoader bundleClassLoader,
										File srcTemplateFile, File destTemplateXMLFile,
										String templateTitle, int machineDefaultTTL)
											throws Exception
	{
		// The destination is both input and output: the template is copied there, parsed from
		// there and finally overwritten there with the patched XML.
		FileHandler.copyUsingGoogleCommonLibrary(srcTemplateFile, destTemplateXMLFile);
		final InputStream templateStream = new FileInputStream(destTemplateXMLFile);
		Element myDoc = LoadXmlConfigFromFile(templateStream);
		// Closing here, before the final write, means the file is no longer held open when it is
		// rewritten; an exception while opening propagates to the caller.
		templateStream.close();		// close stream as quick as possible

		// Needed before getParcelable so the bundle can unmarshal FormFieldDefinition with a
		// loader that knows the class.
		bundle.setClassLoader( bundleClassLoader);

		// If parsing failed, the destination keeps the unmodified copy of the template.
		if( myDoc != null )
		{
			// Definition aus dem Device Vorlagen Titel übernehmen...
			Element oWorkstepLabel = myDoc.getChild("WorkstepLabel");	// Element der Datei template.xml
			if( oWorkstepLabel != null )
				if( templateTitle != null )
					// Insert template title
					oWorkstepLabel.setText(templateTitle);

			// default TTL übernehmen
			if (machineDefaultTTL >= 0)
			{
				// A negative machineDefaultTTL leaves the template's value in place; zero is
				// written as "0".
				Element oWorkstepTimeToLiveInMinutes = myDoc.getChild("WorkstepTimeToLiveInMinutes");
				if (oWorkstepTimeToLiveInMinutes != null)
					oWorkstepTimeToLiveInMinutes.setText(Integer.toString(machineDefaultTTL));
			}


			// die Formfields aus dem Bundle in das Element der XMLDatei übernehmen...
			Element oPdfFormsGroup = myDoc.getChild("pdfForms");	// Element der Datei template.xml
			if( oPdfFormsGroup != null )
			{
				List<Element> pdfFormsGroupList = oPdfFormsGroup.getChildren("pdfFormsGroup");
				if (pdfFormsGroupList != null)
				{
					for(Element loopPdfFormFieldGroup : pdfFormsGroupList)
					{
						// Every child of a group with an id attribute is treated as a field,
						// whatever its element name.
						List<Element> childrenList = loopPdfFormFieldGroup.getChildren();
						for (Element fieldXmlElement : childrenList)
						{
							String fieldId = fieldXmlElement.getAttributeValue("id");
							if (fieldId != null)
							{
								Parcelable objectToRead = bundle.getParcelable(fieldId);
								// Felder, die nicht im Bundle mitgegeben wurden, ueberspringen
								if (objectToRead == null || objectToRead.getClass() != FormFieldDefinition.class)
									continue;

								// The exact class comparison above means subclasses of
								// FormFieldDefinition are skipped too.
								FormFieldDefinition myFormFieldDefinition = (FormFieldDefinition) objectToRead;


								// Feldeistellungen im Element der Datei aktualisieren...
								Element oTmp = fieldXmlElement.getChild("isReadonly");
								// The read-only flag is stored as "1" or "0".
								if (oTmp != null)
									oTmp.setText(myFormFieldDefinition.getReadOnly() ? "1" : "0");

								// Feldinhalte im Element der Datei aktualisieren...
								if (fieldXmlElement.getName().equalsIgnoreCase("textBox"))
								{
									oTmp = fieldXmlElement.getChild("value");
									if (oTmp != null)
										oTmp.setText(myFormFieldDefinition.getValue());
								} else
									// Feldinhalte im Element der Datei aktualisieren...
									if (fieldXmlElement.getName().equalsIgnoreCase("checkBox")) {
										fieldXmlElement.getChild("isChecked").setText(myFormFieldDefinition.getValue());

									} else if (fieldXmlElement.getName().equalsIgnoreCase("radioButton"))
									{
										// All radio buttons in the same pdfFormsGroup with the
										// same groupName get this field's read-only flag, and when
										// the bundle value is not "0" each gets isChecked "0".
										// Example: group buttons A and B, bundle value "1" for B:
										// both become "0", then the line below sets B to "1".
										String sGroupName = fieldXmlElement.getChildTextTrim("groupName");
										if (sGroupName != null && !sGroupName.equals(""))
										{
											List<Element> radioButtons = loopPdfFormFieldGroup.getChildren();
											for (Element radioButton : radioButtons)
											{
												if (radioButton.getName().equalsIgnoreCase("radioButton"))
													if (radioButton.getChildTextTrim("groupName").equals(sGroupName))
													{
														Element oField = radioButton.getChild("isReadonly");
														if (oField != null)
															oField.setText(myFormFieldDefinition.getReadOnly() ? "1" : "0");
														oField = radioButton.getChild("isChecked");
														if (oField != null && !"0".equals(myFormFieldDefinition.getValue()))
															oField.setText("0");
													}
											}
										}

										// Runs after the group loop so the chosen button ends up
										// with the bundle value even though the loop may have reset
										// every button of its group, this one included, to "0".
										fieldXmlElement.getChild("isChecked").setText(myFormFieldDefinition.getValue());

									} else if (fieldXmlElement.getName().equalsIgnoreCase("listBox"))
									{
										// Several selections are joined by a three-character
										// separator; split always returns at least one element, so
										// an empty value gives one empty entry.
										String[] getValues = myFormFieldDefinition.getValue().split("\u00b0\u00b0\u00b0");

										Element isMultiSelectElement = fieldXmlElement.getChild("isMultiSelect");
										boolean bIsMultiselect = false;
										if (isMultiSelectElement != null)
											bIsMultiselect = !isMultiSelectElement.getTextTrim().equals("0");

										if (getValues != null && getValues.length > 0) {
											List<Element> listItems = null;
											Element items = fieldXmlElement.getChild("items");
											if (items != null)
												listItems = items.getChildren("item");

											if (listItems != null) {

												if (bIsMultiselect)
												{
													// Multiselect: first deselect all items, then select each given value
													for (Element loopElement : listItems)
														loopElement.setAttribute("isSelected", "0");

													// A value with no matching item is ignored, and for
													// each value only the first item with that value
													// attribute is selected.
													for (int j = 0; j < getValues.length; j++)
													{
														for (Element loopElement : listItems)
														{
															if (loopElement.getAttributeValue("value").equals(getValues[j]))
															{
																loopElement.setAttribute("isSelected", "1");
																break;
															}
														}
													}
												} else // !bIsMultiselect
												{
													// Single selection uses only the first value.
													// Example: values [B, C] mark item B with "1" and
													// every other item with "0".
													if (getValues.length > 1)
														SIGNificantLog.i("Significant", "createDocumentFromTemplate, updateFormFields: More than 1 values detected for a single selection listbox!");

													for (Element loopElement : listItems)
													{
														if (loopElement.getAttributeValue("value").equals(getValues[0]))
															loopElement.setAttribute("isSelected", "1");
														else
															loopElement.setAttribute("isSelected", "0");
													}
												}
											}
										}
									} else if (fieldXmlElement.getName().equalsIgnoreCase("comboBox"))
									{
										Element items = fieldXmlElement.getChild("items");
										List<Element> combos = null;
										if (items != null)
											combos = items.getChildren("item");

										Element value = fieldXmlElement.getChild("value");
										Element isEditable = fieldXmlElement.getChild("isEditable");

										if (value != null)
										{
											if (combos != null) {
												boolean bFound = false;
												// Each item is compared with the bundle value;
												// matches get isSelected "1" and copy the value into
												// the value element, all others get "0".
												for (Element combo : combos)
													if (combo.getAttributeValue("value").equals(myFormFieldDefinition.getValue())) {
														combo.setAttribute("isSelected", "1");
														value.setText(myFormFieldDefinition.getValue());
														bFound = true;
													} else {
														combo.setAttribute("isSelected", "0");
													}
												// A combo box is editable when its isEditable text
												// is anything other than "0".
												if (!bFound && !isEditable.getTextTrim().equals("0")) {
													// editable combo boxes also take values that are not in the item list
													value.setText(myFormFieldDefinition.getValue());
												}
											} else
												// without items only editable combo boxes take the value
												//----------------------------------------------------------------------------------------------
												if (!isEditable.getTextTrim().equals("0"))
													value.setText(myFormFieldDefinition.getValue());
										}
									}
							}
						}
					}
				}
			}

			// Writes the patched document back under the destination's own parent directory and
			// name, replacing the copied template.
			ElementToXmlFileWithAbsoultePathAndFileName(myDoc, destTemplateXMLFile.getParent(), destTemplateXMLFile.getName());
		}
	}
}
