/*
 * Ordered list of typed name/value resources; entries are appended and looked up by type.
 */
package app.core;

import java.util.ArrayList;

public class ResourceTable {
    private ArrayList<ResourceTable.Resource> resources = new ArrayList<>();

    public ResourceTable() {
        this.resources.clear();
    }

    /**
     * Returns the new entry's position in the list, so the first call returns 0 and the next 1;
     * duplicates are kept as separate entries.
     */
    public int addResource(ResourceTable.ResourceType type, String name, String value) {
        ResourceTable.Resource resource = new Resource();
        resource.type = type;
        resource.name = name;
        resource.value = value;
        this.resources.add(resource);
        return this.resources.size() - 1;
    }

    /** The name of the first resource of this type, or "" when there is none. */
    public String findName(ResourceTable.ResourceType type) {
        // Scans in insertion order, so with several entries of one type the earliest added wins.
        for (ResourceTable.Resource resource : resources) {
            if (resource.type == type) {
                return resource.name;
            }
        }
        return "";
    }

    public enum ResourceType {
        FILE,
        URL,
        IMAGE
    }

    private class Resource {
        public ResourceTable.ResourceType type;
        public String name;
        public String value;

        private Resource() {
        }
    }
}
