/*
 * Checks two helpers on their own: LOSCommonClient.sendLOS must pass a request to the client
 * registered for the DUBBO protocol, with a fixed caller configuration, and return that client's
 * response unchanged; ScheduleTaskItem.main must write a single value to standard error.
 */
package cn.talreren.batch.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.schedule.service.LOSCommonClient;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientRegistry;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void sendLOSGoesThroughTheDubboClientAsBatch() {
		final ServiceResponse answer = new ServiceResponse();
		// Holds the gear name, the config and the request the fake client receives, in that order,
		// so the assertions can check them after sendLOS returns.
		final Object[] seen = new Object[3];
		// The registry is one static map keyed by protocol, so this put replaces any DUBBO client
		// already there; it must happen before sendLOS looks the client up.
		ProtocolClientRegistry.register(Protocol.DUBBO, new ServiceClient() {
			public ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
				seen[0] = gearName;
				seen[1] = serviceConfig;
				seen[2] = request;
				return answer;
			}
		});
		ServiceRequest request = new ServiceRequest();
		request.setServiceName("svc");
		assertSame(answer, new LOSCommonClient().sendLOS(request));
		assertEquals("BATCH_GEAR", seen[0]);
		Properties config = (Properties) seen[1];
		// Only calleename comes from the request (its service name "svc"); the other three keys
		// are fixed values.
		assertEquals("svc", config.get("calleename"));
		assertEquals("DUBBO", config.get("protocol"));
		assertEquals("BATCH", config.get("callername"));
		assertEquals("BATCH_CLIENT", config.get("clientname"));
		assertSame(request, seen[2]);
	}

	@Test
	public void scheduleTaskItemMainPrintsTheDateCheck() {
		// The finally block restores the original stream even if main throws, so later output does
		// not go into this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			ScheduleTaskItem.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("false", out.toString().trim());
	}
}
