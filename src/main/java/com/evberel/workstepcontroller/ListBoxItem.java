package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * A list of <ListBoxItem>s appears within the object of
 * <ListBox>s. Each <ListBoxItem> has a key, a value and 
 * an attribute "isSelected"
 */
public class ListBoxItem implements Parcelable, Serializable {

  private static final long serialVersionUID = 2967711407143417672L;

  public static final String XmlName = "item";

  public static final String XmlRootNode = XmlName;

  public static final String XmlNameKey = "key";

  public static final String XmlNameValue = "value";

  public static final String XmlNameIsSelected = "isSelected";

  public static final String XmlNameSelectedItemId = "selectedItemId";

  public static final Parcelable.Creator<ListBoxItem> CREATOR = new Parcelable.Creator<ListBoxItem>() {
    @Override
    public ListBoxItem createFromParcel(Parcel source) {
      return new ListBoxItem(source);
    }

    @Override
    public ListBoxItem[] newArray(int size) {
      return new ListBoxItem[size];
    }
  };

  /**
   * identifier for the list item
   */
  private String mKey;

  /**
   * value assigned to the list item
   */
  private String mValue;

  /**
   * selection state of the list item
   */
  private boolean mIsSelected;
  
  /**
   * selection state of the list item, 
   * used for showing state on GUI
   */
  private boolean mIsSelectedOnScreen;
  
  /**
   * save the initial state for any future comparisons
   */
  private boolean mIsSelectedInitial;

  /**
   * Default constructor.
   */
  public ListBoxItem() {
    super();
  }

  /**
   * Copy constructor
   * @param listBoxItem will be used to initialize this ListBoxItem
   */
  public ListBoxItem(ListBoxItem listBoxItem) {
    super();
    this.mKey = listBoxItem.mKey;
    this.mValue = listBoxItem.mValue;
    this.mIsSelected = listBoxItem.mIsSelected;
    this.mIsSelectedOnScreen = listBoxItem.mIsSelectedOnScreen;
    this.mIsSelectedInitial = listBoxItem.mIsSelectedInitial;
  }

  /**
   * @return true if the item is selected and false of the item is not selected.
   */
  public boolean isSelected() {
    return mIsSelected;
  }

  /**
   * Setter for the Select Status of the item.
   * @param selected - the selection state for the item. 
   */
  public void setSelected(boolean selected) {
    mIsSelected = selected;
  }

  /**
   * @return true if the item is selected on screen, false if not.
   */
  public boolean isSelectedOnScreen() {
    return mIsSelectedOnScreen;
  }

  /**
   * @return true if the item was initially selected, false if not.
   */
  public boolean isSelectedInitial() {
    return mIsSelectedInitial;
  }

  /**
   * Setter for the on-screen Select Status of the item.
   * 
   * @param selected Selection state of the item
   */
  public void setSelectedOnScreen(boolean selected) {
    mIsSelectedOnScreen = selected;
  }

  /**
   * @return Get the Key attribute of the object
   */
  public String getKey() {
    return mKey;
  }

  /**
   * Set the Key of the object
   * 
   * @param key Key of the item
   */
  public void setKey(String key) {
    mKey = key;
  }

  /**
   * @return Get the Item Value
   */
  public String getValue() {
    return mValue;
  }
  
  /**
   * @return Value, uses key if value is null
   */
  public String getScreenValue() {
    // Falls back to the key when the value is null. An empty value is still returned as is.
    return (mValue != null) ? mValue : mKey;
  }

  /**
   * Sets the Value of the Item
   * 
   * @param value value to set
   */
  public void setValue(String value) {
    mValue = value;
  }
  
  /**
   * initializes onscreen value back to the current list values 
   */
  public void initOnScreenValue() {
    // Throws away unsaved on-screen changes. persistOnScreenValue below does the opposite and
    // saves them.
    mIsSelectedOnScreen = mIsSelected;
  }
  
  /**
   * persists onscreen value back to the current list values 
   */
  public void persistOnScreenValue() {
    mIsSelected = mIsSelectedOnScreen;
  }

