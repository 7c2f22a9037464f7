<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Properties and trusted IPs</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String c = request.getContextPath(); %>
<h2>System properties</h2>
<table border="1" class="properties">
<tr><th>Name</th><th>Value</th><th>Description</th></tr>
<logic:notEmpty name="brivivanPropertiesForm" property="brivivanProperties">
<logic:iterate id="prop" name="brivivanPropertiesForm" property="brivivanProperties">
<tr>
  <td><html:link page="/PropertiesList.do?action=retrieve" paramId="propertyId" paramName="prop" paramProperty="propertyName"><bean:write name="prop" property="propertyName"/></html:link></td>
  <td><bean:write name="prop" property="propertyValue"/></td>
  <td><bean:write name="prop" property="description"/></td>
</tr>
</logic:iterate>
</logic:notEmpty>
</table>

<h2>Trusted IPs</h2>
<table border="1" class="trustedIPs">
<tr><th>Trusted IP</th><th>Description</th><th></th></tr>
<logic:notEmpty name="brivivanPropertiesForm" property="trustedIPList">
<logic:iterate id="tip" name="brivivanPropertiesForm" property="trustedIPList">
<tr>
  <td><a href="<%= c %>/PropertiesList.do?action=retrieveTrustedIP&amp;trustedIPId=<bean:write name="tip" property="id"/>"><bean:write name="tip" property="trustedIP"/></a></td>
  <td><bean:write name="tip" property="description"/></td>
  <td><html:link page="/PropertiesList.do?action=deleteTrustedIP" paramId="trustedIPId" paramName="tip" paramProperty="id" transaction="true">Delete</html:link></td>
</tr>
</logic:iterate>
</logic:notEmpty>
</table>
<p><a href="<%= c %>/PropertiesList.do?action=newTrustedIP">New trusted IP</a> |
   <a href="<%= c %>/PropertiesList.do?action=list">Refresh</a></p>
</body>
</html>
