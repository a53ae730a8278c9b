// Stand-in for the maker's framework (cn.talreren.service), which no registry serves.
package cn.talreren.service;

import java.util.Properties;

public interface ServiceClient {
	ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request);
}