  /**
   * 
   * @param itemNode the node from the WorkstepInformation that contains the listBoxItem
   * @return the ListBoxItem that matches the Element passed
   * @throws IllegalArgumentException If the element is not an item element or cannot be parsed
   */
  public static ListBoxItem FromXmlElement(Element itemNode)
      throws IllegalArgumentException {

    // The on-screen state is left false here, so callers must run initOnScreenValue before showing
    // the item.
    ListBoxItem listBoxItem = new ListBoxItem();

    if (itemNode.getName().equals(XmlName)) {
        try {
          // A missing key or value attribute leaves that field null. A missing isSelected
          // attribute throws, and it is rethrown as IllegalArgumentException.
          listBoxItem.setKey(itemNode.getAttributeValue(XmlNameKey));
          listBoxItem.setValue(itemNode.getAttributeValue(XmlNameValue));
          listBoxItem.setSelected(itemNode.getAttributeValue(XmlNameIsSelected)
              .equalsIgnoreCase("1"));
          // The parsed selection becomes the baseline that later change checks compare with.
          listBoxItem.mIsSelectedInitial = listBoxItem.mIsSelected;
        } catch (Exception e) {
          SIGNificantLog.d("listBoxItemElement FromXmlElement, error: "
              + e.getLocalizedMessage());
          throw new IllegalArgumentException(
              "Parsing listBoxItemElement: incorrect.");
        } 
    } else {
      throw new IllegalArgumentException(
          "Parsing listBoxItemElement: Wrong Root Element found: "
              + itemNode.getName());
    }

    return listBoxItem;
  }

  /**
   * Builds an element holding only the key of the item.
   * 
   * @return the "selectedItemId" element with the key of the item.
   */
  public Element toXmlElement() {
    // Only the key is written. The selection is implied by the parent, which adds only selected
    // items.
    Element listBoxItemSelectedKey = new Element(XmlNameSelectedItemId);
    listBoxItemSelectedKey.setText(mKey);
    return listBoxItemSelectedKey;
  }
 
  /**
   * Methods and data objects required for Parcelable interface Start Helper
   * Constructor which creates a ListBoxItem from the passed Parcel
   *
   * @param in The original Parcel
   */
  public ListBoxItem(Parcel in) {
    mKey = in.readString();
    mValue = in.readString();
    // The flags are packed in the order selected, on-screen, initial. This must match
    // writeToParcel.
    boolean[] boolArray = new boolean[3];
    in.readBooleanArray(boolArray);
    mIsSelected = boolArray[0];
    mIsSelectedOnScreen = boolArray[1];
    mIsSelectedInitial = boolArray[2];
  }

  /**
   * Description of the kind of special objects contained in the current
   * instance. (e.g. FileDescriptors will return 1 here) Most implementations
   * will just return 0.
   *
   * @return A bitmask indicating the result
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Store the current values into the Parcel
   *
   * @param dest Where to store
   * @param flags Additional information
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mKey);
    dest.writeString(mValue);
    boolean[] boolArray = new boolean[3];
    boolArray[0] = mIsSelected;
    boolArray[1] = mIsSelectedOnScreen;
    boolArray[2] = mIsSelectedInitial;
    dest.writeBooleanArray(boolArray);
  }

  /**
   * Helper method for Parcelable
   * 
   * @param list List to convert
   * @return The list as an ArrayList
   */
  public static ArrayList<ListBoxItem> convertParcelableArrayList2ListBoxItemArrayList(
      ArrayList<Parcelable> list) {
    ArrayList<ListBoxItem> returnArray = null;
    // Returns null, not an empty list, for null or empty input. A non-ListBoxItem element throws
    // ClassCastException.
    if (list != null && list.size() > 0) {
      returnArray = new ArrayList<ListBoxItem>();
      for (Parcelable parcelable : list) {
        returnArray.add((ListBoxItem) parcelable);
      }
    }
    return returnArray;
  }
}
