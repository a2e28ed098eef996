/*
 * Stand-in for the JDK resource-management API, which OpenJDK does not ship and no registry serves.
 */
package jdk.management.resource;

public class ResourceType {

    private final String name;

    public ResourceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
