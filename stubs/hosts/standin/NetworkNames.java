// Device shadow for the Android host (stubs/hosts): Robolectric's Network lacks Android's per-network name
// look-up (InetAddress.getAllByNameOnNet), so names resolve through the JVM's own resolver, which
// -Djdk.net.hosts.file points at the stand-ins.
package standin;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkNames extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
    @Implementation protected InetAddress getByName(String host) throws UnknownHostException { return InetAddress.getByName(host); }
}
