package com.brivivan.util;

public class EthernetInterface extends NetworkInterface
{
	private String interfaceName;
	
	private String bootproto;
	private String gateway;
	
	public EthernetInterface(String interfaceName)
	{
		this.interfaceName = interfaceName;
	}

	@Override
	protected String getInterfaceName()
	{
		return this.interfaceName;
	}

	/**
	 * Settings are read on first use only. If BOOTPROTO reads as null, both settings are read
	 * again on the next call.
	 */
	private void loadSettings()
	{
		if (this.bootproto == null)
		{
			this.bootproto = readInterfaceConfigSetting("BOOTPROTO");
			this.gateway = readInterfaceConfigSetting("GATEWAY");
		}
	}
	
	public boolean isStatic()
	{
		loadSettings();
		// Compared without regard to case, so the "STATIC" written by ChangeAddress counts as
		// static.
		return "static".equalsIgnoreCase(this.bootproto);
	}
	
	public String getGateway()
	{
		loadSettings();
		return this.gateway;
	}

	/**
	 * Returns at once. The change happens later on another thread, and the caller gets no result
	 * or error from it.
	 */
	public void change(boolean isStatic, String address, String netmask, String gateway, String nameServers) 
	{
		// the change runs in a separate thread that waits a few seconds before taking the interface down
		new Thread(new ChangeAddress(this, isStatic, address, netmask, gateway, nameServers)).start();
	}
	
	class ChangeAddress implements Runnable
	{
		private EthernetInterface ethernet;
		private boolean isStatic;
		private String address;
		private String netmask;
		private String gateway;
		private String nameservers;
		
		ChangeAddress(EthernetInterface ethernet, boolean isStatic, String address, String netmask, String gateway, String nameServers)
		{
			this.ethernet = ethernet;
			this.isStatic = isStatic;
			this.address = address;
			this.netmask = netmask;
			this.gateway = gateway;
			this.nameservers = nameServers;
		}
		
		@Override
		public void run()
		{
			// An interrupt only cuts the wait short; the change still goes ahead.
			try { Thread.sleep(5000);	} catch (InterruptedException ignored) {}
			
			// These are captured before the file is rewritten, so they describe the old
			// configuration.
			boolean wasStatic = ethernet.isStatic();
			String oldAddress = ethernet.getAddress();

			String fileContents;
			if (this.isStatic)
			{
				fileContents = "BOOTPROTO=STATIC\n" 
					+ "IPADDR=" + address + "\n" 
					+ "NETMASK=" + this.netmask + "\n"
					+ "GATEWAY=" + this.gateway;
				// Name servers are written only for a static setup, and before the interface is
				// taken down.
				writeNameservers(nameservers);
			}
			else
				fileContents = "BOOTPROTO=dhcp";
			
			downInterface();

			// write the new settings while the interface is down
			writeInterfaceFile(fileContents);

			upInterface();
			
			// when we change our address and had a valid one before, we must remove it.
			// when we change our boot proto from static to dhcp, we must remove our last address.
			if ((this.isStatic && !oldAddress.equals(address)) || (!this.isStatic && wasStatic) )
				new ProcessExecutor("/sbin/ip addr del " + oldAddress + " dev " + ethernet.getInterfaceName());
			
			// These two commands are invoked after every change, static or DHCP.
			new ProcessExecutor("/usr/local/bin/ip_check.pl");
			new ProcessExecutor("/etc/rc.d/fw.sh");
		}
	}
}
