package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

/*
 * Pdf Form ListBox Class. Provides the definition for Pdf ListBox Object
 */
public class ListBox extends PdfFormField {

  private static final long serialVersionUID = -4698369154464723646L;

  public static final String XmlName = "listBox";

  public static final String XmlRootNode = XmlName;

  public static final String XmlNameIsMultiSelect = "isMultiSelect";

  public static final String XmlNameItems = "items";

  public static final String XmlNameSelectedItems = "selectedItems";

  public static final Parcelable.Creator<ListBox> CREATOR = new Parcelable.Creator<ListBox>() {
    @Override
    public ListBox createFromParcel(Parcel source) {
      return new ListBox(source);
    }

    @Override
    public ListBox[] newArray(int size) {
      return new ListBox[size];
    }
  };

  /**
   * true if multiple items in the list can be selected
   */
  private boolean mIsMultiSelect;

  /**
   * the items of the list box
   */
  private ArrayList<ListBoxItem> mItems;

  /**
   * Constructor.
   * Creates an empty ListBox, initializes
   * the base class and sets a value on PdfFormFieldType.listBox
   */
  public ListBox() {
    super();
    // The type is set after the base constructor and initialize, so this value overrides anything
    // they set.
    initialize();
    this.setType(PdfFormFieldType.listBox);
  }

  /**
   * @return The MultiSelect status.
   */
  public boolean isMultiSelect() {
    return mIsMultiSelect;
  }

  /**
   * Setter for MultiSelect
   * 
   * @param multiSelect Enables/Disables multiselect.
   */
  public void setMultiSelect(boolean multiSelect) {
    mIsMultiSelect = multiSelect;
  }

  /**
   * @return The list of all ListBox Items in the Array
   */
  public ArrayList<ListBoxItem> getItems() {
    return mItems;
  }

  /**
   * Setter for Items. Sets the Internal List to the list provided
   * 
   * @param items The items that should be added to the ListBox.
   */
  public void setItems(ArrayList<ListBoxItem> items) {
    this.mItems = items;
  }
  
  /**
   * @return whether the list-box is empty and has no selectable items
   */
  public boolean isEmpty() {
    return (mItems == null || mItems.isEmpty());
  }

  /**
   * initializes onscreen value back to the current list values
   */
  @Override
  public void initOnScreenValue() {
    // mItems must be non-null here and in the other loops over it. Only isEmpty and getDeepCopy
    // accept a null list.
    for (ListBoxItem item : mItems) {
      item.initOnScreenValue();
    }
  }

  /**
   * persists onscreen value back to the current list values
   */
  @Override
  public void persistOnScreenValue() {
    for (ListBoxItem item : mItems) {
      item.persistOnScreenValue();
    }
  }

