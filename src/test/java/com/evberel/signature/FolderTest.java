/*
 * Checks folder membership through the static FolderHandler.sFolderList, which setUp replaces with
 * an empty FolderList and tearDown clears, so no folder added in one test is seen by another.
 * copyOf parcels a folder and reads it back, giving a document a separate Folder instance, as
 * documents get in the app. The tests cover matching a document to its folder by name, parcelling
 * a folder, the order and name clashes of the list, and how drawer groups compare.
 */
package com.evberel.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evberel.enums.FileCreationResult;
import com.evberel.handler.FolderHandler;
import com.evberel.helper.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which folder a workstep document is in, through FolderHandler and FolderList: documents keep
 * their own Folder copies, which match the list's folder by name; a document without a folder is
 * in the inbox; the folder list keeps the inbox first and the other folders in name order.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest
{
	@Before
	public void setUp()
	{
		AppContext.mResources = RuntimeEnvironment.getApplication().getResources();
		FolderHandler.sFolderList = new FolderList();
	}

	@After
	public void tearDown()
	{
		// Clearing the static list keeps the folders of these tests out of any later test.
		FolderHandler.sFolderList = null;
	}

	/**
	 * The copy a document gets of its folder when it is parcelled (saved documents get one the same way).
	 */
	private static Folder copyOf(Folder folder)
	{
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(folder, 0);
		// The parcel must be rewound before reading; otherwise reading starts after the written
		// folder. recycle() then hands the parcel back for reuse.
		parcel.setDataPosition(0);
		Folder copy = parcel.readParcelable(Folder.class.getClassLoader());
		parcel.recycle();
		return copy;
	}

	private static WorkstepDocument document(String id, Folder folder)
	{
		WorkstepDocument document = new WorkstepDocument(id);
		document.mFolder = folder;
		return document;
	}

	@Test
	public void aDocumentIsInTheFolderOfItsName()
	{
		Folder contracts = new Folder("Contracts", true);
		FolderHandler.sFolderList.addFolder(contracts);
		// The document holds a copy, not the listed instance, so the match below can only succeed
		// by name.
		WorkstepDocument inContracts = document("a", copyOf(contracts));
		WorkstepDocument withoutFolder = document("b", null);
		WorkstepDocument inUnlistedFolder = document("c", new Folder("Other"));
		ArrayList<WorkstepDocument> documents = new ArrayList<>(Arrays.asList(inContracts, withoutFolder, inUnlistedFolder));

		assertEquals(Arrays.asList(inContracts), FolderHandler.getWorkstepsInFolder(contracts, documents));
		assertEquals(Arrays.asList(withoutFolder), FolderHandler.getWorkstepsInFolder(Folder.inboxFolder, documents));
		// Asking for the inbox also sets the folder of a document that had none to the inbox
		// instance itself.
		assertSame(Folder.inboxFolder, withoutFolder.mFolder);
		// A document whose folder is not in the list is found under no folder, not even under a
		// new Folder of the same name.
		assertTrue(FolderHandler.getWorkstepsInFolder(new Folder("Other"), documents).isEmpty());

		// a renamed folder keeps its documents
		FolderHandler.sFolderList.renameFolder(contracts, "Deals");
		// After renaming Contracts to Deals, the document holding the old copy is still found
		// under the renamed folder, while a new Folder named Contracts finds nothing.
		assertEquals(Arrays.asList(inContracts), FolderHandler.getWorkstepsInFolder(contracts, documents));
		assertTrue(FolderHandler.getWorkstepsInFolder(new Folder("Contracts"), documents).isEmpty());
	}

	@Test
	public void aDocumentsFolderSurvivesParcelling()
	{
		Folder folder = new Folder("Contracts", true);
		Folder read = copyOf(folder);

		assertEquals(folder, read);
		// The second constructor argument true is the flag read back by isDeletedAfterFinish; it
		// and the category colour must survive the parcel.
		assertTrue(read.isDeletedAfterFinish());
		assertEquals(folder.getCategory().getColor(), read.getCategory().getColor());
	}

	@Test
	public void theInboxStaysFirstAndFoldersAreInNameOrder()
	{
		FolderList folders = FolderHandler.sFolderList;
		folders.addFolder(new Folder("beta"));
		folders.addFolder(new Folder("Alpha"));
		folders.addFolder(new Folder("gamma"));

		// Names sort without regard to case (Alpha, beta, gamma), with the inbox ahead of them
		// all.
		assertEquals(Arrays.asList("Inbox", "Alpha", "beta", "gamma"), folders.getFolderNames());
		assertEquals(FileCreationResult.failed_because_already_exists, folders.addFolder(new Folder("Alpha")));
		// Renaming a folder to the inbox name clashes like a duplicate name, while the successful
		// rename below moves gamma to the front of the sorted names.
		assertEquals(FileCreationResult.failed_because_already_exists,
				folders.renameFolder(folders.getFolder("beta"), Folder.getCustomizedInboxName()));
		assertEquals(FileCreationResult.succeeded, folders.renameFolder(folders.getFolder("gamma"), "Aardvark"));
		assertEquals(Arrays.asList("Inbox", "Aardvark", "Alpha", "beta"), folders.getFolderNames());
	}

	@Test
	public void aDrawerGroupIsItsFolderWhateverASearchLeftInIt()
	{
		Folder contracts = new Folder("Contracts");
		WorkstepDocument read = document("a", contracts);
		read.mHasNotBeenViewedAlready = false;
		WorkstepDocumentList group = new WorkstepDocumentList(contracts,
				new ArrayList<>(Arrays.asList(read, document("b", contracts), document("c", contracts))));
		WorkstepDocumentList searchResult = new WorkstepDocumentList(new Folder("Contracts"));
		searchResult.add(read);

		// Three documents, one of them marked as viewed, leave 2 unread.
		assertEquals(2, group.getNumberOfUnreadWorksteps());
		// Groups compare by their folder's name, not by their documents: a search result holding
		// one of the three is still equal.
		assertEquals(group, searchResult);
		assertNotEquals(group, new WorkstepDocumentList(new Folder("Other")));
	}
}
