package javax.rcm.resource;

import javax.rcm.management.ResourceAttributesMBean;

/**
 * This MBean interface is used to expose {@link CpuTimeResourceAttributes} to
 * the JMX console.
 */
public interface CpuTimeResourceAttributesMBean
	extends ResourceAttributesMBean {

}
