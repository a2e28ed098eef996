/*
 * Stand-in for the JDK resource-management API, which OpenJDK does not ship and no registry serves.
 */
package jdk.management.resource;

import java.util.stream.Stream;

public interface ResourceContext {

    void close();

    String getName();

    ResourceRequest getResourceRequest(ResourceType resourceType);

    ResourceMeter getMeter(ResourceType resourceType);

    Stream<ResourceMeter> meters();

    void requestAccurateUpdate(ResourceAccuracy accuracy);
}
