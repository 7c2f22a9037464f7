<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Copy a timer</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String c = request.getContextPath(); %>
<h2>Copy a timer</h2>
<p>Categories:
<logic:iterate id="cat" name="categories">
  <a href="<%= c %>/TimerListCopy.do?filter=${cat.id}">${cat.name}</a>
</logic:iterate></p>
<display:table name="timerControls" id="timer" requestURI="">
  <display:column property="name" title="Name"/>
  <display:column property="controlName" title="Control"/>
  <display:column property="scheduleTime" title="Next run"/>
  <display:column title=""><a href="<%= c %>/TimerCopy.do?timerId=${timer.timerId}">Copy</a></display:column>
</display:table>
<p><a href="<%= c %>/TimerList.do">Timers</a></p>
</body>
</html>
