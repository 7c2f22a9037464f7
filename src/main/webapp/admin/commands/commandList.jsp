<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<% String c = request.getContextPath(); %>
<html>
<head><title>Commands</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Commands</h2>
<p><a href="<%= c %>/CommandNew.do">New command</a> | <a href="<%= c %>/CategoryList.do">Command categories</a></p>
<p>Category:
  <logic:present name="prev"><a href="<%= c %>/CommandList.do?group=${prev}&filter=${param.filter}">&lt;&lt;</a></logic:present>
  <logic:iterate id="cat" name="categories">
    <a href="<%= c %>/CommandList.do?filter=${cat.id}&group=${group}">${cat.name}</a>
  </logic:iterate>
  <logic:present name="next"><a href="<%= c %>/CommandList.do?group=${next}&filter=${param.filter}">&gt;&gt;</a></logic:present>
</p>
<p>Starts with:
  <a href="<%= c %>/CommandList.do?filter=${param.filter}">All</a>
  <logic:iterate id="l" name="letters">
    <a href="<%= c %>/CommandList.do?letter=${l}&filter=${param.filter}">${l}</a>
  </logic:iterate>
</p>
<form action="<%= c %>/CommandList.do" method="get">
  <input type="hidden" name="filter" value="${param.filter}"/>
  Search: <input type="text" name="searchText" value="${searchText}"/> <input type="submit" value="Search"/>
</form>
<form action="<%= c %>/CommandTest.do" method="post">
<table border="1">
  <tr>
    <th>Test</th>
    <th><a href="<%= c %>/CommandList.do?column=0&lastColumn=${lastColumn}&order=${order}&letter=${letter}&searchText=${searchText}&filter=${param.filter}">Name</a></th>
    <th><a href="<%= c %>/CommandList.do?column=1&lastColumn=${lastColumn}&order=${order}&letter=${letter}&searchText=${searchText}&filter=${param.filter}">Device</a></th>
    <th>Category</th><th>Command</th><th>Delete</th>
  </tr>
  <logic:iterate id="cmd" name="commandList">
  <tr>
    <td><input type="radio" name="commandId" value="${cmd.commandId}"/></td>
    <td><a href="<%= c %>/CommandRetrieve.do?commandId=${cmd.commandId}">${cmd.name}</a></td>
    <td>${cmd.hardwareDeviceName}</td>
    <td>${cmd.categoryName}</td>
    <td>${cmd.command}</td>
    <td><a href="<%= c %>/CommandDelete.do?id=${cmd.commandId}">delete</a></td>
  </tr>
  </logic:iterate>
</table>
Test value: <input type="text" name="value"/> <input type="submit" value="Test-send the chosen command"/>
</form>
</body>
</html>
