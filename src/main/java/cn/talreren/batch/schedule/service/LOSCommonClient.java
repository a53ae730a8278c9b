/*
 * Sends a service request through the Dubbo protocol client, with a configuration that names the
 * requested service as callee and BATCH as caller.
 */
package cn.talreren.batch.schedule.service;

import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientRegistry;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.Properties;

public class LOSCommonClient
{

	public ServiceResponse sendLOS(ServiceRequest request) {

		String callerName = "BATCH";
		String svcName = request.getServiceName();
		// The client comes from the protocol registry for DUBBO, the same protocol written into
		// the configuration.
		ServiceClient serviceClient = ProtocolClientRegistry.get(Protocol.DUBBO);
		Properties serviceConfig = new Properties();
		serviceConfig.put("calleename", svcName);
		serviceConfig.put("protocol", Protocol.DUBBO.name());
		serviceConfig.put("callername", callerName);
		// The client name depends only on callerName, so for caller BATCH it is BATCH_CLIENT.
		serviceConfig.put("clientname", getLOSClientName(callerName, svcName));
		request.setServiceName(svcName);
		return serviceClient.sendRequest("BATCH_GEAR", serviceConfig, request);
	}

	private Object getLOSClientName(String callerName, String svcName) {

		return new StringBuilder().append(callerName).append("_").append("CLIENT").toString();
	}
}
