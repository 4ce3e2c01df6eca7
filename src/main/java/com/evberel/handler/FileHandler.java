/*
 * Static helpers that move file content between memory, the app's private storage, a public
 * sample-document folder and content providers. Reads into byte arrays go through a heap check
 * first, writes go through writeFile or chunked stream loops, and encrypted object persistence is
 * delegated to EncryptedSerialization. loadFileFromLocalSystem turns a picker Intent or a temp
 * path into a file in the app's files directory, using the copy overload whose flag makes it read
 * from the path and write to the File. copyAllSampleDocsFromRawToDisk refreshes sample documents
 * by comparing digests stored in preferences, and deleteOldAppFiles prunes cached files against
 * WorkstepDocumentHandler's current list. The three public folder path fields are shared static
 * state that onDestroy resets to null.
 */
package com.evberel.handler;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.decoding.support.DecodePosition;
import com.google.common.io.Files;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PdfFormFieldComparator;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.result.LoadMappingResult;

import exceptions.PdfFileTooLargeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * All members are static; the only state is the three folder path fields and the four key
 * characters read by decodeString.
 */
public final class FileHandler {
	/**
	 * saveSignOnPhoneMappingFileToDisc writes this private file and
	 * loadSignOnPhoneOfflineMappingFromDisc reads it back, so both depend on the same constant.
	 */
	private static final String MAPPING_FILE_NAME = "signonphone_mapping.xml";

    // ####################################################################
	// Statics

    public static String sDefaultPublicsigdatafolder = null;
    /**
     * Target folder for copyAllSampleDocsFromRawToDisk; it must be set before that method runs,
     * because new File(null) throws a NullPointerException.
     */
    public static String sPublicsigdatapath = null;
    /**
     * Only reset by onDestroy together with the other two path fields; nothing else in this class
     * reads it.
     */
    public static String sPublicsigdatafolder = null;

    /**
     * Key characters mixed into each round of decodeString; initKeyChars assigns them from the
     * static initializer, so they hold their values before any method of the class can run.
     */
    private static char keyCharA;
    private static char keyCharB;
    private static char keyCharC;
    private static char keyCharD;

    static {
        initKeyChars();
    }

    // ####################################################################
	// Functions
	
	// --------------------------------------------------------------------

	private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        // Reads in 8 KB chunks until read returns -1, so a stream of any length ends up in one
        // array; the caller owns and closes the stream.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = is.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }
	
	// --------------------------------------------------------------------

    private static void checkFileSize(String filePath) throws PdfFileTooLargeException {
        /* If we don't have enough memory then throw exception immediately.
         * We check this here before we try to open and read the file, because
         * reading an even larger file when we run out of memory can crash the app
         * and lock up the device a little bit. So lets just not even starting to
         * read it in the first place when we know that we won't be able to store
         * it in memory anyways.
         * Prevent the OutOfMemoryError from ever being raised.
         */
        long maxHeapSizeMB = Runtime.getRuntime().maxMemory() / 1048576L;
        // All three figures are truncated to whole megabytes by integer division, so anything
        // under 1 MB counts as 0.
        long curHeapSizeMB = Runtime.getRuntime().totalMemory() / 1048576L;
        long curHeapFreeSizeMB = Runtime.getRuntime().freeMemory() / 1048576L;

        long unallowedHeapSizeMB = maxHeapSizeMB - curHeapSizeMB;
        long availableFreeSpaceHeapMB = curHeapFreeSizeMB;
        // Usable heap is the part the VM may still grow into plus what is free now; for example
        // max 256, total 100 and free 20 MB give 156 + 20 = 176 MB.
        long maxUsableHeapMB = unallowedHeapSizeMB + availableFreeSpaceHeapMB;

        // Whole megabytes, truncated: a 2.9 MB file counts as 2 MB and any file under 1 MB as 0,
        // which never fails the check; a missing file has length 0.
        long pdfFileSizeMB = new File(filePath).length() / (1024L * 1024L);

        // be on the safe side and request triple the pdf file size
        float requiredMaxUsableHeapMB = 3 * pdfFileSizeMB;

        // Throws before any stream is opened; with the figures above, a 60 MB file needs 180 MB
        // and fails against 176 MB. The message carries every figure for the log.
        if (maxUsableHeapMB < requiredMaxUsableHeapMB) {
            StringBuilder sb = new StringBuilder();
            sb.append("maxHeapMB: ").append(maxHeapSizeMB);
            sb.append(", curHeapMB: ").append(curHeapSizeMB);
            sb.append(", freeHeapMB: ").append(curHeapFreeSizeMB);
            sb.append(", maxUsableMB: ").append(maxUsableHeapMB);
            sb.append(", pdfMB: ").append(pdfFileSizeMB);
            sb.append(", neededMB: ").append(requiredMaxUsableHeapMB);
            throw new PdfFileTooLargeException(sb.toString());
        }
    }

    // --------------------------------------------------------------------

