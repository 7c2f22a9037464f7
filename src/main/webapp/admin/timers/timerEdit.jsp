<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Edit timer</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String c = request.getContextPath(); %>
<h2>Edit timer ${timerForm.map.timerId}</h2>
<html:form action="/TimerUpdate">
<html:hidden property="timerId"/>
<%@ include file="timerFields.jspf" %>
<html:submit value="Update"/> <html:cancel value="Cancel"/>
</html:form>
<p><a href="<%= c %>/TimerCopy.do?timerId=${timerForm.map.timerId}">Copy this timer</a> |
   <a href="<%= c %>/TimerDelete.do?id=${timerForm.map.timerId}">Delete this timer</a> |
   <a href="<%= c %>/TimerList.do">Timers</a></p>
<% if (session.getAttribute("nameselect") != null) { session.removeAttribute("nameselect"); %>
<script type="text/javascript">document.forms[0].elements['name'].select();</script>
<% } %>
</body>
</html>
