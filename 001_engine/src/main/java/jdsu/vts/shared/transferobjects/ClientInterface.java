package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A network interface of the host and its IPv4 address.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ClientInterface {
	private String interfaceName = "";
	private String hostIp = "";

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
}
