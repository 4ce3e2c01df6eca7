/*
 * Holds the list of client actions parsed from a FinishAction XML element and can produce a deep
 * copy of it. FromXmlElement builds the list from the element's ClientAction children, passing
 * each to ClientAction.FromXmlElement; getDeepCopy goes through the private copy constructor,
 * which copies every action with its own getDeepCopy. mClientActions is public and stays null
 * after the no-argument constructor and in copies of such an object.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class FinishAction implements Serializable {

    // ================================= Attributes ===================================

    private static final long serialVersionUID = 8414775367550495307L;
    public static final String XmlRootNode = "FinishAction";
    public static final String XmlName = "FinishAction";
    public static final String XmlNameClientAction = "ClientAction";

    /**
     * Null until FromXmlElement assigns it.
     */
    public Vector<ClientAction> mClientActions;

    // ================================ Construction ==================================

    public FinishAction() {
        super();
    }

    // ================================= Methods ======================================

    public FinishAction getDeepCopy() {
        return new FinishAction(this);
    }

    private FinishAction(FinishAction other) {
        super();
        this.mClientActions = other.getClientActionsDeepCopy();
    }

    private Vector<ClientAction> getClientActionsDeepCopy() {
        // A null list stays null in the copy rather than becoming empty.
        if (mClientActions == null) {
            return null;
        }

        Vector<ClientAction> result = new Vector<ClientAction>();

        for (ClientAction ca : this.mClientActions) {
            result.add(ca.getDeepCopy());
        }

        return result;
    }

    /**
     * Tries to parse a given XML Element to a {@link FinishAction}
     * 
     * @param element The XML Element
     * @return A {@link FinishAction}
     * @throws IllegalArgumentException If an error occurs during parsing
     */
    public static FinishAction FromXmlElement(Element element)
            throws IllegalArgumentException {
        FinishAction ret = new FinishAction();
        List<Element> children = null;

        // A null element yields a null result instead of an exception, so callers must check the
        // return value.
        if (element == null) {
            return null;
        }

        if (!element.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing finishActionElement: "
                    + "Wrong Root Element found: " + element.getName());
        }

        children = element.getChildren();

        // Children of any name count here, so an element with no children returns null, while one
        // with only unrelated children returns an object with an empty list.
        if (children.isEmpty()) {
            SIGNificantLog.d("FinishAction FromXmlElement, Warning: No child nodes");
            return null;
        }

        try {
            // ClientActions
            ret.mClientActions = new Vector<ClientAction>();
            // Only children named ClientAction are used; all others are ignored.
            children = element.getChildren(XmlNameClientAction);

            for (int i = 0; i < children.size(); i++) {
                // A failure in any single ClientAction aborts the whole parse and surfaces as the
                // generic IllegalArgumentException below.
                ret.mClientActions.add(ClientAction.FromXmlElement(children.get(i)));
            }
        } catch (Exception exc) {
            SIGNificantLog.d("FinishAction FromXmlElement, error: "
                    + exc.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing FinishAction: incorrect.");
        }

        return ret;
    }
}
