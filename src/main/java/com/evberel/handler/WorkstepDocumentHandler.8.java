package com.evberel.handler;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.Folder;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class WorkstepDocumentHandler {
    private static int deleteAll = 0;
    private static int delete = 1;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
    public static WorkstepDocument mWorkstepDocument = null;


    public static void loadWorkstepsFromNewWorkstepList(final ArrayList<String> workstepIds,
                                                        final ArrayList<Folder> folders,
                                                        final String server,
                                                        int port,
                                                        final String protocol,
                                                        String path,
                                                        final boolean validateInfoFromPreferences) {
        if (workstepIds == null || workstepIds.isEmpty()) {
            return;
        }

        String strPort;
        if (port > 0) {
            int counter = delete + 111;
            deleteAll = counter % 128;
            if (counter % 2 != 0) {
                throw null;
            }
            strPort = ":" + String.valueOf(port);

        } else {
            strPort = "";
        }
        String pre;
        if (path == null) {
            int counter = deleteAll + 57;
            delete = counter % 128;
            pre = "";
        } else {
            pre = path;
        }
        String urlPre = protocol + "://" + server + (strPort) + (CheckString.addSlash2Path(pre));
        String uploadPath = urlPre + "/WorkstepController.";
        if (mWorkstepDocumentList == null) {
            SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
            mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
        }
        mWorkstepDocument = null;
        boolean alreadyExists = false;
        int index = 0;
        for (final String id : workstepIds) {
            Iterator<WorkstepDocument> iterator = mWorkstepDocumentList.iterator();

            searchLoop:
            while (true) {
                if (iterator.hasNext()) {

                    WorkstepDocument currentWorkstepDocument = iterator.next();
                    if (currentWorkstepDocument.getWorkstepId().equals(id)) {
                        if (currentWorkstepDocument.mURLpre.equalsIgnoreCase(uploadPath)) {
                            SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id " + id + " wurde schon in recent list gefunden, und wird ignoriert!");
                            mWorkstepDocument = currentWorkstepDocument;
                            WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
                            AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                            alreadyExists = true;
                            break;
                        }
                    }
                } else {
                    break searchLoop;
                }
            }

            if (alreadyExists == false) {
                SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + id + " from server url " + urlPre);

                mWorkstepDocument = new WorkstepDocument(id);
                mWorkstepDocument.mPageIndex = 0;
                mWorkstepDocument.mDocRefNumber = 1;
                mWorkstepDocument.mURLpre = uploadPath;
                mWorkstepDocument.mFolder = folders.get(index);

                boolean authInPreferences = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
                        AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));

                SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + authInPreferences);

                if (authInPreferences) {
                    mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;

                } else {
                    mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
                }

                String username = null;
                String password = null;

                if (validateInfoFromPreferences == true) {
                    username = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
                    password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");

                } else {
                    String authLocation = AppMembers.sRequestHeaderProperties.get("Authorization");

                    if (authLocation != null) {
                        int counter = deleteAll + 3;
                        delete = counter % 128;
                        String[] authParams = null;
                        if (counter % 2 == 0) {
                            authParams = authLocation.split(":");
                        } else {
                            authParams = authLocation.split(":");
                        }

                        if (authParams.length > 1) {
                            username = authParams[0];
                            password = authParams[1];
                        }
                    }
                }

                WebService.setAuthInRequestHeaderProperties(urlPre, username, password, mWorkstepDocument, validateInfoFromPreferences);
                AppMembers.sWebService = new WebService(uploadPath, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

                mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                mWorkstepDocument.getDocument().useDefaultNames();

                mWorkstepDocumentList.add(mWorkstepDocument);

                if (FolderHandler.sFolderList != null) {
                    int counter = deleteAll + 5;
                    delete = counter % 128;
                    FolderHandler.sFolderList.addFolder(mWorkstepDocument.mFolder);
                }

                Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

                String schemeWithDoubleSlash = AppMembers.sUrlKeySignificantScheme + "://";
                String host = "app-link.example";
                String link = schemeWithDoubleSlash + host + "?" + "WorkstepId" + "=" + id + "&" + "server" + "=" + server;
                if (port > 0) {
                    link = link + "&" + "port" + "=" + port;
                    int counter = deleteAll + 67;
                    delete = counter % 128;
                }
                if (pre != null && pre.trim().length() > 0) {
                    link = link + "&" + "path" + "=" + pre;
                }
                final Uri uri = Uri.parse(link + "&" + "protocol" + "=" + protocol);

                SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, uri, SyncState.downloading);
                DocumentImage.updateGlobalSyncState();

            } else {
                //workstep is already in worksteplist, so lets update the syncstatus:
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(id, SyncState.downloading);
                DocumentImage.updateGlobalSyncState();

                alreadyExists = false;
            }

            index++;
        }

        if (mWorkstepDocument != null) {
            if (mWorkstepDocument.mWorkstepInfo != null) {
                int counter = delete + 17;
                deleteAll = counter % 128;
                if (mWorkstepDocument.allPageImagesDownloaded()) {
                    startWorkstepDownloadInBackground();
                }
            }
        } else {
            startWorkstepDownloadInBackground();
        }

        int counter = delete + 123;
        deleteAll = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
    }

    /**
     * Loads folders, worksteps, templates and advertisement screens from a bulk-load XML string.
     *
     * @param xmlString
     * @return for client apps whether folders, worksteps or templates were loaded, otherwise whether
     * advertisement screens were loaded; false if the xml could not be read
     */
    public static boolean getWorkstepsFromBulkLoadXMLFileString(String xmlString) {
        int counter = deleteAll + 51;
        delete = counter % 128;
        if (counter % 2 != 0) {
            if (TextUtils.isEmpty(xmlString) == true) {
                return false;
            }
        } else {
            boolean empty = TextUtils.isEmpty(xmlString);
            int failing = 88 / 0;
            if (empty) {
                return false;
            }
        }

        SAXBuilder documentCreator = new SAXBuilder();
        // external entities are not resolved
        documentCreator.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Element rootElement = documentCreator.build(new StringReader(xmlString)).getRootElement();
            WorkstepDocument previousWorkstepDocument = mWorkstepDocument;
            int numberOfWorkstepsLoaded = 0;
            boolean bulkloadFileValid = false;
            boolean folderListModified = false;
            boolean workstepsLoaded = false;
            boolean templatesLoaded = false;

            boolean kioskAdvertisementModeImages = false;

            if (AppContext.isClientApp() == true) {
                counter = delete + 55;
                deleteAll = counter % 128;
                Pair<Integer, Integer> folderWorkstepsLoaded;
                int foldersLoaded;
                if (counter % 2 == 0) {
                    folderWorkstepsLoaded = FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                    if (folderWorkstepsLoaded != null) {
                        counter = delete + 95;
                        deleteAll = counter % 128;
                        foldersLoaded = folderWorkstepsLoaded.first;
                    } else {
                        foldersLoaded = 0;
                    }
                } else {
                    FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                    throw null;
                }

                if (foldersLoaded <= 0 && folderWorkstepsLoaded != null) {
                    counter = deleteAll + 47;
                    delete = counter % 128;
                }
                folderListModified = foldersLoaded > 0 || (folderWorkstepsLoaded != null && folderWorkstepsLoaded.second > 0);
                if (folderListModified) {
                    counter = delete + 59;
                    deleteAll = counter % 128;
                }

                numberOfWorkstepsLoaded = folderWorkstepsLoaded != null ? folderWorkstepsLoaded.second : 0;
                int bulkWorksteps = getWorkstepsFromBulkLoadXML(rootElement);
                numberOfWorkstepsLoaded += bulkWorksteps;
                workstepsLoaded = bulkWorksteps > 0;

                templatesLoaded = TemplateHandler.getTemplatesFromBulkLoadXml(rootElement);
            }

            kioskAdvertisementModeImages = KioskAdvertisementHandler.getAdvertisementScreensFromXML(rootElement);
            if (kioskAdvertisementModeImages == true) {
                try {
                    KioskAdvertisementHandler.startAdvertisementModeActivity();

                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                }
            }

            bulkloadFileValid = (folderListModified == true) || (workstepsLoaded == true) || (templatesLoaded == true);

            if (bulkloadFileValid != true && kioskAdvertisementModeImages != true) {
                Bundle errorDetails = new Bundle();
                boolean emptyFile;

                if (workstepsLoaded) {
                    emptyFile = false;
                } else {
                    counter = delete + 79;
                    deleteAll = counter % 128;
                    emptyFile = true;
                }

                errorDetails.putBoolean("BULKLOAD_ERROR_EMPTY", emptyFile);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR, errorDetails);
            }

            if (numberOfWorkstepsLoaded > 0) {
                // restore the workstep document that was current before loading
                if (previousWorkstepDocument != null) {
                    mWorkstepDocument = previousWorkstepDocument;
                    loadWorkstepDocumentToScreen(true, false, true);

                } else {
                    mWorkstepDocument = null;
                }

                //start workstep download in background:
                startWorkstepDownloadInBackground();
            }

            if (AppContext.isClientApp()) {
                return bulkloadFileValid;
            } else {
                return kioskAdvertisementModeImages;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static int getWorkstepsFromBulkLoadXML(Element rootElement) {
        String rootNodeName = rootElement.getName();

        if (rootNodeName.equals("SIGNificantControl") == false) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + rootElement.getName() + "!", null);
            int counter = delete + 59;
            deleteAll = counter % 128;
            if (counter % 2 != 0) {
                throw null;
            }
            return 0;
        }

        List<Element> currentEntries = rootElement.getChildren();

        if (currentEntries.isEmpty() == true) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + rootElement.getName() + "!", null);
            return 0;
        }

        List<Element> children = rootElement.getChildren("Bulkloading", rootElement.getNamespace());

        if (children != null) {
            int retVal = 0;
            // a bulkloading entry without a valid port keeps the port of the previous entry
            int port = 0;

            for (Element bulkloadingElement : children) {
                String server = bulkloadingElement.getAttributeValue("server");
                String protocol = bulkloadingElement.getAttributeValue("protocol");
                String strPort = bulkloadingElement.getAttributeValue("port");

                if (strPort != null && !strPort.isEmpty()) {
                    int counter = delete + 49;
                    deleteAll = counter % 128;
                    try {
                        if (counter % 2 == 0) {
                            port = Integer.parseInt(strPort);

                        } else {
                            port = Integer.parseInt(strPort);
                        }

                    } catch (Exception e) {
                        // an unparsable port is ignored
                    }
                }

                String path = bulkloadingElement.getAttributeValue("path");

                SIGNificantLog.d("getWorkstepsFromBulkLoadXML, server: " + server + ", port: " + strPort + ", protocol: " + protocol + ", path: " + path);

                if (server == null || server.trim().length() == 0) {
                    return 0;
                }

                if (protocol == null || protocol.trim().length() == 0) {
                    int offset = TextUtils.lastIndexOf("", '0', 0, 0) + 128;
                    String encoded = "\u0083\u0082\u0082\u0081";
                    Object[] out = new Object[1];
                    decryptStringInto(null, encoded, null, offset, out);
                    protocol = ((String) out[0]).intern();
                }

                List<Element> workstepElements1 = null;
                Element element = bulkloadingElement.getChild("Worksteps", rootElement.getNamespace());
                if (element != null) {
                    workstepElements1 = element.getChildren("Workstep", rootElement.getNamespace());
                }

                List<Element> workstepElements2 = bulkloadingElement.getChildren("Workstep", rootElement.getNamespace());

                if (workstepElements1 != null) {
                    int counter = deleteAll + 21;
                    delete = counter % 128;
                    if (counter % 2 == 0) {
                        workstepElements1.isEmpty();
                        ((Object) null).hashCode();
                        throw null;
                    }
                }

                boolean hasWorksteps1 = workstepElements1 != null && workstepElements1.isEmpty() != true;
                if (!hasWorksteps1 && (workstepElements2 == null || workstepElements2.isEmpty())) {
                    continue;
                }

                processWorkstepElements(workstepElements1, server, port, protocol, path);
                processWorkstepElements(workstepElements2, server, port, protocol, path);

                if (workstepElements1 != null) {
                    retVal += workstepElements1.size();
                }

                if (workstepElements2 != null) {
                    int counter = delete + 9;
                    deleteAll = counter % 128;
                    if (counter % 2 != 0) {
                        retVal >>>= workstepElements2.size();
                        continue;
                    }

                    retVal += workstepElements2.size();
                }
            }

            int counter = deleteAll + 73;
            delete = counter % 128;
            return retVal;

        } else {
            return 0;
        }
    }

    static void processWorkstepElements(List<Element> workstepElements,
                                        final String server,
                                        final int port,
                                        final String protocol,
                                        String path) {
        if (workstepElements == null) {
            return;
        }

        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<Folder> folderList = new ArrayList<Folder>();

        for (int i = 0; i < workstepElements.size(); ++i) {
            Element wsEl = workstepElements.get(i);
            Folder currentFolder = null;
            String id = wsEl.getAttributeValue("id");
            idList.add(id);

            String folder = wsEl.getAttributeValue("folder");

            if (TextUtils.isEmpty(folder) == false) {
                currentFolder = FolderHandler.sFolderList.getFolder(folder);

                if (currentFolder == null) {
                    currentFolder = new Folder(folder);
                }

            } else {
                int counter = delete + 59;
                deleteAll = counter % 128;
                currentFolder = Folder.inboxFolder;
            }

            folderList.add(currentFolder);

            if (FolderHandler.sFolderList != null) {
                int counter = delete + 53;
                deleteAll = counter % 128;
                //add anyhow:
                FolderHandler.sFolderList.addFolder(currentFolder);
                if (counter % 2 != 0) {
                    int failing = 11 / 0;
                }
            }

            SIGNificantLog.d("getWorkstepsFromBulkLoadXML, workstep id: " + id);
        }

        loadWorkstepsFromNewWorkstepList(idList, folderList, server, port, protocol, path, true);
    }
}
