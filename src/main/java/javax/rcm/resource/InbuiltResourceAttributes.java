package javax.rcm.resource;

import javax.rcm.ResourceAttributes;

import org.jvnet.hk2.annotations.Contract;

/**
 * This marker interface indicates that the resource attributes have been
 * provided with this Resource Control API implementation.
 * 
 * This is also an HK2 contract.
 */
@Contract
public interface InbuiltResourceAttributes
	extends ResourceAttributes {

}
