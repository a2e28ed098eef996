/*
 * Stand-in for the JDK resource-management API, which OpenJDK does not ship and no registry serves.
 */
package jdk.management.resource;

public class ResourceType {
}
