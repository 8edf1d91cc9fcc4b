/*
 * Holds a text with its resource id and project, and resolves it through ResManager each time it
 * is read. The three parts are final and set only by the constructor.
 */
package kd.fi.fa.common.util;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text with its resource id and project, loaded in the current language when read.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /**
     * Printing or concatenating the object therefore does a resource lookup and yields the
     * resolved text, not the stored description.
     */
    @Override
    public String toString() {
        return loadKDString();
    }
}
