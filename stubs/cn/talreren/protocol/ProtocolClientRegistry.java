// Stand-in for the maker's framework (cn.talreren.protocol), which no registry serves. No Dubbo
// provider runs here: the host program registers the client for each protocol.
package cn.talreren.protocol;

import cn.talreren.service.ServiceClient;

import java.util.concurrent.ConcurrentHashMap;

public class ProtocolClientRegistry {
	private static final ConcurrentHashMap<Protocol, ServiceClient> clients = new ConcurrentHashMap<Protocol, ServiceClient>();

	public static void register(Protocol protocol, ServiceClient client) {
		clients.put(protocol, client);
	}

	public static ServiceClient get(Protocol protocol) {
		return clients.get(protocol);
	}
}
