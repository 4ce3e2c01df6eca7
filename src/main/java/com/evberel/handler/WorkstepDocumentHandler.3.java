package com.evberel.handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.dialog.GenericSimpleDialog;
import java.util.ArrayList;

public class WorkstepDocumentHandler
{
	private static int delete = 1;
	public static WorkstepDocument mWorkstepDocument;
	private static int deleteAll;

	public static void loadWorkstepDocumentFromUri(Intent intent, Uri url, boolean replaceExistingWorkstep, boolean appStartedFromNotification)
	{
		if(url != null)
		{
			String urlScheme = url.getScheme();
			if (urlScheme != null)
			{
				// check if license activation is required
				if(url.toString().contains("licenseactivation"))
				{
					if(!AppContext.isClientApp())
					{
						SIGNificantLog.e("This type of license is not available for this app type", null);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
						return;
					}

					String emailAddress = url.getQueryParameter("ActivationEmail");
					LicenseHandler.getLicenseDetailsForUser_v1(UrlUtils.createUrlPreFromQueryParameters(url), emailAddress);
					int licenseCounter = deleteAll + 119;
					delete = licenseCounter % 128;
					if (licenseCounter % 2 == 0)
					{
						int failure = 70 / 0;
					}
					return;
				}

				// check if the URL is valid
				if(!urlScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme))
				{
					int firstSchemeKey = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
					Object[] firstScheme = new Object[1];
					decodeString(null, "", null, firstSchemeKey, firstScheme);
					if(!urlScheme.equalsIgnoreCase(((String) firstScheme[0]).intern()))
					{
						int secondSchemeKey = 127 - (ViewConfiguration.getLongPressTimeout() >> 16);
						Object[] secondScheme = new Object[1];
						decodeString(null, "", null, secondSchemeKey, secondScheme);
						if(!urlScheme.equalsIgnoreCase(((String) secondScheme[0]).intern()))
						{
							SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, kein significant scheme: " + urlScheme);

							ArrayList<Uri> fileUris = new ArrayList<Uri>();
							fileUris.add(url);

							loadWorkstepFromNonSignificantUri(intent, fileUris, replaceExistingWorkstep, appStartedFromNotification);
							return;
						}
					}
				}

				//url debug output
				SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: " +
				                                "host: " + url.getHost() +
				                                ", Authority: " + url.getAuthority() +
				                                ", Fragment: " + url.getFragment() +
				                                ", LastPathSegment: " + url.getLastPathSegment() +
				                                ", Path: " + url.getPath() +
				                                ", getPathSegments: " + url.getPathSegments() +
				                                ", query: " + url.getQuery());

				String defaultServer = url.getHost();
				Bundle bundle = UrlUtils.splitUri(url);

				String server;
				if(!TextUtils.isEmpty(bundle.getString("server")))
				{
					server = bundle.getString("server");
				}
				else
				{
					server = defaultServer;
				}

				String protocol;
				String defaultProtocol = urlScheme;
				if(!TextUtils.isEmpty(bundle.getString("protocol")))
				{
					protocol = bundle.getString("protocol");
				}
				else
				{
					protocol = defaultProtocol;
				}

				int port = bundle.getInt("portnumber");

				String path = bundle.getString("path");

				Folder folder;
				String urlFolder = bundle.getString("FolderName");
				boolean removeFolderAfterFinish = false;
				String folderName = "Inbox";
				if(urlFolder != null)
				{
					String removeFolderAfterFinishString = url.getQueryParameter("RemoveFolderAfterFinish");
					if(removeFolderAfterFinishString != null &&
					   removeFolderAfterFinishString.equals("True"))
					{
						int removeCounter = delete + 115;
						deleteAll = removeCounter % 128;
						removeFolderAfterFinish = removeCounter % 2 == 0;
					}

					folderName = urlFolder;
				}
				folder = new Folder(folderName, removeFolderAfterFinish);

				if(FolderHandler.sFolderList != null)
				{
					int folderCounter = delete + 97;
					deleteAll = folderCounter % 128;
					FolderHandler.sFolderList.addFolder(folder);
					if (folderCounter % 2 != 0)
					{
						int failure = 22 / 0;
					}
				}

				ArrayList<String> worksteps = new ArrayList<String>(url.getQueryParameters("WorkstepId"));

				ArrayList<Folder> folders = new ArrayList<Folder>();
				for (int i = 0; i < worksteps.size(); i++)
				{
					folders.add(folder);
					int loopCounter = deleteAll + 111;
					delete = loopCounter % 128;
				}

				ArrayList<String> templateNames = new ArrayList<String>(url.getQueryParameters("templateName"));
				if(protocol != null && !protocol.trim().isEmpty() && server != null)
				{
					int checkCounter = delete + 21;
					deleteAll = checkCounter % 128;
					if(!server.trim().isEmpty())
					{
						int sizeCounter = delete + 57;
						deleteAll = sizeCounter % 128;
						if (sizeCounter % 2 != 0)
						{
							worksteps.size();
							throw null;
						}
						if(worksteps.size() > 0)
						{
							if(!templateNames.isEmpty())
							{
								if(TemplateHandler.sTemplatesList == null)
								{
									SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
									TemplateHandler.sTemplatesList = new Bundle();
								}
								ArrayList<TemplateDefinition> templateDefinitions = new ArrayList<TemplateDefinition>();
								for(int i = 0; i < templateNames.size() && i < worksteps.size(); i++)
								{
									String templateName = templateNames.get(i);
									if(templateName != null && templateName.length() != 0)
									{
										SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, template " + templateName + " wird geladen!");
										templateDefinitions.add(new TemplateDefinition(protocol, server, port, path, worksteps.get(i), templateName));
									}
								}
								if(templateDefinitions.size() > 0)
								{
									TemplateHandler.processTemplatesFromIntent(templateDefinitions);
								}
								return;
							}

							WorkstepDocument newWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
							loadWorkstepsFromNewWorkstepList(worksteps, folders, server, port, protocol, path, replaceExistingWorkstep);

							// a single workstep is shown directly, unless the signature view is currently showing
							if(!AppContext.isCurrentActivityCaptureSignature() &&
									worksteps.size() == 1)
							{
								loadWorkstepDocumentToScreen(true, false, true, true);
								return;
							}

							if(newWorkstepDocument != null)
							{
								WorkstepDocumentHandler.mWorkstepDocument = newWorkstepDocument;
								loadWorkstepDocumentToScreen(true, false, true, true);
							}
							else
							{
								WorkstepDocumentHandler.mWorkstepDocument = null;
							}
							startWorkstepDownloadInBackground();
							return;
						}
					}
				}
				AppContext.mCurrentActivity.showDialog(28);
			}
			else
			{
				SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			}
		}
		else
		{
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
		}
	}

	public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> fileUris, boolean appStartedFromNotification)
	{
		int beforeCounter = delete + 33;
		deleteAll = beforeCounter % 128;
		loadWorkstepFromNonSignificantUri(null, fileUris, false, appStartedFromNotification);
		int afterCounter = deleteAll + 43;
		delete = afterCounter % 128;
	}
}
