<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Communication log</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Communication log</h2>
<p>The communication log is not kept on this screen; device traffic (lines from CommLog) is written
   to logs/brivivan.log under catalina.home.</p>
</body>
</html>
