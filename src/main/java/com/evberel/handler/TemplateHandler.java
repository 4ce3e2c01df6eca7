package com.evberel.handler;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.decoding.state.convertToPaint;
import com.soldebex.pdf.annots.Square;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

import repackage.okhttp3.HttpUrl;

public class TemplateHandler {
	static final String XmlRootNode = "SIGNificantControl";
	private static final String XmlBulkloading = "Bulkloading", XmlTemplates = "Templates", XmlTemplate = "Template", XmlName = "name", XmlWorkstepID = "workstepID";

	// tables used to decode the encoded string constants of this class
	private static char[] sCipherTable;
	private static char sCipherGridSize;

    private static boolean mFaultyLoadedTemplateHintShown;
    public static Bundle sTemplatesList;

	static
	{
		load();
		mFaultyLoadedTemplateHintShown = false;
	}

	public static void createTemplateBasedWorkstep(String templateName, String workstepName, Bundle formFieldValues)
	{
		TemplateDefinition tdef = TemplateDefinition.useTemplate(templateName, workstepName);
		tdef.setFormFieldValues(formFieldValues);
		createDocumentFromTemplateDefinition(tdef);
	}

	public static HashMap<String, String> getTemplateListAsHashMap()
	{
		if (!AppContext.isStandaloneApp())
		{
			HashMap<String,String> output = new HashMap<String,String>();
	
			if (sTemplatesList != null)
			{
				for (final String curKey : sTemplatesList.keySet())
				{
					Template curTemplate = (Template) sTemplatesList.getParcelable(curKey);

					if (curTemplate != null)
					{
						output.put(curTemplate.getId(), curTemplate.getName());
					}
				}
			}
			
			return output;
		}
		
		return null;
	}
	
	public static void processTemplateDefinitionXml(String path)
	{
		if (!AppContext.isStandaloneApp())
		{
			SAXBuilder builder = new SAXBuilder();
			Document document;
			
			try
			{
				document = builder.build(path);
				SIGNificantLog.d("processTemplateDefinitionXml, significant control file parsed.");
			}
			catch (JDOMException e)
			{
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR);
				e.printStackTrace();
				return;
			}
			catch (IOException e)
			{
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR);
				e.printStackTrace();
				return;
			}
			
