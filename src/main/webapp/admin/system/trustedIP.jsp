<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Trusted IP</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Trusted IP</h2>
<p>An address such as 192.168.1.10, or with x for any part: 192.168.x.x</p>
<html:form action="/PropertiesList" method="post">
  <logic:equal name="brivivanPropertiesForm" property="trustedIP.id" value="0">
    <input type="hidden" name="action" value="createTrustedIP"/>
  </logic:equal>
  <logic:notEqual name="brivivanPropertiesForm" property="trustedIP.id" value="0">
    <input type="hidden" name="action" value="updateTrustedIP"/>
    <input type="hidden" name="trustedIPId" value="<bean:write name="brivivanPropertiesForm" property="trustedIP.id"/>"/>
  </logic:notEqual>
  <p>Trusted IP: <html:text property="trustedIP.trustedIP"/></p>
  <p>Description: <html:text property="trustedIP.description" size="40"/></p>
  <p><html:submit value="Save"/></p>
</html:form>
<p><a href="<%= request.getContextPath() %>/PropertiesList.do?action=list">Back to the properties</a></p>
</body>
</html>
