/*
 * Describes one permission entry: a request code, one or more platform permission names asked
 * together, whether it is required, an icon resource, dialog texts and its current
 * PermissionState. The single-name constructor wraps the name in a one-element array and delegates
 * to the array constructor. A new instance always starts as NOT_ASKED. isOfType,
 * getPermissionNames and toString all read the name array and tolerate it being null.
 */
package com.evberel.permissions;

import android.os.Build;

public class UsedPermission
{
    public int mRequestCode;
    /**
     * All names share this object's single request code.
     */
    public String[] mPermissionNames;
    public boolean mIsRequired;
    /**
     * Holds a PermissionState, not a boolean; the array constructor sets it to NOT_ASKED.
     */
    public PermissionState mIsGranted;
    public int mPermissionIconResource;
    public String mDialogTitle;
    public String mDialogDetails;
    
    public UsedPermission(final int permissionCode, final String permissionName, final boolean isPermissionRequired, final int permissionIconResource, final String dialogTitle, final String dialogDetails) {
        this(permissionCode, new String[] { permissionName }, isPermissionRequired, permissionIconResource, dialogTitle, dialogDetails);
    }
    
    public UsedPermission(final int permissionCode, final String[] permissionNames, final boolean isPermissionRequired, final int permissionIconResource, final String dialogTitle, final String dialogDetails) {
        this.mRequestCode = permissionCode;
        this.mPermissionNames = permissionNames;
        this.mIsRequired = isPermissionRequired;
        this.mPermissionIconResource = permissionIconResource;
        this.mDialogTitle = dialogTitle;
        this.mDialogDetails = dialogDetails;
        this.mIsGranted = PermissionState.NOT_ASKED;
    }
    
    /**
     * Exact, case-sensitive match against any of the names; a null array gives false.
     */
    public boolean isOfType(final String permissionName) {
        if (this.mPermissionNames != null) {
            for (final String currentPermissionName : this.mPermissionNames) {
                if (currentPermissionName.equals(permissionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: names "a" and "b" give "{ a b }", with a space before the closing brace; a null or
     * empty array gives an empty string.
     */
    public String getPermissionNames() {
        final StringBuilder sb = new StringBuilder();
        if (this.mPermissionNames != null && this.mPermissionNames.length > 0) {
            sb.append("{ ");
            for (final String currentPermissionName : this.mPermissionNames) {
                sb.append(currentPermissionName);
                sb.append(" ");
            }
            sb.append("}");
        }
        return sb.toString();
    }
    
    /**
     * True from SDK 30 on when any name is coarse or fine location, camera or record audio; below
     * SDK 30 always false.
     */
    public boolean isOneTimePermission() {
        if (Build.VERSION.SDK_INT >= 30 && this.mPermissionNames != null) {
            for (final String permissionName : this.mPermissionNames) {
                if (permissionName.equals("android.permission.ACCESS_COARSE_LOCATION") || permissionName.equals("android.permission.ACCESS_FINE_LOCATION") || permissionName.equals("android.permission.CAMERA") || permissionName.equals("android.permission.RECORD_AUDIO")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: "UsedPermission: requestCode = 7, permissionName(s) = { x }, mIsGranted =
     * NOT_ASKED, mIsRequired = true"; the names part is left out for a null or empty array.
     */
    @Override
    public String toString() {
        final StringBuilder castedObjectDescription = new StringBuilder();
        castedObjectDescription.append("UsedPermission: requestCode = ");
        castedObjectDescription.append(this.mRequestCode);
        if (this.mPermissionNames != null && this.mPermissionNames.length > 0) {
            castedObjectDescription.append(", permissionName(s) = ");
            castedObjectDescription.append(this.getPermissionNames());
        }
        castedObjectDescription.append(", mIsGranted = ");
        castedObjectDescription.append(this.mIsGranted.toString());
        castedObjectDescription.append(", mIsRequired = ");
        castedObjectDescription.append(this.mIsRequired);
        return castedObjectDescription.toString();
    }
}
