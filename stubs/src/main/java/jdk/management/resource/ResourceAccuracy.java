/*
 * Stand-in for the JDK resource-management API, which OpenJDK does not ship and no registry serves.
 */
package jdk.management.resource;

/**
 * From the least to the most accurate.
 */
public enum ResourceAccuracy {
    LOW, MEDIUM, HIGH, HIGHEST
}
