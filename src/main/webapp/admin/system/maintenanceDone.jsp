<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Maintenance</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Maintenance</h2>
<p class="done">Done.</p>
<p><a href="<%= request.getContextPath() %>/MaintenanceRetrieve.do">Back to maintenance</a></p>
</body>
</html>
