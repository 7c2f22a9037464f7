<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Pronto CCF upload</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Pronto CCF upload result</h2>
<ul class="irCommands">
<logic:iterate id="line" name="ccfUploadForm" property="IRCommandList">
  <li><bean:write name="line"/></li>
</logic:iterate>
</ul>
<p><a href="<%= request.getContextPath() %>/CCFUploadForm.do">Upload another CCF file</a></p>
</body>
</html>
