/*
 * Immutable holder for a service descriptor's numeric type and its provider and service names,
 * exposed through getters and a readable toString.
 */
package org.solbevo.satip.ts.descriptor;

import org.solbevo.satip.ServiceTypeClassification;
import org.solbevo.satip.dvb.IDescriptor;

public class ServiceDescriptor implements IDescriptor {

	private final int serviceType;
	private final String serviceProviderName, serviceName;

	public ServiceDescriptor(int serviceType, String serviceProviderName,
			String serviceName) {
		super();
		this.serviceType = serviceType;
		this.serviceProviderName = serviceProviderName;
		this.serviceName = serviceName;
	}

	public String getServiceProviderName() {
		return serviceProviderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getServiceType() {
		return serviceType;
	}

	/**
	 * The type code is followed by its classification, and each name is appended only when
	 * non-null, so a missing name leaves no empty entry.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ServiceDescriptor [serviceType=");
		builder.append(serviceType);
		builder.append(" (");
		builder.append(ServiceTypeClassification
				.determineFromServiceType(serviceType));
		builder.append("), ");
		if (serviceProviderName != null) {
			builder.append("serviceProviderName=");
			builder.append(serviceProviderName);
			builder.append(", ");
		}
		if (serviceName != null) {
			builder.append("serviceName=");
			builder.append(serviceName);
		}
		builder.append("]");
		return builder.toString();
	}

}
