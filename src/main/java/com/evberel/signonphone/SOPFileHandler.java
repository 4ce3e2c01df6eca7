package com.evberel.signonphone;

import android.content.Context;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class handles everything about a file regarding the signonphone webservice class
 *
 */
public class SOPFileHandler {

    private static final String CUSTOMER_FILE_NAME = "currentCustomer.dat";
    private static final String SERVER_IDENTIFIER_FILE_NAME = "currentServerIdentifier.dat";

    /**
     * @return the customer which was stored in the customer file
     */
    public static SOPCustomer getCustomerFromFile() {
        SOPCustomer customer = null;
        ObjectInputStream inputStream = null;
        try {
            // openFileInput reads from the app's private files directory, the same place the save
            // methods write with MODE_PRIVATE.
            FileInputStream fis = AppContext.mContext.openFileInput(CUSTOMER_FILE_NAME);
            inputStream = new ObjectInputStream(fis);
            // The cast throws ClassCastException if the file holds another type; that exception is
            // not caught here.
            customer = (SOPCustomer) inputStream.readObject();
        } catch (FileNotFoundException e) {
            // no customer stored yet
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();

        } finally {
            GeneralUtils.closeQuietly(inputStream);
        }

        return customer;
    }

    /**
     * @return the server identifier which was stored in the server identifier file
     */
    public static SOPServerIdentifier getServerIdentifierFromFile() {
        SOPServerIdentifier serviceIdentifier = null;
        ObjectInputStream inputStream = null;
        try {
            FileInputStream fis = AppContext.mContext.openFileInput(SERVER_IDENTIFIER_FILE_NAME);
            inputStream = new ObjectInputStream(fis);
            serviceIdentifier = (SOPServerIdentifier) inputStream.readObject();
        } catch (FileNotFoundException e) {
            // no server identifier stored yet
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();

        } finally {
            GeneralUtils.closeQuietly(inputStream);
        }

        return serviceIdentifier;
    }

    /**
     * Removes the customer file
     */
    public static void removeCustomFile() {
        // The result of delete is ignored; a missing file is not an error.
        new File(AppContext.mContext.getFilesDir(), CUSTOMER_FILE_NAME).delete();
    }

    /**
     * Removes the server identifier file
     */
    public static void removeServiceIdentifierFile() {
        new File(AppContext.mContext.getFilesDir(), SERVER_IDENTIFIER_FILE_NAME).delete();
    }

    /**
     * Stores the given customer object in the customer file
     * <p>
     * A null customer is stored as well; reading the file then returns null.
     *
     * @param customer - the customer object which should be stored in the file
     */
    public static void saveCustomerToFile(SOPCustomer customer) {
        ObjectOutputStream outputStream = null;
        try {
            FileOutputStream fos = AppContext.mContext.openFileOutput(CUSTOMER_FILE_NAME, Context.MODE_PRIVATE);
            outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(customer);
            // Syncs to disk before close so the write survives a crash; the object stream may
            // still hold buffered bytes that are only flushed on close.
            fos.getFD().sync();
        } catch (IOException e) {
            // Write failures are only logged, so callers can't tell whether the file was updated.
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Stores the given server identifier object in the server identifier file
     * <p>
     * If the given server identifier is null or an accessory identifier, nothing happens.
     *
     * @param serviceIdentifier - the service identifier which should be stored
     *                          in the file
     */
    public static void saveServiceIdentifierToFile(SOPServerIdentifier serviceIdentifier) {
        // Accessory identifiers are never persisted, so an earlier stored identifier stays in
        // place.
        if (serviceIdentifier == null || serviceIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.Accessory) {
            return;
        }

        ObjectOutputStream outputStream = null;
        try {
            FileOutputStream fos = AppContext.mContext.openFileOutput(SERVER_IDENTIFIER_FILE_NAME, Context.MODE_PRIVATE);
            outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(serviceIdentifier);
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(outputStream);
        }
    }

}
