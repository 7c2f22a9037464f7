<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>New timer</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>New timer</h2>
<html:form action="/TimerCreate">
<%@ include file="timerFields.jspf" %>
<html:submit value="Create"/> <html:cancel value="Cancel"/>
</html:form>
<p><a href="<%= request.getContextPath() %>/TimerList.do">Timers</a></p>
</body>
</html>
