/*
 * Checks that each of the three listener kinds delivers its event intact across a binder that is
 * not local. Each stub is wrapped in a RemoteBinder before asInterface, so the event must be
 * written into a parcel and read back by the stub. Each implementation then records the event's
 * fields in heard.
 */
package nus.dtn.middleware.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nus.dtn.middleware.stub.RemoteBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidlListenerTest {

	private final List<String> heard = new ArrayList<String>();

	@Test
	public void listenerProxiesDeliverEventsThroughABinderThatIsNotLocal() throws Exception {
		ComponentAidlListener.Stub.asInterface(new RemoteBinder(new ComponentAidlListener.Stub() {
			public void onComponentEvent(ComponentEvent event) {
				heard.add(event.getEventType() + " " + event.getComponentName());
			}
		})).onComponentEvent(new ComponentEvent(ComponentEvent.COMPONENT_STARTED, "c"));
		InterfaceAidlListener.Stub.asInterface(new RemoteBinder(new InterfaceAidlListener.Stub() {
			public void onInterfaceEvent(InterfaceEvent event) {
				heard.add(event.getEventType() + " " + event.getInterfaceName() + " "
						+ event.getComponentName() + " " + event.getConfigName());
			}
		})).onInterfaceEvent(new InterfaceEvent(InterfaceEvent.INTERFACE_MODIFIED, "i", "c", "p"));
		MiddlewareAidlListener.Stub.asInterface(new RemoteBinder(new MiddlewareAidlListener.Stub() {
			public void onMiddlewareEvent(MiddlewareEvent event) {
				heard.add(String.valueOf(event.getEventType()));
			}
		})).onMiddlewareEvent(new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_FAILED));

		// The expected strings pin the constants and fields: COMPONENT_STARTED is 4,
		// INTERFACE_MODIFIED and MIDDLEWARE_FAILED are both 3, and the interface event returns its
		// interface, component and config names in that order.
		assertEquals(Arrays.asList("4 c", "3 i c p", "3"), heard);
	}
}
