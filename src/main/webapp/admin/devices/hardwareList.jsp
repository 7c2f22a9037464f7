<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Hardware devices</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Hardware devices</h1>
<p><a href="HardwareNewIP.do">New IP device</a> | <a href="HardwareNewSerial.do">New serial device</a></p>

<h2>IP devices</h2>
<display:table name="ipDevices" id="row" requestURI="HardwareList.do">
  <display:column property="name" title="Name" href="HardwareRetrieveIP.do" paramId="hardwareId" paramProperty="hardwareId"/>
  <display:column property="mode" title="Mode"/>
  <display:column property="address" title="Address"/>
  <display:column title="">
    <a href="HardwareReset.do?hardwareId=<bean:write name="row" property="hardwareId"/>">Reset</a>
    <a href="HardwareDelete.do?id=<bean:write name="row" property="hardwareId"/>">Delete</a>
  </display:column>
</display:table>

<h2>Serial devices</h2>
<display:table name="serialDevices" id="row" requestURI="HardwareList.do">
  <display:column property="name" title="Name" href="HardwareRetrieveSerial.do" paramId="hardwareId" paramProperty="hardwareId"/>
  <display:column property="mode" title="Mode"/>
  <display:column property="address" title="Port"/>
  <display:column property="baudRate" title="Baud"/>
  <display:column title="">
    <a href="HardwareReset.do?hardwareId=<bean:write name="row" property="hardwareId"/>">Reset</a>
    <a href="HardwareDelete.do?id=<bean:write name="row" property="hardwareId"/>">Delete</a>
  </display:column>
</display:table>
</body>
</html>
