<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>IP device</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>IP device</h1>
<logic:equal name="hardwareForm" property="hardwareId" value="0">
<html:form action="/HardwareCreate">
<%@ include file="hardwareIPFields.jspf" %>
<html:submit value="Create"/> <html:cancel/>
</html:form>
</logic:equal>
<logic:notEqual name="hardwareForm" property="hardwareId" value="0">
<html:form action="/HardwareUpdate">
<html:hidden property="hardwareId"/>
<%@ include file="hardwareIPFields.jspf" %>
<html:submit value="Save"/> <html:cancel/>
</html:form>
</logic:notEqual>
</body>
</html>
