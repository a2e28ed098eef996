/*
 * Stand-in for the application server's component invocation context, which no registry serves:
 * it only carries the name of the partition that work runs for.
 */
package weblogic.invocation;

public class ComponentInvocationContext {

    private final String partitionName;

    ComponentInvocationContext(String partitionName) {
        this.partitionName = partitionName;
    }

    public String getPartitionName() {
        return partitionName;
    }
}