	public static byte[] fileFromPathToByteArray(String filePath) throws IOException, PdfFileTooLargeException {
        // The size check runs first so a file too large for the heap is never opened; its
        // exception passes straight to the caller.
        checkFileSize(filePath);

        byte[] ret = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            ret = inputStreamToByteArray(fis);
        } finally {
            // Runs on success and failure alike; an IOException from reading still propagates to
            // the caller.
            GeneralUtils.closeQuietly(fis);
        }
        return ret;
    }
	
	// --------------------------------------------------------------------
	
	public static void saveFilecontainer2Disk(File dir, String filename, FileContainer filecontainer) {
		// wenn wir eine Datei für den Workstep haben...
		if (filecontainer.getSourceFileContent() != null) {
            // A container with no content or an empty array writes nothing, so no empty file is
            // created.
            if (filecontainer.getSourceFileContent().length <= 0) {
                return;
            }
		} else {
            return;
        }
		
		// mkdirs also creates missing parents; its result is only logged, and the exists check
		// that follows decides whether anything is written.
		if(!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + mkdirs + " aus!");
		}
		if(dir.exists()) {
			SIGNificantLog.d("WebService, saveFilecontainer2Disk, saving filecontainer file to "+dir+"/"+filename);
			File file = new File(dir.toString(), filename);
			try {
	            // IO errors are only printed, so callers cannot tell whether the file was written.
	            writeFile(file, filecontainer.getSourceFileContent());
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
	}
	
	// --------------------------------------------------------------------

	public static void saveString2Disk(File dir, String filename, String content) {
		if(!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + mkdirs + " aus!");
		}
		if(dir.exists()) {
			SIGNificantLog.d("WebService, saveString2Disk, saving String to "+dir+"/"+filename);
			File file = new File(dir.toString(), filename);
			try {
	            // getBytes uses the platform default charset, so the bytes on disk follow that
	            // setting.
	            writeFile(file, content.getBytes());
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
	}
	
	// --------------------------------------------------------------------

	/**
	 * Writes an InputStream to disk.
	 * For example writing content from the Raw folder.
	 * @param file	absolute file to write
	 * @param is	the InputStream to write
	 * @throws IOException
	 */
	public static void saveResourceFile2Disk(File file, InputStream is) throws IOException {
		// Creates or truncates the target; the caller's stream is closed here after copying, so it
		// must not be reused.
		OutputStream os = new FileOutputStream(file);
		
		byte[] buffer = new byte[1024];
		int length;
		// Copies 1 KB at a time until read delivers no more bytes.
		while((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		
		is.close();
		os.close();
	}
	
	// --------------------------------------------------------------------
	
	/**
	 * Writes a byte array to disk.
	 * @param file			file to write
	 * @param fileAsBytes	file content in byte array
	 * @throws IOException
	 */
	public static void writeFile(File file, byte[] fileAsBytes) throws IOException {
		// A null file or null content turns the call into a silent no-op rather than an error.
		if(file != null && fileAsBytes != null) {
			// createNewFile returns false for an existing file; the FileOutputStream then
			// truncates it, so old content is replaced.
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			os.write(fileAsBytes);
			os.close();
		}
	}

    // --------------------------------------------------------------------

    /**
     * Saves any serializable object to an encrypted file
     * @param o            object to save (must be serializable, see java doc for Serializable)
     * @param strFilePath  the FQ file name and path to save the data to
     * @param strPassword  the encryption password
     * @return  true on success
     */
    public static boolean saveObject2EncryptedFile(Serializable o, String strFilePath, String strPassword) {
        // Returns false without touching disk when any argument is null or the password is blank
        // after trimming.
        if (o != null && strFilePath != null && strPassword != null && strPassword.trim().length() > 0) {

            File file = new File(strFilePath);
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;
            try {
                // Parent folders are created first because FileOutputStream fails in a missing
                // directory; a bare file name has no parent and skips this.
                String strParent = file.getParent();
                if (strParent != null) {
                    File parent = new File(strParent);
                    parent.mkdirs();
                }

                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);

                // The on-disk format is whatever EncryptedSerialization writes;
                // loadObjectFromEncryptedFile reads it back through the same class with the same
                // password.
                EncryptedSerialization.writeObject(o, oos, strPassword);

                // true is returned only after writing finished; the finally block still closes the
                // object stream first and then the file stream.
                return true;
            } catch (Exception e) {
                // Any failure, including a serialization error, ends in false after the stack
                // trace is printed.
                e.printStackTrace();
            } finally {
                GeneralUtils.closeQuietly(oos);
                GeneralUtils.closeQuietly(fos);
            }
        }
        return false;
    }

    // --------------------------------------------------------------------

    /**
     * Loads an object from an encrypted file
     * @param file         file to load from
     * @param strPassword  password used to decrypt
     * @return  the object or null on error (e.g. password wrong or file invalid)
     */
    public static Serializable loadObjectFromEncryptedFile(File file, String strPassword) {
        Serializable signatureDataContainer = null;
        // A missing file or a directory returns null without an attempt to decrypt, the same
        // result a caller sees for a wrong password or unreadable content.
        if (file != null && file.exists() && !file.isDirectory()) {
            try {
                signatureDataContainer = EncryptedSerialization.readObject(file, strPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return signatureDataContainer;
    }

    // --------------------------------------------------------------------

    public static String getMimeType(String url) {
        // The extension comes from the last path segment with fragment and query removed, as
        // getFileExtensionFromUrl does it.
        String fileExtension = getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Locale.Category is available from API 24 on, so older devices fall back to the plain
        // default locale.
        Locale defaultLocale = Build.VERSION.SDK_INT < 24 ? Locale.getDefault() : Locale.getDefault(Locale.Category.DISPLAY);
        // Lower-casing lets "JPG" find the map's "jpg" entry; an extension the map does not know
        // yields null.
        return mime.getMimeTypeFromExtension(fileExtension.toLowerCase(defaultLocale));
    }

    // --------------------------------------------------------------------

    public static String getFileExtensionFromUrl(String url) {
        // Stays "" unless the last path segment contains a dot and matches the allowed character
        // set.
        String ext = "";
        if (!TextUtils.isEmpty(url)) {
            int dotIndex = url.lastIndexOf('#');
            if (dotIndex > 0) {
                url = url.substring(0, dotIndex);
            }
            dotIndex = url.lastIndexOf('?');
            if (dotIndex > 0) {
                url = url.substring(0, dotIndex);
            }
            dotIndex = url.lastIndexOf('/');
            if (dotIndex >= 0) {
                url = url.substring(dotIndex + 1);
            }
            // Segments with any other character, such as an accented letter or a '+', give an
            // empty extension even when they contain a dot.
            if (!url.equals("") && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\u0020]+", url)) {
                // only file names made of those characters are allowed
                int lastIndexOfDot = url.lastIndexOf('.');
                // The extension is what follows the last dot, so "a.tar.gz" gives "gz" and a
                // trailing dot gives "".
                if (lastIndexOfDot >= 0) {
                    ext = url.substring(lastIndexOfDot + 1);
                }
            }
        }
        return ext;
    }

    // --------------------------------------------------------------------

	public static boolean isFileAnImage(String url) {
        String mimetype = getMimeType(url);
        // Any MIME type containing "image" counts; a null type from an unknown extension counts as
        // not an image.
        if (mimetype == null || !mimetype.contains("image")) {
            return false;
        }
        return true;
	}
	
	// --------------------------------------------------------------------

	public static boolean isFileAPdf(String url) {
		String ext = getFileExtensionFromUrl(url);
        // The comparison is exact and case-sensitive, so "x.PDF" returns false, unlike
        // getMimeType, which lower-cases first.
        if (!TextUtils.isEmpty(ext) && ext.equals("pdf")) {
            return true;
		} else {
			return false;
		}
	}
	
	// --------------------------------------------------------------------

	public static void copy(File src, String dst_path, boolean copyToDest) throws IOException {
	    FileInputStream fis = null;
	    FileOutputStream fos = null;

	    try {
		    // With copyToDest false the copy runs from src to dst_path; with true it runs the
		    // other way, reading dst_path and overwriting src.
		    if(!copyToDest) {
	            fis = new FileInputStream(src);
		    } else {
	            fis = new FileInputStream(dst_path);
		    }
		    if(copyToDest) {
	            fos = new FileOutputStream(src);
		    } else {
	            fos = new FileOutputStream(dst_path);
		    }
		    FileChannel inChannel = fis.getChannel();
		    FileChannel outChannel = fos.getChannel();
		    // One channel transfer starting at position 0 over the source's size at this moment.
		    inChannel.transferTo(0, inChannel.size(), outChannel);
	    } catch (IOException e) {
	        e.printStackTrace();
	        // The error is printed and rethrown; the finally block still closes both streams.
	        throw e;
	    } finally {
            GeneralUtils.closeQuietly(fis);
            GeneralUtils.closeQuietly(fos);
	    }
	}
	
	// --------------------------------------------------------------------

	/**
     * Copies the content of the input stream into the given file and closes the
     * input stream afterwards. Errors are only logged.
     *
     * @param in The input stream to copy from.
     * @param fout The file to copy to.
     */
    public static void copy(InputStream in, File fout) {

        FileOutputStream fos = null;

        try {
			// Copies in 4 KB chunks; the output file is created or truncated when the stream
			// opens.
			byte[] buffer = new byte[4096];
			int n;
			fos = new FileOutputStream(fout);
			while ((n = in.read(buffer)) > 0) {
				fos.write(buffer, 0, n);
			}
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(fos);
            GeneralUtils.closeQuietly(in);
        }
    }
	
	// --------------------------------------------------------------------
	
	/**
	 * Copies between the file {@code from} and the path of {@code to}; the direction
	 * depends on {@code copyToDest}, see {@link #copy(File, String, boolean)}.
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public static void copy(File from, File to, boolean copyToDest) throws IOException {
		copy(from, to.getPath(), copyToDest);
	}
	
	

    // --------------------------------------------------------------------

    public static void copyUsingGoogleCommonLibrary(File src, File dst) throws IOException {
        // Guava's Files.copy writes all bytes of src into dst, replacing its content; unlike
        // copy(File, String, boolean), the direction is fixed.
        Files.copy(src, dst);
    }

    // --------------------------------------------------------------------
	
	/**
     * Reads the content of a file into a byte array.
     */
    public static byte[] readFile(File file) throws IOException {
		// Sizing the array from the file length lets readFully fill it in one call; readFully
		// throws EOFException if the file ends before the array is full.
		RandomAccessFile rawReader = new RandomAccessFile(file, "r");
		try {
			long fsize = rawReader.length();
			// Arrays are indexed by int, so a length above Integer.MAX_VALUE is rejected before
			// the cast.
			if (fsize > Integer.MAX_VALUE) {
		      throw new IOException("File size >= 2 GB");
		    }
			byte[] data = new byte[(int)fsize];
			rawReader.readFully(data);
			return data;
		} finally {
            GeneralUtils.closeQuietly(rawReader);
		}
	}
	
	// --------------------------------------------------------------------

	public static String generateSignOnPhoneSigViewBackgroundImage(String filenameNoExt, byte[] backgroundImageByteArray) {
		Bitmap bitmap = null;
        // Decodes the full image, not only its bounds, into a mutable bitmap in the config chosen
        // by Bitmaps; bytes that do not decode give null and the method returns null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmaps.getBestBitmapConfig();
		options.inMutable = true;
		bitmap = BitmapFactory.decodeByteArray(backgroundImageByteArray, 0, backgroundImageByteArray.length, options);

        if (bitmap != null) {
            FileOutputStream fos = null;
            String absolutePath;
			try {
				// The output is always PNG, whatever format the input bytes had, so the name gets
				// the PNG extension from GfxFormats.
				String filenameExt = filenameNoExt + "." + GfxFormats.png;
				// getDir creates the private directory when it is missing; an existing file with
				// the same name is overwritten.
				File dir = AppContext.mContext.getDir("bg_images", Context.MODE_PRIVATE);
				File file = new File(dir, filenameExt);

                fos = new FileOutputStream(file);
				// PNG is lossless and ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				absolutePath = file.getAbsolutePath();
			} catch (Exception e) {
				SIGNificantLog.e("FileHandler", "generateSignOnPhoneSigViewBackgroundImage() threw an error:", e);
				// On a write failure null is returned and the bitmap is not handed to dumpBitmap.
				return null;
			} finally {
                GeneralUtils.closeQuietly(fos);
			}
			Bitmaps.dumpBitmap(bitmap);
			return absolutePath;
		}
		return null;
	}

	// --------------------------------------------------------------------

	public static boolean saveSignOnPhoneMappingFileToDisc(LoadMappingResult mappingResult) {
		// The mapping is stored as the text of its toString in private storage, replacing any
		// earlier copy; true means the bytes were written.
		OutputStream output = null;
		try {
			// we were able to load the mapping for a customer -> save it
            // to disc, because this file is used to load the proper
            // mapping when the phone is offline
			output = AppContext.mContext.openFileOutput(MAPPING_FILE_NAME, Context.MODE_PRIVATE);
			output.write(mappingResult.toString().getBytes());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
            GeneralUtils.closeQuietly(output);
		}
	}

	// --------------------------------------------------------------------

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromDisc() {
        FileInputStream input = null;
        BufferedReader reader = null;
        try {
            String line;
            // A missing file, for example before any mapping was saved, ends in null after the
            // stack trace is printed.
            input = AppContext.mContext.openFileInput(MAPPING_FILE_NAME);
            reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the text is rebuilt as one line and the
            // LoadMappingResult constructor receives that joined string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new LoadMappingResult(sb.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // the stored mapping couldn't be read, no mapping is returned
        } finally {
            GeneralUtils.closeQuietly(input);
        }
        return null;
    }

	// --------------------------------------------------------------------

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromResources() {
		// Same joining of lines as the disk variant, but the source is the mapping bundled as a
		// raw resource.
		InputStream input = AppContext.mResources.openRawResource(R.raw.signonphone_mapping);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new LoadMappingResult(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(input);
        }
        return null;
	}

	
	// --------------------------------------------------------------------
	
	/**
	 * Deletes old App files: the cached workstep folders in recentWorkstepsDir and
	 * the pdf, png and jpg files in the App's files directory, unless they belong
	 * to one of the currently available worksteps.
	 */
	public static void deleteOldAppFiles() {
		// delete all cached workstep folders (only keep folders for the worksteps
		// which are still existing online on the server)
		if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
			return;
		}
		final ArrayList<WorkstepDocument> worksteps = WorkstepDocumentHandler.mWorkstepDocumentList;

		File appWorkstepDir = AppContext.mContext.getDir("recentWorkstepsDir", Context.MODE_PRIVATE);
        // The filter returns true, meaning delete, for every entry whose name matches no workstep
        // id, compared case-insensitively and skipping null list entries; with an empty list every
        // entry is deleted.
        File[] folders = appWorkstepDir.listFiles(new FileFilter() {
            String workstepFolderId;

            @Override
            public boolean accept(File folder) {
                workstepFolderId = folder.getName();
                for (WorkstepDocument ws : worksteps) {
                    if (ws != null && workstepFolderId.equalsIgnoreCase(ws.getWorkstepId())) {
                        return false;
                    }
                }
                return true;
            }
        });

		if (folders != null) {
			for (File folder : folders) {
				if (folder.exists()) {
					// deleteRecursive removes the entry together with its contents.
					AbsoluteFile.deleteRecursive(folder);
				}
			}
		}


		// delete all cached files (except the ones which belong to worksteps/workstepgroups
		// which are still existing online on the server)
		File filesDir = AppContext.mContext.getFilesDir();
		if (filesDir == null) {
			return;
		}

		// A true result means delete; the checks run in order: an image of a current workstep is
		// kept, then any pdf is deleted, then the general cached-image pattern decides.
		File[] files = filesDir.listFiles(new FileFilter() {
            String filename;

            @Override
            public boolean accept(File f) {
                filename = f.getName();
                // don't remove files which are still used as background in the
                // sigview (which are still available on the server/online)
                for (WorkstepDocument ws : worksteps) {
                    // Example: for server id 42, "doc_3_WorkstepId_42_page.png" matches and is
                    // kept, while "doc_3_WorkstepId_7.jpg" falls through to the later checks.
                    String pattern = ".*_\\d+_WorkstepId_" + ws.getWorkstepIdOnServer() + "(_[\\w]+)*\\.(png|PNG|jpg|JPG)";
                    if (filename.matches(pattern)) {
                        return false;
                    }
                }

                // pdf files are removed
                String patternPdfFiles = ".*\\.(pdf|PDF)";
                // Every pdf in the files directory is deleted, including files copied there by
                // loadFileFromLocalSystem.
                if (filename.matches(patternPdfFiles)) {
                    return true;
                }

                // all other files following this pattern can be removed from the directory
                // (these are old files which are not used anymore)
                String patternOldFiles = ".*_\\d+_WorkstepId_.*[\\w]+\\.(png|PNG|jpg|JPG)";
                // Names like "doc_3_WorkstepId_7.jpg" match and are deleted; images without the
                // WorkstepId marker and all other files stay.
                return filename.matches(patternOldFiles);
            }
        });
		if (files != null) {
			for (File f : files) {
				if (f.exists()) {
					// The delete result is ignored; a file that cannot be removed stays until the
					// next call.
					f.delete();
				}
			}
		}
	}
	
	// --------------------------------------------------------------------

	public static void onDestroy() {
		// After this, copyAllSampleDocsFromRawToDisk must not run until sPublicsigdatapath is set
		// again.
		sDefaultPublicsigdatafolder = null;
		sPublicsigdatapath = null;
		sPublicsigdatafolder = null;
	}

	/**
	 * Resolves a picked file to a File in the app's files directory, or returns null for one URI
	 * prefix; unsupported or unreadable sources throw a bare Exception, and oversized ones an
	 * Exception whose message is the FILE_SIZE_EXCEEDED dialog type name.
	 */
	public static File loadFileFromLocalSystem(Intent data, String pathOfTempfileToBeUsed, int maxSize_MB) throws Exception {
		String imageFilePath;
		String imageFileName;
		boolean imageFileMustBeCopied;
		File cameraImage = null;

        // Zero or a negative value means the default limit from resources, parsed as an integer; a
        // non-numeric resource string would throw NumberFormatException.
        if(maxSize_MB <= 0) {
            maxSize_MB = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_max_attachment_size));
        }

		if (data != null) {
			Uri uri = data.getData();
			// The Intent must carry a data URI here, since toString is called on it directly.
			imageFilePath = uri.toString();
			if(TextUtils.isEmpty(imageFilePath)) {
				throw new Exception();
			}
			Object[] decoded = new Object[1];
			// The URI string is compared with a prefix produced by decodeString; on a match the
			// method returns null and nothing is read or copied.
			decodeString("\ub58a\u2a2d\u6837\u2c2d", 4 - (android.os.Process.myPid() >> 22), decoded);
			if(imageFilePath.startsWith(((String) decoded[0]).intern())) {
				return null;
			}
			else if (imageFilePath.startsWith("content://com.google.android.gallery3d") ||
					 imageFilePath.startsWith("content://com.sec.google.android.gallery3d") ||
					 imageFilePath.startsWith("content://com.android.gallery3d") ||
					 imageFilePath.startsWith("content://com.sec.android.gallery3d") ||
					 imageFilePath.startsWith("content://com.microsoft.skydrive.content.external") ||
					 imageFilePath.startsWith("content://com.dropbox.android")) {

                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
                Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();

                // The name comes from the DISPLAY_NAME column of the first result row.
                int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                String displayName = cursor.getString(nameIndex);

                cursor.close();
                // an empty name or the generic name "image.jpg" is replaced by a generated
                // file name, otherwise the part after the last "/" is used
                if(displayName == null || displayName.equals("") || displayName.equals("image.jpg")) {
                    displayName = "";
                } else {
                    // Keeps only the text after the last '/', so "dir/scan.png" gives "scan.png";
                    // a name without '/' stays whole because lastIndexOf returns -1.
                    displayName = displayName.substring(displayName.lastIndexOf("/") + 1, displayName.length());
                }
                if (displayName.equals("")) {
                    // A generated name such as "adhoc_123456789_photo.jpg" for a clock value of
                    // 123456789; it also replaces the generic "image.jpg".
                    displayName = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
                }
                imageFileName = displayName;

                // The copy lies directly in the files directory, and a file with the same name is
                // overwritten.
                cameraImage = new File(AppContext.mContext.getFilesDir(), displayName);

                // --------------------------------------------------
                // copy the content through the content resolver's input stream

                InputStream inputStream = AppContext.mCurrentActivity.getContentResolver().openInputStream(Uri.parse(imageFilePath));
                // Content is streamed from the provider into the local file, so the existence and
                // size checks below run on that copy.
                OutputStream localfileos = new BufferedOutputStream(new FileOutputStream(cameraImage));

                byte bufferFile[] = new byte[2048];
                int lengthFile = 0;
                while ((lengthFile = inputStream.read(bufferFile)) > 0) {
                    localfileos.write(bufferFile, 0, lengthFile);
                }

                // --------------------------------------------------

                localfileos.flush();
                localfileos.close();
                inputStream.close();
                // The local copy already exists, so the copy step at the end is skipped and
                // cameraImage is returned.
                imageFileMustBeCopied = false;
            }
			else if (imageFilePath.startsWith("content://com.google.android.apps.photos.content") ||
					 imageFilePath.startsWith("content://com.android.providers.media.documents") ||
					 imageFilePath.startsWith("content://com.android.providers.downloads.documents") ||
					 imageFilePath.startsWith("content://com.google.android.apps.docs.storage") ||
					 imageFilePath.startsWith("content://com.google.android.apps.docs.files") ||
					 imageFilePath.startsWith("content://com.android.externalstorage.documents")) {

                // Same name handling as the branch above, but these providers are read through a
                // read-only file descriptor instead of openInputStream.
                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
                Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                String displayName = cursor.getString(nameIndex);

                cursor.close();
                // an empty name or the generic name "image.jpg" is replaced by a generated
                // file name, otherwise the part after the last "/" is used
                if(displayName == null || displayName.equals("") || displayName.equals("image.jpg")) {
                    displayName = "";
                } else {
                    displayName = displayName.substring(displayName.lastIndexOf("/") + 1, displayName.length());
                }
                if (displayName.equals("")) {
                    displayName = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
                }
                imageFileName = displayName;

                cameraImage = new File(AppContext.mContext.getFilesDir(), displayName);

                // --------------------------------------------------
                // copy the content through a file descriptor

                ParcelFileDescriptor parcelFileDescriptor = AppContext.mCurrentActivity.getContentResolver().openFileDescriptor(Uri.parse(imageFilePath), "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                InputStream inputStream = new FileInputStream(fileDescriptor);
                InputStream bufferedStream = new BufferedInputStream(inputStream);
                OutputStream localfileos = new BufferedOutputStream(new FileOutputStream(cameraImage));

                byte bufferFile[] = new byte[2048];
                int lengthFile = 0;
                while ((lengthFile = bufferedStream.read(bufferFile)) > 0) {
                    localfileos.write(bufferFile, 0, lengthFile);
                }

                // --------------------------------------------------

                localfileos.flush();
                localfileos.close();
                inputStream.close();
                bufferedStream.close();
                parcelFileDescriptor.close();
                // Like the branch above, the copy ends up in cameraImage and the final copy step
                // is skipped.
                imageFileMustBeCopied = false;
            }
			else {
				// A file: URI already names a local path, so its path part is checked and copied
				// in afterwards.
				if(imageFilePath.startsWith("file:")) {
					imageFilePath = uri.getPath();
					imageFileMustBeCopied = true;
					imageFileName = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.length());
				}
				else if(imageFilePath.startsWith("content:")) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
					// Here the DATA column supplies a filesystem path; a null or empty value means
					// the file cannot be reached and an Exception is thrown.
					Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					imageFilePath = cursor.getString(columnIndex);
					cursor.close();

					if(imageFilePath != null && !imageFilePath.equals("")) {
						imageFileName = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.length());
						imageFileMustBeCopied = true;
					}
					else {
						// the path of the selected file couldn't be read
						throw new Exception();
					}
				}
				else {
					SIGNificantLog.i("Significant", "loadFileFromLocalSystem failed, because unhandled path type. filePath: "+imageFilePath);
					// Any other scheme is logged and rejected.
					throw new Exception();
				}
			}
		}
		else {
			// Without an Intent the given temp file is used, so pathOfTempfileToBeUsed must then
			// be non-null.
			imageFilePath = pathOfTempfileToBeUsed;
			imageFileName = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.length());
			imageFileMustBeCopied = true;
		}

		File img;

		// A path-based source is checked at its original place; a provider source is checked as
		// its local copy.
		if(imageFileMustBeCopied) {
			img = new File(imageFilePath);
		}
		else {
			img = cameraImage;
		}
		if(!img.exists()) {
			SIGNificantLog.i("Significant", "loadFileFromLocalSystem - file does not exist");
			throw new Exception();
		} else if(img.length() > maxSize_MB * 1024L * 1024L) {
            // The limit is in bytes: maxSize_MB 5 gives 5 * 1024 * 1024 = 5242880, so a
            // 5242881-byte file is rejected. The long literal keeps large limits from overflowing
            // int.
            throw new Exception(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString());
		}

		// CheckString replaces characters not allowed in file names before the name becomes the
		// copy target.
		imageFileName = CheckString.replaceInvalidFilenameString(imageFileName);

		if(imageFileMustBeCopied) {
			// the file is copied into the App's files directory; a file which already
			// lies in that directory gets the prefix "new_"
			if(imageFilePath.startsWith(AppContext.mContext.getFilesDir().getAbsolutePath())) {
				// For example, a picked file already at files/scan.png is copied to
				// files/new_scan.png, so source and target are never the same file.
				cameraImage = new File(AppContext.mContext.getFilesDir(), "new_"+imageFileName);
			}
			else {
				cameraImage = new File(AppContext.mContext.getFilesDir(), imageFileName);
			}
		}
		if(imageFileMustBeCopied) {
			// With copyToDest true, copy reads from imageFilePath and writes into cameraImage.
			copy(cameraImage, imageFilePath, true);
		}

		// cameraImage is set on every path that reaches this point; null comes only from the early
		// return for the decoded prefix.
		return cameraImage;
	}
	
	
	// --------------------------------------------------------------------
	
	
	public static void copyAllSampleDocsFromRawToDisk() {
		// Without storage permission the method returns before creating folders or writing
		// anything.
		if(!PermissionsHandler.sharedInstance().hasStoragePermission()) {
			return;
		}
		// Each preference key is this prefix plus a file name and holds the digest last written
		// for that file.
		String md5sumPrefix = AppContext.mResources.getString(R.string.pref_default_sample_pdf_md5sum_prefix);

		File folder = new File(FileHandler.sPublicsigdatapath);
		if(!folder.exists()) {
            // A failed mkdirs shows the folder error dialog but the method goes on; writes into
            // the missing folder then fail and are logged per file.
            boolean mkdirs = folder.mkdirs();
			if(!mkdirs) {
				SIGNificantLog.d("Significant onCreate, mkdirs ging "+mkdirs+" aus!");
				SIGNificantLog.e("Path: "+folder+" does not exist, show error dialog.", new Exception());
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFOLDER_ERROR);
			}
		}

		// read file resources from raw, if activated
        if(AppContext.mResources.getBoolean(R.bool.pref_default_use_evberel_sample_pdfs)) {
            // The two lists are parallel: index i of files, inputStreams and the resource digest
            // array describe the same document, so the array needs at least two entries in this
            // order.
            ArrayList<File> files = new ArrayList<File>();
            ArrayList<InputStream> inputStreams = new ArrayList<InputStream>();
            files.add(new File(folder, "demo_contract_form.pdf"));
            inputStreams.add(AppContext.mResources.openRawResource(R.raw.demo_contract));
            files.add(new File(folder, "quickstart_guide_form.pdf"));
            inputStreams.add(AppContext.mResources.openRawResource(R.raw.quickstart_guide));

            String[] md5sumArray = AppContext.mResources.getStringArray(R.array.evberel_sample_pdf_md5sum);

            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String preferenceKey = md5sumPrefix + f.getName();
                InputStream is = inputStreams.get(i);
                String targetMd5sum = md5sumArray[i];
                String storedMd5sum = AppContext.mPreferences.getString(preferenceKey, "");
                // A file is rewritten when it is missing, when its expected digest is empty, or
                // when the stored digest differs; on a first run the stored value is "" and a
                // non-empty target forces the copy.
                boolean fileHasChanged = (!f.exists() || targetMd5sum.length() == 0 || (!targetMd5sum.equals(storedMd5sum)));
                if (fileHasChanged) {
                    try {
                        saveResourceFile2Disk(f, is);
                        // An empty expected digest is never stored, so such a file is copied on
                        // every call.
                        if (targetMd5sum.length() > 0) {
                            AppContext.mPreferences.putString(preferenceKey, targetMd5sum);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        SIGNificantLog.w("Significant onCreate, konnte " + f.toString() + " nicht finden!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        SIGNificantLog.w("Significant onCreate, konnte " + f.toString() + " nicht schreiben!");
                    }
                }
            }
        }

		// copy files from assets to filesystem, if they changed...
		AssetManager am = AppContext.mContext.getAssets();
		try {

            String assetsSubFolder = AppContext.mResources.getString(R.string.pref_default_assets_sample_pdf_folder);
			// am.list gives the entry names in that assets folder; an IOException here skips the
			// whole asset part.
			String files[] = am.list(assetsSubFolder);

			MessageDigest md = null;
			try {
				Object[] decoded = new Object[1];
				// The digest algorithm name comes from decodeString; if the device lacks that
				// algorithm, md stays null and every asset is copied.
				decodeString("\u0d17\u9653\u1e7c\u94ea", 3 - View.MeasureSpec.getMode(0), decoded);
				md = MessageDigest.getInstance(((String) decoded[0]).intern());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			// Each asset is opened once for hashing; copying uses a second stream because the
			// first has been read to the end.
			for(String str : files) {
				File f = new File(folder, str);
				InputStream is = am.open(assetsSubFolder+File.separator+str);
				String md5sum = "";
				String targetMd5sum = "";
				String preferenceKey = md5sumPrefix + str;

				// just compare md5 sums if md is supported on this device
				if(md != null) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = is.read(buffer)) > 0) {
                        md.update(buffer, 0, count);
                    }
                    // digest() finishes the hash over all chunks; the reset after each file lets
                    // one MessageDigest serve the whole loop.
                    byte[] digest = md.digest();

                    // Signum 1 makes the value non-negative; hex output drops leading zeros, so it
                    // is padded to 32 characters, and a 30-character hex string gains two leading
                    // zeros.
                    BigInteger bigInt = new BigInteger(1, digest);
                    md5sum = bigInt.toString(16);
                    md5sum = String.format("%32s", md5sum).replace(' ', '0');
                    SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, md5sum of " + assetsSubFolder + File.separator + str + ": " + md5sum);

                    // Despite its name, this holds the digest stored after the last copy, while
                    // md5sum holds the one just computed.
                    targetMd5sum = AppContext.mPreferences.getString(preferenceKey, "");
                    md.reset();
                }
				// Copies when the target is missing, when no digest could be computed, or when the
				// computed digest differs from the stored one.
				if(!f.exists() || md5sum.length() == 0 || (!md5sum.equals(targetMd5sum))) {
					SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, "+f.getAbsolutePath()+" muß ersetzt werden!");
					try {
						// The hashing stream is closed first; saveResourceFile2Disk then closes
						// the fresh stream it copies from.
						is.close();
						saveResourceFile2Disk(f, am.open(assetsSubFolder+File.separator+str));
                        // Storing the new digest after a successful copy lets later calls skip
                        // this asset while it stays unchanged and present.
                        if (md5sum.length() > 0) {
                            AppContext.mPreferences.putString(preferenceKey, md5sum);
                        }
                    } catch (FileNotFoundException e) {
						e.printStackTrace();
						SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte "+f.toString()+" nicht finden!");
					} catch (IOException e) {
						e.printStackTrace();
						SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte "+f.toString()+" nicht schreiben!");
					}
				}
				else {
					SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, "+f.getAbsolutePath()+" existiert schon.");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    // --------------------------------------------------------------------

    /**
     * Decodes an obfuscated string constant; the first {@code length} characters
     * of the result are stored in {@code result[0]}.
     */
    private static void decodeString(String encoded, int length, Object[] result) {
        // Works on the characters two at a time, so the encoded string must have an even length;
        // each pair goes through 16 rounds mixing it with the key characters and a running sum
        // that starts at 58224 and falls by 40503 per round.
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        DecodePosition position = new DecodePosition();
        char[] decodedChars = new char[encodedChars.length];
        position.index = 0;
        char[] pair = new char[2];
        while (position.index < encodedChars.length) {
            pair[0] = encodedChars[position.index];
            pair[1] = encodedChars[position.index + 1];
            int sum = 58224;
            for (int round = 0; round < 16; round++) {
                char second = pair[1];
                char first = pair[0];
                // Each round first updates the second character from the first, then the first
                // from the new second, each through decipherRound with two of the four key
                // characters.
                char decodedSecond = PdfFormFieldComparator.decipherRound(second,
                        first + sum ^ (first << 4) + (char) (int) (keyCharA ^ 0xb25a4565619dcb1cL), first >>> 5, keyCharB);
                pair[1] = decodedSecond;
                pair[0] = PdfFormFieldComparator.decipherRound(pair[0],
                        decodedSecond + sum ^ (decodedSecond << 4) + (char) (int) (keyCharC ^ 0xb25a4565619dcb1cL), decodedSecond >>> 5, keyCharD);
                sum -= 40503;
            }
            decodedChars[position.index] = pair[0];
            decodedChars[position.index + 1] = pair[1];
            // The loop depends on this call to move position.index on to the next pair.
            DeviceInformationAccessoryData.advancePosition(position, position);
        }
        // Only the first length characters form the result, so length must not exceed the array
        // size.
        result[0] = new String(decodedChars, 0, length);
    }

    /**
     * Sets the four key characters read by decodeString; it is called from the static initializer,
     * so they are set before first use.
     */
    static void initKeyChars() {
        keyCharD = (char) 50316;
        keyCharC = (char) 62231;
        keyCharB = (char) 22262;
        keyCharA = (char) 42360;
    }

    // ####################################################################
	// End
}
