// Stand-in for the maker's framework (cn.talreren.service), which no registry serves.
package cn.talreren.service;

public class ServiceRequest {
	private String serviceName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