  /**
   * @return true if at least one selected item of the list has a non-blank value, otherwise false.
   */
  @Override
  public boolean isDone() {
    // Uses the saved selection, not the on-screen one, so the field counts as done only after
    // persistOnScreenValue. A selected item whose value is only whitespace does not count.
    for (int idx = 0; idx < mItems.size(); idx++) {
      if (mItems.get(idx) != null && mItems.get(idx).isSelected()) {
        String value = mItems.get(idx).getValue();
        if (value != null && value.trim().length() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Helper method, convert an ArrayList of Items into a String[]
   * 
   * @return The list of titles of the list items.
   */
  public String[] getItemTitles() {
    String[] titles = new String[mItems.size()];
    for (int ii = 0; ii < mItems.size(); ii++) {
      titles[ii] = mItems.get(ii).getScreenValue();
    }
    return titles;
  }

  /**
   * Parser method. This will parse the provided Node and return an ListBox
   * 
   * @param workstepElement Element to be parsed
   * @return Element parsed into a listbox
   * @throws IllegalArgumentException If the element is not a list box element
   *         or has no child nodes.
   * @throws UnsupportedWorkstepinformationException
   * @throws InvalidWorkstepinformationException
   */
  public static ListBox FromXmlElement(Element workstepElement)
      throws IllegalArgumentException,
      UnsupportedWorkstepinformationException,
      InvalidWorkstepinformationException {

    ListBox listBox = new ListBox();
    if (workstepElement.getName().equals(XmlName)) {
      if (!workstepElement.getChildren().isEmpty()) {
        // The shared field attributes are read before the list-specific children, so a failure
        // there skips the try block and its exception mapping.
        listBox.SetDefaultInputElementParametersFromXmlElement(workstepElement);
        try {
          // A missing isMultiSelect or items child causes a NullPointerException. It is caught
          // below and reported as InvalidWorkstepinformationException. An IllegalArgumentException
          // from an item maps to UnsupportedWorkstepinformationException instead.
          listBox.setMultiSelect(workstepElement.getChildTextTrim(
              XmlNameIsMultiSelect).equalsIgnoreCase("1"));

          Element tmpNode = workstepElement.getChild(XmlNameItems);
          List<Element> tmpList = tmpNode.getChildren(ListBoxItem.XmlName);
          if (tmpList != null) {
            ArrayList<ListBoxItem> parseItems = new ArrayList<ListBoxItem>();
            // parse all items
            for (int javaIdx = 0; javaIdx < tmpList.size(); javaIdx++) {
              parseItems.add(ListBoxItem.FromXmlElement(tmpList
                  .get(javaIdx)));
            }
            listBox.setItems(parseItems);
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          SIGNificantLog.d("listBoxElement FromXmlElement, error: "
              + e.getLocalizedMessage());
          throw new UnsupportedWorkstepinformationException(
              "Parsing listBoxElement: incorrect.");
        } catch (Exception e) {
          e.printStackTrace();
          SIGNificantLog.d("listBoxElement FromXmlElement, error: "
              + e.getLocalizedMessage());
          throw new InvalidWorkstepinformationException(
              "Parsing listBoxElement: incorrect.");
        }
      } else {
        throw new IllegalArgumentException(
            "Parsing listBoxElement: No child nodes");
      }
    } else {
      throw new IllegalArgumentException(
          "Parsing listBoxElement: Wrong Root Element found: "
              + workstepElement.getName());
    }

    return listBox;
  }

  /**
   * Builds the list box element holding the id, the document reference number
   * and a "selectedItems" node including only the selected items.
   * 
   * @return the list box element, or null if the selection has not changed.
   */
  @Override
  public Element toXmlElement() {

    // Compares the saved selection with the initial one. Only selected items are written, as
    // key-only children, so deselecting everything writes an empty selectedItems node.
    if (hasChanged()) {
      Element listBoxNode = new Element(XmlRootNode);

      // set ID and docRefNumber attributes
      listBoxNode.setAttribute(new Attribute("id", getId()));
      listBoxNode.setAttribute(new Attribute("DocRefNumber", String
          .valueOf(getDocRefNumber())));

      // set new selectedItems node
      Element selectedItemsNode = new Element(XmlNameSelectedItems);
      for (ListBoxItem item : mItems) {
        if (item.isSelected()) {
          Element child = item.toXmlElement();
          selectedItemsNode.addContent(child);
        }
      }
      listBoxNode.addContent(selectedItemsNode);

      return listBoxNode;
    } else {
      return null;
    }

  }

  /**
   * select an item in the list at provided index. Only done
   * if multi-select is disabled
   * 
   * @param selctedIndex Index (based on 0) of the list item that should be updated.
   */
  public void setSelectedItem(int selctedIndex) {
    // Changes only the on-screen state. In multi-select mode the call does nothing. An index that
    // is out of range clears every on-screen selection.
    if (!this.isMultiSelect()) {
      for (int idx = 0; idx < mItems.size(); idx++) {
        ListBoxItem tmpBox = mItems.get(idx);
        if (idx == selctedIndex) {
          tmpBox.setSelectedOnScreen(true);
        } else {
          tmpBox.setSelectedOnScreen(false);
        }
      }
    }
  }

  /**
   * @return the item that is currently selected, or null if nothing is selected
   *         or multi-select is enabled.
   */
  public ListBoxItem getSelectedItem() {
    int selectedIndex = getFirstSelectedItemIndex();
    // Uses the on-screen selection and returns null in multi-select mode, even when items are
    // selected.
    return !this.isMultiSelect() && selectedIndex >= 0 ? mItems.get(selectedIndex) : null;
  }
  
  /**
   * @param itemIndex index (based on 0) of the list item that should be retuned.
   * @return the list item of a specific listbox (based on index)
   */
  public ListBoxItem getItem(int itemIndex) {
    return mItems.get(itemIndex);
  }
  
  /**
   * @return the index of the first selected item or -1 if none is selected.
   */
  public int getFirstSelectedItemIndex() {
    for (int ii = 0; ii < mItems.size(); ii++) {
      if (mItems.get(ii).isSelectedOnScreen()) {
        return ii;
      }
    }
    return -1;
  }
  
  /**
   * @return <code>true</code> if the list box has at least one item selected. <code>false</code> otherwise.
   */
  public boolean hasAtLeastOneSelectedItem() {
    return getFirstSelectedItemIndex() != -1;
  }
  
  /**
   * @return the list of selected options for this list box
   */
  public boolean[] getSelectedItemsIndices() {
    boolean selected[] = new boolean[mItems.size()];
    for (int ii = 0; ii < mItems.size(); ii++) {
      selected[ii] = mItems.get(ii).isSelectedOnScreen();
    }
    return selected;
  }
  
  /**
   * @return the Title that should be displayed for the ListBox
   */
  public String getSpinnerTitle() {
    // The first on-screen selected value is followed by ", ..." when more are selected. For
    // example, "A", "B" selected gives "A, ...". The result is empty when nothing is selected.
    String title = "";
    for (int ii = 0; ii < mItems.size(); ii++) {
      ListBoxItem item = mItems.get(ii);
      if (item.isSelectedOnScreen()) {
        if (title.length() == 0) {
          title = item.getScreenValue();
        } else {
          return title + ", ...";
        }
      }
    }
    return title;
  }

  /**
   * Helper method for Parcelable
   * @param in Parcel
   */
  public ListBox(Parcel in) {
    // The base fields are read first, then the multi-select flag, then the items. This must mirror
    // writeToParcel. An empty item array turns into an empty mItems.
    readFromParcel(in);
    boolean[] boolArray = new boolean[1];
    in.readBooleanArray(boolArray);
    mIsMultiSelect = boolArray[0];
    Parcelable[] itemsArray = in.readParcelableArray(ListBoxItem.class.getClassLoader());
    mItems = ListBoxItem.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays.asList(itemsArray)));
    if (mItems == null) {
      mItems = new ArrayList<ListBoxItem>();
    }
  };

  /**
   * Helper method for Parcelable
   * @param dest Parcel
   * @param flags Additional information
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    boolean[] boolArray = new boolean[1];
    boolArray[0] = mIsMultiSelect;
    dest.writeBooleanArray(boolArray);
    // The array is sized only as a type hint for toArray. Writing with a null mItems throws.
    Parcelable[] itemsArray = new Parcelable[mItems.size()];
    dest.writeParcelableArray(mItems.toArray(itemsArray), flags);
  }
  
  /**
   * Helper method for Parcelable
   * 
   * @param list List to converted
   * @return The List as an ArrayList
   */
  public static ArrayList<ListBox> convertParcelableArrayList2ListBoxArrayList(ArrayList<Parcelable> list) {
    ArrayList<ListBox> returnArray = null;
    // Returns null, not an empty list, for null or empty input. Each element must be a ListBox or
    // a ClassCastException follows.
    if (list != null && list.size() > 0) {
      returnArray = new ArrayList<ListBox>();
      for (Parcelable parcelable : list) {
        returnArray.add((ListBox) parcelable);
      }
    }
    return returnArray;
  }

  /**
   * Overwritten method to enable serialization.
   * 
   * @param stream Serialization stream
   * @throws IOException If the underlying 
   *         serialization methods throw me
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.defaultWriteObject();
    // The base-class serialize step runs after the default fields, and deserialize reads in the
    // same order.
    this.serialize(stream);
  }
  
  /**
   * Overwritten method to enable serialization
   * 
   * @param stream Deserialization stream
   * @throws IOException If the underlying 
   *         deserialization methods throw me
   * @throws ClassNotFoundException If the underlying
   *         serialization methods throw me
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    this.deserialize(stream);
  }

  /**
   * Initialize corresponding Object rectangle and the text size
   * 
   * @param pageHeightPt pageHeightPt
   * @param docZoom docZoom
   * @param screenZoom screenZoom
   */
  @Override
  public void initDocRect(float pageHeightPt, float docZoom, float screenZoom) {
    super.initDocRect(pageHeightPt, docZoom, screenZoom);
    // The text is 80 % of the multi-line text box default size, converted to pixels for the
    // document zoom, then scaled by the screen zoom.
    this.setDocTextSize(Calculate.Points2Pixel(TextBox.mMultiLineDefaultTextSizeInPoints * 0.8f, docZoom));
    this.setOldScreenTextSize(this.getDocTextSize() * screenZoom);
    this.getPaint().setTextSize(this.getOldScreenTextSize());

  }
  
  /* (non-Javadoc)
   * @see com.evberel.workstepcontroller.PdfFormField#getDeepCopy(PdfFormsGroup)
   */
  @Override
  public PdfFormField getDeepCopy(PdfFormsGroup parentGroup) {
    ListBox listBox = new ListBox();
    
    listBox.mIsMultiSelect = this.mIsMultiSelect;
    if (this.mItems != null) {
      ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
      for (int ii = 0; ii < this.mItems.size(); ii++) {
        // Each item is copied, so the copy's selections can change without affecting this list.
        ListBoxItem item = new ListBoxItem(this.mItems.get(ii));
        items.add(item);
      }
      listBox.mItems = items;
    } else {
      listBox.mItems = null;
    }
    
    listBox.setId(this.getId() );
    listBox.setPositionX(this.getPositionX() );
    listBox.setPositionY(this.getPositionY() );
    listBox.setHeight(this.getHeight() );
    listBox.setWidth(this.getWidth() );
    listBox.setPositionPage(this.getPositionPage() );
    listBox.setReadonly(this.isReadonly() );
    listBox.setRequired(this.isRequired() );
    listBox.setCustomOrder(this.getCustomOrder() );
    listBox.setType(this.getType() );
    
    listBox.setFormsGroup(parentGroup );
    listBox.setDocRefNumber(this.getDocRefNumber() );

    // Paint, rectangles, positions and the matrix are copied rather than shared. The copy is
    // attached to the given group, not to this field's group.
    listBox.setPaint(new Paint(this.getPaint()) );
    listBox.setOldScreenTextSize(this.getOldScreenTextSize() );
    listBox.setDocTextSize(this.getDocTextSize() );
    
    listBox.setScreenRect(new RectF(this.getScreenRect()) );
    listBox.setDocRect(new RectF(this.getDocRect()));
    listBox.setScreenPos(this.getScreenPos().clone() );
    listBox.setOldScreenPos(this.getOldScreenPos().clone() );
    listBox.setDocPos(this.getDocPos().clone() );
    listBox.setSelected(this.isSelected() );
    listBox.setDocmatrix(new Matrix(this.getDocmatrix()) );

    return listBox;
  }

  /* (non-Javadoc)
   * @see com.evberel.workstepcontroller.PdfFormField#hasChangedOnScreen()
   */
  @Override
  public boolean hasChangedOnScreen() {
    boolean hasChanged = false;
    
    // Compares the on-screen state with the saved state, while hasChanged compares the saved state
    // with the state parsed from XML.
    for (ListBoxItem item : mItems) {
      if (item.isSelectedOnScreen() != item.isSelected()) {
        hasChanged = true;
        break;
      }
    }
    return hasChanged;
  }

  /* (non-Javadoc)
   * @see com.evberel.workstepcontroller.PdfFormField#hasChanged()
   */
  @Override
  public boolean hasChanged() {
    boolean hasChanged = false;
    
    for (ListBoxItem item : mItems) {
      if (item.isSelectedInitial() != item.isSelected()) {
        hasChanged = true;
        break;
      }
    }
    return hasChanged;
  }


}
