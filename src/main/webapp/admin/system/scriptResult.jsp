<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brivivan.util.ShellExec, org.apache.commons.lang.StringEscapeUtils" %>
<html>
<head><title>Maintenance</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Maintenance script</h2>
<p>Message: <%= StringEscapeUtils.escapeHtml(ShellExec.getMessage()) %></p>
<pre class="results"><%= StringEscapeUtils.escapeHtml(ShellExec.getResults()) %></pre>
<p><a href="<%= request.getContextPath() %>/MaintenanceRetrieve.do">Back to maintenance</a></p>
</body>
</html>
