<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Timers</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String c = request.getContextPath(); String list = request.getAttribute("letters") != null ? "/TimerListFull.do" : "/TimerList.do"; %>
<h2>Timers</h2>
<p><a href="<%= c %>/TimerNew.do">New timer</a> | <a href="<%= c %>/TimerListCopy.do">Copy a timer</a> |
   <a href="<%= c %>/TimerList.do">Timers by category</a> | <a href="<%= c %>/TimerListFull.do">Search timers</a></p>
<p>Categories:
<logic:present name="prev"><a href="<%= c + list %>?group=${prev}">&lt;</a></logic:present>
<logic:iterate id="cat" name="groupedCategories">
  <a href="<%= c + list %>?filter=${cat.id}&amp;group=${group}">${cat.name}</a>
</logic:iterate>
<logic:present name="next"><a href="<%= c + list %>?group=${next}">&gt;</a></logic:present>
</p>
<logic:present name="letters">
<p><a href="<%= c %>/TimerListFull.do">All</a>
<logic:iterate id="l" name="letters"><a href="<%= c %>/TimerListFull.do?letter=${l}">${l}</a> </logic:iterate></p>
<form action="<%= c %>/TimerListFull.do" method="get">
  Name contains <input type="text" name="searchText" value="${searchText}"/>
  <input type="hidden" name="letter" value="${letter}"/> <input type="submit" value="Search"/>
</form>
</logic:present>
<form action="<%= c %>/TimerChangeStatus.do" method="post">
<display:table name="timerControls" id="timer" requestURI="">
  <display:column title=""><input type="checkbox" name="timerControlId" value="${timer.timerId}"/></display:column>
  <display:column title="Name"><a href="<%= c %>/TimerRetrieve.do?timerId=${timer.timerId}">${timer.name}</a></display:column>
  <display:column property="controlName" title="Control"/>
  <display:column property="controlValue" title="Value"/>
  <display:column title="Date">${timer.monthStr} ${timer.day} ${timer.year}</display:column>
  <display:column property="weekdayStr" title="Weekday"/>
  <display:column title="Time">${timer.hour}:${timer.min}:${timer.sec}</display:column>
  <display:column property="repeatInterval" title="Repeat (s)"/>
  <display:column property="active" title="Active"/>
  <display:column property="scheduleTime" title="Next run"/>
  <display:column title="">
    <a href="<%= c %>/TimerCopy.do?timerId=${timer.timerId}">Copy</a>
    <a href="<%= c %>/TimerDelete.do?id=${timer.timerId}">Delete</a>
  </display:column>
</display:table>
<input type="submit" name="enable" value="Enable selected"/>
<input type="submit" name="disable" value="Disable selected"/>
</form>
</body>
</html>