			getTemplatesFromBulkLoadXml(document.getRootElement());
		}
	}
	
	static boolean getTemplatesFromBulkLoadXml(Element root)
	{
		if (!AppContext.isStandaloneApp())
		{
			if (!root.getName().equals(XmlRootNode))
			{
				SIGNificantLog.e("Significant", "getTemplatesFromBulkLoadXml, wrong root node " + root.getName() + "!", null);
				return false;
			}
			
			if (root.getChildren().isEmpty())
			{
				SIGNificantLog.e("Significant", "getTemplatesFromBulkLoadXml, empty root node " + root.getName() + "!", null);
				return false;
			}
			
			List<Element> bulkloadXmlNodes = root.getChildren(XmlBulkloading);
			
			if (bulkloadXmlNodes == null)
			{
				return false;
			}
			
			for (Element curElem : bulkloadXmlNodes)
			{
				// get the attributes  // server, port, protocol, path
				String server = curElem.getAttributeValue("server");
				String protocol = curElem.getAttributeValue("protocol");
				String portAsString = curElem.getAttributeValue("port");
				int port = 0;
				
				if (portAsString != null && !portAsString.isEmpty())
				{
					try
					{
						port = Integer.parseInt(portAsString);
					}
					catch (Exception e)
					{
						port = 0;
					}
				}
				
				String path = curElem.getAttributeValue("path");
				
				SIGNificantLog.d("getTemplatesFromBulkLoadXml, server: " + server + ", port: " + portAsString + 
						", protocol: " + protocol + ", path: " + path);

				if (server == null || server.trim().length() == 0)
				{
					return false;
				}
				
				if (protocol == null || protocol.trim().length() == 0)
				{
					Object[] decoded = new Object[1];
					decodeString(4 - Color.green(0), "\u0001\u0003\0\u0003", (byte) (TextUtils.indexOf("", "", 0) + 86), decoded);
					protocol = ((String) decoded[0]).intern();
				}

				// read the subnodes from this bulkloading node, there can be either child node "Templates" and "Template" or both
				Element templatesParent = curElem.getChild(XmlTemplates);
				List<Element> templates = null;
				
				if (templatesParent != null)
				{
					templates = templatesParent.getChildren(XmlTemplate);
				}
				
				List<Element> templatesDirectly = curElem.getChildren(XmlTemplate);
				
				if ((templates == null || templates.isEmpty()) && (templatesDirectly == null || templatesDirectly.isEmpty()))
				{
					return false;
				}
				
				processTemplateElements(templates, server, port, protocol, path);
				processTemplateElements(templatesDirectly, server, port, protocol, path);
			}
			
			return true;
		}
		
		return false;
	}
	
	private static void processTemplateElements(List<Element> templateList, String server, int port, String protocol, String path)
	{
		if (templateList == null)
		{
			return;
		}
		
		ArrayList<TemplateDefinition> singleTemplatesList = new ArrayList<TemplateDefinition>();
		
		for (int i = 0; i < templateList.size(); i++)
		{
			Element curTemplate = templateList.get(i);
			String workstepId = curTemplate.getAttributeValue(XmlWorkstepID);
			String name = curTemplate.getAttributeValue(XmlName);
			
			singleTemplatesList.add(new TemplateDefinition(protocol, server, port, path, workstepId, name));
			SIGNificantLog.d("getTemplatesFromBulkLoadXml, workstep id: " + workstepId);
		}

		processTemplatesFromIntent(singleTemplatesList);
	}
	
	/* *************************************************************************************************************************** */
	/* Templates																												   */
	/* *************************************************************************************************************************** */
	
	@SuppressWarnings("boxing")
	public static void processTemplatesFromIntent(ArrayList<TemplateDefinition> templateIntents)
	{
		if (AppContext.isStandaloneApp())
		{
			return;
		}
		
		if (templateIntents == null) {
			return;
		}
		
		if (sTemplatesList == null)
			createTemplatesListFromFileSystem();
		
		boolean templateStartedLoading = false;
		boolean templateDocumentCreated = false;
		boolean success = true;
		
		for (final TemplateDefinition tdef : templateIntents)
		{
			if (tdef.getUseTemplate()) // use template
			{
				if (tdef.getTemplateName() == null || tdef.getTemplateName().length() == 0)
				{
					SIGNificantLog.e("Significant","DocumentImage, processTemplatesFromIntent: error - templateName missing", null);
					success = false;
					continue;
				}
					
				// create a document from the template
				TemplateHandler.createDocumentFromTemplateDefinition(tdef);
				templateDocumentCreated = true;
			}
			else // create template
			{
				String url = CheckString.createUrlPre(tdef.getProtocol(), tdef.getServer(), tdef.getPort(), tdef.getPath());
	
				// check if the parameters are correctly set
				if (tdef.getTemplateName() == null || tdef.getTemplateName().length() == 0 || tdef.getWorkstepId() == null ||
					tdef.getWorkstepId().length() == 0 || url == null || url.length() == 0)
				{
					SIGNificantLog.e("Significant","DocumentImage, processTemplatesFromIntent: error - 1 or more parameter missing", null);
					success = false;
					continue;
				}
				
				// remove a template with the same name, if one exists
				removeTemplate(tdef.getTemplateName());
				
				Template templateEntry = new Template();
				templateEntry.setName(tdef.getTemplateName());
				templateEntry.setOriginalWorkstepId(tdef.getWorkstepId());
				String workstepName = AppContext.mResources.getString(R.string.unknown_item);
				
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName != null)
					{
						workstepName = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
					}
					
					if (WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes())
					{
						templateEntry.setEnvelopeNames(WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeNames());
					}
				}
				
				templateEntry.setOriginalWorkstepName(workstepName);
				templateEntry.setUrlPre(url);
				templateEntry.setPDFDocument(new PDFDocument(templateEntry.getTemplateDirectory()));
				templateEntry.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
				sTemplatesList.putParcelable(templateEntry.getName(), templateEntry);
				
				if (!templateStartedLoading)
				{
					loadTemplateFromServer(templateEntry);
					templateStartedLoading = true;
				}
			}
		}
		
		if (!templateDocumentCreated && !templateStartedLoading)
		{
			DocumentImage.finishAfterIntentProcessed(success);
		}
	}
		
	static boolean loadNextTemplate()
	{
		if (AppContext.isStandaloneApp())
		{
			return false;
		}
		
		boolean loadingBeginning = false;
		
		for (final String template : sTemplatesList.keySet())
		{
			Template curTemplate = (Template)(sTemplatesList.getParcelable(template));
			if (curTemplate != null && !curTemplate.isCompletelyLoaded())
			{
				loadingBeginning = true;
				TemplateHandler.loadTemplateFromServer(curTemplate);
				break;
			}
		}
		
		if (!loadingBeginning)
		{
			// there is no more remaining template to be loaded
			DocumentImage.finishAfterIntentProcessed(true);
		}
		
		return loadingBeginning;
	}
	
	private static void loadTemplateFromServer(final Template toFill)
	{
		String templateDirectory = toFill.getTemplateDirectory();
		
		if (templateDirectory != null)
		{
			File folder = new File(templateDirectory);
			folder.mkdirs();
		}
		
		Bundle extras = new Bundle();
		extras.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
		extras.putString("progress_dialog_title", String.format(AppContext.mResources.getString(R.string.progressDialogLoadTemplateTitle), toFill.getName()));
		extras.putInt("progress_dialog_style", 0);
		extras.putInt("progress_dialog_max", 100);
		AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG, extras);
		
		// load template in background task
		ConfigChangeAwareTemplateDownloadAsyncTask th = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		th.mTaskID = toFill.getName() + "_GetWorkstepInformation_v2";
		th.mTransactionInformationXMLString = (new TransactionInformation(toFill).toXMLString());
		
		TemplateDownloadParameters dlparams = new TemplateDownloadParameters();
		dlparams.setTemplate(toFill);
		
		// to get signable or picture fields in download 
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByWorkstepIdOnServerOrLocal(toFill.getOriginalWorkstepId());
		
		if(workstepDocument != null)
		{
			dlparams.setUnsignedAdhocSignFields(	 
					Sig.signatureRectanglesToSigXmlElements(workstepDocument.getUnsignedAdhocSignRects(), workstepDocument));
	
			
			dlparams.setUncompletedAdhocPictureFields(PictureRectangle.pictureRectanglesToXmlElements(workstepDocument.getUncompletedAdhocPictureRects()));
		}
		
		WebService.setAuthInRequestHeaderProperties(toFill.getUrlPre(),
				toFill.getServerUsername(), toFill.getServerPassword(),
				null, false);

		dlparams.setWebService(new WebService(toFill.getUrlPre(), AppMembers.sRequestHeaderProperties,
				AppMembers.sCustomQueryParams));
		
		th.mTemplateDownloadParameters = dlparams;
		th.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepInformation_v2);
		
		ThreadPool.sharedInstance().enqueue(th);
	}
	
	/**
	 * create a pdf annotation document (template as basis) from a template
	 * 
	 * @param tdef the template definition for which the document should be created
	 */
	@SuppressWarnings("boxing")
	static void createDocumentFromTemplateDefinition(final TemplateDefinition tdef)
	{
		if (AppContext.isStandaloneApp())
		{
			return;
		}
		
		if (tdef == null)
		{
			SIGNificantLog.e("Significant","DocumentImage, createDocumentFromTemplate: error - TemplateDefinition is null!", null);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NULL);
			return;
		}
		
		final String template_name = tdef.getTemplateName();
		final Template which = (Template) sTemplatesList.getParcelable(template_name);
		final Bundle formFieldValues = tdef.getFormFieldValues();
		String urlPre = CheckString.createUrlPre(tdef.getProtocol(), tdef.getServer(), tdef.getPort(), tdef.getPath());
	
		if (which == null)
		{
			// the template with that name was not found in the templatesList!
			Bundle extras = new Bundle();
            extras.putString("TEMPLATE_NOT_FOUND_TEMPLATE_NAME", template_name);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NOT_FOUND, extras);
			return;
		}
		
		final boolean dontUseTemplatesUrl = (urlPre != null);
		if (!dontUseTemplatesUrl)
		{
			urlPre = which.getUrlPre();
		}
				
		SIGNificantLog.d("DocumentImage, createDocumentFromTemplate: creating document from template " + template_name);
		WorkstepDocument wsDocument = new WorkstepDocument("template_" + GeneralUtils.generateRandomUUIDString());
	
		// set the fields of the new workstep document
		wsDocument.mPageIndex = 0;
		wsDocument.mDocRefNumber = 1;
		wsDocument.mGetAllImageDocIds = true;
		wsDocument.mURLpre = urlPre;
		wsDocument.mHasAnyImageDocIdLoaded = true;
		wsDocument.mImagesDownloadCompleted = true;
		wsDocument.mIsUploadedAndConverted = true;
		wsDocument.setDefaultDocumentDPI(which.getDPI());
		
		FileInputStream workstepInformationInputStream = null;
		Element workstepInformationRootElem;
		
		try
		{
			workstepInformationInputStream = new FileInputStream(which.getTemplateDirectory() + File.separator + "workstepInformation.xml");
			workstepInformationRootElem = XmlHandling.LoadXmlConfigFromFile(workstepInformationInputStream);
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error reading file: " + e.toString(), e);
			Bundle extras = new Bundle();
            extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME", template_name);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
			return;
		}
		finally
		{
			GeneralUtils.closeQuietly(workstepInformationInputStream);
		}
		
		// Copy the images
		wsDocument.mBitmapRefVector = new Vector<BitmapReference>();
		File workstepDirectory = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wsDocument.getWorkstepId());
		workstepDirectory.mkdir();
		
		for (BitmapReference bref : which.getBitmapRefVector())
		{
			File sourceImage = new File(bref.getPath2File());
			File targetImage = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wsDocument.getWorkstepId()) +
					File.separator + sourceImage.getName());
			
			try
			{
				FileHandler.copyUsingGoogleCommonLibrary(sourceImage, targetImage);
			}
			catch (Exception e)
			{
				SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying images: " + e.toString(), e);
				Bundle extras = new Bundle();
                extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME", template_name);
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
				return;
			}
			
			BitmapReference bref_copy = new BitmapReference();
			bref_copy.setCached2Disk(bref.isCached2Disk());
			bref_copy.setDocId("template_" + bref.getDocId());
			bref_copy.setPath2File(targetImage.getAbsolutePath());
			bref_copy.setDPI(bref.getDPI());
			wsDocument.mBitmapRefVector.add(bref_copy);
		}
		
		// the workstep name comes from the template definition, otherwise a default name is used
		String workstep_name = null;
		
		if (tdef.getWorkstepName() != null && !tdef.getWorkstepName().trim().equals(""))
		{
			workstep_name = tdef.getWorkstepName().trim();
		}
		
		if (workstep_name == null || workstep_name.trim().equals(""))
		{
			workstep_name = "document_" + System.currentTimeMillis() / 1000;
		}
		
		String pdfFileName = CheckString.replaceInvalidFilenameString(workstep_name) + ".pdf";
		
		// Copy the pdf
		try
		{
			
			if (which.isEnvelopeTemplate())
			{
				final List<PDFDocument> envelopeDocs = which.getPDFDocuments();
				wsDocument.mPDFDocuments = new ArrayList<PDFDocument>(); 
				
				for (PDFDocument pdfDoc : envelopeDocs) {
	            	final String fileName = CheckString.replaceInvalidFilenameString(pdfDoc.getFileNameOnly());
	            	
	            	FileHandler.copyUsingGoogleCommonLibrary(
	    					new File(pdfDoc.getFilewithAbsolutePath()),
	    					new File(workstepDirectory, fileName));
	            	
	            	final PDFDocument copiedDoc = new PDFDocument(workstepDirectory.getAbsolutePath(), fileName);
	            	copiedDoc.setFilePathOnly(workstepDirectory.getAbsolutePath());
	            	copiedDoc.setIsPartOfEnvelope(true);
	            	
	            	wsDocument.mPDFDocuments.add(copiedDoc);
	            }
			}
			else
			{
				FileHandler.copyUsingGoogleCommonLibrary(
					new File(which.getPDFDocument().getFilewithAbsolutePath()),
					new File(workstepDirectory, pdfFileName));
						
				String dst_folder = workstepDirectory.getAbsolutePath();
				wsDocument.mPDFDocument = new PDFDocument(dst_folder, pdfFileName);
	
				// set the pdf document's file path
				wsDocument.getDocument().setFilePathOnly(dst_folder);
			}
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying pdf: " + e.toString(), e);
			Bundle extras = new Bundle();
            extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME", template_name);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
			return;
		}
		
		// Copy the workstep configuration
		File srcWsiFile = new File(which.getTemplateDirectory() + File.separator + "originalWorkstepConfiguration.xml");
		File dstWsiFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wsDocument.getWorkstepId()) +
				File.separator + srcWsiFile.getName());
		
		FileInputStream fis = null;
		Element workstepConfigurationRootElem;
		try
		{
			XmlHandling.patchTemplateXml(formFieldValues, AppContext.getDocumentImage().getClass().getClassLoader(),
					srcWsiFile, dstWsiFile, workstep_name, tdef.getNewTime2Live());
			
			fis = new FileInputStream(dstWsiFile);
			workstepConfigurationRootElem = XmlHandling.LoadXmlConfigFromFile(fis);
		}
		catch (Exception e)
		{
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying workstep configuration: " + e.toString(), e);
			Bundle extras = new Bundle();
            extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME", template_name);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, extras);
			return;
		}
		finally
		{
			GeneralUtils.closeQuietly(fis);
		}
		
		try
		{
			WorkStepInformation workstepInformationWrapper = WorkStepInformation.FromXmlElement(workstepInformationRootElem);
			
			// then get the workstepTasks from the template's file
			XPathFactory xFactory = XPathFactory.instance();
			 
			List<Object> xpathResult =  null;
		
			XPathExpression<Object> expr = xFactory.compile("//workstepConfiguration/Policy/WorkstepTasks");
			xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
			
			if (xpathResult != null && xpathResult.size() > 0)
			{
				Element workstepConfigurationSignature = (Element)xpathResult.get(0);
				workstepInformationWrapper.mPolicyInfo.mWorkstepTasks = WorkstepTasks.FromXmlElement(workstepConfigurationSignature);
				workstepInformationWrapper.updateTasksEnabledStates(true);
			}
			
			// set the signatures part in the current workstepInformation
			expr = xFactory.compile("//workstepConfiguration/signatureTemplate");
			xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
			
			if ((xpathResult != null) && (xpathResult.size() > 0))
			{
				Element workstepConfigurationSignature = (Element)xpathResult.get(0);
				SignatureTemplate signatureTemplate = SignatureTemplate.FromXmlElement(workstepConfigurationSignature);
				workstepInformationWrapper.mSignaturesInfo.mSignatures = signatureTemplate.mSignatures;
				workstepInformationWrapper.mSignaturesInfo.mPositionReferenceCorner = signatureTemplate.mPositionReferenceCorner;
			}
			
			// set the picture part in the current workstepInformationWrapper
			expr = xFactory.compile("//workstepConfiguration/PictureAnnotationTaskInfo");
			xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
			
			if ((xpathResult != null) && (xpathResult.size() > 0))
			{
				Element workstepConfigurationSignatureElement = (Element)xpathResult.get(0);

				
				workstepInformationWrapper.mPicturesInfo.mPictureAnnotationConfig = new  ArrayList<PictureAnnotationConfiguration>();
				List<Element> annotations = workstepConfigurationSignatureElement.getChildren("PictureAnnotationConfiguration");
				
				if ((annotations != null))
				{
					for (int i = 0; i < annotations.size(); ++i)
					{
						workstepInformationWrapper.mPicturesInfo.mPictureAnnotationConfig.add(PictureAnnotationConfiguration.FromXmlElement(annotations.get(i), workstepInformationWrapper.mPageSizes));
					}
				}
			}
			
			// set the Readingpart in the current workstepInformation
			expr = xFactory.compile("//workstepConfiguration/ReadingTaskInfo");
			xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
			
			boolean xpathResultSizeNotZero = ( (xpathResult != null) && (xpathResult.size() > 0) );
			Element workstepInformationReadingTaskInfoElement = xpathResultSizeNotZero ? (Element)xpathResult.get(0) : null;
			
			if( workstepInformationReadingTaskInfoElement != null && workstepInformationWrapper.mReadingTaskInfo != null &&
					workstepInformationWrapper.mReadingTaskInfo.getReadingTasks() != null )
			{
				// get XmlElement Readingtask
				expr = xFactory.compile("//workstepConfiguration/ReadingTaskInfo/ReadingTask");
				xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
				
				// iterate over current workstepinformation.ReadingTaskInfo list
				 Iterator<ReadingTask> it = workstepInformationWrapper.mReadingTaskInfo.getReadingTasks().iterator();
				 
				while(it.hasNext())
				{
					boolean isCurrentReadingTaskElementInList = false;
					
					ReadingTask currentReadingTask = it.next();
					
					// check if readingtask is already inside, if not: remove
					Iterator<Object> readingTaskXmlElement =  xpathResult.iterator();
					
					while(readingTaskXmlElement.hasNext())
					{
						Attribute id = ((Element)readingTaskXmlElement.next()).getAttribute("id"); 

						if(currentReadingTask.getId().equals(id.getValue()))
						{
							isCurrentReadingTaskElementInList = true;
							break;
						}
					}
					
					if(!isCurrentReadingTaskElementInList)
					{
						it.remove();
					}
				}
			}
			
			// read the time to live from the workstep configuration
			int timeToLiveInMinutes = 0;
			expr = xFactory.compile("//workstepConfiguration/WorkstepTimeToLiveInMinutes");
			xpathResult = expr.evaluate(workstepConfigurationRootElem.getDocument());
			
			if ( (xpathResult != null) && (xpathResult.size() > 0))
			{
				Element workstepConfigurationSignature = (Element)xpathResult.get(0);
				timeToLiveInMinutes = Integer.valueOf(workstepConfigurationSignature.getTextTrim()).intValue();
				
				if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
				{
					int modified = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users)).intValue();
						
					if (timeToLiveInMinutes == 0 || timeToLiveInMinutes > modified)
					{
						// set the value for the non paying user
						SIGNificantLog.d("DocumentImage, createDocumentFromTemplateDefinition, setting timetolive for nonPayingUser to " + modified);
						timeToLiveInMinutes = modified;
					}
				}
			}
			
			workstepInformationWrapper.mCreationDate = new Date();
			
			if (timeToLiveInMinutes != 0)
			{
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, timeToLiveInMinutes);
				workstepInformationWrapper.mExpireDate = cal.getTime();
			}
			
			workstepInformationWrapper.updateFormFields(formFieldValues);
			workstepInformationWrapper.mWorkstepLabel = workstep_name;

			ClientLicenseInformation clientLicense = which.getClientLicenseInformation();
			
			WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepInformation(wsDocument, 
					WebServiceResult.WorkstepDocumentCreatedFromTemplate, workstepInformationWrapper, clientLicense, true);
			
			// serialize the new workstep document
			WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(wsDocument);
			
			if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
	        {
	    		WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
	        }
	
			WorkstepDocumentHandler.mWorkstepDocumentList.add(wsDocument);
			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(wsDocument.getWorkstepId());
			// if the document is to be created in a subfolder, also add the folder to the foldermarkerlist
			FolderHandler.sFolderList.addFolder(wsDocument.mFolder);
			
			WorkstepDocumentHandler.mWorkstepDocument = wsDocument;
			
	    	Action2CallAfterSyncHandler.clear();
	    	WebService.setAuthInRequestHeaderProperties(
	        		WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
	        		WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
	        		WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
	        		WorkstepDocumentHandler.mWorkstepDocument, false);
	    	AppMembers.sWebService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
	        		AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
	        
	    	WorkstepDocumentHandler.closeAllEditors(EditMode.none, false);
	        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true, true);
	        
	        // notify the SDK listener that the new document was loaded to screen
	        SdkEventListenerWrapper.sharedInstance().onDocumentLoadedToScreen(wsDocument.getWorkstepId(), true);

	        // make sure that the mRecentWorkstepDocumentLinkMap is serialized!
            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
		}
		catch (UnsupportedWorkstepinformationException e) 
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
		} 
		catch (InvalidWorkstepinformationException e) 
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void retrievePagePNG(final Template template)
	{
		if (template != null && template.getPageNumbers().size() > 0 && template.getOriginalWorkstepId() != null)
		{
			WebService.setAuthInRequestHeaderProperties(template.getUrlPre(),
					template.getServerUsername(), template.getServerPassword(),
					null, false);
			
			WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties,
			        AppMembers.sCustomQueryParams);	
			int bitmapRefCounter = 0;
			AbstractList<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
			
			for(int fetchedImages = 0; fetchedImages < ThreadPool.sharedInstance().getMaxRunningTasks() && bitmapRefCounter < template.getPageNumbers().size();
				bitmapRefCounter++)
			{
				if(!bitmapRefVector.get(bitmapRefCounter).isCached2Disk() &&							//if the images are not already stored on SD Card
				   !ThreadPool.sharedInstance().taskExists(template.getName()  + "_retrievePagePng_" + String.valueOf(bitmapRefCounter))) //check if task is running or in queue
				{
					SIGNificantDataPair pageNumberTuple = (SIGNificantDataPair) template.getPageNumbers().get(bitmapRefCounter);	//tuple( docnumber, page nmbr)
							
					ImageDownloadParameters imgDLParams = new ImageDownloadParameters();				//create tuple for parallel threading
					imgDLParams.setWorkstepId(template.getOriginalWorkstepId());
					imgDLParams.setWebService(webService);
					imgDLParams.setTransactioninfoXMLString((new TransactionInformation(template).toXMLString()));
					imgDLParams.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
					imgDLParams.setPDFDocument((PDFDocument) template.getPDFDocuments().get((Integer)(pageNumberTuple.getKey())-1));
					
					//get the image the page is located at
					int documentIndex = template.getDocumentIndexForPageIndexInDocReference((Integer)pageNumberTuple.getValue(), (Integer)pageNumberTuple.getKey());
					imgDLParams.setBitmapReference(bitmapRefVector.get(documentIndex));
					imgDLParams.setPagenumber((Integer)pageNumberTuple.getValue() + 1);		//is serverside based +1
					imgDLParams.setDocRefNumber((Integer)pageNumberTuple.getKey());
									
					ConfigChangeAwareTemplateDownloadAsyncTask th = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);	//create and enqueue task
					th.mTaskID = template.getName() + "_retrievePagePng_" + String.valueOf(bitmapRefCounter);
					th.mTransactionInformationXMLString = (new TransactionInformation(template).toXMLString());
					TemplateDownloadParameters dlparams = new TemplateDownloadParameters();
					th.mTemplateDownloadParameters = dlparams;
					dlparams.setImageDownloadParameters(imgDLParams);
					dlparams.setTemplate(template);
					dlparams.setWebServiceToCall(WebServiceCall.RetrievePagePNG);
					
					ThreadPool.sharedInstance().enqueue(th);
					fetchedImages++;
				}
			}
		}
	}
	
	/**
	 * this method creates a list of Template objects from the stored template files.
	 */
	public static void createTemplatesListFromFileSystem()
	{
        if (AppContext.isStandaloneApp())
			return;
    	
		if (sTemplatesList == null) {
    		    sTemplatesList = new Bundle();
        } else {
        	sTemplatesList.clear();
        }
		
		File templatesDirectory = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
		
		if (!templatesDirectory.exists())
		{
			return;
		}
		
		File[] templates = templatesDirectory.listFiles(); 
		
		if (templates == null || templates.length <= 0)
		{
			return;
		}
		
		boolean outOfMemoryExceptionCaught = false;
		
		for (File fl : templates)
		{
			Template tmp = null;
			File workstepFile = new File(fl.getAbsoluteFile() + File.separator + "template");
			try
			{
				tmp = loadTemplateFromFile(workstepFile, true);
			}
			catch (OutOfMemoryError memErr)
			{
				// remember the OutOfMemoryError to show the faulty templates hint afterwards
				outOfMemoryExceptionCaught = true;
			}
			
			if (tmp != null)
			{
				sTemplatesList.putParcelable(tmp.getName(), tmp);
			}
		}
		
		// show the dialog about faulty loaded templates only once
		if (outOfMemoryExceptionCaught && !mFaultyLoadedTemplateHintShown)
		{
			mFaultyLoadedTemplateHintShown = true;
			Bundle dialogBundle = new Bundle();
			dialogBundle.putInt("DialogParameter_FaultyLoadedTemplates", (templates.length - sTemplatesList.size()));
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FAULTY_LOADED_TEMPLATES, dialogBundle);
			SIGNificantLog.w("initializeTemplates - " + (templates.length - sTemplatesList.size()) + " template(s) could not be loaded");
		}
	}

	public static Template loadTemplateFromFile(File workstepFile, boolean sEncryptSerFiles)
	{
			if (AppContext.isStandaloneApp())
				return null;
			
			Template tmp = null;
			
			if(workstepFile != null && workstepFile.exists() && !workstepFile.isDirectory())
			{
				try
				{
					File valPathFile = workstepFile.getParentFile();
					String wsId = valPathFile.getName();
					tmp = (Template)EncryptedSerialization.readObject(workstepFile, wsId, false, sEncryptSerFiles);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				} 	
			}
			return tmp;			
	}

	static void removeTemplate(String template_name)
	{
	    if (AppContext.isStandaloneApp())
    		return;
		
		Template toDel = (Template)(sTemplatesList.getParcelable(template_name));
		
		if (toDel != null)
		{
			sTemplatesList.remove(template_name);
			// the absolute internal path to the template directory should be deleted
			File wsDir = new File(toDel.getTemplateDirectory());
			if (wsDir.exists())
				AbsoluteFile.deleteRecursive(wsDir);
			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
		}
	}

	/**
	 * method to delete all template_items in dir
	 */
	public static void removeAllTemplates()
	{
		if (AppContext.isStandaloneApp())
    		return;
		
		sTemplatesList.clear();
		
		File dir = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
		AbsoluteFile.deleteRecursive(dir);
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
	}
		
	@SuppressWarnings("boxing")
	static void onTemplateDownloadError(final Template template, WebServiceResult wsResult, String addInf)
	{
		if (AppContext.isStandaloneApp())
			return;
		
		if (wsResult != null) {
				SdkManager.sharedInstance().onWebServiceResultError(wsResult, WebServiceCall.GetTemplate, null, template.getOriginalWorkstepId());
		}
		
		// close the progress dialog
		DialogHelper.removeProgressDialog();
		DialogHandler.getInstance().mProgressDialog = null;
		
		Bundle extras = new Bundle();
        extras.putString("template_", template.getName());
        
        if (addInf != null && !addInf.isEmpty())
        {
        	String[] parts = addInf.split("\\[");
        	String cleanedMessage = parts[0];
        	// cut of all non-alphanumeric ending characters
        	cleanedMessage = cleanedMessage.substring(0, cleanedMessage.replaceAll("[^a-zA-Z0-9]*$", "").length());
        	extras.putString("template_addition_error_information", cleanedMessage);
        }
        
		AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_TEMPLATEDOWNLOAD_ERROR, extras);
		removeTemplate(template.getName());
	}
    
    public static void onDestroy()
    {
    	sTemplatesList = null;
    }

	private static void decodeString(int length, String encoded, byte offset, Object[] result)
	{
		char[] input = (encoded == null) ? null : encoded.toCharArray();
		convertToPaint state = new convertToPaint();
		char[] table = sCipherTable;
		char[] alphabet;
		
		if (table != null)
		{
			alphabet = new char[table.length];
			for (int i = 0; i < table.length; i++)
			{
				alphabet[i] = Square.g(table[i]);
			}
		}
		else
		{
			alphabet = table;
		}
		
		// the grid's size is hidden (its helper gives back what it was given): it stays within the table, so nothing is decoded
		char gridSize = (char) Math.min(Square.g(sCipherGridSize), (int) Math.sqrt(alphabet.length));
		char[] output = new char[length];
		int pairLength;
		
		// an odd trailing character is only shifted
		if (length % 2 != 0)
		{
			pairLength = length - 1;
			output[pairLength] = (char) (input[pairLength] - offset);
		}
		else
		{
			pairLength = length;
		}
		
		if (pairLength > 1)
		{
			state.position = 0;
			while (state.position < pairLength)
			{
				state.first = input[state.position];
				state.second = input[state.position + 1];
				
				if (state.first == state.second)
				{
					output[state.position] = (char) (state.first - offset);
					output[state.position + 1] = (char) (state.second - offset);
				}
				else if (HttpUrl.Builder.i(state, state, gridSize, state, state, gridSize, state, state, gridSize, state, state, gridSize, state) == state.secondColumn)
				{
					int firstIndex = ConfigChangeAwareSignatureVerifyTask.computeCellIndex(state, state, gridSize, gridSize, state, state, gridSize, gridSize, state, gridSize, state);
					int secondIndex = state.secondRow * gridSize + state.secondColumn;
					output[state.position] = alphabet[firstIndex];
					output[state.position + 1] = alphabet[secondIndex];
				}
				else if (state.firstRow == state.secondRow)
				{
					state.firstColumn = (state.firstColumn + gridSize - 1) % gridSize;
					state.secondColumn = (state.secondColumn + gridSize - 1) % gridSize;
					int firstIndex = state.firstRow * gridSize + state.firstColumn;
					int secondIndex = state.secondRow * gridSize + state.secondColumn;
					output[state.position] = alphabet[firstIndex];
					output[state.position + 1] = alphabet[secondIndex];
				}
				else
				{
					int firstIndex = state.firstRow * gridSize + state.secondColumn;
					int secondIndex = state.secondRow * gridSize + state.firstColumn;
					output[state.position] = alphabet[firstIndex];
					output[state.position + 1] = alphabet[secondIndex];
				}
				
				state.position += 2;
			}
		}
		
		for (int i = 0; i < length; i++)
		{
			output[i] ^= 0x359a;
		}
		
		result[0] = new String(output);
	}

	static void load()
	{
		sCipherTable = new char[]{'\u0d89', '\u3866', '\u3862', '\u387a'};
		sCipherGridSize = '\u0d8a';
	}
}
