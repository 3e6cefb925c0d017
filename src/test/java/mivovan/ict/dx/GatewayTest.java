package mivovan.ict.dx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.GatewayServer;

/** Base of the tests that send SMS: the gateway stand-in on port 18090, the settings pointed at it. */
public abstract class GatewayTest extends DxTest {
	static GatewayServer gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayServer(18090);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	@Before
	public void pointAtTheGateway() {
		sql("update t_sys_para set para_value=replace(para_value,':8090',':18090') where para_value like 'http%'");
		synchronized (GatewayServer.sent) {
			GatewayServer.sent.clear();
		}
	}
}
