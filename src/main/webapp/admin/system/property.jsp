<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Edit property</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Edit property</h2>
<logic:notEmpty name="brivivanPropertiesForm" property="property">
<html:form action="/PropertiesList" method="post">
  <input type="hidden" name="action" value="update"/>
  <html:hidden property="property.propertyName"/>
  <p><bean:write name="brivivanPropertiesForm" property="property.propertyName"/>:
     <html:text property="property.propertyValue" size="40"/></p>
  <p><bean:write name="brivivanPropertiesForm" property="property.description"/></p>
  <p><html:submit value="Update"/></p>
</html:form>
</logic:notEmpty>
<p><a href="<%= request.getContextPath() %>/PropertiesList.do?action=list">Back to the properties</a></p>
</body>
</html>
