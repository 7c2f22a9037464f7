<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Maintenance</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Maintenance</h2>
<table border="1" class="addresses">
<tr><th></th><th>Address</th><th>MAC address</th></tr>
<tr><td>Public (eth1)</td><td class="publicAddress"><bean:write name="publicAddress" ignore="true"/></td>
    <td class="publicMacAddress"><bean:write name="publicMacAddress" ignore="true"/></td></tr>
<tr><td>Private (eth0)</td><td class="privateAddress"><bean:write name="privateAddress" ignore="true"/></td>
    <td class="privateMacAddress"><bean:write name="privateMacAddress" ignore="true"/></td></tr>
</table>

<h3>Data and restarts</h3>
<html:form action="/MaintenanceRefreshData" method="post"><html:submit value="Refresh data (reset the server)"/></html:form>
<html:form action="/MaintenanceRestartApplication" method="post">
  Message: <html:text property="message"/> <html:submit value="Restart application"/></html:form>
<html:form action="/MaintenanceRestartServer" method="post">
  Message: <html:text property="message"/> <html:submit value="Restart server"/></html:form>
<html:form action="/MaintenanceRestartEth0" method="post">
  Message: <html:text property="message"/> <html:submit value="Restart eth0"/></html:form>
<html:form action="/MaintenanceRestartEth1" method="post">
  Message: <html:text property="message"/> <html:submit value="Restart eth1"/></html:form>

<h3>Software update</h3>
<html:form action="/MaintenanceUpdate" method="post">
  Admin password: <html:password property="password"/> <html:submit value="Update software"/></html:form>

<h3>Network interface eth0</h3>
<html:form action="/MaintenanceUpdateInterface" method="post">
  <p>Type: <html:select property="ethernet-type"><html:option value="dhcp">dhcp</html:option><html:option value="static">static</html:option></html:select></p>
  <p>Address: <html:text property="ethernet-address"/></p>
  <p>Netmask: <html:text property="ethernet-netmask"/></p>
  <p>Gateway: <html:text property="ethernet-gateway"/></p>
  <p>Name servers (one a line):<br/><html:textarea property="ethernet-nameservers" rows="3" cols="30"/></p>
  <p><html:submit value="Change interface"/></p>
</html:form>
</body>
</html>
